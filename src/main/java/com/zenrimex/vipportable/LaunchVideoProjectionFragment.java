/*
 * Lists the device's videos by folder and starts projection of the one the user taps. onCreate
 * scans the media store once to fill m_videopaths and m_videocount in step. The spinner picks a
 * folder index, which restarts a CursorLoader whose cursor, m_cursor, feeds ImageAdapter and its
 * thumbnail loads through mImageFetcher. A grid tap runs a background thread that exchanges
 * command bytes with the host over ConnectionMaintainService's link and, on wifi, opens a TCP
 * stream and starts VideoProjectorService. The thread reports through m_handler, which reads
 * m_bhostready to show a failure toast or open VideoProjectActivity and finish the host activity.
 */
package com.zenrimex.vipportable;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.bitmaputil.ImageCache;
import com.zenrimex.bitmaputil.ImageFetcher;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the device's videos in a thumbnail grid, grouped by folder through a spinner. Picking a
 * video asks the host to start video projection and, over wifi, opens the stream connection.
 */
public class LaunchVideoProjectionFragment extends Fragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Cache directory name passed to ImageCacheParams for this grid's thumbnails.
     */
    private static final String IMAGE_CACHE_DIR = "thumbs_video";

    private ImageAdapter mAdapter;
    private ImageFetcher mImageFetcher;
    private int mImageThumbSize;
    private int mImageThumbSpacing;
    private ArrayAdapter<String> m_spinneradapter;

    /**
     * Projection for the grid's loader; the code reads column 1 as the video id and column 2 as
     * the file path, so the order matters.
     */
    private static final String[] STORE_VIDEOS = {
            MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA};

    private String m_sqlsel;


    /**
     * Cursor delivered by the loader for the selected folder; a null or closed cursor shows an
     * empty grid, since getCount checks both. getItem, getView and onItemClick all move its
     * position.
     */
    private Cursor m_cursor = null;
    private GridView m_GridView = null;

    /**
     * Single-column projection used once in onCreate to read every video's file path.
     */
    private static final String[] STORE_VIDEOS_PATH = {
            MediaStore.Video.Media.DATA};

    /**
     * Parallel lists: m_videopaths holds each distinct folder, with trailing slash, in first-seen
     * order, and m_videocount at the same index holds how many videos sit directly in it.
     */
    private List<String> m_videopaths = new ArrayList<String>();
    private List<Integer> m_videocount = new ArrayList<Integer>();
    /**
     * Index into m_videopaths of the folder shown; the spinner and onCreateLoader both use it.
     */
    private int m_ialbumindex = 0;

    /**
     * Empty constructor as per the Fragment documentation
     */
    public LaunchVideoProjectionFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cell size and gap in pixels, used for the column math in onCreateView.
        mImageThumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        mImageThumbSpacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        mAdapter = new ImageAdapter(getActivity());

        ImageCache.ImageCacheParams cacheParams =
                new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);

        cacheParams.setMemCacheSizePercent(0.15f); // Set memory cache to 15% of app memory

        // The fetcher starts at mImageThumbSize until setItemHeight resizes it after layout;
        // onDestroy closes the cache attached here.
        mImageFetcher = new ImageFetcher(getActivity(), mImageThumbSize);
        mImageFetcher.setLoadingImage(R.drawable.empty_photo);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);

        // Scans every external video on the main thread, before the view exists, to group paths by
        // folder.
        Cursor cursor = this.getActivity().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STORE_VIDEOS_PATH, null, null, null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                do {
                    String path = cursor.getString(0);
                    // Keeps the path up to and including the last slash, so /a/DCIM/x.mp4 groups
                    // under /a/DCIM/; a path with no slash is skipped.
                    int n = path.lastIndexOf('/');
                    if (n != -1) {
                        path = path.substring(0, n + 1);
                        // A repeat folder bumps the count at its first-seen index instead of
                        // adding a new entry.
                        int pos = m_videopaths.indexOf(path);
                        if (pos == -1) {
                            m_videopaths.add(path);
                            m_videocount.add(1);
                        } else {
                            m_videocount.set(pos, m_videocount.get(pos) + 1);
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Picks the folder whose path contains the DCIM directory name; the loop does not break,
        // so with several matches the last one wins, and with none the index stays 0.
        for (int i = 0; i < m_videopaths.size(); i++)
            if (m_videopaths.get(i).contains(Environment.DIRECTORY_DCIM)) {
                m_ialbumindex = i;
            }

        if (m_ialbumindex == -1)
            m_ialbumindex = 0;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.image_grid_fragment, container, false);
        m_GridView = (GridView) v.findViewById(R.id.gridView);

        //prepare spinner
        Spinner spinner = (Spinner) v.findViewById(R.id.spinner1);
        // Builds each label from the folder's last segment plus its count: /a/Movies/ drops the
        // trailing slash to /a/Movies, keeps Movies after the last slash, and with 3 videos shows
        // Movies(3). Labels share indexes with m_videopaths.
        List<String> litexts = new ArrayList<String>();
        for (int i = 0; i < m_videopaths.size(); i++) {
            String szalbum = m_videopaths.get(i).substring(0, m_videopaths.get(i).length() - 1);
            int index = szalbum.lastIndexOf("/");
            szalbum = szalbum.substring(index + 1);
            litexts.add(szalbum + "(" + m_videocount.get(i).toString() + ")");
        }
        m_spinneradapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, litexts);
        m_spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(m_spinneradapter);
        // Set up the listener, which will trigger events when a selection is made
        spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {

                    // Trigger this event when a selection is made
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                        // Closing the old cursor first makes the adapter's getCount return 0 until
                        // onLoadFinished supplies the new one.
                        if (m_cursor != null && !m_cursor.isClosed())
                            m_cursor.close();

                        // ArrayAdapter ids are positions, so id is the spinner index and maps
                        // straight into m_videopaths.
                        m_ialbumindex = (int) id;

                        // restartLoader discards loader 1 and builds a new one through
                        // onCreateLoader with the updated index.
                        getActivity().getSupportLoaderManager().restartLoader(1, null, LaunchVideoProjectionFragment.this);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

        // Preselects the folder chosen in onCreate; the grid stays empty until an onItemSelected
        // call starts loader 1.
        spinner.setSelection(m_ialbumindex);

        m_GridView.setAdapter(mAdapter);
        m_GridView.setOnItemClickListener(this);
        // Pauses thumbnail loading during a fling; any other scroll state resumes it.
        m_GridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Pause fetcher to ensure smoother scrolling when flinging
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                    mImageFetcher.setPauseWork(true);
                } else {
                    mImageFetcher.setPauseWork(false);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // This listener is used to get the final width of the GridView and then calculate the
        // number of columns and the width of each column. The column width is used to set the
        // height of each view so we get nice square thumbnails.
        m_GridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // A column count of 0 marks the grid as not yet measured, so the sizing
                        // runs once; if the width is still too small for one column, nothing is
                        // set and a later layout tries again.
                        if (mAdapter.getNumColumns() == 0) {
                            // Integer division runs before floor: width 1080 with size 100 and
                            // spacing 8 gives 1080/108 = 10 columns and a column width of 1080/10
                            // - 8 = 100.
                            final int numColumns = (int) Math.floor(
                                    m_GridView.getWidth() / (mImageThumbSize + mImageThumbSpacing));
                            if (numColumns > 0) {
                                final int columnWidth =
                                        (m_GridView.getWidth() / numColumns) - mImageThumbSpacing;
                                mAdapter.setNumColumns(numColumns);
                                mAdapter.setItemHeight(columnWidth);
                            }
                        }
                    }
                });

        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Videos directly inside the selected folder, not in its subfolders
        m_sqlsel = MediaStore.Video.Media.DATA + " LIKE ? AND " + MediaStore.Video.Media.DATA + " NOT LIKE ?";
        // For the folder /a/Movies/ the args are /a/Movies/% and /a/Movies/%/%, so /a/Movies/x.mp4
        // matches and /a/Movies/sub/y.mp4 is excluded; rows come newest first by DATE_TAKEN.
        String[] selectionArgs = {m_videopaths.get(m_ialbumindex) + "%", m_videopaths.get(m_ialbumindex) + "%/%"};
        String sortOrder = MediaStore.Video.Media.DATE_TAKEN + " DESC";

        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        return new CursorLoader(
                getActivity(),
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, STORE_VIDEOS, m_sqlsel, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swaps in the loader's cursor and redraws the grid; ImageAdapter reads m_cursor directly
        // rather than holding its own.
        m_cursor = cursor;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }


    /**
     * Grid adapter that reads rows straight from the fragment's m_cursor and sizes every cell to
     * the square height computed from the column width.
     */
    private class ImageAdapter extends BaseAdapter {

        private final Context mContext;
        private int mItemHeight = 0;
        private int mNumColumns = 0;
        private AbsListView.LayoutParams mImageViewLayoutParams;

        public ImageAdapter(Context context) {
            super();
            mContext = context;
            mImageViewLayoutParams = new AbsListView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }

        @Override
        public int getCount() {
            // A closed cursor counts as empty, which covers the gap between a spinner change and
            // the next onLoadFinished.
            if (m_cursor != null && !m_cursor.isClosed())
                return m_cursor.getCount();
            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns the row's video id from column 1, moving the shared cursor as a side effect.
            m_cursor.moveToPosition(position);
            return m_cursor.getLong(1);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, which onItemClick relies on when it moves the cursor by id.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
            ImageView imageView;
            // Reuses a recycled view when given one; new cells take the adapter's current layout
            // params and crop to fill.
            if (convertView == null) {
                imageView = new RecyclingImageView(mContext);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(mImageViewLayoutParams);
            } else {
                imageView = (ImageView) convertView;
            }

            // Check the height matches our calculated column width
            if (imageView.getLayoutParams().height != mItemHeight) {
                // Reapplies the shared params so a view made before setItemHeight picks up the new
                // height.
                imageView.setLayoutParams(mImageViewLayoutParams);
            }

            // Moves the shared cursor to this row and asks the fetcher for the thumbnail keyed by
            // the video id in column 1.
            m_cursor.moveToPosition(position);
            mImageFetcher.loadImage(2, m_cursor.getLong(1), imageView);
            return imageView;
        }

        /**
         * Sets the item height. Useful for when we know the column width so the height can be set
         * to match.
         *
         * @param height
         */
        public void setItemHeight(int height) {
            // An unchanged height returns early so the whole grid is not redrawn for nothing.
            if (height == mItemHeight) {
                return;
            }
            mItemHeight = height;
            // A new params object carries the height that getView compares against; the fetcher
            // switches to the same size and the grid redraws.
            mImageViewLayoutParams =
                    new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
            mImageFetcher.setImageSize(height);
            notifyDataSetChanged();
        }

        public void setNumColumns(int numColumns) {
            mNumColumns = numColumns;
        }

        /**
         * Stays 0 until the layout listener has measured the grid.
         */
        public int getNumColumns() {
            return mNumColumns;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Refuses to start while either projection service is already running, showing a toast
        // instead.
        if (HelperClass.IsServiceRunning(ZenrimexApp.getAppContext(), VideoProjectorService.class.getName()) ||
                HelperClass.IsServiceRunning(ZenrimexApp.getAppContext(), ShareScreenService.class.getName())) {
            Toast.makeText(ZenrimexApp.getAppContext(), getText(R.string.projector_running), Toast.LENGTH_LONG).show();
            return;
        }

        // Grid ids equal positions, so this selects the tapped row; the background thread reads
        // the path and id from the cursor.
        m_cursor.moveToPosition((int)id);

        // The progress dialog stays up until m_handler handles CONNECTHOST.
        m_progdlg = HelperClass.ShowProgressdlg(getActivity(), m_handler, false, false);
        new Thread() {
            public void run() {
                // Starts as 0 so a receive that fails on the first try cannot match the ready
                // reply; the buffer is reused across tries and keeps its last value when a receive
                // fails.
                byte[] brecvdata = new byte[]{0};
                int itries = 0;
                byte[] bcommand = new byte[3];
                bcommand[0] = 24;
                // Type 1 is the wifi link: the middle command byte becomes 3 and the UDP receive
                // gets a timeout of 1000; other types send 2.
                if (ConnectionMaintainService.m_itype == 1) {
                    bcommand[1] = 3;
                    ConnectionMaintainService.m_wifi_udp.setRecvTimeout(1000);
                } else
                    bcommand[1] = 2;
                bcommand[2] = 1;

                // Loops until the host answers 4 or five tries pass. Every pass without a reply
                // of 4 counts, whether receive timed out, failed or returned another value.
                while (true) {
                    try {
                        ConnectionMaintainService.m_inet.send(bcommand);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    try {
                        ConnectionMaintainService.m_inet.recv(brecvdata);
                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    itries++;

                    if (brecvdata[0] == 4) {
                        m_bhostready = true;
                        break;
                    }
                    if (itries >= 5) {
                        m_bhostready = false;
                        break;
                    }
                }

                // On wifi a ready host also needs a TCP stream: up to five attempts, one second
                // apart, connect to the UDP peer's address on port 28454.
                if (m_bhostready && ConnectionMaintainService.m_itype == 1) {
                    int retryTimes = 0;
                    do {
                        try {
                            // The new TCP link is stored in both m_wifi_tcp and m_inet_stream, so
                            // later code reading m_inet_stream uses it; a one-byte 0 request is
                            // sent straight away.
                            ConnectionMaintainService.m_wifi_tcp = new WifiNetwork_TCP(ConnectionMaintainService.m_wifi_udp.m_addr, 28454);
                            ConnectionMaintainService.m_inet_stream = ConnectionMaintainService.m_wifi_tcp;
                            byte[] byrequest = new byte[]{0};
                            ConnectionMaintainService.m_inet_stream.send(byrequest);

                            // Hands the service the tapped video's path from column 2 and, as
                            // preview, whatever drawable iv holds once loadImage returns.
                            VideoProjectorService.SetVideoFilePath(ZenrimexApp.getAppContext(),
                                        m_cursor.getString(2));
                            ImageView iv = new ImageView(ZenrimexApp.getAppContext());
                            mImageFetcher.loadImage(2, m_cursor.getLong(1), iv);
                            VideoProjectorService.SetVideoPreview(iv.getDrawable());

                            Intent it = new Intent(ZenrimexApp.getAppContext(), VideoProjectorService.class);
                            ZenrimexApp.getAppContext().startService(it);
                            // Marks success, which ends the retry loop; an IOException above
                            // instead clears the flag, counts a retry and waits one second.
                            m_bhostready = true;


                            Log.e("dsad", "connect success;  ");
                        } catch (IOException e) {
                            e.printStackTrace();
                            m_bhostready = false;
                            retryTimes++;
                            Log.e("dsad", "connect failed;  "+e.getLocalizedMessage());

                            try {
                                sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                        }

                    } while ((retryTimes < 5 && !m_bhostready));
                }

                // Reports back to m_handler, which reads the m_bhostready value this thread set.
                Message msg = new Message();
                msg.what = CONNECTHOST;
                m_handler.sendMessage(msg);
            }
        }.start();
    }


    /**
     * Message code the worker thread posts when the exchange and any stream setup are done.
     */
    static final int CONNECTHOST = 5;

    private ProgressDlg m_progdlg = null;
    /**
     * Written by the worker thread and read by m_handler after the CONNECTHOST message.
     */
    public boolean m_bhostready = false;
    /**
     * A no-argument Handler binds to the looper of the thread that creates the fragment; it acts
     * only on CONNECTHOST.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {

            switch (msg.what) {

                case CONNECTHOST:
                    if (m_progdlg != null) {
                        m_progdlg.dismiss();
                        m_progdlg = null;
                    }

                    // On success the thumbnail cache is cleared before switching to
                    // VideoProjectActivity and finishing the host activity.
                    if (!m_bhostready) {
                        Toast.makeText(ZenrimexApp.getAppContext(), getText(R.string.main_connect_toast_failed),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        mImageFetcher.clearCache();
                        Intent i = new Intent(getActivity(), VideoProjectActivity.class);
                        startActivity(i);
                        getActivity().finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    @Override
    public void onResume() {
        super.onResume();
        // Lets thumbnail work that onPause told to exit early run again, then records the screen
        // view with the app's analytics tracker.
        mImageFetcher.setExitTasksEarly(false);

        ZenrimexApp application = (ZenrimexApp) getActivity().getApplication();
        Tracker mTracker = application.getDefaultTracker();
        mTracker.setScreenName("Mode~projector_video");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clears any fling pause, tells pending loads to exit early, then flushes and clears the
        // cache.
        mImageFetcher.setPauseWork(false);
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();

        mImageFetcher.clearCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the cache attached through addImageCache in onCreate.
        mImageFetcher.closeCache();
    }

}
