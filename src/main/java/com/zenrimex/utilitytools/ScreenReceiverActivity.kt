/*
 * Shows a remote screen streamed over UDP: H.264 (AVC) packets are decoded into a TextureView, a
 * cursor image arrives on a second UDP port, and touch positions and a stream configuration go
 * back to the server; photo upload, screenshots and an FTP toggle sit alongside. When the texture
 * surface appears, DecoderInitTask creates a MediaCodec on it and sends the config packet. On
 * success it starts three workers: VideoReceiveTask queues datagrams in packets, FrameReceiveTask
 * reads cursor images and heartbeats, and a feeder thread moves queued packets into the codec's
 * free input buffers. The workers share the stopped flag and coordinate through
 * packetsLock/packetSignal for the queue and codecLock/inputLock for the codec and its free buffer
 * indices. stopReceiving sets stopped, wakes the waiters and closes the sockets, and
 * VideoReceiveTask then stops and releases the codec on the main thread.
 */
package com.zenrimex.utilitytools

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.view.KeyEvent
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import com.zenrimex.core.ConnectionStatusActivity
import com.zenrimex.core.R
import com.zenrimex.input.AudioStreamer
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.SocketConnection
import com.zenrimex.network.UdpConnection
import com.zenrimex.util.AppUtils
import com.zenrimex.util.FileUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.Executors
import kotlin.concurrent.thread

/**
 * Every background task below is a nested class holding only a WeakReference to this activity, so
 * a task that is still running does not keep a finished activity reachable.
 */
class ScreenReceiverActivity : ConnectionStatusActivity() {
    /**
     * Audio playback runs beside the video: it is started in onSurfaceTextureAvailable and stopped
     * in stopReceiving.
     */
    val audioSink = AudioStreamer()
    /**
     * UDP socket for the video stream, created and bound by VideoReceiveTask; stopReceiving closes
     * it, which makes a blocked receive throw and ends that task's loop.
     */
    var socket: DatagramSocket? = null
    /**
     * Set once in onCreate; its matr field is the display transform that sendCursorPosition and
     * panToCursor read and change.
     */
    var textureView: StreamTextureView? = null
        private set
    /**
     * Absolute path of the last file made by createImageFile, read after the camera returns so the
     * photo can be scanned and uploaded.
     */
    private var photoPath: String? = null
    private var callback: BlackBoardFragment? = null
    /**
     * Overlay showing the cursor bitmap from FrameReceiveTask, positioned by panToCursor.
     */
    var cursorView: ImageView? = null
        private set
    /**
     * Container whose width and height bound the panning in panToCursor.
     */
    private var baseView: View? = null
    /**
     * Hot-spot of the cursor image as fractions of its width and height, written from
     * FrameReceiveTask's background thread; panToCursor subtracts anchorX times the overlay width
     * from the x position.
     */
    private var anchorX: Float = 0f
    private var anchorY: Float = 0f
    /**
     * Last visible window height seen by the layout listener, kept so a change in height can be
     * detected.
     */
    private var windowHeight = 0
    /**
     * Pixels below the visible frame plus the ad view height; panToCursor centres and clamps
     * vertically within the container height minus this value.
     */
    private var bottomOffset = 0
    /**
     * Shared stop flag checked by every streaming loop; cleared when DecoderInitTask is
     * constructed and set by stopReceiving, and the waits recheck it after every wake-up.
     */
    private var stopped: Boolean = false
    /**
     * Decoder created in initDecoder and released in VideoReceiveTask.onPostExecute; the feeder
     * thread reads it only while holding codecLock.
     */
    private var codec: MediaCodec? = null
    /**
     * True between codec.start() and codec.stop(); the feeder thread exits when it reads false
     * under codecLock.
     */
    private var decoderStarted = false
    private var surfaceDestroyed = true

    /**
     * Physical screen diagonal computed in onCreate; it decides the 1366-pixel width cap there and
     * is sent in the config packet.
     */
    private var screenInches = 0.0
    // 0 - no auto adjust  1 - auto adjust
    private var scaleMode: Byte = 0
    // 0 - high  1 - medium  2 - low
    private var quality: Byte = 1
    // 0 - not show cursor  1 - show cursor
    private var showCursor: Byte = 0

    /**
     * Defaults only; onCreate replaces both with the display size, scaled by quality and rounded
     * to even numbers, before the decoder is configured with them.
     */
    private var videoWidth = 1080
    private var videoHeight = 720

    /**
     * Five-byte buffer reused for every cursor position packet built in sendCursorPosition.
     */
    private val touchPacket = ByteArray(5)


    /**
     * Monitor the feeder thread waits on while no decoder input buffer is free; notified by
     * onInputBufferAvailable and stopReceiving.
     */
    private val inputLock = Any()

    /**
     * Indices of codec input buffers handed over by onInputBufferAvailable and not yet filled;
     * guarded by codecLock and consumed from the front by the feeder thread.
     */
    private var availableInputBuffers = mutableListOf<Int>()

    /**
     * Guards codec, decoderStarted and availableInputBuffers across the codec callback, the feeder
     * thread and VideoReceiveTask.onPostExecute.
     */
    private val codecLock = Any()

    /**
     * Monitor for wait/notify on the packet queue; VideoReceiveTask notifies after each add and
     * stopReceiving notifies all waiters.
     */
    private val packetSignal = Any()
    private val packetsLock = Any()
    /**
     * Datagrams received but not yet fed to the decoder, guarded by packetsLock; the feeder thread
     * drains the whole list in one step.
     */
    private val packets = ArrayList<ByteArray>()

