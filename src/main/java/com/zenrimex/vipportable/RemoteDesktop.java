/*
 * Full-screen remote desktop: a RemoteDesktopView sized from the screen's diagonal fills the
 * layout. A floating menu of four buttons sends key presses or a mouse click, or toggles the soft
 * keyboard. A progress dialog shows while the view connects. The view reports back through
 * MyHandler, which dismisses the dialog and closes the activity if the host is not ready or a
 * network error arrives. The menu fades out 5 seconds after it was last shown; menu clicks and
 * touches outside it show it again, moved to the side away from the touch.
 */
package com.zenrimex.vipportable;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.zenrimex.devices.ZenrimexKeyboard;
import com.zenrimex.devices.ZenrimexTrackPad;

/**
 * Remote Desktop Mode
 */

public class RemoteDesktop extends Activity {
    /**
     * Message code on which MyHandler dismisses the progress dialog and checks m_bhostready.
     */
    static final int CONNECTHOST = 5;
    private RemoteDesktopView m_rdview = null;
    private ZenrimexKeyboard m_kb = new ZenrimexKeyboard();
    private ZenrimexTrackPad m_trackpad = new ZenrimexTrackPad();
    private ProgressDlg m_progdlg = null;
    /**
     * Passed to m_rdview and the progress dialog for their messages, and also used to post and
     * cancel the menu's delayed hide.
     */
    private final MyHandler handler = new MyHandler(this);
    private View floatingMenu;

