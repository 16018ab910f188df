/*
 * Shows a swipeable full-screen gallery of device images from a media-store query and, once a link
 * to the connected server is up, sends the shown image to it. onCreate builds the pager, image
 * cache and buttons, then starts ConnectTask; only when that task reports success does it start
 * the cursor loader. onLoadFinished hands the cursor to the pager adapter, and each page change
 * sends the image's id and rotation over the socket and recolours the screen from a palette of the
 * image. The cursor, the current position and serverClient are shared by the adapter, the page
 * listener and SaveTask, which streams the current file when a button is pressed.
 */
package com.zenrimex.utilitytools

import android.animation.ObjectAnimator
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.provider.MediaStore
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.Snackbar
import android.support.media.ExifInterface
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.LoaderManager
import android.support.v4.app.FragmentStatePagerAdapter
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v4.view.ViewPager
import android.support.v7.graphics.Palette
import android.text.format.DateFormat
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.zenrimex.core.ConnectionStatusActivity
import com.zenrimex.core.R
import com.zenrimex.image.ImageLoader
import com.zenrimex.image.cache.CacheConfig
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.network.ServerInfo
import com.zenrimex.network.SocketConnection
import com.zenrimex.network.UdpConnection
import com.zenrimex.util.AppUtils
import com.zenrimex.util.BitmapHelper

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.InetAddress
import java.util.Date

class ImageDetailActivity : ConnectionStatusActivity(), LoaderManager.LoaderCallbacks<Cursor> {
    companion object {
        /**
         * Column order matters: the code reads index 0 as the display name, 1 as the file path, 2
         * as the date taken and 3 as the _ID.
         */
        private val COLUMNS = arrayOf(MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID)
    }

    /**
     * Created in onCreate with half the longer screen side as its size and given a memory-and-disk
     * cache; onPause closes that cache and onDestroy closes it again.
     */
    var imageLoader: ImageLoader? = null
        private set

    private var viewPager: ViewPager? = null

    /**
     * Read from the "sqlsel" intent extra in onCreate and passed as the where clause of the media
     * query; when it is null the query has no filter.
     */
    private var selection: String? = null

    /**
     * One cursor serves the adapter, the page listener and SaveTask, so each reader calls
     * moveToPosition before reading a column.
     */
    private var cursor: Cursor? = null

    private var titleView: TextView? = null
    private var dateView: TextView? = null

    /**
     * Updated in onPageSelected on the UI thread and read by SaveTask on its worker thread to pick
     * the row to send.
     */
    private var position: Int = 0

    var progressBar: ProgressBar? = null
        private set

    /**
     * Colours last applied to the screen; loadBackground uses them as animation start values and
     * to skip animating when the new colour is the same.
     */
    private var backgroundColor = Color.BLACK

    private var textColor = Color.WHITE

    private fun generatePalette(bitmap: Bitmap): Palette {
        // Builds the palette from the pixel rectangle (0,50)–(100,100) only, so the colour follows
        // that part of the image and not the whole bitmap.
        return Palette.from(bitmap).setRegion(0, 50, 100, 100).generate()
    }

    /**
     * Both are set by ConnectTask; serverClient stays null unless both confirmed UDP sends
     * succeed, and the buttons treat null as a lost connection.
     */
    private var serverConnection: UdpConnection? = null
    private var serverClient: SocketConnection? = null

    /**
     * The page count is fixed when the adapter is built, so a new cursor needs a new adapter,
     * which onLoadFinished creates.
     */
    private inner class ImagePagerAdapter(fm: FragmentManager, private val count: Int) : FragmentStatePagerAdapter(fm) {

        override fun getCount(): Int {
            return count
        }

        override fun getItem(position: Int): Fragment? {
            // Moves the shared cursor to this page's row, then passes that row's path column to
            // the fragment.
            cursor?.moveToPosition(position)
            return ImageDetailFragment.Companion.newInstance(cursor?.getString(1), position)
        }
    }

