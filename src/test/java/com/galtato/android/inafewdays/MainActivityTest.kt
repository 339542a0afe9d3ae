/*
 * Drives MainActivity under Robolectric through its whole countdown: the defaults at launch, start
 * and stop, resuming a saved countdown, finishing one that ended while the app was closed,
 * toggling the details, setting days through the dialog, and the notification the alarm posts.
 * Tests share the app's SharedPreferences and a shadow AlarmManager. When a test needs earlier
 * state, it seeds those preferences with saveCountdown before launching. The helpers tick the main
 * looper before reading the buttons, and assertFields compares each countdown field with its
 * resource string formatted with the expected value.
 */
package com.galtato.android.inafewdays

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.NumberPicker
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The preferences the activity keeps the countdown in, read here under STARTING_DATE, DAYS_SET
     * and STARTING_DATE_STRING.
     */
    private val prefs = app.getSharedPreferences("shared preferences", Context.MODE_PRIVATE)
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    /**
     * Durations are in milliseconds, the unit of Date().time and triggerAtMs: an hour is
     * 3,600,000, so a day is 86,400,000.
     */
    private val hour = 3600000L
    private val day = 24 * hour

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Advances the main looper's clock by 200 ms and runs the tasks that fall due, so posted UI
     * updates take effect before the checks.
     */
    private fun tick() = ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS)

    // A countdown as a start in the past leaves it, since Robolectric does not move Date()'s clock.
    private fun saveCountdown(days: Int, startedAgo: Long) = prefs.edit()
        .putLong("STARTING_DATE", Date().time - startedAgo)
        .putInt("DAYS_SET", days)
        .putString("STARTING_DATE_STRING", "Dec 1, 2026")
        .commit()

    /**
     * Checks only as many fields as values are given, in the order days, hours, mins, secs, msecs,
     * so two values check just days and hours.
     */
    private fun assertFields(activity: MainActivity, vararg values: String) {
        val ids = listOf(R.string.days_to_go, R.string.hours_to_go, R.string.mins_to_go,
            R.string.secs_to_go, R.string.msecs_to_go)
        val views = with(activity) { listOf(days, hours, mins, secs, msecs) }
        for (i in values.indices) {
            assertEquals(activity.getString(ids[i], values[i]), views[i].text.toString())
        }
    }

    /**
     * Exactly one of the start and stop buttons should be visible at a time.
     */
    private fun assertButtons(activity: MainActivity, startShows: Boolean) {
        tick()
        assertEquals(startShows, activity.fab_start.visibility == View.VISIBLE)
        assertEquals(!startShows, activity.fab_stop.visibility == View.VISIBLE)
    }

    // Opens the dialog from the toolbar's menu and turns its picker to 2 days, as a swipe would.
    private fun setDaysTo2(activity: MainActivity) {
        activity.toolbar.menu.performIdentifierAction(R.id.action_set_days, 0)
        val picker = ShadowDialog.getLatestDialog().findViewById<NumberPicker>(R.id.numberPicker)
        // The picker runs from 1 to 100, opens at 15 and does not wrap past its ends.
        assertEquals(listOf(1, 100, 15), listOf(picker.minValue, picker.maxValue, picker.value))
        assertFalse(picker.wrapSelectorWheel)
        picker.value = 2
        // Assigning value does not fire the listener, so the stored listener is called by hand
        // with old value 15 and new value 2.
        shadowOf(picker).onValueChangeListener.onValueChange(picker, 15, 2)
    }

    @Test
    fun launchShowsTheDefaultCountdown() {
        val activity = launch().get()
        tick()
        assertEquals("In a few days", activity.toolbar.title)
        assertEquals("Set days", activity.toolbar.menu.findItem(R.id.action_set_days).title)
        assertEquals(View.VISIBLE, activity.adView.visibility)
        // Fifteen days: 15 × 24 = 360 hours, × 60 = 21600 minutes, × 60 = 1296000 seconds, × 1000
        // = 1296000000 ms.
        assertFields(activity, "15", "360", "21600", "1296000", "1296000000")
        assertButtons(activity, startShows = true)
    }

    @Test
    fun startSavesSchedulesTheAlarmAndCountsDown() {
        val activity = launch().get()
        activity.fab_start.performClick()
        assertButtons(activity, startShows = false)
        val start = prefs.getLong("STARTING_DATE", 0)
        assertEquals(15, prefs.getInt("DAYS_SET", 0))
        assertNotEquals("", prefs.getString("STARTING_DATE_STRING", ""))
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType())
        assertEquals(start + 15 * day, alarm.triggerAtMs)
        // Once any time has passed, just under 15 days remain, so every floored figure is one
        // less: 14, 359, 21599, 1295999. The milliseconds are checked only by their leading
        // digits.
        assertFields(activity, "14", "359", "21599", "1295999")
        assertTrue(activity.msecs.text.startsWith("1295999"))
    }

    @Test
    fun stopCancelsTheTicksAndTheAlarm() {
        val activity = launch().get()
        activity.fab_start.performClick()
        tick()
        activity.fab_stop.performClick()
        assertButtons(activity, startShows = true)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Stop writes 0 as the start; the default of -1 would show up only if the key were
        // missing.
        assertEquals(0L, prefs.getLong("STARTING_DATE", -1))
        assertFields(activity, "15", "360", "21600", "1296000", "1296000000")
    }

    @Test
    fun aSavedCountdownResumesAlsoAfterPauseAndResume() {
        saveCountdown(3, hour)
        val controller = launch()
        val activity = controller.get()
        assertButtons(activity, startShows = false)
        // Three days begun an hour ago leave just under 71 hours, which floors to 2 days, 70 hours
        // and 4259 minutes.
        assertFields(activity, "2", "70", "4259")
        controller.pause()
        // Blanking the field shows that resume writes it again and does not just keep the old
        // text.
        activity.days.text = ""
        controller.resume()
        tick()
        assertFields(activity, "2")
    }

    @Test
    fun aCountdownThatEndedWhileClosedFinishesAndDoesNotResume() {
        // A 1-day countdown begun 2 days ago ended a day earlier, so launching takes the finished
        // path.
        saveCountdown(1, 2 * day)
        val activity = launch().get()
        assertButtons(activity, startShows = true)
        with(activity) {
            assertEquals(getString(R.string.zero_days), days.text.toString())
            assertEquals(getString(R.string.zero_msecs), msecs.text.toString())
            assertEquals(View.GONE, linear_layout.visibility)
            assertEquals(View.VISIBLE, final_message.visibility)
            assertEquals(getString(R.string.completed_n_days_since, "1", "Dec 1, 2026"),
                final_sub_message.text.toString())
            assertEquals(View.GONE, adView.visibility)
        }
        assertEquals(0L, prefs.getLong("STARTING_DATE", -1))

        // The start was reset to 0, so a second launch shows the saved 1 day afresh: 1 day and 24
        // hours.
        val restarted = launch().get()
        assertButtons(restarted, startShows = true)
        assertEquals(View.VISIBLE, restarted.linear_layout.visibility)
        assertFields(restarted, "1", "24")
    }

    @Test
    fun tappingTheCountdownOrTheFinalMessageTogglesTheDetails() {
        val running = launch().get()
        running.linear_layout.performClick()
        assertEquals(View.GONE, running.relative_layout_group.visibility)
        running.linear_layout.performClick()
        assertEquals(View.VISIBLE, running.relative_layout_group.visibility)

        // Seeds an already ended countdown so the second launch opens on the final message.
        saveCountdown(1, 2 * day)
        val finished = launch().get()
        tick()
        finished.final_message.performClick()
        assertEquals(View.GONE, finished.relative_layout_group.visibility)
        finished.final_message.performClick()
        assertEquals(View.VISIBLE, finished.relative_layout_group.visibility)
    }

    @Test
    fun setDaysSavesTheDaysAndStopsTheCountdown() {
        val activity = launch().get()
        activity.fab_start.performClick()
        tick()
        setDaysTo2(activity)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.setBtn).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertButtons(activity, startShows = true)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // Two days: 48 hours, 2880 minutes, 172800 seconds, 172800000 ms.
        assertFields(activity, "2", "48", "2880", "172800", "172800000")

        // A fresh launch reads the 2 days back from the preferences.
        assertFields(launch().get(), "2", "48")
    }

    @Test
    fun cancelInTheSetDaysDialogChangesNothing() {
        val activity = launch().get()
        setDaysTo2(activity)
        ShadowDialog.getLatestDialog().findViewById<Button>(R.id.CancelButton_NumberPicker).performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The default 15 also matches a missing key, so this passes whether Cancel kept 15 or
        // wrote nothing.
        assertEquals(15, prefs.getInt("DAYS_SET", 15))
        assertFields(activity, "15", "360")
    }

    @Test
    fun theAlarmPostsTheNotificationThatOpensTheApp() {
        val activity = launch().get()
        activity.fab_start.performClick()
        // fireAlarm sends the alarm's pending intent, so the notification arrives through the
        // broadcast receiver rather than being posted by the activity.
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        tick()
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = shadowOf(manager).getNotification(1)
        val date = prefs.getString("STARTING_DATE_STRING", "")
        assertEquals(activity.getString(R.string.completed_n_days_since, "15", date),
            shadowOf(notification).contentTitle)
        assertEquals(activity.getString(R.string.notification_well_done), shadowOf(notification).contentText)
        assertEquals(R.drawable.icon48, notification.smallIcon.resId)
        assertEquals("Countdown", manager.getNotificationChannel("QUARANTINE_TIME_CHANNEL_ID").name)
        // savedIntents holds the intents the PendingIntent wraps; the last one should open
        // MainActivity.
        val opened = shadowOf(notification.contentIntent).savedIntents.last()
        assertEquals(MainActivity::class.java.name, opened.component?.className)
    }
}
