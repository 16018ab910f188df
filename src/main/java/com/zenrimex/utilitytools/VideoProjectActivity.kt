/*
 * Provides a control screen for a running video projection and relays progress updates and user
 * commands. onCreate registers a broadcast receiver for the "com.zenrimex.Videoprojector" action,
 * and onDestroy unregisters it. The receiver's extras update the duration, elapsed time and seek
 * bar, or close the screen. Seek, pause/play and windowed controls each write a short byte command
 * to VideoProjectorService's shared projectorConnection on a new thread, and do nothing while that
 * connection is null. Stop runs an AsyncTask that stops the service and then finishes the
 * activity.
 */
package com.zenrimex.utilitytools

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.AsyncTask
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.zenrimex.core.ConnectionStatusActivity
import com.zenrimex.core.R
import com.zenrimex.input.ShortcutSender
import com.zenrimex.util.AppUtils
import java.lang.ref.WeakReference

class VideoProjectActivity : ConnectionStatusActivity() {
    private lateinit var progressReceiver: ProgressReceiver
    private val shortcutSender = ShortcutSender()
    private var seekBar: SeekBar? = null
    private var timeView: TextView? = null
    private var durationView: TextView? = null
    /**
     * Last duration taken from an UpdateDuration broadcast. The seek bar position is computed
     * against it, and it stays 0 until such a broadcast arrives.
     */
    private var durationMs = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.videoprojector)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val mActionBar = supportActionBar
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true)
            mActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_36px)
        }

        // The receiver is registered against this activity, and the matching unregister is in
        // onDestroy, so updates only reach these views while the activity exists.
        progressReceiver = ProgressReceiver(this)
        progressReceiver.register("com.zenrimex.Videoprojector")
        seekBar = findViewById(R.id.seek_bar)
        seekBar?.setOnSeekBarChangeListener(ProgressChangeListener())
        timeView = findViewById(R.id.time)
        durationView = findViewById(R.id.duration)

        val videoPreview = findViewById<ImageView>(R.id.video_preview)
        videoPreview.setImageDrawable(VideoProjectorService.Companion.previewDrawable)
        val title = findViewById<TextView>(R.id.title)
        // Shows only the part after the last '/', the video's name; with no '/' lastIndexOf gives -1
        // and the whole name is kept.
        title.text = VideoProjectorService.Companion.sessionName.substring(
            VideoProjectorService.Companion.sessionName.lastIndexOf('/') + 1
        )

        findViewById<View>(R.id.pause_play).setOnClickListener(PausePlayClickListener)
        findViewById<View>(R.id.windowed).setOnClickListener(WindowedClickListener)
        findViewById<View>(R.id.stop).setOnClickListener { StopServiceTask(this@VideoProjectActivity).execute() }

        findViewById<View>(R.id.mute).setOnClickListener { shortcutSender.tap() }
        findViewById<View>(R.id.volume_up).setOnClickListener {
            shortcutSender.setHeld(true)
            shortcutSender.setHeld(false)
        }
        findViewById<View>(R.id.volume_down).setOnClickListener {
            shortcutSender.setLocked(true)
            shortcutSender.setLocked(false)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(progressReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Holds the activity weakly, so a pending task does not keep a closed activity alive. It stops
     * the service in doInBackground, then finishes the activity in onPostExecute on the UI thread.
     */
    private class StopServiceTask(activity: VideoProjectActivity) : AsyncTask<Void?, Void?, Boolean>() {
        private val activityRef: WeakReference<VideoProjectActivity> = WeakReference(activity)

        /**
         * The result is null when the stop was requested and false when the activity was already
         * gone. onPostExecute ignores it and checks the reference again.
         */
        override fun doInBackground(vararg params: Void?): Boolean? {
            val activity = activityRef.get()
            if (activity != null) {
                activity.stopService(Intent(activity, VideoProjectorService::class.java))
                return null
            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            val activity = activityRef.get()
            if (activity != null) {
                activity.finish()
            }
        }
    }

    /**
     * Declared inner so it can write the activity's views and durationMs and call finish.
     */
    inner class ProgressReceiver(private val appContext: Context) : BroadcastReceiver() {

        fun register(action: String) {
            val intentFilter = IntentFilter()
            intentFilter.addAction(action)
            appContext.registerReceiver(this, intentFilter)
        }

        override fun onReceive(context: Context, intent: Intent) {
            // Each extra uses -1 as its "absent" marker, so one intent may carry any mix of
            // duration, position and finish, and each is handled on its own.
            var progressDuration = intent.getIntExtra("UpdateDuration", -1)
            if (progressDuration != -1) {
                durationMs = progressDuration
                durationView?.text = AppUtils.formatDuration(progressDuration)
            }

            val progressPTS = intent.getFloatExtra("UpdatePTS", -1.0f)
            if (progressPTS != -1.0f) {
                // The division is done in Float because progressPTS is a Float. For example, a PTS
                // of 30000 with durationMs 120000 gives 0.25 × 100 = 25, which is a quarter of the
                // default 0..100 range.
                seekBar?.progress = (progressPTS / durationMs * 100).toInt()
                timeView?.text = AppUtils.formatDuration(progressPTS.toInt())
            }

            // Any SessionFinished value other than -1 closes the screen.
            if (intent.getIntExtra("SessionFinished", -1) != -1) {
                finish()
            }
        }
    }

    class ProgressChangeListener : SeekBar.OnSeekBarChangeListener {
        /**
         * Setting progress from the receiver also calls this method, but with fromUser false.
         * Checking fromUser keeps those updates from being sent back as seek commands.
         */
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            if (VideoProjectorService.Companion.projectorConnection != null) {
                if (fromUser)
                    // The raw 0..100 seek bar value is sent as the position; it is not converted
                    // to a time.
                    Thread(SeekSender(progress)).start()
            }
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {}

        override fun onStopTrackingTouch(seekBar: SeekBar) {}

        private class SeekSender(private val progress: Int) : Runnable {
            override fun run() {
                // command 1 (seek), with the position written from offset 2
                val data = byteArrayOf(0, 1, 0, 0, 0, 0)
                AppUtils.writeInt(progress, data, 2)
                VideoProjectorService.Companion.projectorConnection?.write(data)
            }
        }
    }

    /**
     * A single shared listener. The write happens on a new thread instead of the UI thread.
     */
    private object PausePlayClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (VideoProjectorService.Companion.projectorConnection != null)
                // The connection is checked here and again with a safe call in run, since it can
                // become null before the thread starts.
                Thread(PausePlayRunnable).start()
        }

        private object PausePlayRunnable : Runnable {
            override fun run() {
                // Command 2 (pause/play) carries no payload.
                val data = byteArrayOf(0, 2)
                VideoProjectorService.Companion.projectorConnection?.write(data)
            }
        }
    }

    private object WindowedClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            if (VideoProjectorService.Companion.projectorConnection != null)
                Thread(WindowedRunnable).start()
        }

        private object WindowedRunnable : Runnable {
            override fun run() {
                // Command 3 (windowed) carries no payload.
                val data = byteArrayOf(0, 3)
                VideoProjectorService.Companion.projectorConnection?.write(data)
            }
        }
    }
}
