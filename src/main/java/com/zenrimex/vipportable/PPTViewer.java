/*
 * Shows a presentation held by a connected PC as a thumbnail list beside a swipeable slide pager,
 * and drives that PC over the shared stream in ConnectionMaintainService. onCreate builds two
 * image caches and empties the temp folder, then a worker thread runs GetDetails. Its GOTDETAIL
 * message makes the handler start a second thread for RefreshImages, which saves each slide as a
 * JPEG and posts REFRESHIMG; only then does the handler wire the listeners and adapters. A failure
 * in either step sets m_notes to null, so GOTDETAIL closes the activity. While the show runs, page
 * changes send run commands to the PC, and touches on the shown slide are mapped to PC screen
 * coordinates and sent through the trackpad.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.bitmaputil.ImageCache;
import com.zenrimex.bitmaputil.ImageFetcher;
import com.zenrimex.devices.ZenrimexKeyboard;
import com.zenrimex.devices.ZenrimexTrackPad;
import com.zenrimex.ui.MoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PPTViewer extends MoActivity {

 	/**
 	 * Subfolder names passed to ImageCacheParams, so full slides and thumbnails are cached apart.
 	 */
 	private static final String IMAGE_CACHE_DIR="images";
 	private static final String THUMBER_CACHE_DIR="thumbs";
 	public static final String EXTRA_IMAGE="extra_image";
	/**
	 * Message codes for m_handler: GOTDETAIL follows GetDetails (or any failure), and REFRESHIMG
	 * follows a completed RefreshImages.
	 */
	static final int GOTDETAIL=0;
	static final int REFRESHIMG=1;
	/**
	 * Values of m_curstatus; OnViewSatusChanged and onTouchEvent branch on them.
	 */
	static final int STATUS_SCROLL=0;
	static final int STATUS_PEN=1;
	static final int STATUS_CURSOR=2;
	private ListView m_thumblist=null;
	private LinearLayout m_playarea=null;
	private ViewPagerEx m_pptpager=null;
	/**
	 * Presentation id from the starting intent; it is sent to the PC in every command.
	 */
	private int m_ipreid=0;
	/**
	 * Index of the slide currently selected, used for both the thumbnail list and the pager.
	 */
	private int m_icursel=0;
	private String[] m_notes;
	private String[] m_imgpaths;
	/**
	 * True while the slide show runs on the PC; it switches RelayoutUI, the play button and
	 * onPageSelected to their running behaviour.
	 */
	private boolean m_brunning=false;
	private ProgressDlg m_progdlg=null;
	private Button m_btnplay=null;
	private Button m_btnclear=null;
	private ToggleButton m_btncursor=null;
	private ToggleButton m_btnpen=null;
	/**
	 * PC screen size in pixels, read by GetDetails and used to normalise touch positions.
	 */
	private int m_pcscrx;
	private int m_pcscry;
	/**
	 * Rectangle the slide fills on the PC screen after aspect fitting, set at the end of
	 * RefreshImages.
	 */
	private int m_bmpxinpc;
	private int m_bmpyinpc;
	private int m_bmpwidthinpc;
	private int m_bmpheightinpc;
	/**
	 * Image view of the page picked last in onPageSelected; it stays null until a page change
	 * happens, and onTouchEvent ignores touches while it is null.
	 */
	private ImageViewEx m_curiv;
	private TextView m_tvnote;
	private ZenrimexTrackPad m_trackpad=null;
	private ZenrimexKeyboard m_kb=null;
	private ImageFetcher mImageFetcher;
	private ThumbsListAdapter m_thumblistadapter;
	private PPTSlidesPagerAdapter m_pptslidesadapter;
	private ImageFetcher m_thumbImageFetcher;
	/**
	 * Only read in getView, where true makes rows skip loading their images.
	 */
	private boolean m_listBusy=false;
	private int m_curstatus=STATUS_SCROLL;
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int longeredge=metrics.heightPixels;
		if(metrics.widthPixels>longeredge)
			longeredge=metrics.widthPixels;
		// Full-size images are requested at half the longer screen edge; for example, a 1080x1920
		// display gives 960.
		longeredge=longeredge/2;
		

     	ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, IMAGE_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.25f); // Set memory cache to 25% of app memory
        mImageFetcher = new ImageFetcher(this, longeredge);
        mImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(true);
        
        // Both caches are emptied at start, so images from an earlier presentation cannot show
        // under the same file names.
        mImageFetcher.clearCache();
        
        cacheParams = new ImageCache.ImageCacheParams(this, THUMBER_CACHE_DIR);
        cacheParams.setMemCacheSizePercent(0.1f); // Set memory cache to 10% of app memory
        // Thumbnails are requested at a tenth of the screen width, so a 1920-pixel-wide screen
        // gives 192.
        m_thumbImageFetcher = new ImageFetcher(this, metrics.widthPixels/10);
        m_thumbImageFetcher.addImageCache(getSupportFragmentManager(), cacheParams);
        m_thumbImageFetcher.setImageFadeIn(true);
        
        m_thumbImageFetcher.clearCache();

		boolean sdCardExist = Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);

		if (sdCardExist){//如果SD卡存在
				File sdpath=Environment.getExternalStorageDirectory();
				String temppath=sdpath.getAbsolutePath()+"/Zenrimex/temp";
				// Old slide files are removed before RefreshImages recreates the folder and
				// downloads into it.
				DeleteFolder(temppath);
		}   
		// The trackpad and keyboard get no argument when m_itype is 1 and a fixed byte otherwise;
		// the same check picks the GetDetails command byte.
		if(ConnectionMaintainService.m_itype==1)
			m_trackpad=new ZenrimexTrackPad();
		else
			m_trackpad=new ZenrimexTrackPad((byte)9);
		if(ConnectionMaintainService.m_itype==1)
			m_kb=new ZenrimexKeyboard();
		else
			m_kb=new ZenrimexKeyboard((byte)8);		
 
        // Inflate your view
        setContentView(R.layout.ppt_viewer);
        m_thumblist=(ListView)findViewById(R.id.pptv_thumblist);
        m_playarea=(LinearLayout)findViewById(R.id.pptv_playarea);
        m_btnplay=(Button)findViewById(R.id.pptv_play);
        m_btncursor=(ToggleButton)findViewById(R.id.pptv_cursor);
        m_btnpen=(ToggleButton)findViewById(R.id.pptv_pen);
        m_btnclear=(Button)findViewById(R.id.pptv_clear);
        m_pptpager=(ViewPagerEx)findViewById(R.id.pptv_pager);
        RelayoutUI();
		Bundle b=getIntent().getExtras();
		// The intent must carry extras with this key; getExtras is dereferenced without a null
		// check.
		m_ipreid=b.getInt("presentation id");
		// The progress dialog is shown before the worker starts, and GOTDETAIL dismisses it.
		m_progdlg=HelperClass.ShowProgressdlg(this, m_handler, false, false);
		new Thread()
		{
			public void run()
			{
				try {
					// GetDetails blocks on network reads, so it runs off the UI thread and reports
					// back only through m_handler.
					GetDetails();
				} catch (IOException e) {
					e.printStackTrace();
					// A null m_notes is the failure signal: GOTDETAIL sees it and calls finish.
					m_notes=null;
				}
				Message msg=new Message();
				msg.what=GOTDETAIL;
				m_handler.sendMessage(msg);
			}
		}.start();
	}
	/**
	 * Splits the screen width between the thumbnail list and the play area, and gives the three
	 * mode buttons weight 1 while running or weight 0 when stopped.
	 */
	void RelayoutUI()
	{
		DisplayMetrics metrics=new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int width=metrics.widthPixels;
		if(m_brunning)
		{
			m_btnplay.setText(R.string.ppt_back);
			// Running: the list is collapsed to width 0 and the play area takes the full width.
			m_thumblist.getLayoutParams().width=0;
			m_playarea.getLayoutParams().width=width;
			m_btncursor.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(this, 0),ViewGroup.LayoutParams.MATCH_PARENT,1));
			m_btnpen.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(this, 0),ViewGroup.LayoutParams.MATCH_PARENT,1));
			m_btnclear.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(this, 0),ViewGroup.LayoutParams.MATCH_PARENT,1));
			m_pptpager.requestLayout();
		}
		else
		{
			m_btnplay.setText(R.string.ppt_playhere);
			// Stopped: for a 1920-pixel width, the list gets 384 and the play area 1536.
			m_thumblist.getLayoutParams().width=width/5;
			m_playarea.getLayoutParams().width=width*4/5;
			m_btncursor.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(this, 0),ViewGroup.LayoutParams.MATCH_PARENT,0));
			m_btnpen.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(this, 0),ViewGroup.LayoutParams.MATCH_PARENT,0));
			m_btnclear.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(this, 0),ViewGroup.LayoutParams.MATCH_PARENT,0));
			// The pager is asked to lay out again after its parent's width changes.
			m_pptpager.requestLayout();
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Lets both fetchers finish their loading tasks again after onPause cut them short.
		mImageFetcher.setExitTasksEarly(false);
		m_thumbImageFetcher.setExitTasksEarly(false);
		ZenrimexApp application=(ZenrimexApp)getApplication();
		Tracker tracker=application.getDefaultTracker();
		tracker.setScreenName("Mode~ppt_viewer");
		// Reports a screen view to the analytics tracker each time the activity resumes.
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops pending loads early and writes cached images out while the activity is hidden.
		mImageFetcher.setExitTasksEarly(true);
		mImageFetcher.flushCache();
		
		m_thumbImageFetcher.setExitTasksEarly(true);
		m_thumbImageFetcher.flushCache();
	}

    /**
     * Returns true once sPath is an existing regular file and delete has been called on it; it
     * returns false for a directory or a missing path.
     */
    private boolean DeleteFile(String sPath) 
    {  
        boolean flag = false;  
        File file = new File(sPath);  
        // 路径为文件且不为空则进行删除  
        if (file.isFile() && file.exists()) 
        {  
            file.delete();  
            flag = true;  
        }  
        return flag;  
    }
    
    /**
     * Deletes a file or a whole directory tree; a missing path returns false with no change.
     */
    public boolean DeleteFolder(String sPath) 
    {  
        boolean flag = false;  
        File file = new File(sPath);  
        if (!file.exists())
        {  
            return flag;  
        } 
        else 
        {  
            if (file.isFile()) 
            {  
                return DeleteFile(sPath);  
            } 
            else 
            {  
                return DeleteDirectory(sPath);  
            }  
        }  
    }

    /**
     * Depth first: it deletes each child file, recurses into each subdirectory, stops at the first
     * failure, and removes the directory itself only when all of its contents are gone.
     */
    private boolean DeleteDirectory(String sPath) 
    {  
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符  
        if (!sPath.endsWith(File.separator)) 
        {  
            // A trailing separator is added when missing, so "a/temp" becomes "a/temp/".
            sPath = sPath + File.separator;  
        }  
        File dirFile = new File(sPath);  
        //如果dir对应的文件不存在，或者不是一个目录，则退出  
        if (!dirFile.exists() || !dirFile.isDirectory()) 
        {  
            return false;  
        }  
        boolean flag = true;  
        //删除文件夹中的所有文件包括子目录  
        File[] files = dirFile.listFiles();  
        for (int i = 0; i < files.length; i++) 
        {  
            //删除子文件  
            if (files[i].isFile()) 
            {  
                flag = DeleteFile(files[i].getAbsolutePath());  
                if (!flag) break;  
            } //删除子目录  
            else 
            {  
                flag = DeleteDirectory(files[i].getAbsolutePath());  
                if (!flag) break;  
            }  
        }  
        if (!flag) return false;  
        //删除当前目录  
        if (dirFile.delete()) 
        {  
            return true;  
        } 
        else 
        {  
            return false;  
        }  
    } 
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The caches are cleared again on exit, so slide images do not outlive the viewer.
        mImageFetcher.clearCache();
        m_thumbImageFetcher.clearCache();
    }
    /**
     * Exposes the full-size fetcher to other objects that hold this activity.
     */
    public ImageFetcher getImageFetcher()
    {
        return mImageFetcher;
    }
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back key leaves the running slide show instead of closing the viewer
		if(event.getAction()==KeyEvent.ACTION_DOWN&&keyCode==KeyEvent.KEYCODE_BACK&&m_brunning)
		{
			try {
				PPTRunBack();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Returning true consumes the key, so the activity stays open.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Sends a three-byte request and then reads, in this order, the PC screen width, the PC screen
	 * height, the slide count, and for each slide a byte length followed by that many bytes of
	 * note text.
	 */
	private void GetDetails() throws IOException
	{
		byte[] bycommand=new byte[3];
		bycommand[0]=3;
		if(ConnectionMaintainService.m_itype==1)
			bycommand[1]=3;
		else
			bycommand[1]=2;
		bycommand[2]=(byte)m_ipreid;
		// The stream is shared through a static field, so no other request may interleave until
		// every reply below has been read.
		ConnectionMaintainService.m_inet_stream.send(bycommand);
		byte[] bycount=new byte[4];
		int irecv=0;
		//screen width of the pc
		while(irecv<4)
			irecv+=ConnectionMaintainService.m_inet_stream.recv(bycount,irecv,4-irecv);
		m_pcscrx=HelperClass.byteArrayToInt(bycount, 0);
		//screen height of the pc
		irecv=0;
		while(irecv<4)
			irecv+=ConnectionMaintainService.m_inet_stream.recv(bycount,irecv,4-irecv);
		m_pcscry=HelperClass.byteArrayToInt(bycount, 0);
		//slide count
		irecv=0;
		while(irecv<4)
			irecv+=ConnectionMaintainService.m_inet_stream.recv(bycount,irecv,4-irecv);
		int idetailcount=HelperClass.byteArrayToInt(bycount, 0);
		m_notes=new String[idetailcount];
		// Only sized here; RefreshImages fills in the paths after the download.
		m_imgpaths=new String[idetailcount];
		for(int i=0;i<idetailcount;i++)
		{
			//note length in bytes, followed by the UTF-16LE note text
			irecv=0;
			while(irecv<4)
				irecv+=ConnectionMaintainService.m_inet_stream.recv(bycount,irecv,4-irecv);
			int inotelen=HelperClass.byteArrayToInt(bycount, 0);
			byte[] bysztitle=new byte[inotelen];
			if(inotelen>0)
			{
				irecv=0;
				while(irecv<inotelen)
					irecv+=ConnectionMaintainService.m_inet_stream.recv(bysztitle,irecv,inotelen-irecv);
				m_notes[i]=new String(bysztitle,"UTF-16LE");
			}
			else
				m_notes[i]=getText(R.string.ppt_nonote).toString();
		}
	}
    private Handler m_handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				// First stage complete: it closes the dialog and then either finishes or starts
				// the image download.
				case GOTDETAIL:
					if(m_progdlg!=null)
					{
						m_progdlg.dismiss();
						m_progdlg=null;
					}
					if(m_notes==null)
					{
						finish();
						break;
					}
					// A second progress dialog is opened with different flags; RefreshImages sets
					// its maximum and progress.
					m_progdlg=HelperClass.ShowProgressdlg(PPTViewer.this, m_handler, true, false);
					new Thread()
					{
						public void run()
						{
							try {
								RefreshImages();
							} catch (IOException e) {
								e.printStackTrace();
								// As after a failed detail read, GOTDETAIL closes the viewer.
								m_notes=null;
								Message msg=new Message();
								msg.what=GOTDETAIL;
								m_handler.sendMessage(msg);
							}
						}
					}.start();                    
					break;
				// Images are ready, so the listeners and adapters are wired only now, once
				// m_notes, m_imgpaths and the PC bitmap rectangle are all set.
				case REFRESHIMG:
					if(m_progdlg!=null)
					{
						m_progdlg.dismiss();
						m_progdlg=null;
					}
					m_btnplay.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							try {
							// The play button toggles: while running it stops the show, otherwise
							// it starts the show on the selected slide and then redraws the
							// layout.
							if(m_brunning)
								PPTRunBack();
							else
							{
								RunPPT(m_ipreid,m_icursel);
								m_brunning=true;
								RelayoutUI();
							}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
					m_btncursor.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							// A checked toggle picks its mode and an unchecked one goes back to
							// scroll; OnViewSatusChanged then unchecks the other toggle.
							if(m_btncursor.isChecked())
								m_curstatus=STATUS_CURSOR;
							else
								m_curstatus=STATUS_SCROLL;
							OnViewSatusChanged();
						}
					});
					m_btncursor.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(PPTViewer.this, 0),ViewGroup.LayoutParams.MATCH_PARENT,0));
					m_btnpen.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							if(m_btnpen.isChecked())
								m_curstatus=STATUS_PEN;
							else
								m_curstatus=STATUS_SCROLL;
							OnViewSatusChanged();
						}
					});
					m_btnpen.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(PPTViewer.this, 0),ViewGroup.LayoutParams.MATCH_PARENT,0));
					m_btnclear.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View arg0)
						{
							// Sends key code 8 followed by the all-clear code 0, then clears the
							// local marks on the page whose view id equals m_icursel.
							m_kb.KeyboardChange(8);
							m_kb.SendData();
							m_kb.KeyboardChange(0);
							m_kb.SendData();					
							ImageViewEx iv=(ImageViewEx) m_pptpager.findViewById(m_icursel).findViewById(R.id.imageView);
							iv.ClearMarks();
						}
					});
					m_btnclear.setLayoutParams(new LinearLayout.LayoutParams(HelperClass.dip2px(PPTViewer.this, 0),ViewGroup.LayoutParams.MATCH_PARENT,0));					
					m_thumblist.setSmoothScrollbarEnabled(true);
					m_thumblist.setOnScrollListener(new AbsListView.OnScrollListener(){

						@Override
						public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {							
						}

						@Override
						public void onScrollStateChanged(AbsListView view, int scrollState) {
							// Thumbnail loading pauses only during a fling and resumes in every
							// other scroll state.
							if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING)
							{
								m_thumbImageFetcher.setPauseWork(true);
							}
							else
								m_thumbImageFetcher.setPauseWork(false);
						}});
					m_thumblistadapter=new ThumbsListAdapter(PPTViewer.this,m_notes.length);
					m_thumblist.setAdapter(m_thumblistadapter);
	        		m_thumblist.setOnItemClickListener(new AdapterView.OnItemClickListener()
			         {

						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,
								int arg2, long arg3) {
							// A thumbnail tap updates the selection, tells the PC through
							// setSelectItem, and moves the pager and the note to that slide.
							m_icursel=arg2;
							m_thumblistadapter.setSelectItem(arg2);
    						m_pptpager.setCurrentItem(arg2, true);
    						m_tvnote.setText(m_notes[arg2]);
    					}});
	        		m_pptpager.setOnClickListenerEx(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							// Each tap on the pager sends one trackpad event at 0,0 with the first
							// flag set and then another with it cleared.
							m_trackpad.AbsMouseEvent(true, false, false, 0, 0, (byte)0);
							m_trackpad.AbsMouseEvent(false, false, false, 0, 0, (byte)0);
						}});
	        		m_pptslidesadapter=new PPTSlidesPagerAdapter(getSupportFragmentManager(),m_imgpaths.length);
	        		m_pptpager.setAdapter(m_pptslidesadapter);
	        		m_pptpager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
	        		// One page is kept on each side of the current page.
	        		m_pptpager.setOffscreenPageLimit(1);
	        		// The page is set before the change listener is attached, so this first
	        		// selection does not send a run command or touch m_tvnote.
	        		m_pptpager.setCurrentItem(0);
	        		m_pptpager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
			         {
						@Override
						public void onPageScrollStateChanged(int arg0) {}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {}

						@Override
						public void onPageSelected(int position) {
							// While running, a swipe sends RunPPT for the new slide; otherwise the
							// thumbnail selection follows, which sends SelectSlide to the PC.
							if(m_brunning)
							{
								try {
									RunPPT(m_ipreid,position);
									m_icursel=position;
		    						m_tvnote.setText(m_notes[position]);
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							else
							{
								m_icursel=position;
								m_thumblistadapter.setSelectItem(position);		    					
	    						m_tvnote.setText(m_notes[position]);
							}
		    				// The page view is found by an id equal to its position; when that
		    				// view does not exist yet, m_curiv keeps its old value.
		    				View v=m_pptpager.findViewById(m_icursel);
		    				if(v!=null)
		    				{
		    					m_curiv=(ImageViewEx)v.findViewById(R.id.imageView);
		    				}
		    			}
					});
					// m_tvnote is looked up last, and the listeners above read it only on later
					// user events.
					m_tvnote=(TextView)findViewById(R.id.pptv_note);
					m_tvnote.setText(m_notes.length>0?m_notes[0]:"");		    						
			        break;
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Maps a touch on the displayed slide to PC coordinates and sends it as an absolute mouse
		// event; touches outside the image bounds are ignored.
		if(m_curiv!=null)
		{
			int[] vloc=new int[2];
			m_curiv.getLocationOnScreen(vloc);
			Matrix matrix=m_curiv.getImageMatrix();
			Rect rect=m_curiv.getDrawable().getBounds();
			float[] values=new float[9];	
			matrix.getValues(values);
			ImageState mapState=new ImageState();
			// The image's on-screen rectangle is the view's screen position plus the matrix
			// translation, with the drawable size multiplied by the matrix x scale for both width
			// and height.
			mapState.left=values[2]+vloc[0];
			mapState.top=values[5]+vloc[1];
			mapState.right=mapState.left+rect.width()*values[0];
			mapState.bottom=mapState.top+rect.height()*values[0];
			if(event.getX()>mapState.left&&event.getX()<mapState.right
				&&event.getY()>mapState.top&&event.getY()<mapState.bottom)
			{
				float relativex=event.getX()-mapState.left;
				float relativey=event.getY()-mapState.top;
				// Example: with a 1440x1080 rectangle at x 240 on a 1920x1080 PC, a touch a
				// quarter of the way across maps to 0.25*1440+240 = 600.
				relativex=relativex/(mapState.right-mapState.left)*m_bmpwidthinpc+m_bmpxinpc;
				relativey=relativey/(mapState.bottom-mapState.top)*m_bmpheightinpc+m_bmpyinpc;
				switch(event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_MOVE:
						if(m_curstatus==STATUS_CURSOR)
							m_trackpad.AbsMouseEvent(false, false, false, (int)(relativex/m_pcscrx*65535.0f), (int)(relativey/m_pcscry*65535.0f), (byte)0);
						else
							m_trackpad.AbsMouseEvent(true, false, false, (int)(relativex/m_pcscrx*65535.0f), (int)(relativey/m_pcscry*65535.0f), (byte)0);
						break;
					case MotionEvent.ACTION_UP:
						// Lifting the finger sends the same position with all flags cleared.
						m_trackpad.AbsMouseEvent(false, false, false, (int)(relativex/m_pcscrx*65535.0f), (int)(relativey/m_pcscry*65535.0f), (byte)0);
						break;
					case MotionEvent.ACTION_OUTSIDE:
						break;
				}
				if(m_curstatus==STATUS_PEN)
					m_curiv.TouchPaint(event);
			}
		}
		// Always returns false, so the event is never reported as consumed.
		return false;
	}
	/**
	 * Stops the show on the PC, then puts the UI back into the stopped layout, scroll mode and a
	 * swipeable pager.
	 */
	void PPTRunBack() throws IOException
	{
		ExitRunPPT();
		m_brunning=false;
		RelayoutUI();
		// Resending the selection re-syncs the PC with the slide shown locally.
		m_thumblistadapter.setSelectItem(m_icursel);
		m_curstatus=STATUS_SCROLL;
		m_btncursor.setChecked(false);
		m_btnpen.setChecked(false);
		m_pptpager.SetPageEnable(true);
	}
	void OnViewSatusChanged()
	{
		// Each mode sends a keyboard combination and then the release code 0 through two SendData
		// calls; cursor and scroll send the same combination, while pen sends a different one.
		switch(m_curstatus)
		{
		case STATUS_CURSOR:
			m_kb.KeyboardChange(224);
			m_kb.KeyboardChange(4);
			m_kb.SendData();
			m_kb.KeyboardChange(0);
			m_kb.SendData();
			m_btnpen.setChecked(false);
			// Swiping is disabled in cursor and pen modes so that drags reach onTouchEvent as
			// pointer input.
			m_pptpager.SetPageEnable(false);
			break;
		case STATUS_PEN:
			m_kb.KeyboardChange(224);
			m_kb.KeyboardChange(19);
			m_kb.SendData();
			m_kb.KeyboardChange(0);
			m_kb.SendData();
			m_btncursor.setChecked(false);
			m_pptpager.SetPageEnable(false);
			break;
		case STATUS_SCROLL:
			m_kb.KeyboardChange(224);
			m_kb.KeyboardChange(4);
			m_kb.SendData();
			m_kb.KeyboardChange(0);
			m_kb.SendData();
			m_btncursor.setChecked(false);
			m_btnpen.setChecked(false);
			m_pptpager.SetPageEnable(true);
			break;
		}
	}
	/**
	 * For each slide it sends a 9-byte request (command byte, presentation id, slide index), reads
	 * a 4-byte length, and streams the JPEG into the temp folder; it then works out where the
	 * slide sits on the PC screen.
	 */
	void RefreshImages() throws IOException
	{
		byte[] bycommand=new byte[9];
		bycommand[0]=1;
		
		m_progdlg.setMax(m_notes.length);
		File sdpath=Environment.getExternalStorageDirectory();
		String temppath=sdpath.getAbsolutePath()+"/Zenrimex/temp";
		HelperClass.EnsureDir(temppath);
		int rec;
		for(int i=0;i<m_notes.length;i++)
		{
			byte[] bys=HelperClass.intToByteArray(m_ipreid);//presentation id
			bycommand[1]=bys[0];
			bycommand[2]=bys[1];
			bycommand[3]=bys[2];
			bycommand[4]=bys[3];
			bys=HelperClass.intToByteArray(i);//slide id
			bycommand[5]=bys[0];
			bycommand[6]=bys[1];
			bycommand[7]=bys[2];
			bycommand[8]=bys[3];
			ConnectionMaintainService.m_inet_stream.send(bycommand);
			byte[] byimglen=new byte[4];
			int irecv=0;
			while(irecv<4)
			{
				rec=ConnectionMaintainService.m_inet_stream.recv(byimglen,irecv,4-irecv);
				irecv+=rec;
			}
			int iimglen=HelperClass.byteArrayToInt(byimglen, 0);
			
			irecv=0;

			// Data is copied in chunks of up to 10240 bytes until the count reaches the announced
			// length.
			byte[] byimg=new byte[10240];
			// The file name joins the presentation id and the slide index, so presentation 7,
			// slide 3 becomes "73.jpg".
			File file=new File(temppath,String.valueOf(m_ipreid)+String.valueOf(i)+".jpg");
			m_imgpaths[i]=file.getAbsolutePath();
			FileOutputStream out = new FileOutputStream(file);
			while(irecv<iimglen)
			{
				int icurrecv=ConnectionMaintainService.m_inet_stream.recv(byimg);
				out.write(byimg, 0, icurrecv);
				out.flush();
				irecv+=icurrecv;
			}
			out.close();
			m_progdlg.setProgress(i+1);
		}
		// Sizes used when no slide is present; otherwise the first slide's bounds are read without
		// decoding its pixels.
		int ibmpwidth=800;
		int ibmpheight=600;
		if(m_imgpaths.length>0&&m_imgpaths[0]!=null)
		{
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(m_imgpaths[0], opt);
			ibmpwidth=opt.outWidth;
			ibmpheight=opt.outHeight;
		}
		// A slide narrower than the screen is fitted to the full height and centred horizontally:
		// 800x600 on 1920x1080 gives width 1440 and x 240; a wider slide is fitted to the width
		// and centred vertically.
		if((float)ibmpwidth/ibmpheight<=(float)m_pcscrx/m_pcscry)
		{
			m_bmpyinpc=0;
			m_bmpheightinpc=m_pcscry;
			m_bmpwidthinpc=m_pcscry*ibmpwidth/ibmpheight;
			m_bmpxinpc=(int)(((float)m_pcscrx-m_bmpwidthinpc)/2);
		}
		else
		{
			m_bmpxinpc=0;
			m_bmpwidthinpc=m_pcscrx;
			m_bmpheightinpc=m_pcscrx*ibmpheight/ibmpwidth;
			m_bmpyinpc=(int)(((float)m_pcscry-m_bmpheightinpc)/2);
		}
		Message msg=new Message();
		msg.what=REFRESHIMG;
		m_handler.sendMessage(msg);
	}
	/**
	 * Sends the single command byte 6; PPTRunBack pairs it with the UI reset.
	 */
	void ExitRunPPT() throws IOException
	{
		byte[] bycommand = {6};
		ConnectionMaintainService.m_inet_stream.send(bycommand);
	}
	/**
	 * The presentation id is cut to one byte, followed by the four bytes of the slide index from
	 * intToByteArray.
	 */
	void RunPPT(int pid,int sid) throws IOException
	{
		byte[] bycommand=new byte[6];
		bycommand[0]=5;
		bycommand[1]=(byte) pid;
		byte[] bys=HelperClass.intToByteArray(sid);
		bycommand[2]=bys[0];
		bycommand[3]=bys[1];
		bycommand[4]=bys[2];
		bycommand[5]=bys[3];
		ConnectionMaintainService.m_inet_stream.send(bycommand);
	}
	/**
	 * Same layout as RunPPT but with command byte 4; it is sent whenever a slide is selected while
	 * the show is stopped.
	 */
	void SelectSlide(int pid,int sid) throws IOException
	{
		byte[] bycommand=new byte[6];
		bycommand[0]=4;
		bycommand[1]=(byte) pid;
		byte[] bys=HelperClass.intToByteArray(sid);
		bycommand[2]=bys[0];
		bycommand[3]=bys[1];
		bycommand[4]=bys[2];
		bycommand[5]=bys[3];
		ConnectionMaintainService.m_inet_stream.send(bycommand);
	}
	protected class ThumbsListAdapter extends BaseAdapter
	{
		private Activity m_context=null;
		private int m_icount;
		public ThumbsListAdapter(Context context,int icount)
		{
			m_context=(Activity)context;
			m_icount=icount;
		}
		/**
		 * Besides updating the highlight, this tells the PC which slide is selected, scrolls the
		 * list to it and redraws the rows.
		 */
		public void setSelectItem(int selectItem)
		{
			try {
				SelectSlide(m_ipreid,selectItem);
			} catch (IOException e) {
				e.printStackTrace();
			}
            m_thumblist.setSelection(selectItem);
            notifyDataSetChanged();
        }
		@Override
		public View getView(int ipos, View convertView, ViewGroup parent)
		{
			// Rows are reused through convertView, and a new one is inflated only when none is
			// given.
			View rowview=convertView;
			if(rowview==null)
			{
				rowview=m_context.getLayoutInflater().inflate(R.layout.ppt_viewer_list, parent,false);
			}
			TextView tv=(TextView)rowview.findViewById(R.id.pptv_list_id);
			// Row labels count from 1.
			tv.setText(Integer.toString(ipos+1));
			if(!m_listBusy)
			{
				ImageView iv=(ImageView)rowview.findViewById(R.id.pptv_list_img);
				// The thumbnail height follows the slide's aspect on the PC: a 384-wide list with
				// a 1440x1080 rectangle gives 384*1080/1440 = 288.
				iv.getLayoutParams().height=m_thumblist.getLayoutParams().width*m_bmpheightinpc/m_bmpwidthinpc;
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				m_thumbImageFetcher.loadImage(0, m_imgpaths[ipos], iv);
				// The selected row gets the highlight background and green text; any other row has
				// these reset, since reused rows may still carry them.
				if(ipos==m_icursel)
				{
					LinearLayout lo=(LinearLayout)rowview.findViewById(R.id.pptv_layout);
					lo.setBackgroundResource(R.drawable.pptview_selbg);
					tv.setTextColor(0xff00ff00);
				}
				else
				{
					LinearLayout lo=(LinearLayout)rowview.findViewById(R.id.pptv_layout);
					lo.setBackgroundResource(0);
					tv.setTextColor(0xffffffff);
				}
				// The tag marks whether the row was filled: null once it was, the adapter itself
				// when the load was skipped.
				rowview.setTag(null);
			}
			else
				rowview.setTag(this);
			return rowview;
		}

		@Override
		public int getCount() {
			return m_icount;
		}

		@Override
		public Object getItem(int arg0) {
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}	
	}
    /**
     * Builds one ImageDetailFragment per slide from the saved path and its index; the page count
     * is fixed when the adapter is created.
     */
    private class PPTSlidesPagerAdapter extends FragmentStatePagerAdapter {
        private final int mSize;

        public PPTSlidesPagerAdapter(FragmentManager fm, int size) {
            super(fm);
            mSize = size;
        }
        @Override
        public Fragment getItem(int position) {
            return ImageDetailFragment.newInstance(m_imgpaths[position], position);
        }
        @Override
        public int getCount() {
        	return mSize;
        }
    }
    /**
     * Holds the on-screen rectangle of the shown slide image while onTouchEvent tests a touch
     * against it.
     */
    public class ImageState {
    	private float left;
    	private float right;
    	private float top;
    	private float bottom;
    }
}
