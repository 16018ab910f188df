/*
 * Captures microphone audio and streams it over UDP, controlled through a local binder and
 * reporting through a capture-state listener. startCapture creates the AudioRecord lazily and runs
 * StartCaptureTask, which negotiates over the main connection and a new control connection, opens
 * an audio connection and starts recording. On the main thread it then launches CaptureLoopTask,
 * which enqueues recorder buffers on the audio connection, plus a HeartBeatTask that stops capture
 * on a lost link. stopCapture sets stopRequested at once and runs StopCaptureTask, which closes
 * the sockets and then releases the recorder. The volatile flags are shared across these threads.
 */
package com.zenrimex.utilitytools;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.UdpConnection;
import com.zenrimex.util.AppUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

public final class MicrophoneService extends Service {
    /**
     * Null until startCapture and again after StopCaptureTask releases it. Its monitor is the lock
     * shared by CaptureLoopTask's read and StopCaptureTask's stop and release.
     */
    private AudioRecord audioRecord;
    private UdpConnection controlConnection;
    private UdpConnection audioConnection;
    /**
     * Starts at 2048, and the first startCapture replaces it with the recorder's minimum buffer
     * size. Both the prepare message and the capture buffer use this value.
     */
    private int bufferSize = 2048;
    /**
     * Volatile because StartCaptureTask sets it on a background thread, while toggleCapture and
     * the fragment read it on the main thread.
     */
    private volatile boolean recording;
    private MicCaptureStateListener listener;
    /**
     * Set true when a StopCaptureTask is constructed and false after a successful start;
     * CaptureLoopTask and the heartbeat poll it.
     */
    private volatile boolean stopRequested;

    private final MicrophoneService.MicrophoneBinder binder = new MicrophoneService.MicrophoneBinder();

    public static final MicrophoneService.Companion Companion = new MicrophoneService.Companion();

    /**
     * These static accessors let the static nested tasks, which hold only a weak reference, reach
     * private fields.
     */
    public static final UdpConnection getAudioConnection(MicrophoneService service) {
        return service.audioConnection;
    }

    public static final void setAudioConnection(MicrophoneService service, UdpConnection connection) {
        service.audioConnection = connection;
    }

    public static final void setRecording(MicrophoneService service, boolean recording) {
        service.recording = recording;
    }

    public static final boolean isStopRequested(MicrophoneService service) {
        return service.stopRequested;
    }

    public static final void setStopRequested(MicrophoneService service, boolean stopRequested) {
        service.stopRequested = stopRequested;
    }

    public static final AudioRecord getAudioRecord(MicrophoneService service) {
        return service.audioRecord;
    }

    public static final void setAudioRecord(MicrophoneService service, AudioRecord record) {
        service.audioRecord = record;
    }

    public static final UdpConnection getControlConnection(MicrophoneService service) {
        return service.controlConnection;
    }

    public static final void setControlConnection(MicrophoneService service, UdpConnection connection) {
        service.controlConnection = connection;
    }

    public static final MicCaptureStateListener getListener(MicrophoneService service) {
        return service.listener;
    }

    public final int getBufferSize() {
        return this.bufferSize;
    }

    public final void setListener(MicCaptureStateListener micCaptureStateListener) {
        this.listener = micCaptureStateListener;
    }

    public final boolean isRecording() {
        return this.recording;
    }

    /**
     * Builds the recorder only when none exists, so a later start reuses it. Its arguments, per
     * AudioRecord, are source 0 (default), 44100 Hz, 16 (CHANNEL_IN_MONO), 2 (ENCODING_PCM_16BIT)
     * and the minimum buffer size for that format. The start task then runs on AsyncTask's default
     * serial executor.
     */
    public final void startCapture() {
        if (this.audioRecord == null) {
            bufferSize = AudioRecord.getMinBufferSize(44100, 16, 2);
            audioRecord = new AudioRecord(0, 44100, 16, 2, bufferSize);
        }

        (new MicrophoneService.StartCaptureTask(this)).execute(new Void[0]);
    }

    /**
     * Unlike the start, this task runs on a new cached thread pool, so it does not wait behind
     * tasks on AsyncTask's serial executor. Constructing the task already sets stopRequested,
     * before any background work.
     */
    public final void stopCapture() {
        (new MicrophoneService.StopCaptureTask(this)).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
    }