    /**
     * Ends every streaming loop: the flag stops each loop at its next check, notifyAll releases
     * the feeder thread from either wait, and closing the socket and device interrupts blocking
     * reads. Both shown callers run it on a new thread. The codec itself is released later, by
     * VideoReceiveTask.onPostExecute once that task's loop has ended.
     */
    private fun stopReceiving() {
        Log.e(TAG, "stopReceive: ")
        stopped = true
        synchronized(packetSignal) { (packetSignal as Object).notifyAll() }
        synchronized(inputLock) { (inputLock as Object).notifyAll() }

        audioSink.stop()
        socket?.close()
        // tell the server to stop sending video
        val stopVideo = byteArrayOf(19, 0)
        ConnectionMaintainService.Companion.getUdpNetwork()?.sendConfirmedToServer(stopVideo)
        device?.close()

        FileUtils.clearExternalCacheAsync(this)
    }


    /**
     * Creates an AVC decoder for videoWidth x videoHeight that renders into the given
     * SurfaceTexture and runs in asynchronous callback mode. Returns false without touching codec
     * when no decoder is found; exceptions from createByCodecName, configure or start reach the
     * caller.
     */
    private fun initDecoder(surface: SurfaceTexture): Boolean {
        var state = false

        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight)
        format.setInteger(
            MediaFormat.KEY_COLOR_FORMAT,
            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
        )

        // findDecoderForFormat returns null when no installed codec supports this format, and
        // state then stays false.
        val string = MediaCodecList(MediaCodecList.ALL_CODECS).findDecoderForFormat(format)

