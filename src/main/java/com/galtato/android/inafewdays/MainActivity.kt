/*
 * Runs a countdown of a user-chosen number of days from a saved start time and shows the time left
 * in days, hours, minutes, seconds and milliseconds. The start time, its date text and the day
 * count are kept in SharedPreferences, so a run survives the app closing. A startingDate of 0
 * means no run is active. While a run is active, a Handler re-posts a Runnable every 90 ms to
 * redraw the numbers from the wall clock. Starting a run also sets an alarm that broadcasts to
 * MyNotificationPublisher at the end time, and cancelling or changing the day count removes it.
 */
package com.galtato.android.inafewdays

import android.app.AlarmManager
import android.app.Dialog
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.NumberPicker

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds

import java.text.DateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity() {

     private lateinit var mAdView : AdView

    var TAG = "MAIN ACTIVITY"

    private lateinit  var mRunnable: Runnable
    private lateinit var mHandler: Handler

    private var daysSet = 15
    // Epoch milliseconds when the current run began; 0 means no run, which decides whether
    // onCreate and resumeQuarantine start ticking.
    private var startingDate: Long = 0
    var remainingQuarantine: Long = 0
    var actualDate: Long = 0

    private lateinit var  startingDateString: String

    // Each holds the whole remaining time in its own unit, not the remainder after the larger
    // unit, so hours can read 359 while days reads 14.
    lateinit var days2Go: String
    lateinit var hours2Go: String
    lateinit var mins2Go: String
    lateinit var secs2Go: String
    lateinit var msecs2Go: String

    // 24 * 60 * 60 * 1000 milliseconds.
    private val A_DAY_MILLIS = 86400000L
    private var DEFAULT_DAYS_SET = 15
    // Only a starting value; startQuarantine and resumeQuarantine recompute it from daysSet before
    // each run.
    private var daysSetInMillis: Long = DEFAULT_DAYS_SET * A_DAY_MILLIS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(toolbar)

        //Init Admob
        MobileAds.initialize(this) {}
        mAdView = findViewById(R.id.adView)
        val adRequest = AdRequest.Builder().build()
        mAdView.loadAd(adRequest)
        adView.visibility = View.VISIBLE

        // loadData must run before setInitialData and the check below, because it fills daysSet,
        // startingDate and the lateinit startingDateString.
        loadData()
        setInitialData()

        // A saved non-zero start means a run was in progress, so ticking resumes and the stop
        // button replaces the start button.
        if (startingDate != 0L) {
            resumeQuarantine()
            fab_start.hide()
            fab_stop.show()
        }

        fab_start.setOnClickListener {
            startQuarantine()
            // Starting again swaps the finished message shown by quarantineFinished back to the
            // countdown.
            final_message.visibility = View.GONE
            linear_layout.visibility = View.VISIBLE
        }

        fab_stop.setOnClickListener { cancelQuarantine() }

        // Tapping either the countdown or the final message toggles relative_layout_group between
        // visible and gone.
        linear_layout.setOnClickListener {
            if (relative_layout_group.visibility == View.VISIBLE) {
                relative_layout_group.visibility = View.GONE
            } else relative_layout_group.visibility = View.VISIBLE
        }

        final_message.setOnClickListener {
            if (relative_layout_group.visibility == View.VISIBLE) {
                relative_layout_group.visibility = View.GONE
            } else relative_layout_group.visibility = View.VISIBLE
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        return when (item.itemId) {
            R.id.action_set_days -> {
                showSetDaysDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    fun startQuarantine() {
        fab_start.hide()
        fab_stop.show()
        // startingDateString must be set before getNotification at 135, whose title reads it.
        startingDateString = getDate()
        final_sub_message.text = getString(
            R.string.completed_n_days_since,
            daysSet.toString(), startingDateString
        )

        // Example: 15 days gives 15 * 86,400,000 = 1,296,000,000 ms.
        daysSetInMillis = daysSet * A_DAY_MILLIS
        startingDate = Date().time
        saveData()

        //Schedule the notification alarm
        val notification = getString(R.string.notification_well_done)
        // The alarm fires at start plus the full duration, on the wall clock.
        scheduleNotification(getNotification(notification), (startingDate + daysSetInMillis))

        mHandler = Handler()
        // Each tick recomputes the remaining time from the current time rather than counting
        // ticks, so a late or missed post does not cause drift. Example with 15 days, one hour in:
        // 1,296,000,000 - 3,600,000 = 1,292,400,000 ms, shown as 14 days, 359 hours, 21,540
        // minutes and 1,292,400 seconds.
        mRunnable = Runnable(
            function = {
                actualDate = Date().time
                remainingQuarantine = daysSetInMillis - (actualDate - startingDate)

                days2Go = TimeUnit.MILLISECONDS.toDays(remainingQuarantine).toString()
                hours2Go = TimeUnit.MILLISECONDS.toHours(remainingQuarantine).toString()
                mins2Go = TimeUnit.MILLISECONDS.toMinutes(remainingQuarantine).toString()
                secs2Go = TimeUnit.MILLISECONDS.toSeconds(remainingQuarantine).toString()
                msecs2Go = TimeUnit.MILLISECONDS.toMillis(remainingQuarantine).toString()

                if (remainingQuarantine > 0) {

                    days.text = getString(R.string.days_to_go, days2Go)
                    hours.text = getString(R.string.hours_to_go, hours2Go)
                    mins.text = getString(R.string.mins_to_go, mins2Go)
                    secs.text = getString(R.string.secs_to_go, secs2Go)
                    msecs.text = getString(R.string.msecs_to_go, msecs2Go)
                    // Re-posting itself keeps the loop going; the loop ends only when the
                    // remaining time reaches 0 or below, or when callbacks are removed.
                    mHandler.postDelayed(mRunnable, 90)
                } else {
                    days.text = getString(R.string.zero_days)
                    hours.text = getString(R.string.zero_hours)
                    mins.text = getString(R.string.zero_mins)
                    secs.text = getString(R.string.zero_secs)
                    msecs.text = getString(R.string.zero_msecs)
                    // Drops any pending post so no further tick runs after the zero display.
                    mHandler.removeCallbacks(mRunnable)
                    quarantineFinished()
                }
            }
        )
        mHandler.postDelayed(mRunnable, 90)
    }

    fun resumeQuarantine() {
        // The subtitle is built from the fields as they are before loadData below refreshes them
        // from preferences.
        final_sub_message.text = getString(
            R.string.completed_n_days_since,
            daysSet.toString(), startingDateString
        )

        loadData()

        daysSetInMillis = daysSet * A_DAY_MILLIS

        // Ticking restarts only when a run is saved; otherwise the display keeps whatever
        // setInitialData or quarantineFinished last set.
        if (startingDate != 0L) {

            mHandler = Handler()

            // Same tick logic as in startQuarantine, but it uses the saved startingDate, so the
            // time that passed while the screen was away is included.
            mRunnable = Runnable(
                function = {
                    actualDate = Date().time
                    remainingQuarantine = daysSetInMillis - (actualDate - startingDate)

                    days2Go = TimeUnit.MILLISECONDS.toDays(remainingQuarantine).toString()
                    hours2Go = TimeUnit.MILLISECONDS.toHours(remainingQuarantine).toString()
                    mins2Go = TimeUnit.MILLISECONDS.toMinutes(remainingQuarantine).toString()
                    secs2Go = TimeUnit.MILLISECONDS.toSeconds(remainingQuarantine).toString()
                    msecs2Go = TimeUnit.MILLISECONDS.toMillis(remainingQuarantine).toString()

                    if (remainingQuarantine > 0) {

                        days.text = getString(R.string.days_to_go, days2Go)
                        hours.text = getString(R.string.hours_to_go, hours2Go)
                        mins.text = getString(R.string.mins_to_go, mins2Go)
                        secs.text = getString(R.string.secs_to_go, secs2Go)
                        msecs.text = getString(R.string.msecs_to_go, msecs2Go)
                        mHandler.postDelayed(mRunnable, 90)
                    } else {
                        days.text = getString(R.string.zero_days)
                        hours.text = getString(R.string.zero_hours)
                        mins.text = getString(R.string.zero_mins)
                        secs.text = getString(R.string.zero_secs)
                        msecs.text = getString(R.string.zero_msecs)
                        mHandler.removeCallbacks(mRunnable)
                        quarantineFinished()

                    }
                }
            )
            mHandler.postDelayed(mRunnable, 90)
        }
    }

    fun cancelQuarantine() {
        fab_stop.hide()
        fab_start.show()
        // mHandler is lateinit and stays unset if this instance never started or resumed a run, so
        // the guard avoids an exception.
        if (this::mHandler.isInitialized) {
            mHandler.removeCallbacks(mRunnable)
        }

        val notification = getString(R.string.notification_well_done)
        // The PendingIntent is rebuilt with the same target class and request code 0. Extras do
        // not count when matching, so this finds the alarm set by scheduleNotification.
        cancelAlarm(getNotification(notification))
        //Cancel notification pending intent
        PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT).cancel()
        // Saving 0 stops onCreate and resumeQuarantine from restarting the countdown on the next
        // launch.
        startingDate = 0 //Resetting the starting timer
        saveData()

        // Resets the display to the full duration of the current daysSet.
        setInitialData()
    }

    fun setInitialData() {
        // Example for 15 days: 360 hours, 21,600 minutes, 1,296,000 seconds and 1,296,000,000 ms.
        // The Int products fit, since daysSet is at most 100 from the picker.
        days.text = getString(R.string.days_to_go, daysSet.toString())
        hours.text = getString(R.string.hours_to_go, (daysSet * 24).toString())
        mins.text = getString(R.string.mins_to_go, (daysSet * 1440).toString())
        secs.text = getString(R.string.secs_to_go, (daysSet * 86400).toString())
        msecs.text = getString(R.string.msecs_to_go, (daysSet * A_DAY_MILLIS).toString())
    }

    fun quarantineFinished() {

        // Replaces the countdown with the final message, hides the ad and clears the saved start
        // so the finished run is not resumed.
        linear_layout.visibility = View.GONE
        final_message.visibility = View.VISIBLE
        fab_stop.hide()
        adView.visibility = View.GONE

        startingDate = 0 //Reset the starting timer
        saveData()
        fab_start.show()

    }

    // Today's date in the device locale's medium style, stored as the run's start label.
    private fun getDate(): String {
        return DateFormat
            .getDateInstance(DateFormat.MEDIUM, Locale.getDefault())
            .format(Date())
    }

    // Save data in order to restore the quarantines when the app is closed
    private fun saveData() {
        // The file name and keys must match loadData exactly. startingDateString is lateinit, so
        // loadData has to have run before any save.
        val sharedPrefs = getSharedPreferences("shared preferences", MODE_PRIVATE)
        val editor = sharedPrefs.edit()
        editor.putLong("STARTING_DATE", startingDate)
        editor.putString("STARTING_DATE_STRING", startingDateString)
        editor.putInt("DAYS_SET", daysSet)
        editor.apply()
    }

    private fun loadData() {
        val sharedPrefs = getSharedPreferences("shared preferences", MODE_PRIVATE)
        startingDate = sharedPrefs.getLong("STARTING_DATE", 0)
        startingDateString = sharedPrefs.getString("STARTING_DATE_STRING", "").toString()
        // Without a saved value the day count falls back to DEFAULT_DAYS_SET, 15.
        daysSet = sharedPrefs.getInt("DAYS_SET", DEFAULT_DAYS_SET)
    }

    override fun onPause() {
        super.onPause()
        // Stops redrawing while the activity is not in front; onResume restarts it from the saved
        // start time.
        if (this::mHandler.isInitialized) {
            mHandler.removeCallbacks(mRunnable)
        }

    }

    override fun onResume() {
        super.onResume()
        resumeQuarantine()
    }

    override fun onStop() {
        super.onStop()

    }

    // Pending ticks are removed when state is saved; onRestoreInstanceState restarts them through
    // resumeQuarantine.
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (this::mHandler.isInitialized) {
            mHandler.removeCallbacks(mRunnable)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        resumeQuarantine()
    }

    fun scheduleNotification(notification: Notification, triggerAtMillis: Long) {
        // Target class, request code 0 and FLAG_UPDATE_CURRENT must stay identical in cancelAlarm,
        // or its PendingIntent will not match this alarm.
        val notificationIntent = Intent(this, MyNotificationPublisher::class.java)
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID, 1)
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION, notification)
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Kotlin index-set syntax calls AlarmManager.set. RTC_WAKEUP uses wall-clock time and
        // wakes the device. Setting a matching PendingIntent again replaces the earlier alarm.
        alarmManager[AlarmManager.RTC_WAKEUP, triggerAtMillis] = pendingIntent
    }

    fun getNotification(content: String): Notification {
        // Notifications are built with this channel ID, so a channel with the same ID has to exist
        // for them to show on newer Android versions.
        val channelID = "QUARANTINE_TIME_CHANNEL_ID"
        val builder: NotificationCompat.Builder = NotificationCompat.Builder(this, channelID)

        val mainActivityIntent = Intent(this, MainActivity::class.java)
        val stackBuilder = TaskStackBuilder.create(this)

        //The 3 following lines let you to show the Main Activity when the notification is touched
        stackBuilder.addNextIntentWithParentStack(mainActivityIntent)
        val resultPendingIntent: PendingIntent? =
            stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.setContentIntent(resultPendingIntent)

        // The title uses daysSet and startingDateString as they are when the notification is
        // built, which is the moment of scheduling.
        builder.setContentTitle(
            getString(
                R.string.completed_n_days_since,
                daysSet.toString(), startingDateString
            )
        )
        builder.setContentText(content)
        builder.setSmallIcon(R.drawable.icon48)
        // Auto-cancel removes the notification once the user taps it and the content intent opens
        // MainActivity.
        builder.setAutoCancel(true)
        builder.setChannelId(channelID)
        return builder.build()
    }

    fun cancelAlarm(notification: Notification) {
        // Rebuilt the same way as in scheduleNotification so AlarmManager.cancel finds and removes
        // that pending alarm.
        val notificationIntent = Intent(this, MyNotificationPublisher::class.java)
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION_ID, 1)
        notificationIntent.putExtra(MyNotificationPublisher.NOTIFICATION, notification)
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            0,
            notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    fun showSetDaysDialog() {
        val daysDialog = Dialog(this)
        daysDialog.setTitle("Set days")
        daysDialog.setContentView(R.layout.numberpicker_layout)
        val setButton = daysDialog.findViewById<Button>(R.id.setBtn)
        val cancelButton = daysDialog.findViewById<Button>(R.id.CancelButton_NumberPicker)
        val numberPicker = daysDialog.findViewById<NumberPicker>(R.id.numberPicker)

        // The picker allows 1 to 100 days and does not wrap from 100 to 1.
        numberPicker.maxValue = 100
        numberPicker.minValue = 1
        numberPicker.value = daysSet
        numberPicker.wrapSelectorWheel = false

        // Holds the picked value until Set is pressed, so Cancel leaves daysSet unchanged.
        var daysSelected = daysSet
        //Change the value of daysSelected when the value of the Numberpicker changes
        numberPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            daysSelected = newVal
            Log.d(TAG, picker.toString())
        }

        setButton.setOnClickListener {
            // The new count is saved first, and then cancelQuarantine stops any running countdown
            // and its alarm, so a new day count always needs a fresh start.
            daysSet = daysSelected
            saveData()
            daysDialog.dismiss()
            cancelQuarantine()
            setInitialData()
        }
        cancelButton.setOnClickListener { daysDialog.dismiss() }
        daysDialog.show()
    }
}