    /**
     * Chooses the action from the recording flag alone, which StartCaptureTask sets only after it
     * has started the recorder.
     */
    public final void toggleCapture() {
        if (this.recording) {
            this.stopCapture();
        } else {
            this.startCapture();
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Context context = this;
        Intent activityIntent = new Intent(context, MicrophoneActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, activityIntent, 0);
        String channelId = ConnectionStatusActivity.Companion.createChannelId(context);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        if (Build.VERSION.SDK_INT >= 21) {
            builder.setCategory("service");
        }

        builder = builder.setOngoing(true);
        builder = builder.setSmallIcon(R.drawable.ic_stat_pcremote_notification);
        builder = builder.setPriority(-2);
        builder = builder.setContentTitle(this.getText(R.string.microphone_running));
        builder = builder.setContentText(this.getText(R.string.tap_open));
        builder = builder.setContentIntent(contentIntent);
        Notification notification = builder.build();
        notification.flags = 34;
        startForeground(2018, notification);
        // 1 is START_STICKY, so the system may recreate the service after killing it.
        return 1;
    }

    /**
     * Negotiates a session and starts the recorder off the main thread, then reports the result on
     * the main thread. The weak reference keeps the task from holding the service alive; once it
     * is cleared, the task returns false or does nothing.
     */
    private static final class StartCaptureTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<MicrophoneService> serviceRef;

        @Override
        protected Boolean doInBackground(Void... voids) {
            MicrophoneService service = this.serviceRef.get();
            if (service == null) {
                return false;
            }

            // The main connection comes from ConnectionMaintainService. With no connection there,
            // or when sendConfirmedToServer returns false, the start fails with false.
            UdpConnection mainConnection = ConnectionMaintainService.Companion.getUdpNetwork();
            if (mainConnection != null) {
                if (mainConnection.sendConfirmedToServer(new byte[]{24, 0})) {
                    try {
                        // never runs; keeps the IOException handler valid for the Java compiler
                        if (false) {
                            throw (IOException) null;
                        }

                        Context applicationContext = service.getApplicationContext();
                        // The control and audio connections both reuse the main connection's
                        // server and differ only in the number passed to the constructor: 28454
                        // for control, 28455 for audio.
                        UdpConnection controlSocket = new UdpConnection(applicationContext, 28454);
                        controlSocket.setConnectedServer(mainConnection.getConnectedServer());
                        // 13 bytes: byte 0 is 5, then AppUtils.writeInt writes three values at
                        // offsets 1, 5 and 9, which leaves four bytes for each. The values are the
                        // sample rate 44100, the current buffer size and 1.
                        byte[] prepareMessage = new byte[13];
                        prepareMessage[0] = 5;
                        AppUtils.writeInt(44100, prepareMessage, 1);
                        AppUtils.writeInt(service.getBufferSize(), prepareMessage, 5);
                        AppUtils.writeInt(1, prepareMessage, 9);
                        // If this send fails, the control connection is closed and nothing is
                        // stored, so the service keeps no socket from the failed attempt.
                        if (controlSocket.sendToServer(prepareMessage)) {
                            Context audioContext = service.getApplicationContext();
                            UdpConnection audioSocket = new UdpConnection(audioContext, 28455);
                            audioSocket.setConnectedServer(mainConnection.getConnectedServer());
                            // Both connections are stored before recording starts, so that
                            // CaptureLoopTask, launched later, finds the audio connection.
                            MicrophoneService.setControlConnection(service, controlSocket);
                            MicrophoneService.setAudioConnection(service, audioSocket);
                            // The recording check keeps startRecording from being called on a
                            // recorder that is already running.
                            if (!service.isRecording()) {
                                AudioRecord record = MicrophoneService.getAudioRecord(service);
                                if (record != null) {
                                    record.startRecording();
                                }

                                MicrophoneService.setRecording(service, true);
                            }

                            return true;
                        }
                        controlSocket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                return false;
            } else {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result != null) {
                boolean started = result.booleanValue();
                MicrophoneService service = this.serviceRef.get();
                if (service != null) {
                    if (started) {
                        // Clears any stop flag left by an earlier StopCaptureTask; both loops
                        // would otherwise end as soon as they saw it true.
                        MicrophoneService.setStopRequested(service, false);
                        (new MicrophoneService.CaptureLoopTask(service)).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                        (new HeartBeatTask(new HeartBeatTask.HeartBeatListener() {
                            @Override
                            public Context getContext() {
                                // Gives the heartbeat the service as its context, or null once the
                                // service has been collected.
                                return StartCaptureTask.this.getServiceRef().get();
                            }

                            @Override
                            public void onConnectionLost() {
                                // A lost connection goes through the normal stop path, so the
                                // recorder is released and the listener is notified.
                                MicrophoneService service = StartCaptureTask.this.getServiceRef().get();
                                if (service != null) {
                                    service.stopCapture();
                                }

                            }

                            @Override
                            public boolean isStopped() {
                                // Answers true once a stop has been requested or the service has
                                // been collected.
                                MicrophoneService service = StartCaptureTask.this.getServiceRef().get();
                                return service != null ? MicrophoneService.isStopRequested(service) : true;
                            }
                        })).executeOnExecutor(Executors.newCachedThreadPool(), new Void[0]);
                    }

                    MicCaptureStateListener listener = MicrophoneService.getListener(service);
                    if (listener != null) {
                        listener.onStarted(started);
                    }

                }
            }
        }

        public final WeakReference<MicrophoneService> getServiceRef() {
            return this.serviceRef;
        }

        public StartCaptureTask(MicrophoneService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Streams audio until stopRequested is set. Each pass reads up to bufferSize bytes into one
     * buffer allocated once, then hands it, with the count read, to the audio connection's
     * enqueue.
     */
    private static final class CaptureLoopTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MicrophoneService> serviceRef;

        @Override
        protected Void doInBackground(Void... voids) {
            MicrophoneService service = this.serviceRef.get();
            if (service != null) {
                // The buffer is sized once, so a change to bufferSize after this point does not
                // resize it.
                byte[] buffer = new byte[service.getBufferSize()];

                while (!MicrophoneService.isStopRequested(service)) {
                    AudioRecord record = MicrophoneService.getAudioRecord(service);
                    if (record == null) {
                        return null;
                    }

                    int read;
                    // Reading under the recorder's monitor, and checking stopRequested again
                    // inside it, keeps a read from overlapping StopCaptureTask's stop and release
                    // of the same recorder. The flag is set before that release, so a loop that
                    // was waiting for the lock exits instead of reading.
                    synchronized (record) {
                        if (MicrophoneService.isStopRequested(service)) {
                            return null;
                        }
                        read = record.read(buffer, 0, buffer.length);
                    }
                    UdpConnection connection = MicrophoneService.getAudioConnection(service);
                    // StopCaptureTask sets the audio connection to null, which also ends the loop
                    // here.
                    if (connection == null) {
                        return null;
                    }

                    connection.enqueue(buffer, read);
                }
            }

            return null;
        }

        public CaptureLoopTask(MicrophoneService service) {
            super();
            this.serviceRef = new WeakReference<>(service);
        }
    }

    /**
     * Tears capture down in two steps: the sockets are closed in the background, then the recorder
     * is released and state is reset on the main thread.
     */
    private static final class StopCaptureTask extends AsyncTask<Void, Void, Boolean> {
        private WeakReference<MicrophoneService> serviceRef;

        @Override
        protected Boolean doInBackground(Void... params) {
            MicrophoneService service = this.serviceRef.get();
            if (service == null) {
                return false;
            } else {
                UdpConnection connection = MicrophoneService.getControlConnection(service);
                if (connection != null) {
                    // The stop message, a single byte 3, goes out on the control connection only
                    // while recording; the connection is closed either way.
                    if (service.isRecording()) {
                        byte[] stopMessage = new byte[]{3};
                        connection.sendConfirmedToServer(stopMessage);
                    }

                    connection.close();
                }

                connection = MicrophoneService.getAudioConnection(service);
                if (connection != null) {
                    connection.close();
                    // Setting it to null also makes a running CaptureLoopTask return on its next
                    // pass.
                    MicrophoneService.setAudioConnection(service, null);
                }

                return true;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            MicrophoneService service = this.serviceRef.get();
            if (service == null) {
                return;
            }

            AudioRecord record = MicrophoneService.getAudioRecord(service);
            if (record != null) {
                // Uses the same monitor as CaptureLoopTask's read, so stop and release wait for a
                // read in progress to finish.
                synchronized (record) {
                    record.stop();
                    record.release();
                }
                MicrophoneService.setAudioRecord(service, null);
                MicrophoneService.setRecording(service, false);
                MicCaptureStateListener listener = MicrophoneService.getListener(service);
                if (listener != null) {
                    listener.onStopped();
                }

                // true also removes the foreground notification. stopSelf then ends the started
                // service, which is destroyed once no client remains bound.
                service.stopForeground(true);
                service.stopSelf();
            }

        }

        /**
         * Setting stopRequested here, on the caller's thread, signals the capture loop and
         * heartbeat before this task's background work begins.
         */
        public StopCaptureTask(MicrophoneService service) {
            super();
            MicrophoneService.setStopRequested(service, true);
            this.serviceRef = new WeakReference<>(service);
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Both callbacks run on the main thread, from the tasks' onPostExecute.
     */
    public interface MicCaptureStateListener {
        void onStarted(boolean success);

        void onStopped();
    }

    /**
     * Binder returned by onBind; getService hands bound clients this service instance directly.
     */
    public final class MicrophoneBinder extends Binder {
        public MicrophoneBinder() {
        }

        public final MicrophoneService getService() {
            return MicrophoneService.this;
        }
    }
}
