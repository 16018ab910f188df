/*
 * Shows the device's photos in a grid, one folder at a time, with the folder picked from a
 * spinner. onCreate queries the MediaStore once for every image path and groups the paths into
 * parallel lists of folder prefixes and counts. It then preselects the last folder whose path
 * contains the DCIM directory name. Picking a folder restarts loader 0: onCreateLoader builds a
 * selection from m_ialbumindex, and onLoadFinished swaps the shared m_cursor, which the inner
 * adapter reads by position. A layout listener sizes the cells once the grid width is known, and
 * tapping a cell opens a detail screen unless a projector service is running.
 */
package com.zenrimex.utilitytools;

import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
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

import com.zenrimex.core.R;
import com.zenrimex.image.ImageLoader;
import com.zenrimex.image.cache.CacheConfig;

import java.util.ArrayList;
import java.util.List;

public class PhotoGridFragment extends Fragment implements
		AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	private static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Column order matters: the adapter reads column 1, which is the image _ID.
	 */
	private static final String[] STORE_IMAGES = {
			MediaStore.Images.Media.DATE_TAKEN, MediaStore.Images.Media._ID, };

	private static final String[] STORE_IMAGES_PATH = { MediaStore.Images.Media.DATA };

	private int mImageThumbSize;
	private int mImageThumbSpacing;
	private ImageAdapter mAdapter;
	private ImageLoader mImageFetcher;
	private Cursor m_cursor = null;
	private GridView m_GridView = null;
	/**
	 * Folder prefixes ending in '/', kept parallel to m_imgcount, so index i in both lists refers
	 * to the same folder.
	 */
	private List<String> m_imagespaths = new ArrayList<String>();
	private List<Integer> m_imgcount = new ArrayList<Integer>();
	private int m_ialbumindex = 0;
	private ArrayAdapter<String> m_spinneradapter;
	/**
	 * Selection last built by onCreateLoader; it is passed to the detail screen on click.
	 */
	private String m_sqlsel;

	public PhotoGridFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mImageThumbSize = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_size);
		mImageThumbSpacing = getResources().getDimensionPixelSize(
				R.dimen.image_thumbnail_spacing);

		mAdapter = new ImageAdapter(getActivity());

		CacheConfig cacheParams = new CacheConfig(
				getActivity(), IMAGE_CACHE_DIR);
		cacheParams.setMemCacheSizePercent(0.15f);
		mImageFetcher = new ImageLoader(getActivity(), mImageThumbSize);
		mImageFetcher.setLoadingImage(R.drawable.empty_photo);
		mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(),
				cacheParams);

		Cursor cursor = getActivity()
				.getContentResolver()
				.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						STORE_IMAGES_PATH, null, null, null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
			{

				cursor.moveToFirst();
				do {
					String szpath = cursor.getString(0);
					// Keeps the path up to and including the last '/', so
					// /sdcard/DCIM/Camera/a.jpg becomes /sdcard/DCIM/Camera/; a path with no '/'
					// is not counted.
					int iend = szpath.lastIndexOf('/');
					if (iend != -1) {
						szpath = szpath.substring(0, iend + 1);
						// The linear lookup keeps folders in first-seen order and adds repeats to
						// the existing count.
						int ifind = m_imagespaths.indexOf(szpath);
						if (ifind == -1) {
							m_imagespaths.add(szpath);
							m_imgcount.add(1);
						} else {
							m_imgcount.set(ifind, m_imgcount.get(ifind) + 1);
						}
					}
				} while (cursor.moveToNext());

			}
			cursor.close();
		}
		
		// There is no break, so when several folders contain the DCIM name the last one wins; when
		// none does, the index stays 0.
		for (int i = 0; i < m_imagespaths.size(); i++) {
			if (m_imagespaths.get(i).contains(Environment.DIRECTORY_DCIM)) {
				m_ialbumindex = i;
			}
		}
		if (m_ialbumindex == -1)
			m_ialbumindex = 0;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_grid_fragment, container,
				false);
		m_GridView = (GridView) v.findViewById(R.id.gridView);

		Spinner spAlbum = (Spinner) v.findViewById(R.id.spinner1);
		List<String> litexts = new ArrayList<String>();
		for (int i = 0; i < m_imagespaths.size(); i++) {
			// Dropping the trailing '/' lets lastIndexOf find the folder name, so
			// /sdcard/DCIM/Camera/ holding 12 images is shown as Camera(12); spinner positions
			// match m_imagespaths indices.
			String szalbum = m_imagespaths.get(i).substring(0,
					m_imagespaths.get(i).length() - 1);
			int index = szalbum.lastIndexOf("/");
			szalbum = szalbum.substring(index + 1);
			litexts.add(szalbum + "(" + m_imgcount.get(i).toString() + ")");
		}

		m_spinneradapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, litexts);
		m_spinneradapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spAlbum.setAdapter(m_spinneradapter);
		spAlbum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Closing the old cursor first makes getCount report 0, so the grid is empty until
				// the new load finishes.
				if (m_cursor != null && !m_cursor.isClosed()) {
					m_cursor.close();
					mAdapter.notifyDataSetChanged();
				}
				// The ArrayAdapter's id equals the position, so this is the index into
				// m_imagespaths that onCreateLoader reads.
				m_ialbumindex = (int) arg3;
				getActivity().getSupportLoaderManager().restartLoader(0, null,
						PhotoGridFragment.this);

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		spAlbum.setSelection(m_ialbumindex);

		m_GridView.setAdapter(mAdapter);
		m_GridView.setOnItemClickListener(this);
		m_GridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView,
					int scrollState) {
				// Image work pauses only during a fling; every other scroll state resumes it.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					mImageFetcher.setPauseWork(true);
				} else {
					mImageFetcher.setPauseWork(false);
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});

		m_GridView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Runs on every layout pass but computes only while the column count is
						// still 0. Example: width 1080, thumbnail 100 and spacing 8 give 1080/108
						// = 10 columns, with cells 1080/10 - 8 = 100 px tall.
						if (mAdapter.getNumColumns() == 0) {
							final int numColumns = (int) Math.floor(m_GridView
									.getWidth()
									/ (mImageThumbSize + mImageThumbSpacing));
							// A grid narrower than one cell gives 0 columns; the count then stays
							// 0, so a later layout pass tries again.
							if (numColumns > 0) {
								final int columnWidth = m_GridView.getWidth()
										/ numColumns - mImageThumbSpacing;
								mAdapter.setNumColumns(numColumns);
								mAdapter.setItemHeight(columnWidth);
							}
						}
					}
				});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Clears the early-exit flag that onPause sets.
		mImageFetcher.setExitTasksEarly(false);
	}


	@Override
	public void onPause() {
		super.onPause();
		mImageFetcher.setPauseWork(false);
		// On pause, pending work is told to exit early and the cache is flushed and then cleared;
		// onResume turns the exit flag back off.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		mImageFetcher.clearCache();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mImageFetcher.closeCache();
	}

	@Override
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		// Opening is blocked while either projector service runs; a toast is shown instead.
		if (!VideoProjectorService.Companion.isRunning()
				&& !ScreenProjectorService.Companion.isRunning()) {
			mImageFetcher.clearCache();
			final Intent i = new Intent(getActivity(),
					ImageDetailActivity.class);
			// This id is the adapter position, since getItemId returns the position, not the
			// MediaStore _ID.
			i.putExtra("extra_image", (int) id);
			i.putExtra("sqlsel", m_sqlsel);
			// On Jelly Bean and later, the detail screen scales up from the bounds of the tapped
			// cell.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				ActivityOptions options = ActivityOptions
						.makeScaleUpAnimation(v, 0, 0, v.getWidth(),
								v.getHeight());
				getActivity().startActivity(i, options.toBundle());
			} else {
				startActivity(i);
			}
		}

		else{
			Toast.makeText(getActivity(),getText(R.string.projector_running), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		// single quotes in the folder path are doubled so they stay inside the SQL literal
		String szalbumpath = m_imagespaths.get(m_ialbumindex).replace("'", "''");
		// Matches images directly inside the folder but not in its subfolders: for /sdcard/DCIM/
		// the LIKE accepts /sdcard/DCIM/Camera/a.jpg, but the NOT LIKE rejects it because a '/'
		// follows the prefix.
		m_sqlsel = MediaStore.Images.Media.DATA + " LIKE '"
				+ szalbumpath + "%'" + " AND "
				+ MediaStore.Images.Media.DATA + " NOT LIKE '"
				+ szalbumpath + "%/%'";
		// Newest photos come first, by date taken.
		return new CursorLoader(getActivity(),
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, STORE_IMAGES,
				m_sqlsel, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");

	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// The cursor comes from the loader; the adapter only reads it by position.
		m_cursor = cursor;
		mAdapter.notifyDataSetChanged();

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
	}

	/**
	 * Grid adapter over the fragment's m_cursor. Its count and items come straight from the
	 * cursor, and each cell is a center-cropped ImageView whose height follows the column width
	 * computed by the layout listener.
	 */
	private class ImageAdapter extends BaseAdapter {

		private final Context mContext;
		private int mItemHeight = 0;
		private int mNumColumns = 0;
		private AbsListView.LayoutParams mImageViewLayoutParams;

		public ImageAdapter(Context context) {
			mContext = context;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}

		@Override
		public int getCount() {
			return m_cursor != null && !m_cursor.isClosed() ? m_cursor
					.getCount() : 0;
		}

		@Override
		public Object getItem(int position) {

			m_cursor.moveToPosition(position);
			// Returns the image _ID from column 1.
			return m_cursor.getLong(1);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, and onItemClick forwards it as the image index.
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
			if (convertView == null) { // if it's not recycled, initialize some
										// attributes
				imageView = new ImageView(mContext);

				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				imageView.setLayoutParams(mImageViewLayoutParams);
			} else {
				imageView = (ImageView) convertView;
			}

			// Check the height matches our calculated column width
			if (imageView.getLayoutParams().height != mItemHeight) {
				// A recycled view may still carry layout params from before setItemHeight changed
				// the height, so it is given the current ones.
				imageView.setLayoutParams(mImageViewLayoutParams);
			}

			m_cursor.moveToPosition(position);

			// The image is requested by its MediaStore _ID from column 1.
			mImageFetcher.loadImage(1, m_cursor.getLong(1), imageView);

			return imageView;
		}

		public void setItemHeight(int height) {
			// The same height returns early, which skips new layout params, a fetcher resize and a
			// full redraw.
			if (height == mItemHeight) {
				return;
			}
			mItemHeight = height;
			mImageViewLayoutParams = new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, mItemHeight);
			mImageFetcher.setImageSize(height);
			notifyDataSetChanged();
		}

		public void setNumColumns(int numColumns) {
			mNumColumns = numColumns;
		}

		public int getNumColumns() {
			return mNumColumns;
		}
	}

}
