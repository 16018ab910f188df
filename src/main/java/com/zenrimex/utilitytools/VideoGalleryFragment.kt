/*
 * Groups the device's videos by their containing folder and shows a spinner of folders with video
 * counts above a thumbnail grid. onCreate() scans MediaStore to fill the parallel folder and count
 * lists, and onCreateView() needs them to build the spinner. Each spinner choice restarts a
 * CursorLoader for that folder, and the resulting cursor is shared with VideoThumbnailAdapter.
 * Tapping a thumbnail stores the video's path and a preview in VideoProjectorService.
 * ProjectStartTask then sends a start message over the UDP link and, on success, launches the
 * projector service and activity.
 */
package com.zenrimex.utilitytools

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.app.LoaderManager
import android.support.v4.content.CursorLoader
import android.support.v4.content.Loader
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import com.zenrimex.core.ConnectionStatusActivity
import com.zenrimex.core.R
import com.zenrimex.image.ImageLoader
import com.zenrimex.image.cache.CacheConfig
import com.zenrimex.network.ConnectionMaintainService
import com.zenrimex.util.isPortrait
import java.lang.ref.WeakReference

class VideoGalleryFragment : Fragment(),
    LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Created in onCreate() only when an activity is attached; every use is null-safe.
     */
    private var imageLoader: ImageLoader? = null

    var recyclerView: RecyclerView? = null
        private set
    private var adapter: VideoThumbnailAdapter? = null
    /**
     * Paths end with '/', and videoCounts[i] is the number of videos found directly in
     * videoFolderPaths[i].
     */
    private val videoFolderPaths = ArrayList<String>()
    private val videoCounts = ArrayList<Int>()
    /**
     * Read by onCreateLoader(), so videoFolderPaths must hold an entry at this index before any
     * load starts.
     */
    private var selectedIndex: Int = 0

    /**
     * Latest cursor from the loader; the adapter reads rows from it, and onItemSelected() closes
     * it before a reload.
     */
    private var cursor: Cursor? = null

    override fun onCreateLoader(i: Int, bundle: Bundle?): Loader<Cursor> {
        // Videos directly inside the selected folder, not in its subfolders
        val selection = "_data LIKE ? AND _data NOT LIKE ?"
        // For "/sdcard/DCIM/Camera/" the arguments are "/sdcard/DCIM/Camera/%" and
        // "/sdcard/DCIM/Camera/%/%", so deeper files are excluded; rows come newest DATE_TAKEN
        // first.
        val folderPath = videoFolderPaths[selectedIndex]
        return CursorLoader(
                activity!!, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection, selection,
                arrayOf("$folderPath%", "$folderPath%/%"), MediaStore.Video.Media.DATE_TAKEN + " DESC"
        )
    }

    /**
     * The cursor field is left unchanged here.
     */
    override fun onLoaderReset(arg0: Loader<Cursor>) {
    }

    override fun onLoadFinished(arg0: Loader<Cursor>, cursor: Cursor) {
        this.cursor = cursor
        adapter?.notifyDataSetChanged()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.photo_grid_fragment, container, false)
        activity?.let { activity ->
            recyclerView = view.findViewById(R.id.recycler_view)

            val spinner = view.findViewById<Spinner>(R.id.spinner)
            val strings = ArrayList<String>()
            for (i in 0..videoFolderPaths.size - 1) {
                // Drops the trailing '/' and keeps the last segment, so "/sdcard/DCIM/Camera/"
                // with 12 videos shows "Camera(12)".
                val s = videoFolderPaths[i].substring(0, videoFolderPaths[i].length - 1)
                strings.add(s.substring(s.lastIndexOf("/") + 1) + "(${videoCounts[i]})")
            }
            val dataAdapter = ArrayAdapter(activity, android.R.layout.simple_spinner_item, strings)
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = dataAdapter
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(p0: AdapterView<*>?) {
                    //do nothing
                }

                override fun onItemSelected(p0: AdapterView<*>?, p1: View?, pos: Int, p3: Long) {
                    cursor?.let {
                        // Closing first makes getItemCount() return 0, so the notify below empties
                        // the grid until the new cursor arrives.
                        if (!it.isClosed) it.close()
                    }
                    adapter?.notifyDataSetChanged()

                    // ArrayAdapter item ids equal positions, so the id works as an index into
                    // videoFolderPaths.
                    selectedIndex = p3.toInt()
                    // Restarting with the same id drops the previous load and calls
                    // onCreateLoader() again with the new selectedIndex.
                    activity.supportLoaderManager.restartLoader(1, null, this@VideoGalleryFragment)
                }
            }
            // Restores the folder chosen in onCreate(), which is the last folder whose path contains
            // DIRECTORY_DCIM, or 0.
            spinner.setSelection(selectedIndex)

            // 6 columns in portrait, 4 in landscape.
            if (activity.isPortrait()) {
                recyclerView?.layoutManager = GridLayoutManager(context, 6)
            } else {
                recyclerView?.layoutManager = GridLayoutManager(context, 4)
            }
            adapter = VideoThumbnailAdapter()
            recyclerView?.adapter = adapter

            recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    val imageLoader = imageLoader ?: return

                    // Pause fetcher to ensure smoother scrolling when flinging
                    if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                        imageLoader.setPauseWork(true)
                    } else {
                        imageLoader.setPauseWork(false)
                    }
                }
            })
        }
        return view
    }

    /**
     * Holds the fragment weakly, so a destroyed fragment stops the UI steps without being kept
     * alive.
     */
    private class ProjectStartTask internal constructor(fragment: VideoGalleryFragment) : AsyncTask<Void, Void, Boolean?>() {
        private val fragmentRef: WeakReference<VideoGalleryFragment> = WeakReference(fragment)

        override fun doInBackground(vararg params: Void?): Boolean? {
            val bytes = byteArrayOf(24, 0)
            val udpNetwork = ConnectionMaintainService.Companion.udpNetwork
            // Null when there is no UDP network; onPostExecute() then returns early and leaves the
            // progress bar visible.
            return udpNetwork?.write(bytes)
        }

        override fun onPreExecute() {
            super.onPreExecute()
            fragmentRef.get()?.let { fragment ->
                fragment.view?.let { view ->
                    view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.VISIBLE
                }
            }
        }

        override fun onPostExecute(result: Boolean?) {
            super.onPostExecute(result)
            //stop progress bar
            if (result == null)
                return
            val success = result
            val fragment = fragmentRef.get() ?: return

            fragment.view?.let { view ->
                view.findViewById<ProgressBar>(R.id.progress_bar).visibility = View.GONE
                // Only a successful write clears thumbnails, starts the projector service, opens
                // the projection screen and finishes the hosting activity.
                if (success) {
                    fragment.imageLoader?.clearCache()
                    fragment.activity?.let { activity ->
                        activity.startService(Intent(activity, VideoProjectorService::class.java))
                        fragment.startActivity(Intent(activity, VideoProjectActivity::class.java))
                        activity.finish()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { activity ->
            val context = activity as Context
            val longSide = resources.getDimensionPixelSize(R.dimen.image_thumbnail_size)
            val config = CacheConfig(context, "thumbs_video")
            // Gives the thumbnail memory cache 15% of the app's memory.
            config.setMemCacheSizePercent(0.15f)
            imageLoader = ImageLoader(context, longSide)
            imageLoader?.setLoadingImage(R.drawable.empty_photo)
            imageLoader?.addImageCache(activity.supportFragmentManager, config)
            // Reads only the file path of every external video, in no set order.
            val c = activity.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                pathProjection, //Which columns to return
                null,       // Which rows to return (all rows)
                null,       // Selection arguments (none)
                null        // Ordering
            )
            if (c != null) {
                if (c.count > 0) {
                    c.moveToFirst()
                    do {
                        val filePath = c.getString(0)
                        val lastIndex = filePath.lastIndexOf('/')
                        if (lastIndex != -1) {
                            // Keeps the path up to and including the last '/': "/a/x.mp4",
                            // "/a/y.mp4" and "/b/z.mp4" give ["/a/", "/b/"] with counts [2, 1].
                            val path = filePath.substring(0, lastIndex + 1)
                            var index = videoFolderPaths.indexOf(path)
                            if (index == -1) {
                                videoFolderPaths.add(path)
                                videoCounts.add(1)
                            } else {
                                videoCounts[index]++
                            }
                        }
                    } while (c.moveToNext())
                }
                c.close()
            }
            // The last folder whose path contains DIRECTORY_DCIM wins; with no match the index
            // stays 0.
            for (i in 0..videoFolderPaths.size - 1) {
                if (videoFolderPaths[i].contains(Environment.DIRECTORY_DCIM)) {
                    selectedIndex = i
                }
            }
            if (selectedIndex == -1) {
                selectedIndex = 0
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // Reverses the early exit set in onPause().
        imageLoader?.setExitTasksEarly(false)
    }

    override fun onPause() {
        super.onPause()
        // In case of suspend while in progress
        imageLoader?.setPauseWork(false)
        // Pending loads are cut short here, and onResume() turns loading back on.
        imageLoader?.setExitTasksEarly(true)
        // clean up cache
        imageLoader?.flushCache()
        // Flushes pending writes before the cache is cleared.
        imageLoader?.clearCache()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closed once here; onPause() only flushes and clears.
        imageLoader?.closeCache()
    }

    inner class VideoThumbnailAdapter : RecyclerView.Adapter<VideoThumbnailAdapter.ThumbnailViewHolder>(), View.OnClickListener {

        /**
         * Clicks are ignored while no cursor has loaded.
         */
        override fun onClick(view: View) {
            recyclerView?.let {
                val itemPosition = it.getChildAdapterPosition(view)
                // Without a connection the host is asked to shake its no-connection view, if it is
                // a ConnectionStatusActivity.
                if (!ConnectionMaintainService.Companion.isConnected()) {
                    val activity = this@VideoGalleryFragment.activity
                    (activity as? ConnectionStatusActivity)?.shakeNoConnectionView()
                } else if (Build.VERSION.SDK_INT < 21 || !ScreenProjectorService.isRunning()) {
                    //Android5.0以后不允许Start新的Projection
                    cursor?.let { cursor ->
                        cursor.moveToPosition(itemPosition)
                        // Column 2 is DATA, the file path, and column 1 is _ID, as set in
                        // projection.
                        val ftpUrl = cursor.getString(2)
                        VideoProjectorService.Companion.setFtpUrl(ftpUrl)
                        val iv = ImageView(context)
                        imageLoader?.loadImage(2, cursor.getLong(1), iv)
                        // The preview is whatever drawable the temporary ImageView holds right
                        // after loadImage() returns.
                        VideoProjectorService.Companion.previewDrawable = iv.drawable
                        ProjectStartTask(this@VideoGalleryFragment).execute()
                    }
                }
            }
        }

        /**
         * Returning 0 for a missing or closed cursor keeps binding off a closed cursor while a new
         * folder loads.
         */
        override fun getItemCount(): Int {
            cursor?.let { cursor ->
                if (!cursor.isClosed)
                    return cursor.count
                else
                    return 0
            }
            return 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): ThumbnailViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.photo_griditem, parent, false)
            // One listener serves every item; onClick() finds the row through
            // getChildAdapterPosition().
            view.setOnClickListener(this)
            return ThumbnailViewHolder(view)
        }

        override fun onBindViewHolder(holder: ThumbnailViewHolder, i: Int) {
            // Moves the shared cursor to the row, then loads the thumbnail by its _ID.
            cursor?.moveToPosition(i)
            imageLoader?.loadImage(2, cursor?.getLong(1), holder.thumbnail)
        }

        inner class ThumbnailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val thumbnail: ImageView

            init {
                thumbnail = view.findViewById(R.id.photo)
            }
        }
    }

    companion object {
        /**
         * 媒体资源数据库的projection字段
         */
        private val projection = arrayOf(
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA
        )

        /**
         * Only the file path, read as column 0 in onCreate().
         */
        private val pathProjection = arrayOf(
            MediaStore.Video.Media.DATA
        )
    }
}
