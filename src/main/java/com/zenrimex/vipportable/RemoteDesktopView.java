/*
 * A GLSurfaceView that shows a remote desktop which the native library decodes and draws, and
 * sends local touches and typed text back to the host. Construction reads the quality preferences,
 * which fix the bitrate and the scale ratio. The first surface change works out the video size
 * from the view size and then starts the view's own thread. That thread asks the host over UDP to
 * start the session, reports the outcome through the handler, and on success opens the native TCP
 * stream. Touches are packed into the shared m_touchstream buffer and sent over the same UDP link.
 */
package com.zenrimex.vipportable;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import com.zenrimex.devices.ZenrimexKeyboard;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class RemoteDesktopView extends GLSurfaceView implements Runnable {

	final static int NETWORK_ERROR = 6;

	/**
	 * Started from onSurfaceChanged; a Thread can only be started once, so only the first surface
	 * change starts it.
	 */
	private Thread m_thread = new Thread(this);
	
	private RemoteDesktopView.Renderer mRenderer;
	private Handler m_handler;

	/**
	 * Bitrate sent to the host in command bytes 11 to 14; it keeps 300000 only if the effect
	 * preference matches none of the four known values.
	 */
	private int m_ibps = 300000;
	/**
	 * Scale applied to the view size, but only on the customize path when m_bvip is true.
	 */
	private float m_fvratio = 1.0f;
	private ZenrimexKeyboard m_kb = new ZenrimexKeyboard();
	
	byte m_byscreeninch = 4;		//default 4.0inch
	byte m_byadjustresolution = 1;  //default adjust resolution
	byte m_byshowcursor = 0;        //default don't show cursor
	
	/**
	 * View size in pixels, set on each surface change; touch coordinates are divided by it, so a
	 * point inside the view maps into the range 0 to 1.
	 */
	private int m_iview_width;
	private int m_iview_height;
	/**
	 * Video size requested from the host; onSurfaceChanged sets it before the thread starts, and
	 * run reads it.
	 */
	private int m_videosize_width;
	private int m_videosize_height;
	
	/**
	 * Effect preference; both initRemoteDesktopView and onSurfaceChanged branch on the same four
	 * strings.
	 */
	String m_movieeffect;
	/**
	 * Byte 0 is set once at init, while byte 1 and the point records are rewritten per event; only
	 * the length passed to send counts, so old bytes past it do no harm.
	 */
	byte[] m_touchstream = new byte[162];	//2 bytes of head plus 16 bytes for every point, up to 10 points
	public boolean m_bhostready = false;
	/**
	 * Set only in the customize branch, to record whether the VIP values were used.
	 */
	boolean m_bvip;
	
	/**
	 * The handler is assigned after init, which is fine because only run uses it, and run starts
	 * after the first surface change.
	 */
	public RemoteDesktopView(Context context, Handler handler, int screeninch){
		super(context);
		m_byscreeninch = (byte)screeninch;
		initRemoteDesktopView(context);
		m_handler = handler;
	}

	public RemoteDesktopView(Context context, AttributeSet attrs, Handler handler, int screeninch) {
		super(context, attrs);
		m_byscreeninch = (byte)screeninch;
		initRemoteDesktopView(context);
		m_handler = handler;
	}
	
	/**
	 * Native init comes first, before the renderer exists. setRenderer is called last, once, as
	 * GLSurfaceView allows only one call.
	 */
	private void initRemoteDesktopView(Context context){
		
		NativeLib.FFmpeginit();
		
		m_touchstream[0] = 0x14;	//set the type
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		m_movieeffect = prefs.getString("remotedesktop_effect_list_preference", "high");
		
		if (m_movieeffect.equals("high")) {
			m_ibps = 5000000;
			m_fvratio = 1.0f;
		}
		else if (m_movieeffect.equals("medium")) {
			m_ibps = 3000000;
			m_fvratio = 1.0f;
		}
		else if (m_movieeffect.equals("low")) {
			m_ibps = 1000000;
			m_fvratio = 1.0f;
		}
		else if (m_movieeffect.equals("customize")) {
			// Without a valid VIP state, customize falls back to 3000000 bps, and onSurfaceChanged
			// then uses the full view size because m_bvip is false.
			if (HelperClass.isVIPValid(context)) {
				m_ibps = prefs.getInt("remotedesktop_effect_bitrate", 300000);
				m_fvratio = prefs.getFloat("remotedesktop_effect_imgratio", 1.0f);
				m_bvip = true;
			}
			else {
				//if the user is in illegal mode and have a customize value, set the default
				m_ibps = 3000000;
				m_fvratio = 1.0f;
				m_bvip = false;
			}
			
		}
		
		if (!prefs.getBoolean("remotedesktop_adjustscreen", true)) {
			m_byadjustresolution = 0;
		}
		
		if (prefs.getBoolean("remotedesktop_showcursor", false)) {
			m_byshowcursor = 1;
		}
		
		mRenderer = new Renderer();   
        setRenderer(mRenderer); 
	}
	
	/**
	 * Static, so it frees the native state without any view instance.
	 */
	public static void dispos(Context context){
		NativeLib.Dispose();
	}

	/**
	 * Packet layout is type byte, pointer count, then a 16-byte record for pointer i at offset
	 * 2+16*i. For example, two pointers send 34 bytes, and a point at (540, 960) on a 1080x1920
	 * view is sent as (0.5, 0.5). Other actions such as cancel add no records, so nothing is sent,
	 * yet the event is still consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		SimpleTouchInfo stinfo;
		int istreamlen = 2;  //2 is the head length
		//first byte is the message type, second byte is the num of the points
		int ipointerscount = event.getPointerCount();
		m_touchstream[1] = (byte) ipointerscount;
		
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			{
				for (int i = 0; i < ipointerscount; i++) {
					
					// Only the pointer at the action index is marked DOWN; every other pointer
					// goes out as an update, so the host gets every current position.
					if (i == event.getActionIndex()) {
						stinfo = new SimpleTouchInfo(event.getPointerId(i),
								SimpleTouchInfo.POINTER_FLAG_INRANGE
										| SimpleTouchInfo.POINTER_FLAG_INCONTACT
										| SimpleTouchInfo.POINTER_FLAG_DOWN, 
										event.getX(i)/m_iview_width, event.getY(i)/m_iview_height);						
					}
					else {
						stinfo = new SimpleTouchInfo(event.getPointerId(i),
								SimpleTouchInfo.POINTER_FLAG_INRANGE
										| SimpleTouchInfo.POINTER_FLAG_INCONTACT
										| SimpleTouchInfo.POINTER_FLAG_UPDATE, 
										event.getX(i)/m_iview_width, event.getY(i)/m_iview_height);						
					}
					
					stinfo.FillByteStream(m_touchstream, istreamlen);
					istreamlen += 16;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			{
				for (int i = 0; i < ipointerscount; i++) {
					
					// The lifted pointer carries UP alone, without the in-range or in-contact
					// bits, but it still counts in byte 1.
					if (i == event.getActionIndex()) {
						stinfo = new SimpleTouchInfo(event.getPointerId(i),
								SimpleTouchInfo.POINTER_FLAG_UP, 
										event.getX(i)/m_iview_width, event.getY(i)/m_iview_height);						
					}
					else {
						stinfo = new SimpleTouchInfo(event.getPointerId(i),
								SimpleTouchInfo.POINTER_FLAG_INRANGE
										| SimpleTouchInfo.POINTER_FLAG_INCONTACT
										| SimpleTouchInfo.POINTER_FLAG_UPDATE, 
										event.getX(i)/m_iview_width, event.getY(i)/m_iview_height);						
					}
					
					stinfo.FillByteStream(m_touchstream, istreamlen);
					istreamlen += 16;
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			{
				for (int i = 0; i < ipointerscount; i++) {
					stinfo = new SimpleTouchInfo(event.getPointerId(i),			
							SimpleTouchInfo.POINTER_FLAG_INRANGE
							| SimpleTouchInfo.POINTER_FLAG_INCONTACT
							| SimpleTouchInfo.POINTER_FLAG_UPDATE, 
							event.getX(i)/m_iview_width, event.getY(i)/m_iview_height);						
							
					stinfo.FillByteStream(m_touchstream, istreamlen);
					istreamlen += 16;
				}
			}
			break;
		}
		if(istreamlen > 2){
			try {
				// A failed send is only logged, and that touch update is lost.
				ConnectionMaintainService.m_wifi_udp.send(m_touchstream, istreamlen);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

    class Renderer implements GLSurfaceView.Renderer {  
    	
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {  
        	
        	NativeLib.RenderSurfaceCreated();
           
        }  
  
        /**
         * On a screen under 7 inch that is wider than 1366 px, the width is capped at 1366 and the
         * height keeps the aspect ratio. For 2560x1600: viewh = 1366/2560*1600 = 853. The next
         * power of two of 1366 is 2048, so medium gives 1024x639 (1024/1366*853) and low gives
         * 512x319, while high keeps 1366x853.
         */
        public void onSurfaceChanged(GL10 gl, int w, int h) {

        	m_iview_width = w;
        	m_iview_height = h;
        	
        	int vieww = w;
        	int viewh = h;
        	
        	if (m_byscreeninch < 7 && vieww > 1366) {
        		vieww = 1366;
        		viewh = (int)((float)vieww/w*h);
        	}
        	
        	int lmaxturesize = upper_power_of_two(vieww);
        	
        	if (m_movieeffect.equals("high")) {
    			m_videosize_width = vieww;
    			m_videosize_height = viewh;
    		}
    		else if (m_movieeffect.equals("medium")) {
    			m_videosize_width = lmaxturesize>>1;
    			m_videosize_height =(int) ((float)m_videosize_width/vieww*viewh);
    		}
    		else if (m_movieeffect.equals("low")) {
    			m_videosize_width = lmaxturesize>>2;
    			m_videosize_height = (int) ((float)m_videosize_width/vieww*viewh);
    		}
    		else if (m_movieeffect.equals("customize")) {
    			if(m_bvip){
    				// The ratio scales both sides, so the aspect ratio is kept; for example, 0.5
    				// on 1280x720 gives 640x360.
    				m_videosize_width = (int)(vieww*m_fvratio);
    				m_videosize_height = (int)(viewh*m_fvratio);
    			}
    			else {
    				m_videosize_width = vieww;
        			m_videosize_height = viewh;
				}
    			
    		}        	
            
        	// The native side gets both the real surface size and the smaller video size.
        	NativeLib.RenderSurfaceChanged(w, h, m_videosize_width, m_videosize_height); 
        	
        	// The video size values that run reads are written just above, before start.
        	if (m_thread.getState() == Thread.State.NEW) {
        		m_thread.start();
        	}
        }  
  
        public void onDrawFrame(GL10 gl) {
        	// Draws while holding the view's monitor, so code that locks the same
        	// RemoteDesktopView waits for the current frame.
        	synchronized (RemoteDesktopView.this) {  
        		NativeLib.RenderDrawFrame();
			}
        }  
    }
    
    /**
     * Copies the highest set bit into every lower bit, then adds one. 1366 becomes 1365, then
     * 2047, then 2048. An exact power comes back unchanged (1024 gives 1023, then 1024), and 0
     * gives 0, because -1 stays all ones and then wraps.
     */
    int upper_power_of_two(int v) {
        v--;
        v |= v >> 1;
        v |= v >> 2;
        v |= v >> 4;
        v |= v >> 8;
        v |= v >> 16;
        v++;
        return v;
    }
    
    public void run() {
    	// Starts at 0, so the ready check fails until a reply byte of 0x04 arrives.
    	byte[] brecvdata = new byte[] {0};
    	int itries = 0;


	    	//0x13 = RemoteDesktop, screeninch, whether adjust resolution, video width, video height, videoeffect(bps), show cursor
	    	byte[] bcommand = new byte[16];
	    	bcommand[0] = (byte)0x13;
	    	bcommand[1] = m_byscreeninch;
	    	bcommand[2] = m_byadjustresolution;
	    	
	    	byte[] bys = HelperClass.intToByteArray(m_videosize_width);
	    	bcommand[3] = bys[0];
	    	bcommand[4] = bys[1];
	    	bcommand[5] = bys[2];
	    	bcommand[6] = bys[3];
	    	
	    	bys = HelperClass.intToByteArray(m_videosize_height);
	    	bcommand[7] = bys[0];
	    	bcommand[8] = bys[1];
	    	bcommand[9] = bys[2];
	    	bcommand[10] = bys[3];
	    	
	    	byte[] byss = HelperClass.intToByteArray(m_ibps);
	    	bcommand[11] = byss[0];
	    	bcommand[12] = byss[1];
	    	bcommand[13] = byss[2];
	    	bcommand[14] = byss[3];
	    	
	    	bcommand[15] = m_byshowcursor;
	    	
	    	ConnectionMaintainService.m_wifi_udp.setRecvTimeout(1000);
	    	
	    	// The command is resent on every pass. Only timeouts count toward the limit of five,
	    	// and other I/O errors just loop again.
	    	while (true) {
	    		
	    		try {
					ConnectionMaintainService.m_wifi_udp.send(bcommand);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
	    		
	    		try {
					ConnectionMaintainService.m_wifi_udp.recv(brecvdata);
				} catch (SocketTimeoutException e) {	//time out
					e.printStackTrace();
					itries++;
				} catch (IOException e) {	//socket error
					e.printStackTrace();
				}
				
	    		//if the host is ready
	    		if (brecvdata[0] == (byte)0x04) {
	    			m_bhostready = true;
					break;	//break the while
				}
				
	    		if (itries >= 5) {
	    			m_bhostready = false;
					break;
				}
			}
		
	    	// Sent whether or not the host answered; m_bhostready tells the receiver which case
	    	// happened.
	    	Message msg = new Message();
	    	msg.what = 5;	//remote desktop prepare finished
			m_handler.sendMessage(msg);
			
			if (m_bhostready) {
				if(ConnectionMaintainService.m_itype == 1){
					NativeLib.TCPConnect(28452, ConnectionMaintainService.m_wifi_udp.m_addr.getAddress());
					NativeLib.RemoteDesktopLaunch();
				}
			}
	}
    
    /**
     * Links the soft keyboard to the host: committed text is pasted, and delete or enter become
     * key events.
     */
    public class InputView extends BaseInputConnection
    {
        public InputView(View targetView, boolean fullEditor) {
            super(targetView, fullEditor);
        }
        
        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
        	
        	//paste the committed text on the host as UTF-16
        	try {
				// Java's "UTF-16" charset writes big-endian with a leading byte-order mark.
				NativeLib.PastText(text.toString().getBytes("UTF-16"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        	
        	return false;
        }
        
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
        	
        	// It acts only on key up, so one press sends one down-up pair, and the event still
        	// goes on to the base class.
        	if (event.getAction() == KeyEvent.ACTION_UP) {
        		switch(event.getKeyCode())
                {
                    case KeyEvent.KEYCODE_DEL:
                    	m_kb.Event(42, true);	//backspace
    					m_kb.Event(42, false);
                        break;
                    case KeyEvent.KEYCODE_ENTER:
                    	m_kb.Event(40, true);	//enter
    					m_kb.Event(40, false);
                        break;
                }
			}
        	
        	return super.sendKeyEvent(event);
        }
    }
    
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Not a full editor, and outAttrs is left as it is.
        return new InputView(this, false);
    }
    
    /**
     * One pointer record, which FillByteStream writes as 16 bytes.
     */
    public class SimpleTouchInfo {
    	
		/**
		 * Flags combine by OR; for example, a new contact is INRANGE|INCONTACT|DOWN = 0x10006.
		 */
		static final int POINTER_FLAG_DOWN = 0x10000;
		static final int POINTER_FLAG_INCONTACT = 0x4;
		static final int POINTER_FLAG_INRANGE = 0x2;
		static final int POINTER_FLAG_NEW = 0x1;
		static final int POINTER_FLAG_UP = 0x40000;
		static final int POINTER_FLAG_UPDATE = 0x20000;

		int m_pointerId;
		int m_flag;
		float m_fx;
		float m_fy;

		public SimpleTouchInfo(int pointerId, int flag, float fx,
				float fy) {
			m_pointerId = pointerId;
			m_flag = flag;
			m_fx = fx;
			m_fy = fy;
		}

		// writes pointer id, flag, x and y as four 4-byte values starting at ioffset
		public void FillByteStream(byte[] bystream, int ioffset) {
			// Needs ioffset+16 to be no more than the array length.
			byte[] pid, pflag, pfx, pfy;
			pid = HelperClass.intToByteArray(m_pointerId);
			bystream[ioffset++] = pid[0];
			bystream[ioffset++] = pid[1];
			bystream[ioffset++] = pid[2];
			bystream[ioffset++] = pid[3];

			pflag = HelperClass.intToByteArray(m_flag);
			bystream[ioffset++] = pflag[0];
			bystream[ioffset++] = pflag[1];
			bystream[ioffset++] = pflag[2];
			bystream[ioffset++] = pflag[3];

			// Floats are sent as raw IEEE 754 bits, so 0.5f is sent as 0x3F000000.
			pfx = HelperClass.intToByteArray(Float.floatToRawIntBits(m_fx));
			bystream[ioffset++] = pfx[0];
			bystream[ioffset++] = pfx[1];
			bystream[ioffset++] = pfx[2];
			bystream[ioffset++] = pfx[3];

			pfy = HelperClass.intToByteArray(Float.floatToRawIntBits(m_fy));
			bystream[ioffset++] = pfy[0];
			bystream[ioffset++] = pfy[1];
			bystream[ioffset++] = pfy[2];
			bystream[ioffset++] = pfy[3];
		}
	}
}
