/*
 * Fragment with a play/pause control that starts or stops a screen projection service, plus a
 * label showing the chosen video quality. onCreateView turns the quality preference into bit-rate
 * and image-ratio fields, which Init later passes to the native frame-buffer opener after changing
 * the frame buffer's owner and mode through su. Starting runs a worker thread that sends a request
 * over the shared UDP connection and waits for the host's reply. Results go back through m_handler
 * messages that close the progress dialog, report failure or switch the button to pause. Stopping
 * just stops the service and clears the host-ready flag.
 */
package com.zenrimex.utilitytools;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zenrimex.core.Config;
import com.zenrimex.core.R;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.ui.ProgressDialog;
import com.zenrimex.vipportable.NativeLib;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;

public class ScreenShareFragment extends Fragment 
{
    /**
     * Message codes handled by m_handler; the handler also treats code 6 as a network error,
     * though no constant names it here.
     */
    static final int SERVICE_CHANGED= 0;
    static final int CONNECTHOST = 5;
    
	/**
	 * Sent as request byte 2: 1 when true, 0 when false.
	 */
	protected boolean m_buseh264 = true;
	/**
	 * Written by the worker thread and read by the handler when the CONNECTHOST message arrives.
	 */
	protected boolean m_bhostready = false;
	/**
	 * The su command's result is ignored; only the native open decides success, using whatever
	 * m_ibps and m_fratio onCreateView last set.
	 */
	protected boolean Init(){
		runRootCommand("chown " + android.os.Process.myUid() + " /dev/graphics/fb0 && chmod 660 /dev/graphics/fb0");
		return NativeLib.OpenFrameBuffer(m_ibps, m_fratio);
	}
	
	/**
	 * These defaults match the "medium" preset and stay in place when the preference value is not
	 * recognised.
	 */
	private int m_ibps = 1000000;
	private float m_fratio = 0.75f;
	/**
	 * The button's state follows the service's running flag, so one click either stops sharing or
	 * tries to start it.
	 */
	protected void SwitchShareService(){
		boolean bssservicerun = ScreenProjectorService.Companion.isRunning();
		Button btn = (Button) getActivity().findViewById(R.id.control);
		if(bssservicerun){
			Intent it = new Intent (getActivity(), ScreenProjectorService.class);
			getActivity().stopService(it);
			btn.setBackgroundResource(R.drawable.ss_play);
			m_bhostready = false;
		}
		else{
			if(Init()){
		        m_progdlg = new ProgressDialog.ProgressDialogBuilder(getActivity(), R.string.main_progressdlg_content, m_handler).create(false);
		        m_progdlg.show();
		        new Thread(new Runnable(){
					public void run() {
						// Starts at 0; a failed read leaves it unchanged, so only a received 4
						// ends the loop early.
						byte[] brecvdata = new byte[1];
						brecvdata[0] = 0;
						int itries = 0;
						// screen share request: command id, connection type, codec
						byte[] bcommand = new byte[11];
						bcommand[0] = 21;
						NetworkConnection udp = ConnectionMaintainService.Companion.getUdpNetwork();
						// Connection type 1 sends 3 in byte 1; any other type sends 2.
						if(ConnectionMaintainService.Companion.getConnectionType() == 1)
							bcommand[1] = 3;
						else
							bcommand[1] = 2;
						if(m_buseh264)
							bcommand[2] = 1;
						else
							bcommand[2] = 0;
						// The read timeout makes a silent host count as a failed try instead of
						// blocking the thread.
						ConnectionMaintainService.Companion.getUdpNetwork().setTimeout(1000);
						// resend until the host answers 4 (ready) or 5 reads have failed
						while(true){
							try {
								udp.write(bcommand);
							}catch (IOException e) {
								e.printStackTrace();
							}
							// Only failed reads raise itries; a reply other than 4 just causes
							// another send.
							try{
								udp.readAvailable(brecvdata);
							}catch (SocketTimeoutException e){
								e.printStackTrace();
								itries++;
							}catch (IOException e){
								e.printStackTrace();
								itries++;
							}
							if(brecvdata[0] == 4){
								m_bhostready = true;
								break;
							}
							if(itries >= 5){
								m_bhostready = false;
								break;
							}
						}
						// CONNECTHOST is sent on both success and failure, so the progress dialog
						// always closes.
						Message msg = new Message();
						msg.what = CONNECTHOST;
						m_handler.sendMessage(msg);
						// The service starts only when the host is ready and the connection type
						// is 1; otherwise the button stays on play.
						if(m_bhostready && ConnectionMaintainService.Companion.getConnectionType() == 1){
							Intent it = new Intent (getActivity(), ScreenProjectorService.class);
							getActivity().startService(it);
							Message msg1 = new Message();
							msg1.what = SERVICE_CHANGED;
							m_handler.sendMessage(msg1);
						}
					}
		        }).start();
			}
			else
				Toast.makeText(getActivity(), getText(R.string.sharescreen_initfailed), Toast.LENGTH_SHORT).show();
		}
	}
	

