/*
 * Connects to a host, lists its open presentations as swipeable preview pages with dot indicators,
 * downloads a preview image for each, and opens PPTViewer when a preview is tapped. onCreate runs
 * the handshake on a worker thread, opens the stream and reads the titles, then posts CONNECTHOST.
 * m_handler answers on the main thread: it builds the pages with RefreshScreen and starts a second
 * worker running RefreshImages, which posts REFRESHIMG once per image. The link lives in
 * ConnectionMaintainService's static fields, shared by both workers, the page listener and
 * onDestroy. onDestroy drops the stream, recycles the bitmaps and deletes the temp folder.
 */
package com.zenrimex.vipportable;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.ui.MoActivity;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

public class PPTSelector extends MoActivity {
	/**
	 * REFRESHIMG and CONNECTHOST are message codes for m_handler. Each PPTSYNC value is the first
	 * byte of a request on the stream; this class sends GETALLOPEND, GETIMG, ACTIVEPRESENTATION
	 * and QUIT.
	 */
	static final int REFRESHIMG = 0;
	static final int CONNECTHOST = 5;
	static final byte PPTSYNC_CLIENT_GETALLOPEND = 0;
	static final byte PPTSYNC_CLIENT_GETIMG = 1;
	static final byte PPTSYNC_CLIENT_ACTIVEPRESENTATION = 2;
	static final byte PPTSYNC_CLIENT_GETPRESENTATIONDETAIL = 3;
	static final byte PPTSYNC_CLIENT_SELECTSLIDE = 4;
	static final byte PPTSYNC_CLIENT_RUNPPT = 5;
	static final byte PPTSYNC_CLIENT_EXITRUNPPT = 6;
	static final byte PPTSYNC_CLIENT_QUIT = 7;
	static final byte PPTSYNC_CLIENT_KEYBOARDEVENT = 8;
	static final byte PPTSYNC_CLIENT_TRACKPAD = 9;
		
	private TextView m_tv_title;
	private String[] m_titles;
	/**
	 * Set to null after every dismiss, so later code checks for null before touching the dialog.
	 */
	private ProgressDlg m_progdlg = null;
	/**
	 * Written by the worker threads and read in the CONNECTHOST case to choose between building
	 * the pages and closing the screen.
	 */
	public boolean m_bhostready = false;
	/**
	 * One bitmap per title, allocated in GetTitles with the title count. RefreshScreen fills it
	 * with placeholders and RefreshImages overwrites them. It shares its index with m_titles,
	 * m_imageViews and m_dots.
	 */
	private Bitmap[] m_bmps;
	private ViewPager m_ViewPager;
	private PPTPreviewPagerAdapter m_pptprepageadapter;
	private List<ImageView> m_imageViews;
	private List<View> m_dots;
	