        if (string != null) {
            codec = MediaCodec.createByCodecName(string)
            codec?.setCallback(object : MediaCodec.Callback() {
                override fun onOutputBufferAvailable(readCodec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                    // Each decoded frame is released with render set to true, so it goes straight
                    // to the surface and no output data is copied.
                    readCodec.releaseOutputBuffer(index, true)
                }

                override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                    Log.e(TAG, "onError: " + e.localizedMessage)
                }

                override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                    val format_Width = format.getInteger(MediaFormat.KEY_WIDTH)
                    val format_Height = format.getInteger(MediaFormat.KEY_HEIGHT)
                    Log.e(TAG, "onOutputFormatChanged: $format, $format_Width, $format_Height")

                    // Orientation follows the decoded frame size: 720x1480 gives portrait and
                    // 1480x720 gives landscape; equal sides fall through to landscape.
                    requestedOrientation =
                        if (format_Width < format_Height) {
                            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        } else {
                            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                        }
                }

                override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {
                    // The index is added under codecLock, and that lock is released before
                    // inputLock is taken, so this callback never holds both; the feeder thread may
                    // be waiting on inputLock for exactly this notify.
                    synchronized(codecLock) {
                        availableInputBuffers.add(index)
                    }

                    synchronized(inputLock) {
                        (inputLock as Object).notify()
                    }
                }
            })

            // The Surface wraps the TextureView's SurfaceTexture; in asynchronous mode setCallback
            // has to come before configure, and configure before start.
            codec?.configure(format, Surface(surface), null, 0)
            Log.e(TAG, "initDecoder: $format")
            codec?.start()
            decoderStarted = true
            state = true
        }
        return state
    }

    /**
     * Receives raw video datagrams on UDP port 28455 and appends each one, as its own array, to
     * packets for the feeder thread. Runs until stopped is set or the socket throws, including
     * when stopReceiving closes it.
     */
    private class VideoReceiveTask(activity: ScreenReceiverActivity) : AsyncTask<SurfaceTexture, Void, Boolean>() {
        private val activityRef: WeakReference<ScreenReceiverActivity> = WeakReference(activity)

        override fun doInBackground(vararg param: SurfaceTexture): Boolean? {
            val activity = activityRef.get()
            if (activity != null) {

                try {
                    // The socket is created unbound so that reuseAddress is already set when bind
                    // runs.
                    val socket = DatagramSocket(null)
                    socket.reuseAddress = true
                    socket.bind(InetSocketAddress(28455))
                    // A zero timeout makes receive block with no limit; a blocked receive ends
                    // only when a datagram arrives or the socket is closed.
                    socket.soTimeout = 0
                    activity.socket = socket

                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // If binding failed, activity.socket still holds its earlier value; when that is
                // null the task ends at once.
                val socket: DatagramSocket = activity.socket ?: return false

                // The receive array is sized to the socket's receive buffer size and reused for
                // every receive, so each datagram is copied out at its exact length before the
                // next one overwrites it.
                val receivePacket = ByteArray(socket.receiveBufferSize)

                while (!activity.stopped) {
                    try {
                        val datagramPacket = DatagramPacket(receivePacket, receivePacket.size)
                        socket.receive(datagramPacket)

                        val packet = ByteArray(datagramPacket.length)
                        System.arraycopy(receivePacket, 0, packet, 0, packet.size)

                        synchronized(activity.packetsLock) {
                            activity.packets.add(packet)
                        }

                        // The feeder checks the list and waits while holding packetSignal, so this
                        // notify cannot fall between its check and its wait; a packet added just
                        // after the check still wakes it.
                        synchronized(activity.packetSignal) {
                            (activity.packetSignal as Object).notify()
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        break
                    }
                }
            }

            // Always false; onPostExecute does not read the result.
            return false
        }

        /**
         * Runs on the main thread after the receive loop ends and is the only place shown that
         * stops and releases the codec. Doing this under codecLock and clearing decoderStarted
         * makes the feeder thread leave at its next codec access.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            val activity = activityRef.get()
            if (activity != null) {
                synchronized(activity.codecLock) {
                    val codec = activity.codec
                    if (codec != null) {
                        if (activity.decoderStarted) {
                            codec.stop()
                            activity.decoderStarted = false
                        }
                        codec.release()
                        activity.codec = null
                    }
                }
            }
        }
    }


    /**
     * Started from onSurfaceTextureAvailable with the new SurfaceTexture. In the background it
     * sets up the decoder and sends the stream config; back on the main thread it starts the three
     * streaming workers or, on failure, closes the activity.
     */
    private class DecoderInitTask(activity: ScreenReceiverActivity) : AsyncTask<SurfaceTexture, Void, Boolean>() {
        private val activityRef: WeakReference<ScreenReceiverActivity> = WeakReference(activity)
        lateinit var surfaceTexture: SurfaceTexture

        init {
            // Clears stopped when the task is constructed on the main thread, so loops started
            // after an earlier stopReceiving run again.
            activity.stopped = false
        }

        override fun doInBackground(vararg param: SurfaceTexture): Boolean? {
            surfaceTexture = param[0]
            val activity = activityRef.get()
            if (activity != null) {
                try {
                    // True only when a decoder was found and started and sendConfig was confirmed;
                    // an IOException from codec creation gives false.
                    if (activity.initDecoder(surfaceTexture)) {
                        return activity.sendConfig()
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }

            }
            return false
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            val activity = activityRef.get()
            if (activity != null) {
                if (result != null && result) {
                    // Each task gets its own new cached thread pool, so neither long-running loop
                    // waits behind the other on AsyncTask's default serial executor.
                    FrameReceiveTask(activity).executeOnExecutor(Executors.newCachedThreadPool())
                    VideoReceiveTask(activity).executeOnExecutor(Executors.newCachedThreadPool(), surfaceTexture)

                    // feeds received packets into the decoder's free input buffers
                    thread {
                        // Each pass waits for packets, takes the whole batch, then feeds the
                        // packets in order, blocking on each one until the codec offers a free
                        // input buffer. The thread leaves when it sees stopped at the top of the
                        // loop, and returns early when the decoder is stopped or codec is null.
                        while (!activity.stopped) {
                            // Waits only while nothing is queued; stopReceiving wakes it to leave.
                            synchronized(activity.packetSignal) {
                                try {
                                    while (!activity.stopped && synchronized(activity.packetsLock) { activity.packets.isEmpty() })
                                        (activity.packetSignal as Object).wait()
                                } catch (e: InterruptedException) {
                                    e.printStackTrace()
                                }
                            }

                            var currentPackets: Array<ByteArray>

                            // Swapping the list out under packetsLock keeps the lock short, so
                            // VideoReceiveTask can keep appending while this batch goes to the
                            // codec.
                            synchronized(activity.packetsLock) {
                                currentPackets = activity.packets.toTypedArray()
                                activity.packets.clear()
                            }

                            for (p in currentPackets) {
                                var sent = false
                                while (!sent) {
                                    synchronized(activity.codecLock) {
                                        if (!activity.decoderStarted) {
                                            Log.e(TAG, "decode thread is NOT CodecStarted, break!")
                                            return@thread
                                        } else {
                                            // Takes the first free index; when the list is empty,
                                            // sent stays false and the thread waits below.
                                            val iterator = activity.availableInputBuffers.iterator()
                                            if (iterator.hasNext()) {
                                                val index = iterator.next()
                                                val codec = activity.codec ?: return@thread
                                                val buffer = codec.getInputBuffer(index)
                                                if (buffer != null) {
                                                    buffer.clear()
                                                    buffer.put(p)
                                                    // Each datagram fills one input buffer unchanged,
                                                    // starting at offset 0, with presentation time and
                                                    // flags both 0; a 1400-byte datagram is queued as
                                                    // 1400 bytes.
                                                    codec.queueInputBuffer(index, 0, p.size, 0, 0)
                                                    iterator.remove()
                                                    sent = true
                                                }
                                            }
                                        }
                                    }

                                    // With no free input buffer, the thread waits until
                                    // onInputBufferAvailable adds an index and notifies inputLock,
                                    // or the stream stops.
                                    if (!sent) {
                                        synchronized(activity.inputLock) {
                                            try {
                                                // The emptiness check takes codecLock inside
                                                // inputLock; onInputBufferAvailable never holds them
                                                // nested the other way round, so the two locks are
                                                // not taken in opposite orders.
                                                while (!activity.stopped && synchronized(activity.codecLock) { activity.availableInputBuffers.isEmpty() })
                                                    (activity.inputLock as Object).wait()
                                            } catch (e: InterruptedException) {
                                                e.printStackTrace()
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        Log.e(TAG, "run: exit")
                    }
                } else {
                    // Reached when the decoder or config step failed; the activity closes before
                    // any streaming has started.
                    Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show()
                    activity.finish()
                }
            }
        }
    }


    /**
     * Reads cursor images and keep-alive replies from a separate UDP connection on port 28458,
     * stored in the companion device so that sendCursorPosition and stopReceiving use the same
     * connection. One-byte packets only refresh lastPacketTime; longer ones carry two ints
     * followed by an encoded image. Returns true only when replies stopped for too long, which
     * shows a toast.
     */
    private class FrameReceiveTask(activity: ScreenReceiverActivity) : AsyncTask<Void, Bitmap, Boolean>() {
        private val activityRef: WeakReference<ScreenReceiverActivity> = WeakReference(activity)
        /**
         * Time of the last one-byte reply; cursor images do not update it.
         */
        private var lastPacketTime: Long = 0

        override fun doInBackground(vararg param: Void): Boolean? {
            val activity = activityRef.get() ?: return false
            var isTimedOut = false

            try {
                // Replaces the shared device; if the constructor throws, device keeps its earlier
                // value, and while it is null every pass of the loop skips reading.
                device = UdpConnection(activity, 28458)

                val udp = ConnectionMaintainService.Companion.getUdpNetwork()
                if (udp != null) {
                    // Points the new connection at the same server as the service's main UDP
                    // connection.
                    device?.connectedServer = udp.connectedServer
                }
            } catch (e: SocketException) {
                e.printStackTrace()
            }

            val heartbeat = byteArrayOf(-1)
            val receivePacket = ByteArray(16384)
            lastPacketTime = System.currentTimeMillis()
            while (!activity.stopped) {
                try {
                    // Once more than 1000 ms pass without a one-byte reply, a heartbeat goes out
                    // on every pass of the loop until a reply arrives, for example at 1200 ms and
                    // again after each following read.
                    if (System.currentTimeMillis() - lastPacketTime > 1000) {
                        device?.sendToServer(heartbeat)
                    }

                    // A null device skips to the next pass.
                    val size = device?.readAvailable(receivePacket) ?: continue

                    if (size <= 0) continue
                    if (size > 1) {
                        // Bytes 0-3 and 4-7 hold the cursor hot-spot in image pixels; the image
                        // data starts at offset 8, and the stream covers the rest of the array.
                        val bis = ByteArrayInputStream(receivePacket, 8, receivePacket.size - 8)
                        val bm = BitmapFactory.decodeStream(bis)
                        if (bm != null) {
                            // Dividing by the bitmap size turns the hot-spot into a fraction: an x
                            // offset of 8 in a 32-pixel-wide image gives anchorX 0.25.
                            activity.setAnchorX(AppUtils.readInt(receivePacket, 0).toFloat() / bm.width)
                            activity.setAnchorY(AppUtils.readInt(receivePacket, 4).toFloat() / bm.height)
                            publishProgress(bm)
                        }
                    } else lastPacketTime = System.currentTimeMillis()
                } catch (e: IOException) {
                    // A read timeout is tolerated until 10000 ms have passed since the last
                    // one-byte reply; after that the loop ends with isTimedOut true. Any other
                    // IOException ends the loop without the toast.
                    if (e is SocketTimeoutException) {
                        if (System.currentTimeMillis() - lastPacketTime > 10000) {
                            isTimedOut = true
                            break
                        }
                        e.printStackTrace()
                    } else {
                        break
                    }
                }

            }
            return isTimedOut
        }

        /**
         * Only the timeout path shows the lost-connection toast; a stop or any other error ends
         * silently.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            if (result != null && result) {
                val activity = activityRef.get()
                activity?.let { Toast.makeText(it, R.string.lostconnection, Toast.LENGTH_SHORT).show() }
            }
        }

        /**
         * Runs on the main thread, so the bitmap decoded in the background is applied to the view
         * here.
         */
        override fun onProgressUpdate(vararg values: Bitmap?) {
            super.onProgressUpdate(*values)
            val activity = activityRef.get()
            activity?.apply {
                cursorView?.setImageBitmap(values[0])
            }
        }

    }

    /**
     * Uploads a file to the connected server: first a UDP handshake through the service
     * connection, then a TCP connection on port 28452 carrying the file name, the length as an int
     * and the raw bytes. Progress is published as a fraction from 0 to 1 and drives the
     * progress_bar view.
     */
    private class UploadPhotoTask(activity: ScreenReceiverActivity) :
        AsyncTask<String, Double, Boolean>() {
        private val activityRef: WeakReference<ScreenReceiverActivity> = WeakReference(activity)

        override fun doInBackground(vararg paths: String): Boolean? {
            val file = File(paths[0])
            var readyToTransfer = false
            val serverReady = byteArrayOf(0)
            val infoPacket = byteArrayOf(39)
            val conn = ConnectionMaintainService.Companion.getUdpNetwork() ?: return false
            // Each read waits at most 1000 ms, so every unanswered attempt costs about a second.
            conn.setTimeout(1000)
            var count = 0
            // Handshake: send the request byte and read one byte back. Only a read timeout
            // increases count; the loop breaks when the reply byte equals 127, or gives up after
            // five timeouts, roughly five silent seconds.
            while (true) {
                conn.sendToServer(infoPacket)
                try {
                    conn.readAvailable(serverReady)
                } catch (e: SocketTimeoutException) {
                    e.printStackTrace()
                    count++
                } catch (e: IOException) {
                    e.printStackTrace()
                    return false
                }

                if (serverReady[0] == 127.toByte()) readyToTransfer = true
                else {
                    if (count < 5) continue
                    readyToTransfer = false
                    Log.e("ds", "dont recv SERVER_ACK after 5 times")
                }
                break
            }

            if (readyToTransfer) {
                Log.e(TAG, "UploadPhotoAsyncTask ServerReady")
                // When connectedServer is null this block is skipped and the task still returns
                // true.
                conn.connectedServer?.apply {
                    try {
                        val sc =
                            SocketConnection(inetAddress, 28452)
                        Log.e("dsd", "mfsp connected ")

                        sc.writeString(file.name)

                        Log.e("dsd", "sendString = ${file.name}")
                        val fileSize = file.length()
                        // The length is sent through toInt(), so only its low 32 bits go out.
                        sc.writeInt(fileSize.toInt())

                        Log.e("dsd", "sendInteger = $fileSize")


                        val fis = FileInputStream(file)

                        var count: Int
                        var remain = fileSize
                        val buffer = ByteArray(10240)

                        // For a 25000-byte file read in 10240-byte chunks, remain is 14760 after
                        // the first chunk, giving progress 0.4096, then 0.8192, then 1.0. An empty
                        // file skips the loop, so no division by zero happens.
                        while (remain > 0) {
                            count = fis.read(buffer)
                            if (count == -1) continue
                            remain -= count.toLong()
                            // Only the count bytes actually read in this chunk are written.
                            sc.writeFully(buffer, count)
                            publishProgress(1.0 - remain.toDouble() / fileSize)
                        }

                        fis.close()

                        sc.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return false
                    }

                }
                return true
            }
            return false
        }

        /**
         * Hides the progress bar whatever the result; a failed upload shows no message.
         */
        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            val activity = activityRef.get()
            activity?.apply {
                val pb = findViewById<ProgressBar>(R.id.progress_bar)
                pb?.visibility = View.GONE
            }
        }

        override fun onProgressUpdate(vararg values: Double?) {
            super.onProgressUpdate(*values)
            val activity = activityRef.get()
            activity?.apply {
                val pb = findViewById<ProgressBar>(R.id.progress_bar)

                pb?.apply {
                    val value = values[0] ?: return

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        // The fraction becomes a whole percentage, so 0.4096 gives 40; from API
                        // level 24 (N) the change is animated.
                        pb.setProgress((value * 100).toInt(), true)
                    else
                        pb.progress = (value * 100).toInt()
                }
            }
        }

        /**
         * Runs on the main thread before the upload starts and makes the bar visible.
         */
        override fun onPreExecute() {
            super.onPreExecute()
            val activity = activityRef.get()
            activity?.apply {
                val pb = findViewById<ProgressBar>(R.id.progress_bar)
                pb?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Creates an empty file in the app's external Pictures directory, named from the current time
     * plus the characters createTempFile inserts, and records its path in photoPath for
     * onActivityResult. Throws IOException when the file cannot be created.
     */
    @Throws(IOException::class)
    private fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = context.getExternalFilesDir(
            Environment.DIRECTORY_PICTURES
        )
        val image = File.createTempFile(
            imageFileName,  /* prefix */
            ".jpg",  /* suffix */
            storageDir /* directory */
        )

        photoPath = image.absolutePath
        return image
    }

    /**
     * Asks the media scanner to index the captured photo so it shows in the gallery; does nothing
     * when no path was recorded.
     */
    private fun addToGallery(context: Context) {
        photoPath?.also {
            val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            val f = File(it)
            val contentUri = Uri.fromFile(f)
            mediaScanIntent.data = contentUri
            context.sendBroadcast(mediaScanIntent)
        }
    }

    /**
     * Only schedules the actual hide, so every request to hide the system UI waits a further 300
     * ms.
     */
    private val hideUiRunnable = object : Runnable {
        override fun run() {
            postHideSystemUi()
        }
    }

    private fun postHideSystemUi() {
        handler.postDelayed(hideSystemUiRunnable, 300)
    }

    /**
     * Reads the two display options sent in the config: auto-adjust defaults to off and cursor
     * display defaults to on.
     */
    private fun loadPreferences() {
        val settings = PreferenceManager.getDefaultSharedPreferences(this)

        scaleMode = (if (settings.getBoolean("remotedesktop_adjustscreen", false)) 1 else 0).toByte()

        showCursor = 1
        showCursor = (if (settings.getBoolean("remotedesktop_showcursor", true)) 1 else 0).toByte()
    }

    /**
     * Sends the 15-byte config packet with confirmation through the service's UDP connection and
     * returns false when there is no connection or the send is not confirmed. By index: 0-1
     * header, 2 inches, 3 scale mode, 4-7 width, 8-11 height, 12 quality, 13 cursor flag, 14 zero;
     * p ends at 15, which fills the array exactly.
     */
    private fun sendConfig(): Boolean {
        // the config packet is like this
        // 19 1 [screen size in inches][scale mode][width-int][height-int] [high(0) medium(1) low(2)] [show cursor(1) not(0)] [0]
        val cfg = ByteArray(15)
        cfg[0] = 19
        var p = 1
        cfg[p++] = 1
        // toInt() truncates before the byte conversion, so a 6.44-inch diagonal is sent as 6.
        cfg[p++] = screenInches.toInt().toByte()
        cfg[p++] = scaleMode

        AppUtils.writeInt(videoWidth, cfg, p)
        p += 4
        AppUtils.writeInt(videoHeight, cfg, p)
        p += 4

        cfg[p++] = quality

        cfg[p++] = showCursor

        cfg[p++] = 0

        var result = false
        val udp = ConnectionMaintainService.Companion.getUdpNetwork()

        if (udp != null) result = udp.sendConfirmedToServer(cfg)

        return result
    }

    fun setAnchorX(x: Float) {
        anchorX = x
    }

    fun setAnchorY(y: Float) {
        anchorY = y
    }

    /**
     * Starts the camera app so it writes a full-size photo into a new file exposed through this
     * app's FileProvider authority. Each step stops silently when no camera app resolves the
     * intent, the file cannot be created or no URI is returned; otherwise the result arrives in
     * onActivityResult with REQUEST_IMAGE_CAPTURE.
     */
    fun takePhoto(context: Context) {
        Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->

            // Ensure that there's a camera activity to handle the intent
            takePictureIntent.resolveActivity(context.packageManager)?.also {
                // Create the File where the photo should go
                var photoFile: File? = null
                try {
                    photoFile = createImageFile(context)
                } catch (ex: IOException) {
                    // Error occurred while creating the File
                    ex.printStackTrace()
                }
                // Continue only if the File was successfully created
                photoFile?.also { file ->
                    val photoURI: Uri? = FileProvider.getUriForFile(
                        context,
                        context.applicationInfo.packageName + ".fileProvider", file
                    )

                    photoURI?.also { uri ->
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                    }
                }
            }
        }
    }

    /**
     * Converts a point in the texture view into coordinates normalised to 0..65535 across the
     * displayed video, sends them on the device connection, then pans to keep the cursor in view.
     * Mapping the view's corners through matr gives the video's on-screen rectangle: with a mapped
     * top-left of (-500, 0), a mapped size corner of (1500, 1000) and the touch mapped to (500,
     * 250), x = 1000/2000 * 65535 = 32767 and y = 250/1000 * 65535 = 16383.
     */
    fun sendCursorPosition(posInSTV: PointF) {
        textureView?.apply {
            val topLeftPoint = floatArrayOf(0f, 0f)
            val regionSize = floatArrayOf(width.toFloat(), height.toFloat())
            val posPoint = floatArrayOf(posInSTV.x, posInSTV.y)

            this.matr.mapPoints(topLeftPoint)
            this.matr.mapPoints(regionSize)
            this.matr.mapPoints(posPoint)

            val scaledWidth = regionSize[0] - topLeftPoint[0]
            val scaledHeight = regionSize[1] - topLeftPoint[1]

            touchPacket[0] = 19
            val xFloat = (posPoint[0] - topLeftPoint[0]) / scaledWidth * 65535
            val yFloat = (posPoint[1] - topLeftPoint[1]) / scaledHeight * 65535
            val xInt = xFloat.toInt()
            val yInt = yFloat.toInt()

            // Only bytes 2 and 3 of each four-byte value written by AppUtils.writeInt go into the
            // packet, giving two bytes per axis.
            var temp = ByteArray(4)
            AppUtils.writeInt(xInt, temp, 0)
            touchPacket[1] = temp[2]
            touchPacket[2] = temp[3]
            AppUtils.writeInt(yInt, temp, 0)
            touchPacket[3] = temp[2]
            touchPacket[4] = temp[3]

            device?.sendToServer(touchPacket)

            // posPoint now holds the mapped position, which panToCursor uses to pan the video and
            // place the overlay.
            panToCursor(posPoint)
        }
    }

    fun setCallback(fragment: BlackBoardFragment) {
        callback = fragment
    }

    fun setSurfaceDestroyed(destroyed: Boolean) {
        surfaceDestroyed = destroyed
    }

    /**
     * Moves the video so the cursor lands near the centre of baseView without exposing space
     * beyond the video's edges, then places the cursor overlay. The change is applied to matr
     * through a zero-length MatrixAnimation that keeps its end state. If the displayed video is
     * smaller than the view in either direction, the cursor point is mapped back through the
     * inverse matrix and matr is reset, so no pan is applied.
     */
    fun panToCursor(cursorPos: FloatArray) {
        val view = textureView ?: return
        val matrix = view.matr
        val cursor = cursorView ?: return
        val viewContainer = baseView ?: return

        val topLeftPoint = floatArrayOf(0f, 0f)
        val regionSize = floatArrayOf(view.width.toFloat(), view.height.toFloat())


        view.matr.mapPoints(topLeftPoint)
        view.matr.mapPoints(regionSize)

        val imageWidth = regionSize[0] - topLeftPoint[0]
        val imageHeight = regionSize[1] - topLeftPoint[1]

        var deltaX = 0f
        var deltaY = 0f

        if (imageWidth < view.width || imageHeight < view.height) {
            //image does not fill the viewport, reset the transformation
            val conversionMatrix = Matrix()
            matrix.invert(conversionMatrix)
            conversionMatrix.mapPoints(cursorPos)

            matrix.reset()
        } else {
            if (imageWidth >= view.width) {
                // For a container 1000 wide, a video 2000 wide with its left edge at -300 and the
                // cursor at 800, deltaX = 500 - 800 = -300. The left edge would move to -600, not
                // past 0, and the right edge to 1400, not inside 1000, so -300 stands. Halving the
                // container width uses integer division.
                deltaX = viewContainer.width / 2 - cursorPos[0]

                //if image left side bump into viewport border
                if (topLeftPoint[0] + deltaX > 0)
                    deltaX = -topLeftPoint[0]

                //right side
                if (topLeftPoint[0] + imageWidth + deltaX < viewContainer.width)
                    deltaX = viewContainer.width - (topLeftPoint[0] + imageWidth)
            }

            // Vertical clamping works the same way, but against the container height minus
            // bottomOffset, so the hidden strip at the bottom counts as outside the viewport.
            if (imageHeight >= view.height - bottomOffset) {
                deltaY = (viewContainer.height - bottomOffset) / 2 - cursorPos[1]

                if (topLeftPoint[1] + deltaY > 0)
                    deltaY = -topLeftPoint[1]

                if (topLeftPoint[1] + imageHeight + deltaY < viewContainer.height - bottomOffset)
                    deltaY = viewContainer.height - bottomOffset - (topLeftPoint[1] + imageHeight)
            }
        }

        Log.e("ds", "postTranslate, $deltaX, $deltaY, $bottomOffset")
        matrix.postTranslate(deltaX, deltaY)


        val animation = StreamTextureView.MatrixAnimation(matrix)
        animation.duration = 0
        animation.fillAfter = true

        view.startAnimation(animation)

        // The overlay moves by the same delta as the video, and the hot-spot fractions shift it so
        // that the hot-spot of the image, not its corner, sits on the cursor position.
        cursor.x = cursorPos[0] + deltaX - anchorX * cursor.width
        cursor.y = cursorPos[1] + deltaY - anchorY * cursor.height
    }

    /**
     * Every key event goes to the actions fragment first and then always to the default handling
     * as well.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        (supportFragmentManager.findFragmentByTag("sr_ab_fg") as? ScreenActionsFragment)?.handleKeyEvent(
            event
        )

        return super.dispatchKeyEvent(event)
    }

    /**
     * Returns true only when the camera permission is already granted. Otherwise it starts the
     * request, after an explanation dialog when the system advises one, and returns false; the
     * answer arrives in onRequestPermissionsResult, which calls takePhoto when the permission is
     * granted.
     */
    fun requestCameraPermission(context: Context): Boolean {
        var requesting = false
        // Here, thisActivity is the current activity
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requesting = true

            // Should we show an explanation?
            if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // thisActivity thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                // build alert dialog
                val dialogBuilder = AlertDialog.Builder(context)
                // set message of alert dialog
                dialogBuilder.setTitle(R.string.info)
                    .setMessage(R.string.take_photo_permission_request)
                    .setPositiveButton(R.string.button_ok) { _, _ ->
                        requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA_PERMISSION)
                    }

                // create dialog box
                val alert = dialogBuilder.create()
                // show alert dialog
                alert.show()
            } else {
                requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CODE_CAMERA_PERMISSION)
            }
        }

        return !requesting
    }

    /**
     * After a successful capture the photo is indexed for the gallery and uploaded from the path
     * recorded by createImageFile; a cancelled capture does neither.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            Log.e(TAG, "galleryAddPic")
            addToGallery(this)
            photoPath?.let { UploadPhotoTask(this).execute(it) }
        }
    }

    /**
     * Hides the system UI again after every resume, 100 ms plus the 300 ms added by
     * postHideSystemUi.
     */
    override fun onPostResume() {
        super.onPostResume()
        scheduleHideUi(100)
    }

    /**
     * Removing the pending runnable first collapses repeated calls into one, timed from the latest
     * call; scheduleHideUi(1000) hides the bars about 1300 ms later.
     */
    fun scheduleHideUi(delay: Int) {
        handler.removeCallbacks(hideUiRunnable)
        handler.postDelayed(hideUiRunnable, delay.toLong())
    }

    /**
     * Follows the same pattern as requestCameraPermission, but for external storage and with the
     * caller's request code; returns true only when the permission is already granted.
     */
    fun requestStoragePermission(requestCode: Int): Boolean {
        val context = this
        var requesting = false

        // Here, thisActivity is the current activity
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            requesting = true
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            ) {
                // Show an explanation to the user *asynchronously* -- don't block
                // thisActivity thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                // build alert dialog
                val dialogBuilder = AlertDialog.Builder(context)
                // set message of alert dialog
                dialogBuilder.setTitle(R.string.info)
                    .setMessage(R.string.data_cable_permission_request)
                    .setPositiveButton(R.string.button_ok) { _, _ ->
                        ActivityCompat.requestPermissions(
                            this,
                            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                            requestCode
                        )
                    }

                // create dialog box
                val alert = dialogBuilder.create()
                // show alert dialog
                alert.show()
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    requestCode
                )
            }
        }

        return !requesting
    }

    /**
     * If the actions fragment's floating menu handles the back press (animateFloatingMenu returns
     * true), nothing else happens; otherwise an exit confirmation dialog appears.
     */
    override fun onBackPressed() {
        var ok = false
        (supportFragmentManager.findFragmentByTag("sr_ab_fg") as? ScreenActionsFragment)?.also {
            ok = it.animateFloatingMenu(this)
        }

        if (!ok) {
            val builder = AlertDialog.Builder(this)
            builder.setMessage(R.string.exit_confirm)
                .setPositiveButton(R.string.button_ok) { _, _ ->
                    thread {
                        stopReceiving()
                        finish()
                    }
                }
                .setNegativeButton(R.string.cancel) { _, _ ->
                    scheduleHideUi(1000)
                }
                .show()
        }
    }

    /**
     * Sets the theme before super.onCreate so it applies to the window. Then derives the stream
     * size and quality from the display and preferences, attaches the actions fragment, and wires
     * the texture listener that starts and stops streaming.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme_NoActionBar_Fullscreen)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_screen_receiver)
        window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // get preference
        val sp = PreferenceManager.getDefaultSharedPreferences(this)

        val displayMetrics = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(displayMetrics)

        // Diagonal in inches from pixels over dpi on each axis: 1080x2340 at 400 dpi gives
        // sqrt(2.7^2 + 5.85^2), about 6.44.
        screenInches = Math.sqrt(
            Math.pow(
                (displayMetrics.widthPixels /
                        displayMetrics.xdpi).toDouble(), 2.0
            ) + Math.pow(
                (displayMetrics.heightPixels /
                        displayMetrics.ydpi).toDouble(), 2.0
            )
        )

        // decide default size
        videoWidth = displayMetrics.widthPixels
        videoHeight = displayMetrics.heightPixels

        // Screens under 7 inches that are wider than 1366 pixels are capped with the aspect ratio
        // kept: 1440x3120 becomes 1366x2959, since 1366 * 3120 / 1440 = 2959.67 is truncated.
        if (screenInches < 7 && videoWidth > 1366) {
            videoWidth = 1366
            videoHeight = (videoWidth.toFloat() * displayMetrics.heightPixels / displayMetrics.widthPixels).toInt()
        }

        // set encoding parameter
        val remoteDesktopEffect = sp.getString("remotedesktop_effect_list_preference", "high")
        // Medium halves and low quarters both dimensions by shifting, so 1366x2959 at medium
        // becomes 683x1479; any other stored value leaves quality at its default 1 with no
        // scaling.
        when (remoteDesktopEffect) {
            "high" -> {
                quality = 0
            }

            "medium" -> {
                quality = 1
                videoWidth = videoWidth shr 1
                videoHeight = videoHeight shr 1
            }

            "low" -> {
                quality = 2
                videoWidth = videoWidth shr 2
                videoHeight = videoHeight shr 2
            }
        }

        // Rounds both sizes down to even numbers, so 683x1479 becomes 682x1478.
        videoWidth -= videoWidth % 2
        videoHeight -= videoHeight % 2

        textureView = findViewById(R.id.remote_screen)

        var fragmentManager = supportFragmentManager
        // Reuses a fragment already registered under the same tag, if any, instead of adding a
        // duplicate.
        var actionsFragment = fragmentManager.findFragmentByTag("sr_ab_fg") as? ScreenActionsFragment
        if (actionsFragment == null) {
            actionsFragment = ScreenActionsFragment.newInstance()
        }

        fragmentManager.beginTransaction().replace(R.id.fragment, actionsFragment, "sr_ab_fg").commit()
        cursorView = findViewById(R.id.cursor)
        baseView = findViewById(R.id.base_view)

        loadPreferences()

        textureView?.let { view ->
            view.setActivity(this)
            view.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                // Each time a surface appears, a new DecoderInitTask starts decoding into it and
                // audio starts.
                override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                    setSurfaceDestroyed(false)
                    Log.e(TAG, "onSurfaceTextureAvailable: ")

                    DecoderInitTask(this@ScreenReceiverActivity).executeOnExecutor(Executors.newCachedThreadPool(), surface)
                    audioSink.start(this@ScreenReceiverActivity)

                    if (intent.extras?.getBoolean("launchPaintBoard", false) == true)
                        (supportFragmentManager.findFragmentByTag("sr_ab_fg") as? ScreenActionsFragment)?.showBlackBoard()
                }

                override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                // Stops streaming on a worker thread; returning false leaves releasing the
                // SurfaceTexture to the app instead of the TextureView.
                override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                    Log.e(TAG, "onSurfaceTextureDestroyed: ")
                    setSurfaceDestroyed(true)
                    thread { stopReceiving() }
                    return false
                }

                override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
            }


            // Tracks the visible window frame so panning keeps using the current usable height as
            // the visible frame or the ad view height changes.
            window.decorView.findViewById<View>(android.R.id.content)?.viewTreeObserver?.addOnGlobalLayoutListener(
                ViewTreeObserver.OnGlobalLayoutListener {
                    val r = Rect()

                    this.window.decorView.getWindowVisibleDisplayFrame(r)

                    val h = r.height()

                    Log.e("gl", "addOnGlobalLayoutListener, ${r}, $windowHeight, $bottomOffset ")

                    if (h > 0) {
                        val adHeight = findViewById<View>(R.id.adView)!!.height
                        // Runs again whenever the visible height changed, and on every layout
                        // while the ad view has a non-zero height.
                        if (h != windowHeight || adHeight != 0) {
                            windowHeight = h
                            // With a decor height of 2340, a visible bottom of 1500 and an ad
                            // height of 150, bottomOffset is 990; re-sending the current cursor
                            // position then re-pans with the new offset.
                            bottomOffset = window.decorView.height - r.bottom + adHeight
                            Log.e(
                                "gl",
                                "addOnGlobalLayoutListener111111, ${r.height()}, $windowHeight, $bottomOffset, $adHeight "
                            )
                            textureView?.cursorPos?.let { sendCursorPosition(it) }
                        }
                    }
                })
        }
    }

    /**
     * Full-screen immersive flags on the stream view; the sticky mode lets the bars reappear
     * briefly after a swipe and then hide again.
     */
    private val hideSystemUiRunnable = Runnable {
        val currentView = findViewById<StreamTextureView>(R.id.remote_screen)!!
        currentView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LOW_PROFILE
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
    }
    private val handler = Handler()

    /**
     * Each grant continues the action that asked for it; a denial or an empty result only shows a
     * toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_CODE_STORAGE_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleFtpServer()
                } else {
                    Toast.makeText(this, R.string.data_cable_permission_request_failed, Toast.LENGTH_SHORT).show()
                }

            }
            REQUEST_CODE_SCREEN_CAPTURE_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takeScreenshot()
                } else {
                    Toast.makeText(this, R.string.screen_capture_permission_request_failed, Toast.LENGTH_SHORT).show()
                }
            }

            REQUEST_CODE_CAMERA_PERMISSION -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto(this)
                } else {
                    Toast.makeText(this, R.string.take_photo_permission_request_failed, Toast.LENGTH_LONG).show()
                }
            }
        }
    }


    /**
     * Saves the frame currently shown in the texture view as a JPEG at quality 100 in a folder
     * under external storage, named from the Date's default string form. Any failure, including
     * file errors or running out of memory, is caught and only printed.
     */
    fun takeScreenshot() {
        Log.e(TAG, "takeScreenshot: ")

        // image naming and path  to include sd card  appending name you choose for file
        val mDate = Date()
        DateFormat.format("yyyy-MM-dd_hh:mm:ss", mDate)
        try {
            val path = Environment.getExternalStorageDirectory().toString() + "/zenrimex/" + mDate + ".jpg"
            FileUtils.createDirectoryIfMissing(Environment.getExternalStorageDirectory().toString() + "/zenrimex/")
            textureView?.bitmap.apply {
                val imageFile = File(path)

                val file = FileOutputStream(imageFile)

                this?.compress(Bitmap.CompressFormat.JPEG, 100, file)

                file.flush()
                file.close()

                Toast.makeText(this@ScreenReceiverActivity, "Screenshot saved to: $path", Toast.LENGTH_SHORT)
                    .show()
            }


        } catch (throwable: Throwable) {
            // Several error may come out with file handling or OOM
            throwable.printStackTrace()
        }

    }

    /**
     * Acts only when connected and storage permission is granted; without the permission it starts
     * the request, and the grant handler calls this method again. It then either stops the FTP
     * service and clears the button tint, or starts it, tints the button and sends the FTP
     * address.
     */
    fun toggleFtpServer() {
        if (ConnectionMaintainService.Companion.isConnected() && requestStoragePermission(REQUEST_CODE_STORAGE_PERMISSION)) {
            val iv = findViewById<ImageButton>(R.id.data_cable)!!
            if (FTPServerService.Companion.isRunning()) {
                stopService(Intent(this@ScreenReceiverActivity, FTPServerService::class.java))
                iv.clearColorFilter()
            } else {
                startService(Intent(this@ScreenReceiverActivity, FTPServerService::class.java))
                iv.setColorFilter(ContextCompat.getColor(this@ScreenReceiverActivity, R.color.primaryLightColor))
                DataCable.companion.sendFtpAddressToPc()
            }
        }
    }

    /**
     * device lives in the companion, so it is shared across instances; each new FrameReceiveTask
     * replaces the connection that sendCursorPosition and stopReceiving use. The request codes
     * only need to differ from one another.
     */
    companion object {
        private const val TAG = "ScreenSink"
        var device: UdpConnection? = null
        private val REQUEST_IMAGE_CAPTURE = 2
        private val REQUEST_CODE_STORAGE_PERMISSION = 0
        private val REQUEST_CODE_SCREEN_CAPTURE_PERMISSION = 1
        private val REQUEST_CODE_CAMERA_PERMISSION = 5
    }
}