    /**
     * Posted by showFloatingMenu; starts the one-second fade, and the fade's end listener then
     * sets the menu to GONE.
     */
    Runnable hideFloatingMenu =  new Runnable() {
        @Override
        public void run() {
            floatingMenu.startAnimation(alphaAnimation);
        }
    };
    AlphaAnimation alphaAnimation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_desktop);
        floatingMenu = findViewById(R.id.floating_menu);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Pixels divided by dots per inch give inches per side, and Pythagoras gives the diagonal.
        // For example, 1080 by 1920 at 480 dpi gives 2.25 and 4, and sqrt(5.06 + 16) is about
        // 4.59. The int cast truncates this, so 4 is passed on.
        double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
        double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double screenInches = Math.sqrt(x + y);

        m_rdview = new RemoteDesktopView(this, handler, (int)screenInches);
        m_rdview.setFocusableInTouchMode(true);

        ViewGroup root = (ViewGroup) findViewById(R.id.remote_desktop);
        // Index 0 puts the desktop view beneath any children already in the layout, so they draw
        // above it.
        root.addView(m_rdview, 0);


        ImageButton winBtn = (ImageButton) findViewById(R.id.rd_win);
        winBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showFloatingMenu(-1,-1);
                // A press followed by a release of key code 227, sent as a single keystroke.
                m_kb.Event(227, true);
                m_kb.Event(227, false);
            }
        });

        ImageButton winBtn1 = (ImageButton) findViewById(R.id.rd_kbinput);
        winBtn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showFloatingMenu(-1,-1);
                InputMethodManager m = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                // Uses the desktop view's window token; the view was made focusable in touch mode
                // above.
                m.toggleSoftInputFromWindow(m_rdview.getWindowToken(), 0, 0);
            }
        });

        ImageButton winBtn2 = (ImageButton) findViewById(R.id.rd_enter);
        winBtn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showFloatingMenu(-1,-1);
                m_kb.Event(40, true);
                m_kb.Event(40, false);
            }
        });

        ImageButton winBtn3 = (ImageButton) findViewById(R.id.rd_rclick);
        winBtn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showFloatingMenu(-1,-1);
                // The third flag is set and then cleared, with zero movement, which gives a press
                // and release of one mouse button.
                m_trackpad.MouseEvent(false, false, true, (byte) 0, (byte) 0, (byte) 0);
                m_trackpad.MouseEvent(false, false, false, (byte) 0, (byte) 0, (byte) 0);
            }
        });

        // This dialog is dismissed only in MyHandler when CONNECTHOST arrives.
        m_progdlg = HelperClass.ShowProgressdlg(this, handler, false, false);

        alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(1000);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                Log.e("dsad", "run: onAnimationStart");
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e("dsad", "run: onAnimationEnd");

                floatingMenu.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The menu starts visible and fades after 5 seconds, like any later showing.
        showFloatingMenu(-1, -1);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is disposed after the activity's own teardown has run.
        m_rdview.dispos(this);
    }

    /**
     * x and y become the left and top margins in pixels. An x of -1 keeps the current position and
     * ignores y. Re-posting the hide first means repeated calls push the fade to 5 seconds after
     * the latest call. clearAnimation stops a fade already running, so the menu is fully opaque
     * again.
     */
    void showFloatingMenu(int x, int y){
        handler.removeCallbacks(hideFloatingMenu);
        handler.postDelayed(hideFloatingMenu, 5000);
        floatingMenu.clearAnimation();
        if(x!=-1){//set position
            RelativeLayout.LayoutParams lop = (RelativeLayout.LayoutParams) floatingMenu.getLayoutParams();
            lop.leftMargin = x;
            lop.topMargin = y;
            floatingMenu.setLayoutParams(lop);
        }

        floatingMenu.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN moves the menu; every event still goes on to super, so the desktop view
        // and the buttons receive it.
        switch(ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                //touches on the floating menu leave it in place, others show it on the side away from the touch
                int[] loc = new int[2];
                floatingMenu.getLocationOnScreen(loc);
                // A touch inside the menu's bounds leaves the menu where it is, so its buttons can
                // be pressed without it jumping away.
                if (ev.getX() >= loc[0] && ev.getX() <= loc[0]+floatingMenu.getWidth()
                        && ev.getY() >= loc[1] && ev.getY() <= loc[1]+floatingMenu.getHeight()) {
                    break;
                }
                // A touch on the right half puts the menu at top-left, and any other touch puts it
                // at top-right. For example, with a view width of 1000 and a menu width of 200, a
                // touch at x 700 gives (0, 0) and a touch at x 300 gives (800, 0).
                if (ev.getX() > m_rdview.getWidth()/2) {
                    showFloatingMenu(0, 0);
                } else {
                    showFloatingMenu(m_rdview.getWidth()-floatingMenu.getWidth(), 0);
                }
                break;
            default:
                break;
        }

        return super.dispatchTouchEvent(ev);
    }


    @Override
    protected void onResume() {
        super.onResume();
        //log in GA
        ZenrimexApp application = (ZenrimexApp) getApplication();
        Tracker tracker = application.getDefaultTracker();

        // The screen name is set on the shared tracker before sending, so this hit is recorded
        // under that name.
        tracker.setScreenName("Mode~remote_desktop");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    static class MyHandler<E> extends HandlerEx<E> {
        public MyHandler(E ref) {
            super(ref);
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped when getReference yields no activity.
            RemoteDesktop remoteDesktop = (RemoteDesktop) getReference();
            if (remoteDesktop == null) return;
            switch (msg.what) {
                case CONNECTHOST:
                    // The null check and reset mean the dialog is dismissed only once if
                    // CONNECTHOST arrives again.
                    if (remoteDesktop.m_progdlg != null) {
                        remoteDesktop.m_progdlg.dismiss();
                        remoteDesktop.m_progdlg = null;
                    }
                    // If m_rdview has not set m_bhostready, the connection is reported as failed
                    // and the activity closes; otherwise the desktop stays open.
                    if (!remoteDesktop.m_rdview.m_bhostready) {
                        Toast.makeText(remoteDesktop.getApplicationContext(), remoteDesktop.getText(R.string.main_connect_toast_failed), Toast.LENGTH_SHORT).show();
                        remoteDesktop.finish();
                    }
                    break;
                // Code 6 always ends the session with a network-error toast.
                case 6:
                    Toast.makeText(remoteDesktop.getApplicationContext(), remoteDesktop.getText(R.string.network_error), Toast.LENGTH_SHORT).show();
                    remoteDesktop.finish();
                    break;
            }
        }
    }
}