    /**
     * Builds the 13-byte message 1 + 8 + 4; byte 0 is never set, so it stays 0, bytes 1–8 take the
     * media id, and the last four take the rotation.
     */
    private fun sendImage(id: Long, path: String) {
        // command byte, media id (8 bytes), rotation (4 bytes)
        val startByte = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
        val mediaId = AppUtils.longToBytes(id)
        startByte[1] = mediaId[0]
        startByte[2] = mediaId[1]
        startByte[3] = mediaId[2]
        startByte[4] = mediaId[3]
        startByte[5] = mediaId[4]
        startByte[6] = mediaId[5]
        startByte[7] = mediaId[6]
        startByte[8] = mediaId[7]
        // Stays 0 when the EXIF data can't be read.
        var rotation = 0
        var exif: ExifInterface?
        try {
            exif = ExifInterface(path)
        } catch (e: IOException) {
            exif = null
            e.printStackTrace()
        }

        if (exif != null) {
            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
            // Only the three pure rotations map to degrees; every other orientation, flips
            // included, sends 0.
            rotation = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                else -> 0
            }
        }

        // Offset 9 is right after the command byte and the 8 id bytes.
        AppUtils.writeInt(rotation, startByte, 9)
        serverClient?.write(startByte)
    }

    /**
     * The query runs only after ConnectTask succeeds, and it sorts by date taken, newest first, so
     * page 0 is the newest image.
     */
    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> {
        return CursorLoader(this,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                COLUMNS, selection, null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC")
    }

    /**
     * The title, date and background come from the row of the page shown first.
     */
    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor) {
        Log.e("dsa", "onLoadFinished: setAdapter")
        cursor = data
        val pagerAdapter = ImagePagerAdapter(supportFragmentManager, data.count)
        viewPager?.adapter = pagerAdapter
        // "extra_image" is the page index to open on; -1, which is also the default when the extra
        // is absent, keeps the pager's current item.
        val extraCurrentItem = intent.getIntExtra("extra_image", -1)
        if (extraCurrentItem != -1) {
            viewPager?.currentItem = extraCurrentItem
        }
        // Moves to the shown page's row so the title, date and background below match it, e.g. row
        // 5 when extra_image is 5.
        data.moveToPosition(viewPager?.currentItem ?: 0)
        if (titleView != null) {
            titleView!!.text = data.getString(0)
        }
        if (dateView != null) {
            val dateFormat = DateFormat.getLongDateFormat(this)
            val l = data.getLong(2)
            dateView!!.text = dateFormat.format(Date(l))
        }

        val imagePath = data.getString(1)

        // Here the bitmap decode and palette run on the thread that delivered the load result;
        // onPageSelected calls the same method from a worker thread.
        loadBackground(imagePath)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {

    }

    /**
     * Decodes a small sample of the file, takes the palette's dominant swatch and animates the
     * background and three text views toward it; nothing changes when the decode fails or there is
     * no dominant swatch.
     */
    fun loadBackground(imagePath: String) {
        val bitmap = BitmapHelper.decodeSampledFile(imagePath, 100, 100)
        if (bitmap != null) {
            val swatch: Palette.Swatch? = generatePalette(bitmap).dominantSwatch
            if (swatch != null) {
                // View and animator work is posted to the UI thread because this method is also
                // called from the thread started in onPageSelected.
                runOnUiThread {
                    val background: View = findViewById(R.id.background)
                    val newBackgroundColor = BitmapHelper.withAlpha(swatch.rgb, 180)

                    if (newBackgroundColor != backgroundColor) {
                        // The "BackgroundColor" property makes the animator call
                        // setBackgroundColor; the ArgbEvaluator blends each colour channel, where
                        // a plain int blend would pass through unrelated colours.
                        val colorAnimation = ObjectAnimator.ofInt(background, "BackgroundColor", *intArrayOf(backgroundColor,
                                newBackgroundColor))
                        colorAnimation.duration = 500
                        colorAnimation.setEvaluator(android.support.graphics.drawable.ArgbEvaluator())
                        colorAnimation.start()
                        // Stored at once so the next call starts from the colour being animated
                        // to, even if the animation is still running.
                        backgroundColor = newBackgroundColor
                    }


                    val newTextColor = swatch.bodyTextColor
                    // The date, title and save button share one text colour, so a single
                    // comparison drives all three animations.
                    if (newTextColor != textColor) {
                        run {
                            val colorAnimation = ObjectAnimator.ofInt(dateView, "TextColor", *intArrayOf(textColor, newTextColor))
                            colorAnimation.duration = 500
                            colorAnimation.setEvaluator(android.support.graphics.drawable.ArgbEvaluator())
                            colorAnimation.start()


                            val colorAnimation2 = ObjectAnimator.ofInt(titleView, "TextColor", *intArrayOf(textColor, newTextColor))
                            colorAnimation2.duration = 500
                            colorAnimation2.setEvaluator(android.support.graphics.drawable.ArgbEvaluator())
                            colorAnimation2.start()

                            val colorAnimation3 = ObjectAnimator.ofInt(findViewById<Button>(R.id.save), "TextColor", *intArrayOf(textColor, newTextColor))
                            colorAnimation3.duration = 500
                            colorAnimation3.setEvaluator(android.support.graphics.drawable.ArgbEvaluator())
                            colorAnimation3.start()
                        }

                        textColor = newTextColor
                    }
                }
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate and setContentView to apply to this
        // layout.
        setTheme(R.style.AppTheme_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.image_detail_pager)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)

        // Half the longer display side, e.g. a 1080×1920 screen gives 1920 / 2 = 960, is the size
        // handed to ImageLoader.
        var longest = (windowManager.defaultDisplay.run {
            val metrics = DisplayMetrics()
            metrics.apply {
                getMetrics(this)
            }
        }.run {
            if (heightPixels > widthPixels) heightPixels else widthPixels
        }) / 2

        val cacheConfig = CacheConfig(this, "images")
        // The memory part of the cache is set to 0.25 of the fraction the library allows.
        cacheConfig.setMemCacheSizePercent(0.25f)
        imageLoader = ImageLoader(this, longest)
        imageLoader!!.addImageCache(supportFragmentManager, cacheConfig)
        imageLoader!!.setExitTasksEarly(false)

        titleView = findViewById(R.id.title)
        dateView = findViewById(R.id.date)
        // The project button sends with false and the save button with true; both end the activity
        // when no socket is open.
        findViewById<FloatingActionButton>(R.id.project).setOnClickListener {
            if (serverClient != null) SaveTask(this@ImageDetailActivity).execute(false)
            else {
                Toast.makeText(this@ImageDetailActivity, R.string.lostconnection, Toast.LENGTH_SHORT).show()
                this@ImageDetailActivity.finish()
            }
        }
        findViewById<Button>(R.id.save).setOnClickListener {
            if (serverClient != null) SaveTask(this@ImageDetailActivity).execute(true)
            else {
                Toast.makeText(this@ImageDetailActivity, R.string.lostconnection, Toast.LENGTH_SHORT).show()
                this@ImageDetailActivity.finish()
            }
        }

        viewPager = findViewById(R.id.pager)
        viewPager?.pageMargin = resources.getDimension(R.dimen.image_detail_pager_margin).toInt()
        // Keeps one page on each side of the current page alive.
        viewPager?.offscreenPageLimit = 1
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageSelected(position: Int) {
                cursor?.let { cursor ->
                    cursor.moveToPosition(position)
                    this@ImageDetailActivity.position = position

                    // Socket writes and bitmap decoding stay off the UI thread. The row values are
                    // read here, before the thread starts.
                    // Column 3 is _ID, column 1 the file path.
                    val imageId = cursor.getLong(3)
                    val imagePath = cursor.getString(1)
                    // A failed send is only logged; the background is still refreshed after it.
                    Thread {
                        try {
                            sendImage(imageId, imagePath)
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }
                        loadBackground(imagePath)
                    }.start()

                    if (titleView != null) {
                        titleView!!.text = cursor.getString(0)
                    }
                    if (dateView != null) {
                        dateView!!.text = DateFormat.getLongDateFormat(this@ImageDetailActivity).format(Date(cursor.getLong(2)))
                    }
                }
            }
        })

        progressBar = findViewById(R.id.progress_bar)

        // selection must be set before ConnectTask runs, since its onPostExecute starts the loader
        // that reads it.
        selection = intent.getStringExtra("sqlsel")
        ConnectTask(this).execute()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the TCP socket and the UDP link opened by ConnectTask.
        serverClient?.close()
        serverConnection?.close()
        serverConnection = null
        imageLoader?.closeCache()
    }

    public override fun onPause() {
        super.onPause()
        // Pauses image work and flushes the cache to disk before closing it.
        imageLoader?.setPauseWork(true)
        imageLoader?.flushCache()
        imageLoader?.closeCache()
    }

    public override fun onResume() {
        super.onResume()
        imageLoader?.setPauseWork(false)
    }

    /**
     * Opens the server links in the background and, on success, starts the media loader; it holds
     * the activity weakly so a finished activity is neither kept alive nor touched.
     */
    private class ConnectTask(activity: ImageDetailActivity) : AsyncTask<Void, Void, Boolean>() {
        private val weakReference = WeakReference(activity)
        override fun doInBackground(vararg params: Void?): Boolean {
            val activity: ImageDetailActivity = weakReference.get()
                    ?: return false
            try {
                // Without a UDP link from the connection service there is nothing to ask, so the
                // task reports failure.
                val udpConnection: UdpConnection = ConnectionMaintainService
                        .Companion.udpNetwork ?: return false
                // The first confirmed send goes on the service's link; the second, with the first
                // byte changed to 1, goes on a new link on port 28454 aimed at the same server.
                val data = ByteArray(2)
                data[0] = 24
                data[1] = 0
                if (udpConnection.sendConfirmedToServer(data)) {
                    val serverConnection = UdpConnection(activity, 28454)
                    serverConnection.connectedServer = udpConnection.connectedServer

                    data[0] = 1
                    if (serverConnection.sendConfirmedToServer(data)) {
                        val connectedServer: ServerInfo = udpConnection.connectedServer
                                ?: return false
                        val inetAddress: InetAddress = connectedServer.getInetAddress()
                                ?: return false
                        // The TCP socket uses the same port and the server's address; a missing
                        // server or address returns false.
                        activity.serverClient = SocketConnection(inetAddress, 28454)
                    }
                    activity.serverConnection = serverConnection
                }

                // True only means no IOException was thrown; if either confirmed send failed,
                // serverClient stays null and the loader still starts.
                return true
            } catch (e: IOException) {
                e.printStackTrace()
            }

            return false
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)

            val activity: ImageDetailActivity = weakReference.get()
                    ?: return
            activity.progressBar?.visibility = View.GONE
            // A false result, or a reclaimed activity during doInBackground, shows the failure
            // toast and closes the screen; a null result does nothing.
            result?.let {
                if (!it) {
                    Toast.makeText(activity.applicationContext,
                            activity.getText(R.string.main_connect_toast_failed),
                            Toast.LENGTH_SHORT).show()
                    activity.finish()
                } else {
                    // Starting loader 0 here keeps the media query from running before the link
                    // step has finished.
                    activity.supportLoaderManager.initLoader(0, null, activity)
                }
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            val activity: ImageDetailActivity = weakReference.get()
                    ?: return
            activity.progressBar?.visibility = View.VISIBLE
        }
    }

    /**
     * Streams the current image to the server and reports 0, 1 or 2; the Boolean argument picks
     * the command byte 2 with file name (true) or command byte 1 without it (false).
     */
    private class SaveTask(imageDetailActivity: ImageDetailActivity) : AsyncTask<Boolean, Double, Int>() {
        private val weakReference = WeakReference(imageDetailActivity)
        override fun doInBackground(vararg params: Boolean?): Int {
            val activity: ImageDetailActivity = weakReference.get()
                    ?: return 1
            //  1 is loss connection and 2 is save successfully

            val savePic = params[0] ?: return 1

            // With no socket the whole block is skipped and 1 is returned.
            activity.serverClient?.let { serverClient ->
                try {
                    if (savePic) {
                        //save
                        activity.cursor?.moveToPosition(activity.position)
                        val cursor = activity.cursor ?: return 1
                        val id = cursor.getLong(3)
                        val fileName = cursor.getString(1) ?: return 1
                        // Drops everything up to the last '/', so for "/storage/x/a.jpg" it leaves
                        // "a.jpg".
                        val fileNameOnly = fileName.substring(fileName.lastIndexOf('/') + 1)
                        val utf16FileNameOnly = AppUtils.toUtf16WithBom(fileNameOnly)
                        // command byte, name length (4 bytes), name, media id (8 bytes), rotation (4 bytes)
                        val startByte = ByteArray(1 + 4 + utf16FileNameOnly.size + 8 + 4)
                        startByte[0] = 2
                        // Bytes 1–4 hold the encoded name's byte count, and the name starts at
                        // byte 5.
                        AppUtils.writeInt(utf16FileNameOnly.size, startByte, 1)
                        System.arraycopy(utf16FileNameOnly, 0, startByte, 5, utf16FileNameOnly.size)
                        val mediaId = AppUtils.longToBytes(id)
                        // The id follows right after the name, at 5 + name size.
                        System.arraycopy(mediaId, 0, startByte, 5 + utf16FileNameOnly.size, mediaId.size)
                        var rotation = 0
                        val exif = try {
                            ExifInterface(fileName)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                        if (exif != null) {
                            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                            rotation = when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                                else -> 0
                            }
                        }
                        // The rotation goes after 1 + 4 + name + 8 bytes, filling the last four
                        // bytes of the buffer.
                        AppUtils.writeInt(rotation, startByte, 4 + 1 + utf16FileNameOnly.size + 8)
                        serverClient.write(startByte)
                        val result = ByteArray(1)
                        // The task waits for a one-byte reply before sending any file data.
                        serverClient.readPartial(result, 0, 1)
                        // Any reply but 1 ends the save with no message.
                        if (result[0].toInt() != 1) return 0


                        val file = File(fileName)
                        val size = file.length()
                        // The file length goes first so the server knows how many bytes follow;
                        // File.length gives 0 when the file is missing.
                        serverClient.write(AppUtils.longToBytes(size))
                        // Keeps the text after the first '.', so "/storage/x/a.jpg" gives "jpg".
                        val fileNameExtension = fileName.substring(fileName.indexOf('.') + 1)
                        val utf16FileNameExtension = AppUtils.toUtf16WithBom(fileNameExtension)
                        // The first two encoded bytes are not sent, so the count excludes them;
                        // e.g. 8 encoded bytes give 6.
                        val fileNameExtensionSize = (utf16FileNameExtension.size - 2).toShort()
                        // Writes the count as two bytes, high then low: 6 becomes 0x00, 0x06.
                        val fileNameExtensionSizeBuffer = byteArrayOf((fileNameExtensionSize.toInt() shr 8).toByte(), (fileNameExtensionSize.toInt() and 0xff).toByte())
                        serverClient.write(fileNameExtensionSizeBuffer)
                        serverClient.writeRange(utf16FileNameExtension, 2, fileNameExtensionSize.toInt())
                        var realWrittenBytes: Long = 0
                        // The file goes out in 16 KB chunks; a read or write failure mid-stream
                        // ends the task with 1.
                        val byteArray = ByteArray(16 * 1024)
                        val bufferedInputStream = FileInputStream(file)
                        while (true) {
                            try {
                                val readLength = bufferedInputStream.read(byteArray)
                                if (readLength == -1) {
                                    bufferedInputStream.close()
                                    break
                                }
                                serverClient.writeRange(byteArray, 0, readLength)
                                realWrittenBytes += readLength.toLong()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                return 1
                            }

                            // Fraction sent so far, e.g. 8 MB of a 16 MB file gives 0.5; for an
                            // empty file the loop breaks before any progress is published.
                            publishProgress(realWrittenBytes.toDouble() / size)
                        }
                        return 2
                    } else {
                        // Same as the save branch but with command byte 1, no name, so the header
                        // is 1 + 8 + 4 = 13 bytes.
                        activity.cursor?.moveToPosition(activity.position)
                        val cursor = activity.cursor ?: return 1
                        val id = cursor.getLong(3)
                        val fileName = cursor.getString(1) ?: return 1
                        // command byte, media id (8 bytes), rotation (4 bytes)
                        val startByte = ByteArray(1 + 8 + 4)
                        startByte[0] = 1
                        val mediaId = AppUtils.longToBytes(id)
                        System.arraycopy(mediaId, 0, startByte, 1, mediaId.size)
                        var rotation = 0
                        val exif = try {
                            ExifInterface(fileName)
                        } catch (e: IOException) {
                            e.printStackTrace()
                            null
                        }
                        if (exif != null) {
                            val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)
                            rotation = when (orientation) {
                                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                                else -> 0
                            }
                        }
                        AppUtils.writeInt(rotation, startByte, 1 + 8)

                        serverClient.write(startByte)
                        val result = ByteArray(1)
                        serverClient.readPartial(result, 0, 1)
                        // As in the save branch, any reply but 1 ends with 0 and no message.
                        if (result[0].toInt() != 1) return 0

                        val file = File(fileName)
                        val size = file.length()
                        // After the header and reply, the length, extension and bytes are sent
                        // exactly as in the save branch.
                        serverClient.write(AppUtils.longToBytes(size))

                        val fileNameExtension = fileName.substring(fileName.indexOf('.') + 1)
                        val utf16FileNameExtension = AppUtils.toUtf16WithBom(fileNameExtension)
                        val fileNameExtensionSize = (utf16FileNameExtension.size - 2).toShort()
                        val fileNameExtensionSizeBuffer = byteArrayOf((fileNameExtensionSize.toInt() shr 8).toByte(), (fileNameExtensionSize.toInt() and 0xff).toByte())
                        serverClient.write(fileNameExtensionSizeBuffer)
                        serverClient.writeRange(utf16FileNameExtension, 2, fileNameExtensionSize.toInt())

                        var realWrittenBytes: Long = 0
                        val bytes = ByteArray(16 * 1024)
                        val bufferedInputStream = FileInputStream(file)
                        while (true) {
                            try {
                                val readLength = bufferedInputStream.read(bytes)
                                if (readLength == -1) {
                                    bufferedInputStream.close()
                                    break
                                }
                                serverClient.writeRange(bytes, 0, readLength)
                                realWrittenBytes += readLength.toLong()
                            } catch (e: IOException) {
                                e.printStackTrace()
                                return 1
                            }

                            publishProgress(realWrittenBytes.toDouble() / size)
                        }
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    return 1
                }
                // Reached when the project branch finishes its loop, so a completed project send
                // reports 0.
                return 0
            }

            return 1
        }

        override fun onProgressUpdate(vararg values: Double?) {
            super.onProgressUpdate(*values)
            val activity: ImageDetailActivity = weakReference.get()
                    ?: return
            values[0]?.let {
                // Scales the 0–1 fraction to the bar's 0–100 range, e.g. 0.5 becomes 50.
                activity.progressBar?.progress = (it * 100).toInt()
            }
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)

            val activity: ImageDetailActivity = weakReference.get()
                    ?: return
            activity.progressBar?.visibility = View.GONE

            // 0 leaves only the hidden progress bar, 2 shows the saved snackbar, and 1 closes the
            // activity with a network-error toast.
            if (result == 0) {

            } else if (result == 2) {
                Snackbar.make(activity.findViewById(R.id.root_view), R.string.pic_save_hint, Snackbar.LENGTH_LONG).show()
            } else if (result == 1) {
                activity.finish()
                Toast.makeText(activity.applicationContext, R.string.network_error, Toast.LENGTH_LONG).show()
            }
        }

        override fun onPreExecute() {
            super.onPreExecute()

            val activity: ImageDetailActivity = weakReference.get()
                    ?: return
            // Switches the bar to determinate 0–100 before any progress arrives.
            activity.progressBar?.isIndeterminate = false
            activity.progressBar?.max = 100
            activity.progressBar?.visibility = View.VISIBLE
        }
    }
}