	/**
	 * Runs on the main thread. For REFRESHIMG, arg1 is the page index and obj is the bitmap that
	 * page held before.
	 */
	@SuppressLint("HandlerLeak")
	private Handler m_handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case REFRESHIMG:
				// decodeByteArray returns null for data it cannot decode, so that page keeps its
				// placeholder.
				if (m_bmps[msg.arg1]!=null)
				{
					// Images are requested in order 0 to n-1, so the last index arriving ends the
					// download dialog.
					if (msg.arg1 == m_bmps.length-1 && m_progdlg != null)
					{
						m_progdlg.dismiss();
						m_progdlg = null;
					}
					
					m_imageViews.get(msg.arg1).setImageBitmap(m_bmps[msg.arg1]);
					m_pptprepageadapter.notifyDataSetChanged();
					// The bitmap that the view showed before is released once it is replaced.
					if (msg.obj != null)
						((Bitmap) msg.obj).recycle();
				}
				break;
			case CONNECTHOST:
			{
 				if (m_progdlg!=null)
				{
					m_progdlg.dismiss();
					m_progdlg = null;
				}
				
				// Also reached when RefreshImages fails: it clears m_bhostready and posts
				// CONNECTHOST again, so a read error mid-download toasts and closes the screen.
				if (!m_bhostready)
				{
					Toast.makeText(getApplicationContext(), getText(R.string.main_connect_toast_failed), Toast.LENGTH_SHORT).show();
					finish();
					break;
				}
				
				m_progdlg = HelperClass.ShowProgressdlg(PPTSelector.this, m_handler, true, false);
				
				//build pages from the received titles, then load the preview images
				if(RefreshScreen()> 0)
				{
					// The image download blocks on recv, so it runs off the main thread.
					Thread t = new Thread(){
						public void run()
						{
							try {
								RefreshImages();
							} catch (IOException e) {
								e.printStackTrace();
								m_bhostready = false;
								Message msg = new Message();
								msg.what = CONNECTHOST;
								m_handler.sendMessage(msg);
							}
						}
					};
					t.start();
				}
				else
				{
					// With no titles, RefreshScreen has already shown the not-found text and no
					// download starts.
					if (m_progdlg!=null)
					{
						m_progdlg.dismiss();
						m_progdlg = null;
					}
				}
				break;
			}
			}
			
			super.handleMessage(msg);
		}
	};
	@SuppressLint("HandlerLeak")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears anything left in the temp folder before the screen starts.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist)
		{
			File sdpath = Environment.getExternalStorageDirectory();
			String path = sdpath.getAbsolutePath() + "/Zenrimex/temp";
			DeleteFolder(path);
		}
		setContentView(R.layout.pptselector);
		m_tv_title = (TextView) findViewById(R.id.tv_title);
		m_pptprepageadapter = new PPTPreviewPagerAdapter();
		m_imageViews = new ArrayList<ImageView>();
		m_dots = new ArrayList<View>();
		m_titles = new String[0];
		m_ViewPager = (ViewPager)findViewById(R.id.pptpager);//主容器
		m_ViewPager.setAdapter(m_pptprepageadapter);
		m_ViewPager.setPageMargin((int) getResources().getDimension(R.dimen.image_detail_pager_margin));
        m_ViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){

			@SuppressWarnings("deprecation")
			@Override
			@SuppressLint("NewApi")
			public void onPageScrollStateChanged(int state) {
				// 监听ViewPager的切换
			}

			@SuppressWarnings("deprecation")
			@Override
			@SuppressLint("NewApi")
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// 监听ViewPager切换过程
			}

			// Index of the dot that has focus. It starts at 0 because RefreshScreen gives dot 0
			// focus.
			@SuppressWarnings("deprecation")
			@SuppressLint("NewApi")
			private int oldPosition = 0;
			@Override
			public void onPageSelected(int position) {
				try {
					// Tells the host which presentation is now in view. A send failure is only
					// logged, and the title and dots still update.
					ActivePresentation(position);
				} catch (IOException e) {
					e.printStackTrace();
				}
				m_tv_title.setText(m_titles[position]);
				m_dots.get(oldPosition).setBackgroundResource(R.drawable.dot_normal);
				m_dots.get(position).setBackgroundResource(R.drawable.dot_focused);
				oldPosition = position;
			}});
		
		m_progdlg = HelperClass.ShowProgressdlg(PPTSelector.this, m_handler, false, false);
		
		// The screen's pixel width and height go into the handshake packet.
		DisplayMetrics dm = new DisplayMetrics();     
		getWindowManager().getDefaultDisplay().getMetrics(dm); 
		
		Thread t = new Thread(){
			public void run()
			{
				// Preset to 0, so a timed-out receive can't read as the 0x04 ready reply.
				byte[] brecvdata = new byte[1];
				brecvdata[0] = 0x00;
				int itries = 0;
				
				// Packet layout: byte 0 is 0x17, byte 1 is the link type (0x03 for type 1,
				// otherwise 0x02), bytes 2–5 hold the width, bytes 6–9 the height, and byte 10
				// stays 0.
				byte[] bcommand = new byte[11];
				bcommand[0] = (byte) 0x17;
				
				//set connection type
				if(ConnectionMaintainService.m_itype == 1)
				{				
					bcommand[1] = 0x03;
					// Sets a receive timeout so the recv below can throw SocketTimeoutException,
					// which the loop counts as a try.
					ConnectionMaintainService.m_wifi_udp.setRecvTimeout(1000);
				}
				else
				{
					bcommand[1] = 0x02;
				}
				
				byte[] bys = HelperClass.intToByteArray(dm.widthPixels);
				bcommand[2] = bys[0]; bcommand[3] = bys[1];
				bcommand[4] = bys[2]; bcommand[5] = bys[3];
				
				bys = HelperClass.intToByteArray(dm.heightPixels);
				bcommand[6] = bys[0]; bcommand[7] = bys[1];
				bcommand[8] = bys[2]; bcommand[9] = bys[3];
				
				// Resends until the reply byte is 0x04. Each timeout adds a try, and the fifth one
				// ends the loop with m_bhostready false. Any other receive IOException stops at
				// once, also with m_bhostready false. A send failure is only logged. A reply that
				// isn't 0x04 and didn't time out adds no try, so the loop repeats.
				while (true)
				{
					try {
						ConnectionMaintainService.m_inet.send(bcommand);
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					
					try {
						ConnectionMaintainService.m_inet.recv(brecvdata);
					} catch (SocketTimeoutException e) {
						e.printStackTrace();
						itries++;
					} catch (IOException e) {
						e.printStackTrace();
						break;
					}
					if (brecvdata[0] == 0x04)
					{
						m_bhostready = true;
						break;
					}
					else
					{
						if (itries >= 5)
						{
							m_bhostready = false;
							break;
						}
					}
				}
				
				if (m_bhostready)
				{
					// For type 1, the stream becomes a new WifiNetwork_TCP to m_wifi_udp's address
					// on port 28452; otherwise it is m_bth. If the TCP open fails, m_bhostready is
					// cleared.
					if (ConnectionMaintainService.m_itype == 1)
					{
						try {
							ConnectionMaintainService.m_wifi_tcp = new WifiNetwork_TCP(ConnectionMaintainService.m_wifi_udp.m_addr, 28452);
							ConnectionMaintainService.m_inet_stream = ConnectionMaintainService.m_wifi_tcp;
						} catch (IOException e) {
							e.printStackTrace();
							m_bhostready = false;
						}
					}
					else
					{
						ConnectionMaintainService.m_inet_stream = ConnectionMaintainService.m_bth;
					}
					// Titles are read only over a link that opened.
					if (m_bhostready)
					{
						try {
							GetTitles();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				
				// Posted whether or not the connection worked; the handler decides from
				// m_bhostready. If GetTitles fails before allocating, m_titles keeps its empty
				// array from onCreate and RefreshScreen shows the not-found text.
				Message msg = new Message();
				msg.what = CONNECTHOST;
				m_handler.sendMessage(msg);
			};
		};
		t.start();
	}
	
	/**
	 * Runs on a worker thread after RefreshScreen. Each request is 9 bytes: the command, a 4-byte
	 * page index and a 4-byte 0. Each reply is a 4-byte length followed by that many bytes of
	 * image data. Both reads loop, because recv returns how many bytes it got, which may be fewer
	 * than asked. With 3 titles it sends indices 0, 1 and 2 and sets progress to 1, 2, 3.
	 */
	void RefreshImages() throws IOException
	{
		byte[] bycommand = new byte[9];
		bycommand[0] = PPTSYNC_CLIENT_GETIMG;
		m_progdlg.setMax(m_titles.length);
		for (int i=0; i<m_titles.length; i++)
		{
			byte[] bys;
			bys = HelperClass.intToByteArray(i);
			bycommand[1] = bys[0]; bycommand[2] = bys[1];
			bycommand[3] = bys[2]; bycommand[4] = bys[3];
			bys = HelperClass.intToByteArray(0);
			bycommand[5] = bys[0]; bycommand[6] = bys[1];
			bycommand[7] = bys[2]; bycommand[8] = bys[3];
			ConnectionMaintainService.m_inet_stream.send(bycommand);
			
			byte[] byimglen = new byte[4];
			int irecv = 0;
			do
			{
				irecv += ConnectionMaintainService.m_inet_stream.recv(byimglen, irecv, 4-irecv);
			}while(irecv < 4);
			int iimglen = HelperClass.byteArrayToInt(byimglen, 0);
			byte[] byimg = new byte[iimglen];
			irecv = 0;
			while(irecv<iimglen)
			{
				irecv += ConnectionMaintainService.m_inet_stream.recv(byimg, irecv, iimglen-irecv);
			}
			
			// The old bitmap travels in the message so the main thread recycles it only after the
			// ImageView shows the new one.
			Bitmap oldbmp = m_bmps[i];
			m_bmps[i] = BitmapFactory.decodeByteArray(byimg, 0, iimglen);
			
			m_progdlg.setProgress(i+1);
			
			Message msg = new Message();
			msg.what = REFRESHIMG;
			msg.arg1 = i;
			msg.obj = oldbmp;
			m_handler.sendMessage(msg);
		}
	}
	
	/**
	 * Sends the 1-byte GETALLOPEND request. The reply is a 1-byte count, then for each title a
	 * 4-byte byte length and the UTF-16LE text. For example, the title "Ab" arrives as length 4
	 * followed by 4 bytes. m_bmps and m_titles are both sized from that count.
	 */
	void GetTitles() throws IOException
	{
		byte[] bycommand = new byte[1];
		bycommand[0] = PPTSYNC_CLIENT_GETALLOPEND;
		
		ConnectionMaintainService.m_inet_stream.send(bycommand);
		
		int irecv = 0;
		byte[] bycount = new byte[1];
		do
		{
			irecv += ConnectionMaintainService.m_inet_stream.recv(bycount, irecv, 1-irecv);
		}while(irecv < 1);
		m_bmps = new Bitmap[bycount[0]];
		m_titles = new String[bycount[0]];
		for (int i=0; i< bycount[0]; i++)
		{
			byte[] bystrlen = new byte[4];
			irecv = 0;
			do
			{
				irecv += ConnectionMaintainService.m_inet_stream.recv(bystrlen, irecv, 4-irecv);
			}while(irecv < 4);
			int istrlen = HelperClass.byteArrayToInt(bystrlen, 0);
			byte[] bysztitle = new byte[istrlen];
			irecv = 0;
			while(irecv<istrlen)
			{
				irecv += ConnectionMaintainService.m_inet_stream.recv(bysztitle, irecv, istrlen - irecv);
			}
			m_titles[i] = new String(bysztitle, "UTF-16LE");
		}
	}
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Get tracker.
		ZenrimexApp application = (ZenrimexApp) getApplication();
		// A screen view is reported on every resume, not just the first.
		Tracker tracker = application.getDefaultTracker();

		// Set screen name.
		tracker.setScreenName("Mode~ppt_selector");

		// Send a screen view.
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
	
	@Override
	protected void onDestroy()
	{
		// For type 1 the TCP link is cleaned up; for other types a QUIT byte is sent to the host.
		// Both branches null the shared stream, then the bitmaps are recycled and the temp folder
		// is removed.
		super.onDestroy();
		
		if (ConnectionMaintainService.m_itype == 1)
		{
			if (ConnectionMaintainService.m_wifi_tcp != null)
				ConnectionMaintainService.m_wifi_tcp.CleanUp();
			ConnectionMaintainService.m_inet_stream = null;
		}
		else
		{
			byte[] bycommand = new byte[1];
			bycommand[0] = PPTSYNC_CLIENT_QUIT;
			try {
				if (ConnectionMaintainService.m_inet_stream != null)
					ConnectionMaintainService.m_inet_stream.send(bycommand);
			} catch (IOException e) {
				e.printStackTrace();
			}
			ConnectionMaintainService.m_inet_stream = null;
		}
		
		
		
		if (m_bmps != null)
		{
			for (int i=0; i<m_bmps.length; i++)
			{
				if (m_bmps[i] != null)
				{
					m_bmps[i].recycle();
				}
			}
		}
		
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		if(sdCardExist)
		{
			File sdpath = Environment.getExternalStorageDirectory();
			String path = sdpath.getAbsolutePath() + "/Zenrimex/temp";
			DeleteFolder(path);
		}
		System.gc();
	}
	
	/**
	 * Returns false unless the path is an existing regular file.
	 */
	private boolean DeleteFile(String sPath) {
		boolean flag = false;
		File file = new File(sPath);
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }
	
	/**
	 * Returns false for a missing path; otherwise deletes it as a file or as a whole directory
	 * tree.
	 */
	public boolean DeleteFolder(String sPath) {
		File file = new File(sPath);
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                return DeleteFile(sPath);
            } else {
                return DeleteDirectory(sPath);
            }
        }
    }
	
	/**
	 * Deletes depth-first and stops at the first child that fails. The directory itself is deleted
	 * only if every child went first. A trailing separator is added before the path is opened.
	 */
	private boolean DeleteDirectory(String sPath) {
        if (!sPath.endsWith(File.separator)) {
        	sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;  
        File[] files = dirFile.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                flag = DeleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } else {
                flag = DeleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        
        return flag && dirFile.delete();
    }
	
   	/**
   	 * Only the low 8 bits of id are sent, so for example index 300 goes out as 44.
   	 */
   	void ActivePresentation(int id) throws IOException
   	{
   		byte[] bycommand = new byte[2];
		bycommand[0] = PPTSYNC_CLIENT_ACTIVEPRESENTATION;
		bycommand[1] = (byte)(id);
		
		ConnectionMaintainService.m_inet_stream.send(bycommand);
   	}
   	
   	/**
   	 * Runs on the main thread and rebuilds the dots and image views from m_titles. It relies on
   	 * m_bmps having the same length, which GetTitles ensures. It returns the title count, and 0
   	 * means the not-found text was shown.
   	 */
   	int RefreshScreen()
   	{
   		LinearLayout lo = (LinearLayout) findViewById(R.id.pptsel_dots);
   		lo.removeAllViews();
   		m_dots.clear();
   		m_imageViews.clear();
   		TextView msgtv = (TextView) findViewById(R.id.pptsel_msg);
   		if(m_titles.length > 0)
		{
			try {
				ActivePresentation(0);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			// With titles present, the message view is shrunk to 0×0 so the pager takes its place.
			msgtv.getLayoutParams().width = 0;
			msgtv.getLayoutParams().height = 0;
			
			for (int i=0; i<m_titles.length; i++)
			{
				View v;
				v = getLayoutInflater().inflate(R.layout.ppt_dot_view, null);
				if (i==0)
				{
					m_tv_title.setText(m_titles[i]);
					v.setBackgroundResource(R.drawable.dot_focused);
				}
				else
				{
					v.setBackgroundResource(R.drawable.dot_normal);
				}
				m_dots.add(v);
				// Each dot is 5 dp square, with a 3 dp spacer between dots but none after the
				// last. 3 titles give dot, gap, dot, gap, dot.
				lo.addView(v, HelperClass.dip2px(this, 5), HelperClass.dip2px(this, 5));
				if (i!=m_titles.length-1)
					lo.addView(new View(this), HelperClass.dip2px(this, 3), 0);
				
				Bitmap bmp;
				// A fresh placeholder is decoded for each page, and any bitmap already in that
				// slot is recycled first.
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ppt_default);
				if (m_bmps[i] != null)
				{
					m_bmps[i].recycle();
				}
				m_bmps[i] = bmp;
				
				
                ImageView imageView = new ImageView(this);
                imageView.setImageBitmap(bmp);
                // The view id equals the page index, which onClick passes to PPTViewer as
                // "presentation id".
                imageView.setId(i);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View view) {
						Intent in = new Intent(getApplicationContext(), PPTViewer.class);
			    		in.putExtra("presentation id", view.getId());
			    		try {
			    			startActivity(in);
	                     } catch (ActivityNotFoundException ex) {
	                    	 ex.printStackTrace();
	                     }
					}
                });
				m_imageViews.add(imageView);
			}
		}	
   		else
   		{
   			msgtv.setText(R.string.ppt_notfound);
   		}
   	
   		m_pptprepageadapter.notifyDataSetChanged();
   		return m_titles.length;
    }
   	
	 //定義一個PagerAdapter
	private class PPTPreviewPagerAdapter extends PagerAdapter{
	    /**
	     * Pages are the ImageViews in m_imageViews, looked up by position. The same view object is
	     * returned as the page key, which isViewFromObject compares by identity.
	     */
	    @SuppressWarnings("deprecation")
		@Override
	    @SuppressLint("NewApi")
	    public Object instantiateItem(View container, int position)  
	    {
	    	((ViewPager) container).addView(m_imageViews.get(position));
            return m_imageViews.get(position);
	    }
	
	    @SuppressWarnings("deprecation")
		@Override
	    @SuppressLint("NewApi")
	    public void destroyItem(View container, int position, Object object)
	    {
	    	 ((ViewPager) container).removeView((View) object);
	    }

	    @Override
	    public int getCount() {
	        // The page count follows the list size, so views must be added before
	        // notifyDataSetChanged is called.
	        return m_imageViews.size();
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }

		@SuppressWarnings("deprecation")
		@Override
		@SuppressLint("NewApi")
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@SuppressWarnings("deprecation")
		@Override
		@SuppressLint("NewApi")
		public Parcelable saveState() {
			// Nothing is saved; the pages are rebuilt from the host in onCreate.
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		@SuppressLint("NewApi")
		public void startUpdate(View container) {
			// 开始更新，一般是在切换页面finishUpdate(ViewGroup container)之前
		}

		@SuppressWarnings("deprecation")
		@Override
		@SuppressLint("NewApi")
		public void finishUpdate(View container) {
			// 在切换页面startUpdate(ViewGroup container)之后，切换页面结束
		}
	}
}
