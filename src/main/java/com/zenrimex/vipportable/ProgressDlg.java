/*
 * Shows a modal progress dialog in two forms: a spinner with a message, or a horizontal bar with
 * percent and count labels. Builder inflates the layout, wires the views and returns the dialog,
 * and the parent handler passed in gets a PROGRESSCANCELDOWN message when the user presses Back or
 * the cancel button. Callers use setMax and then setProgress, which posts the value to MyHandler
 * so that the bar and labels are set when that message is handled. Only createIncrementalDialog
 * fills m_progressbar and the two label fields that setMax and the progress handler use.
 */
package com.zenrimex.vipportable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressDlg extends Dialog  {
	
	/**
	 * Receives the progress messages built by setProgress; it is built with this dialog, which its
	 * handleMessage gets back through getReference.
	 */
	private final MyHandler handler = new MyHandler<>(this);
	/**
	 * Message code sent to the parent handler on a Back press or a cancel click; the dialog never
	 * dismisses itself.
	 */
	static final int PROGRESSCANCELDOWN = -1;
	
	/**
	 * Full-scale value in caller units, used to turn raw progress into a percentage.
	 */
	long m_lmax;
	ProgressBar m_progressbar;
	TextView m_tvratio;
	TextView m_tcmessage;
	Handler m_parenthandler = null;

    public ProgressDlg(Context context, int theme, Handler handler) {
        super(context, theme);
        m_parenthandler = handler;
    }
    
    public ProgressDlg(Context context, Handler handler) {
        super(context);
        m_parenthandler = handler;
    }
    
    public void setMax(long lmax)
    {
    	// The bar always runs from 0 to 100 and receives percentages, so a long maximum never has
    	// to fit into the bar's int range.
    	m_progressbar.setMax(100);
    	m_lmax = lmax;
    }
    
    /**
     * Packs a long into the message's two int fields, which the handler adds back together; for
     * example 3,000,000,000 becomes arg1 = 2147483647 and arg2 = 852516353.
     */
    public void setProgress(long lprogress)
    {
    	Message msg = new Message();
    	msg.what = 0;
    	if (lprogress > Integer.MAX_VALUE)
    	{
    	    msg.arg1 = Integer.MAX_VALUE;
    	    msg.arg2 = (int)(lprogress - Integer.MAX_VALUE);
    	}
    	else
    	{
    		msg.arg1 = (int)(lprogress);
    		msg.arg2 = 0;
    	}
    	// Views are updated only when the handler processes this message, not inside this call.
    	handler.sendMessage(msg);
    }
    
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if(event.getAction() == KeyEvent.ACTION_DOWN){
			 
		    switch(keyCode)
		    {
		    // Back is consumed and reported to the parent handler instead of closing the dialog,
		    // so the owner decides whether to stop the work.
		    case KeyEvent.KEYCODE_BACK:
		    	if (m_parenthandler != null)
		    	{
			    	Message msg = new Message();
			    	msg.what = PROGRESSCANCELDOWN;
			    	m_parenthandler.sendMessage(msg);
		    	}
		        return true;
		    }
		 }
		
		 return super.onKeyDown(keyCode, event);
	 }

    public static class Builder {
    	private Context context;
    	private String m_message;
    	private Handler m_parenthandler = null;
    	
        /**
         * The message is looked up from a string resource id once, when the builder is made.
         */
        public Builder(Context context, int message, Handler handler) {
            this.context = context;
            m_message = (String) context.getText(message);
            m_parenthandler = handler;
        }
        
        public Builder setContentView(View v){
        	
        	return this;
        }
        
        /**
         * Create the custom progress dialog
         */
		public ProgressDlg createDialog(boolean bcancelable) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final ProgressDlg dialog = new ProgressDlg(context, R.style.AppTheme_Dialog, m_parenthandler);
            View layout = inflater.inflate(R.layout.progressdlg, null);
            dialog.addContentView(layout, new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT));
            
            TextView tv = ((TextView) layout.findViewById(R.id.customize_pb_message));
            tv.setText(m_message);
            
            // The dialog can't be closed by the system, so closing is left to the parent handler's
            // reaction to PROGRESSCANCELDOWN.
            dialog.setCancelable(false);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {    
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    // Swallows the search key so it can't act on the dialog; every other key falls
                    // through to normal handling.
                    if(keyCode == KeyEvent.KEYCODE_SEARCH){    
                        return true;
                    }    
                    return false;
				}    
            }); 
            
            Button btn = (Button) layout.findViewById(R.id.progress_cancel);
            
            View.OnClickListener btnclick = new View.OnClickListener(){
				public void onClick(View v) {
					if (m_parenthandler != null)
					{
				    	Message msg = new Message();
				    	msg.what = PROGRESSCANCELDOWN;
				    	m_parenthandler.sendMessage(msg);
					}
				} 
            };
            
            btn.setOnClickListener(btnclick);
            
            // When cancel is not allowed, the divider and the button are hidden and the button's
            // height is set to zero, so the dialog shows only the image and the message.
            if (!bcancelable)
            {
            	layout.findViewById(R.id.line).setVisibility( View.GONE );
            	
            	btn.setVisibility( View.GONE );
            	
            	btn.getLayoutParams().height = 0;
            }

            ImageView iv = (ImageView) layout.findViewById(R.id.customize_pb_image);
            // Starts the rotation animation on the image, which is the spinner's only sign of
            // activity because this variant has no bar.
            Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.progress_rotate_anim);       
            iv.startAnimation(hyperspaceJumpAnimation);  
            
            dialog.setContentView(layout);  
            
            return dialog;
        }
        
	    /**
	     * Create the horizontal progress dialog
	     */
		public ProgressDlg createIncrementalDialog(boolean bcancelable) {
	        LayoutInflater inflater = (LayoutInflater) context
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // instantiate the dialog with the custom Theme
	        final ProgressDlg dialog = new ProgressDlg(context, R.style.AppTheme_Dialog, m_parenthandler);
	        View layout;
	        
	        // The cancelable variant uses its own layout that contains the cancel button; the
	        // other layout is inflated without any click wiring.
	        if (bcancelable)
	        {
	            layout = inflater.inflate(R.layout.progressdlg_hori_cancelable, null);
	            Button btn = (Button) layout.findViewById(R.id.progress_cancel);
	            View.OnClickListener btnclick = new View.OnClickListener(){
					public void onClick(View v) {
						if (m_parenthandler != null)
						{
					    	Message msg = new Message();
					    	msg.what = PROGRESSCANCELDOWN;
					    	m_parenthandler.sendMessage(msg);
						}
					} 
	            };
	            btn.setOnClickListener(btnclick);
	        }
	        else
	        {
	            layout = inflater.inflate(R.layout.progressdlg_hori, null);
	        }
	        
	        dialog.addContentView(layout, new WindowManager.LayoutParams(
	                WindowManager.LayoutParams.MATCH_PARENT,
	                WindowManager.LayoutParams.WRAP_CONTENT));

	        dialog.setCancelable(false);
	        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {    
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
	                if(keyCode == KeyEvent.KEYCODE_SEARCH){    
	                    return true;
	                }    
	                return false;
				}    
	        }); 
	        
	        // These fields are filled only here, so setMax and setProgress need a dialog made by
	        // this method.
	        dialog.m_progressbar = (ProgressBar) layout.findViewById(R.id.customize_pbh_pb);
	        
	        DisplayMetrics dm = new DisplayMetrics();
	        dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(dm);
        	// Sets the window width to 0.618 of the screen width, for example 1080 pixels gives
        	// 667.
        	dialog.getWindow().getAttributes().width = (int)(dm.widthPixels*0.618);
	   
	        dialog.m_tvratio = (TextView) layout.findViewById(R.id.customize_pbh_ratio);
	        dialog.m_tcmessage = (TextView) layout.findViewById(R.id.customize_pbh_message);
	        // Shows a starting state before the first progress message arrives.
	        dialog.m_tvratio.setText("0%");
	        dialog.m_tcmessage.setText("0/100");
	        dialog.setContentView(layout);  
	        
	        return dialog;
	    }	        
    }
    
    static class MyHandler<E> extends HandlerEx<E>
    {

        public MyHandler(E e) {
            super(e);
        }

        public void handleMessage(Message msg) {
            // 获取需要操作的对象
            ProgressDlg progressDlg = (ProgressDlg) getReference();
            // A null reference means there is no dialog to update, so the message is dropped.
            if (progressDlg != null) {
                // 处理消息
	        	switch (msg.what)
	        	{
	        	case 0:
	        	{
	        		// Adds arg1 and arg2 back together to rebuild the long that setProgress split.
	        		long lprogress = (long) msg.arg1 + msg.arg2;
	        		// Scales progress to a percentage of m_lmax and rounds it; for example 50 of
	        		// 200 gives 25.0, so the bar is set to 25, the ratio label shows "25%" and the
	        		// count label shows "50/200".
	        		double dpro = ((double)lprogress/(double)progressDlg.m_lmax)*100;
	        		long ldpro;
	        		ldpro = Math.round(dpro);
	        		progressDlg.m_progressbar.setProgress((int)ldpro);
	        		
	                progressDlg.m_tvratio.setText(String.format("%d", ldpro)+"%");
	                progressDlg.m_tcmessage.setText(Long.toString(lprogress)+"/"+Long.toString(progressDlg.m_lmax));
	        		break;
	        	}
	        	}
            }
        }
    }
	
}