	private ProgressDialog m_progdlg = null;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates the fragment, and the UI work below runs there.
     */
    private Handler m_handler = new Handler(){ 
        @Override 
        public void handleMessage(Message msg) { 
            switch(msg.what){
            case SERVICE_CHANGED:
                if(m_progdlg != null){
                	m_progdlg.dismiss();
                	m_progdlg = null;
                }
    			Button btn = (Button) getActivity().findViewById(R.id.control);
    			btn.setBackgroundResource(R.drawable.ss_pause);
                break;
            case CONNECTHOST:
                if(m_progdlg != null){
                	m_progdlg.dismiss();
                	m_progdlg = null;
                }
            	if(!m_bhostready)
            	{
                    Toast.makeText(getActivity(), getText(R.string.main_connect_toast_failed), Toast.LENGTH_SHORT).show();
            	}
            	break;
            case 6:
                if(m_progdlg != null){
                	m_progdlg.dismiss();
                	m_progdlg = null;
                }
                Toast.makeText(getActivity(), getText(R.string.network_error), Toast.LENGTH_SHORT).show();
            	break;
            } 

            // Every case, including unknown codes, falls through to the base handler.
            super.handleMessage(msg); 
        } 
    }; 

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.screenshare, container, false);
        
		boolean bssservicerun = ScreenProjectorService.Companion.isRunning();
		Button btn = (Button) rootView.findViewById(R.id.control);
		if(bssservicerun){
			btn.setBackgroundResource(R.drawable.ss_pause);
		}
		else{
			btn.setBackgroundResource(R.drawable.ss_play);
		}
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				SwitchShareService();
			}
        });
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // "medium" is the default; any other unrecognised value leaves the label empty and keeps
        // the current rates.
        String effectPref = prefs.getString("screenshare_effect_list_preference", "medium");
        String video_setting = "";
        if(effectPref.equals("high")){
        	video_setting = getText(R.string.bit_rate).toString() + " 3000kbps   " + getText(R.string.image_compress_ratio).toString() + " 100%";
        	m_ibps = 3000000;
        	m_fratio = 1.0f;
        }
        else if(effectPref.equals("medium")){
        	video_setting = getText(R.string.bit_rate).toString() + " 1000kbps   " + getText(R.string.image_compress_ratio).toString() + " 75%";
        	m_ibps = 1000000;
        	m_fratio = 0.75f;
        }
        else if(effectPref.equals("low")){
        	video_setting = getText(R.string.bit_rate).toString() + " 750kbps   " + getText(R.string.image_compress_ratio).toString() + " 50%";
        	m_ibps = 750000;
        	m_fratio = 0.5f;
        }
        else if(effectPref.equals("customize")){
        	// VIP users get the stored values, for example 400000 and 0.5 give "400kbps" and
        	// "50.0%". Unlike the presets, this label has no space before the numbers.
        	if(Config.INSTANCE.isVIP(getActivity())){
        		m_ibps = prefs.getInt("screenshare_effect_bitrate", 400 * 1000);
        		m_fratio = prefs.getFloat("screenshare_effect_imgratio", 0.5f);
            	video_setting = getText(R.string.bit_rate).toString() + Integer.toString(m_ibps/1000) + "kbps   " + getText(R.string.image_compress_ratio).toString() + Float.toString(m_fratio * 100) + "%";
        	}
        	else{
        		// Non-VIP users who pick customize get a fixed 600 kbps and 50%.
        		video_setting = getText(R.string.bit_rate).toString() + " 600kbps   " + getText(R.string.image_compress_ratio).toString() + " 50%";
        		m_ibps = 600000;
        		m_fratio = 0.5f;
        	}
        }

        Button videoSettingsButton = (Button) rootView.findViewById(R.id.ss_video_settings);
        videoSettingsButton.setText(video_setting);
        return rootView;
	}

	/** Runs one shell command as root through su; false when su is missing or the command fails. */
	private static boolean runRootCommand(String command) {
		try {
			// The command is written to su's standard input, followed by exit, so waitFor returns
			// su's exit status; zero counts as success.
			Process process = Runtime.getRuntime().exec("su");
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(command + "\n");
			os.writeBytes("exit\n");
			os.flush();
			return process.waitFor() == 0;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return false;
	}
}
