#!/bin/sh
# Run by Maven after it copied the AARs to target/aar: their classes go into target/classes, and aapt
# makes R for the app and each library from all their resources, with the resource apk that
# Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -e
cd target
res= packages=
for aar in aar/*.aar; do
  dir=${aar%.aar}
  unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d classes; fi
  if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
  packages="$packages:$(grep -o ' package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
  --extra-packages "${packages#:}" -F app.apk
