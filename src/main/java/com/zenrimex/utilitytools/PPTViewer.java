/*
 * Remote-control screen for one presentation. It asks the peer on PPTSelectorFragment's connection
 * for the slide size and the notes of each slide, saves every slide image to a temp directory, and
 * shows the images in a swipe pager beside a clickable thumbnail list. onCreate starts
 * LoadPresentationTask, whose success starts ExportImagesTask, and that task's completion
 * refreshes both adapters; notes and imagePaths always share the page count as their length. Byte
 * commands go over that connection, while taps and pen or cursor input go out as pointer and
 * keyboard reports. The mode and slideShowing fields decide which buttons show and how touches are
 * forwarded.
 */
package com.zenrimex.utilitytools;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.TouchPad;
import com.zenrimex.core.ConnectionStatusActivity;
import com.zenrimex.core.R;
import com.zenrimex.image.ImageLoader;
import com.zenrimex.image.cache.CacheConfig;
import com.zenrimex.input.KeyboardReport;
import com.zenrimex.input.PointerSender;
import com.zenrimex.network.ConnectionMaintainService;
import com.zenrimex.network.NetworkConnection;
import com.zenrimex.ui.ImageViewEx;
import com.zenrimex.ui.ViewPagerEx;
import com.zenrimex.util.AppUtils;
import com.zenrimex.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;

public final class PPTViewer extends ConnectionStatusActivity {
    public static final Companion Companion = new Companion();
    private ImageButton playButton;
    private ImageButton clearButton;
    private ImageButton cursorButton;
    private ImageButton penButton;
    /**
     * Pointer reports for taps on the pager and for touch positions over the slide image go out
     * through this sender.
     */
    private PointerSender keySender;
    /**
     * Keyboard reports; refreshCursor sends its key chords through this when the mode changes.
     */
    private KeyboardReport mouseSender;
    /**
     * Translucent full-size TouchPad placed under the touch_pad container's children; shown only
     * when cursor mode is picked while browsing.
     */
    private TouchPad touchOverlay;
    /**
     * Slide size as read from the peer by LoadPresentationTask; onTouchEvent divides by it when it
     * scales positions for sending.
     */
    private int slideWidth;
    private int slideHeight;
    /**
     * Where the fitted slide image sits inside the slide area, in slide units; set once by
     * ExportImagesTask after all images are saved, and zero until then.
     */
    private int offsetX;
    private int offsetY;
    private int scaledWidth;
    private int scaledHeight;
    /**
     * 0 for plain navigation, 1 for pen (toggled by penButton), 2 for cursor (toggled by
     * cursorButton); reset to 0 whenever a show starts or stops.
     */
    private int mode;
    /**
     * Lazy id-to-view map used by findCachedView.
     */
    private HashMap viewCache;
    private RecyclerView thumbList;
    private ThumbAdapter thumbAdapter;
    private ViewPagerEx slidePager;
    private SlidePagerAdapter slideAdapter;
    private ImageLoader imageLoader;
    private ImageLoader thumbLoader;
    /**
     * Note text of each slide; its length is the page count that both adapters report, and it
     * stays null until loading succeeds.
     */
    private String[] notes;
    /**
     * Absolute paths of the saved slide images, indexed like notes; each entry stays null until
     * ExportImagesTask reaches that slide.
     */
    private String[] imagePaths;
    /**
     * Image view of the selected page that onTouchEvent maps touches against; only onPageSelected
     * updates it.
     */
    private ImageViewEx currentImageView;
    private int presentationId;
    /**
     * Zero-based selected slide; set by ThumbAdapter.selectPage, used as the start slide for play
     * and as the view id for page lookups.
     */
    private int selectedIndex;
    private boolean slideShowing;
    private ProgressBar progressBar;
    private TextView noteView;

    /**
     * Hides the overlay and drops back to mode 0 before telling the peer to present from
     * slideIndex. The write runs on a new thread so the UI thread does not wait on the connection.
     * The 6-byte packet holds the command byte, the low eight bits of the presentation id (id 300
     * goes out as 44), and the slide index written from offset 2. A null connection skips the
     * send, and a write IOException is only printed.
     */
    private final void startSlideShowAt(final int presentationId, final int slideIndex) {
        if (touchOverlay != null) {
            touchOverlay.setVisibility(View.GONE);
        }
        mode = 0;
        refreshCursor();
        Thread sendCmd = new Thread(new Runnable() {
            public final void run() {
                // command 5: start the slide show at the given slide
                byte[] cmd = new byte[6];
                cmd[0] = 5;
                cmd[1] = (byte) presentationId;
                AppUtils.writeInt(slideIndex, cmd, 2);
                try {
                    NetworkConnection conn = PPTSelectorFragment.Companion.getConnection();
                    if (conn != null) {
                        conn.write(cmd);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        sendCmd.start();
        if (slidePager != null) {
            slidePager.requestLayout();
        }
    }

    /**
     * Same 6-byte layout as startSlideShowAt but with command 4, sent on its own thread.
     * ThumbAdapter.selectPage calls it on every selection, whether or not a show is running.
     */
    private final void sendGotoSlide(final int presentationId, final int slideIndex) {
        Thread sendCmd = new Thread(new Runnable() {
            public final void run() {
                // command 4: go to the given slide
                byte[] cmd = new byte[6];
                cmd[0] = 4;
                cmd[1] = (byte) presentationId;
                AppUtils.writeInt(slideIndex, cmd, 2);
                try {
                    NetworkConnection conn = PPTSelectorFragment.Companion.getConnection();
                    if (conn != null) {
                        conn.write(cmd);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        sendCmd.start();
    }

    /**
     * Switches the toolbar between browsing (thumb list, no pen or clear, play icon) and
     * presenting (no thumb list, pen and clear shown, stop icon); it reads only slideShowing, so
     * callers must set that field first.
     */
    private final void updateControls() {
        if (slideShowing) {
            if (thumbList != null) {
                thumbList.setVisibility(View.GONE);
            }
            if (penButton != null) {
                penButton.setVisibility(View.VISIBLE);
            }
            if (clearButton != null) {
                clearButton.setVisibility(View.VISIBLE);
            }
            if (playButton != null) {
                playButton.setImageResource(R.drawable.im_stop);
            }
        } else {
            if (thumbList != null) {
                thumbList.setVisibility(View.VISIBLE);
            }
            if (penButton != null) {
                penButton.setVisibility(View.GONE);
            }
            if (clearButton != null) {
                clearButton.setVisibility(View.GONE);
            }
            if (playButton != null) {
                playButton.setImageResource(R.drawable.ic_play_circle_outline_white_36px);
            }
        }
    }

    /**
     * Sends the stop command on a background thread, then restores browsing. slideShowing is
     * cleared before updateControls and refreshCursor so both see the show as over, which also
     * means refreshCursor sends no key chord here. The thumb list then scrolls back to the
     * selected slide.
     */
    private final void stopSlideShow() {
        Thread sendCmd = new Thread(StopSlideShowRunnable.INSTANCE);
        sendCmd.start();
        slideShowing = false;
        updateControls();
        if (thumbList != null) {
            thumbList.scrollToPosition(selectedIndex);
        }
        mode = 0;
        refreshCursor();
        if (slidePager != null) {
            slidePager.requestLayout();
        }
    }

    /**
     * Applies mode to the remote side and to the buttons. Mode 1 always sends its chord,
     * highlights the pen and turns off pager swiping. Modes 0 and 2 send their chord only during a
     * show, and mode 2 highlights the cursor and also turns off swiping. Each chord is pressed and
     * committed, then cleared with code 0 and committed again so the keys are released. Nothing
     * changes at all while mouseSender is null.
     */
    private final void refreshCursor() {
        if (mouseSender != null) {
            switch (mode) {
                case 0:
                    if (slideShowing) {
                        // Ctrl+A, then release
                        mouseSender.press(224);
                        mouseSender.press(4);
                        mouseSender.commit();
                        mouseSender.press(0);
                        mouseSender.commit();
                    }
                    if (cursorButton != null) {
                        cursorButton.clearColorFilter();
                    }
                    if (penButton != null) {
                        penButton.clearColorFilter();
                    }
                    if (slidePager != null) {
                        slidePager.setPageEnable(true);
                    }
                    break;
                case 1:
                    // Ctrl+P, then release
                    mouseSender.press(224);
                    mouseSender.press(19);
                    mouseSender.commit();
                    mouseSender.press(0);
                    mouseSender.commit();
                    if (penButton != null) {
                        penButton.setColorFilter(ContextCompat.getColor(this, R.color.secondaryColor));
                    }
                    if (cursorButton != null) {
                        cursorButton.clearColorFilter();
                    }
                    if (slidePager != null) {
                        slidePager.setPageEnable(false);
                    }
                    break;
                case 2:
                    if (slideShowing) {
                        // Ctrl+A, then release
                        mouseSender.press(224);
                        mouseSender.press(4);
                        mouseSender.commit();
                        mouseSender.press(0);
                        mouseSender.commit();
                    }
                    if (cursorButton != null) {
                        cursorButton.setColorFilter(ContextCompat.getColor(this, R.color.secondaryColor));
                    }
                    if (penButton != null) {
                        penButton.clearColorFilter();
                    }
                    if (slidePager != null) {
                        slidePager.setPageEnable(false);
                    }
            }

        }
    }

    /**
     * Looks the id up in viewCache and falls back to findViewById, storing the result; a null
     * result is stored too, so that id is searched again on the next call.
     */
    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    public final ThumbAdapter getThumbAdapter() {
        return this.thumbAdapter;
    }

    public final SlidePagerAdapter getSlideAdapter() {
        return this.slideAdapter;
    }

    /**
     * A back press first ends a running show and keeps the screen open; only a back press while
     * browsing leaves.
     */
    @Override
    public void onBackPressed() {
        if (this.slideShowing) {
            this.stopSlideShow();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Orientation and theme are applied before super.onCreate so the window is created with
        // them.
        AppUtils.applyOrientationPreference(this);
        this.setTheme(R.style.AppTheme_NoActionBar);
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        Integer id;
        // Bundle.getInt returns 0 when the key is absent, so only a missing extras bundle leads to
        // finish().
        if (extras != null) {
            id = extras.getInt("presentation id");
        } else {
            id = null;
        }

        if (id == null) {
            this.finish();
        } else {
            this.presentationId = id;
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = this.getWindowManager();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            int longSide;
            if (metrics.widthPixels > metrics.heightPixels) {
                longSide = metrics.widthPixels;
            } else {
                longSide = metrics.heightPixels;
            }

            // Slide images are decoded at half the longer screen side, e.g. 960 on a 1920x1080
            // display; thumbnails below use a tenth of the current width, e.g. 108 on a 1080-wide
            // portrait screen.
            int imageSize = longSide / 2;
            CacheConfig cacheConfig = new CacheConfig(this, "images");
            // Slide images get a quarter of the memory cache budget and thumbnails a tenth; both
            // caches and the external cache are cleared at start, so images saved for an earlier
            // presentation are not shown.
            cacheConfig.setMemCacheSizePercent(0.25F);
            this.imageLoader = new ImageLoader(this, imageSize);
            if (this.imageLoader != null) {
                this.imageLoader.addImageCache(this.getSupportFragmentManager(), cacheConfig);
            }

            if (this.imageLoader != null) {
                this.imageLoader.setImageFadeIn(true);
            }

            if (this.imageLoader != null) {
                this.imageLoader.clearCache();
            }

            cacheConfig = new CacheConfig(this, "thumbs");
            cacheConfig.setMemCacheSizePercent(0.1F);
            imageSize = metrics.widthPixels / 10;
            this.thumbLoader = new ImageLoader(this, imageSize);
            if (this.thumbLoader != null) {
                this.thumbLoader.addImageCache(this.getSupportFragmentManager(), cacheConfig);
            }

            if (this.thumbLoader != null) {
                this.thumbLoader.setImageFadeIn(true);
            }

            if (this.thumbLoader != null) {
                this.thumbLoader.clearCache();
            }

            FileUtils.instance.clearExternalCacheAsync(this);
            PointerSender pointerSender;
            // The connection type picks the constructor for both senders and the mouse report id
            // below; any type other than 1 passes explicit ids.
            if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                pointerSender = new PointerSender();
            } else {
                pointerSender = new PointerSender((byte) 9);
            }

            this.keySender = pointerSender;
            KeyboardReport keyboardReport;
            if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                keyboardReport = new KeyboardReport();
            } else {
                keyboardReport = new KeyboardReport((byte) 8);
            }

            this.mouseSender = keyboardReport;
            this.setContentView(R.layout.ppt_viewer);
            // The overlay gets a translucent black background and accepts touches; adding it at
            // index 0 draws it beneath the container's existing children.
            this.touchOverlay = new TouchPad(this, 0.0F, 0.0F, 1.0F, 1.0F);
            if (this.touchOverlay != null) {
                this.touchOverlay.setBackgroundColor(Color.argb(100, 0, 0, 0));
            }

            if (this.touchOverlay != null) {
                this.touchOverlay.setTouchEnabled(true);
            }

            byte reportId;
            if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                reportId = 2;
                ControlView.Companion.getSliderState().getMouse().setReportId(reportId);
            } else {
                reportId = 16;
                ControlView.Companion.getSliderState().getMouse().setReportId(reportId);
            }

            View touchPad = this.findViewById(R.id.touch_pad);
            if (touchPad instanceof ViewGroup) {
                ((ViewGroup) touchPad).addView(this.touchOverlay, 0);
            }

            if (this.touchOverlay != null) {
                this.touchOverlay.setVisibility(View.GONE);
            }

            this.playButton = (ImageButton) this.findViewById(R.id.play);
            if (this.playButton != null) {
                // Play toggles the show. On start, slideShowing is set only after startSlideShowAt
                // returns, so that call's refreshCursor still sees browsing state and sends no key
                // chord; updateControls then switches the toolbar.
                this.playButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        if (PPTViewer.this.slideShowing) {
                            PPTViewer.this.stopSlideShow();
                        } else {
                            PPTViewer.this.startSlideShowAt(PPTViewer.this.presentationId, PPTViewer.this.selectedIndex);
                            PPTViewer.this.slideShowing = true;
                            PPTViewer.this.updateControls();
                        }

                    }
                });
            }

            this.cursorButton = (ImageButton) this.findViewById(R.id.cursor);
            if (this.cursorButton != null) {
                this.cursorButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        // Toggles cursor mode. The overlay follows it only while browsing; during
                        // a show it stays hidden as startSlideShowAt left it.
                        if (PPTViewer.this.mode == 2) {
                            PPTViewer.this.mode = 0;
                            if (!PPTViewer.this.slideShowing && PPTViewer.this.touchOverlay != null) {
                                PPTViewer.this.touchOverlay.setVisibility(View.GONE);
                            }
                        } else {
                            PPTViewer.this.mode = 2;
                            if (!PPTViewer.this.slideShowing && PPTViewer.this.touchOverlay != null) {
                                PPTViewer.this.touchOverlay.setVisibility(View.VISIBLE);
                            }
                        }

                        PPTViewer.this.refreshCursor();
                    }
                });
            }

            this.penButton = (ImageButton) this.findViewById(R.id.pen);
            if (this.penButton != null) {
                this.penButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        // Toggles between mode 1 and mode 0; from cursor mode a press goes
                        // straight to pen.
                        PPTViewer.this.mode = PPTViewer.this.mode == 1 ? 0 : 1;
                        PPTViewer.this.refreshCursor();
                    }
                });
            }

            this.clearButton = (ImageButton) this.findViewById(R.id.clear);
            if (this.clearButton != null) {
                this.clearButton.setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View it) {
                        // Finds the pager child whose view id equals selectedIndex and calls
                        // clearPaths on its image view; if the child or image view is not found,
                        // nothing happens.
                        View page = null;
                        if (PPTViewer.this.slidePager != null) {
                            page = PPTViewer.this.slidePager.findViewById(PPTViewer.this.selectedIndex);
                        }

                        ImageViewEx imageView = null;
                        if (page != null) {
                            imageView = (ImageViewEx) page.findViewById(R.id.imageView);
                        }

                        if (imageView != null) {
                            imageView.clearPaths();
                        }

                    }
                });
            }

            this.thumbList = (RecyclerView) this.findViewById(R.id.thumb_list);
            if (this.thumbList != null) {
                this.thumbList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        super.onScrollStateChanged(recyclerView, newState);
                        // pause thumbnail loading while the list is settling
                        if (newState == 2) {
                            if (PPTViewer.this.thumbLoader == null) {
                                return;
                            }

                            PPTViewer.this.thumbLoader.setPauseWork(true);
                        } else {
                            if (PPTViewer.this.thumbLoader == null) {
                                return;
                            }

                            PPTViewer.this.thumbLoader.setPauseWork(false);
                        }

                    }
                });
            }

            if (this.thumbList != null) {
                // Orientation 1 is LinearLayoutManager.VERTICAL, not reversed.
                this.thumbList.setLayoutManager(new LinearLayoutManager(this, 1, false));
            }

            this.thumbAdapter = new ThumbAdapter();
            if (this.thumbList != null) {
                this.thumbList.setAdapter(this.thumbAdapter);
            }

            this.slidePager = (ViewPagerEx) this.findViewById(R.id.ppt_pager);
            if (this.slidePager != null) {
                // Taps on the pager become a pair of pointer reports with zero movement: the first
                // flag is set in the first report and cleared in the second.
                this.slidePager.setOnClickListenerEx(new View.OnClickListener() {
                    public final void onClick(View v) {
                        // press, then release
                        if (PPTViewer.this.keySender != null) {
                            PPTViewer.this.keySender.setMove(true, false, false, (byte) 0, (byte) 0);
                        }

                        if (PPTViewer.this.keySender != null) {
                            PPTViewer.this.keySender.setMove(false, false, false, (byte) 0, (byte) 0);
                        }

                    }
                });
            }

            FragmentManager fragmentManager = this.getSupportFragmentManager();
            this.slideAdapter = new SlidePagerAdapter(fragmentManager);
            if (this.slidePager != null) {
                this.slidePager.setAdapter(this.slideAdapter);
            }

            if (this.slidePager != null) {
                this.slidePager.setPageMargin((int) this.getResources().getDimension(R.dimen.image_detail_pager_margin));
            }

            if (this.slidePager != null) {
                // Only one page on each side of the current one is kept, which limits how many
                // full-size slide images are held at once.
                this.slidePager.setOffscreenPageLimit(1);
            }

            if (this.slidePager != null) {
                this.slidePager.setCurrentItem(0);
            }

            if (this.slidePager != null) {
                this.slidePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixel) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        if (PPTViewer.this.slideShowing) {
                            PPTViewer.this.startSlideShowAt(PPTViewer.this.presentationId, position);
                        }

                        String[] pageNotes = PPTViewer.this.notes;
                        if (pageNotes != null) {
                            if (PPTViewer.this.noteView != null) {
                                PPTViewer.this.noteView.setText(pageNotes[position]);
                            }

                            PPTViewer.ThumbAdapter adapter = PPTViewer.this.getThumbAdapter();
                            if (adapter != null) {
                                adapter.selectPage(position);
                            }

                            if (PPTViewer.this.thumbList != null) {
                                PPTViewer.this.thumbList.scrollToPosition(PPTViewer.this.selectedIndex);
                            }

                            if (PPTViewer.this.slidePager != null) {
                                // The page is found by a view id equal to selectedIndex, which
                                // selectPage has just set; when it is not found, currentImageView
                                // keeps its previous value.
                                View page = PPTViewer.this.slidePager.findViewById(PPTViewer.this.selectedIndex);
                                if (page != null) {
                                    PPTViewer.this.currentImageView = (ImageViewEx) page.findViewById(R.id.imageView);
                                }
                            }
                        }

                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });
            }

            this.noteView = (TextView) this.findViewById(R.id.pptv_note);
            this.updateControls();
            this.progressBar = (ProgressBar) this.findViewById(R.id.progress_bar);
            // Loading runs on AsyncTask's background thread, and its completion drives the image
            // export and every later refresh on this screen.
            Integer[] taskParams = new Integer[]{this.presentationId};
            (new LoadPresentationTask(this)).execute(taskParams);
        }
    }

    /**
     * Clears both image caches and the external cache, so the saved slide images do not outlive
     * the screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.imageLoader != null) {
            this.imageLoader.clearCache();
        }

        if (this.thumbLoader != null) {
            this.thumbLoader.clearCache();
        }

        FileUtils.instance.clearExternalCacheAsync(this);
    }

    /**
     * While the screen is hidden, pending loads are told to stop early and both caches are
     * flushed; onResume lets loads run again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.imageLoader != null) {
            this.imageLoader.setExitTasksEarly(true);
        }

        if (this.imageLoader != null) {
            this.imageLoader.flushCache();
        }

        if (this.thumbLoader != null) {
            this.thumbLoader.setExitTasksEarly(true);
        }

        if (this.thumbLoader != null) {
            this.thumbLoader.flushCache();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.imageLoader != null) {
            this.imageLoader.setExitTasksEarly(false);
        }

        if (this.thumbLoader != null) {
            this.thumbLoader.setExitTasksEarly(false);
        }

    }

    /**
     * Maps a touch on the shown slide image to slide coordinates and forwards it as a pointer
     * report. The image's screen rectangle is the view's screen position plus the matrix
     * translation, with the drawable size scaled by the matrix x-scale on both axes. Touches
     * outside it are ignored. Inside it, the fraction across the image is mapped into the fitted
     * area (scaledWidth by scaledHeight at offsetX, offsetY) and then divided by the slide size.
     * The method always returns false.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.currentImageView != null) {
            int[] location = new int[2];
            this.currentImageView.getLocationOnScreen(location);
            Matrix imageMatrix = this.currentImageView.getImageMatrix();
            Drawable drawable = this.currentImageView.getDrawable();
            Rect imageBounds = drawable.getBounds();
            float[] matrixValues = new float[9];
            imageMatrix.getValues(matrixValues);
            // on-screen bounds of the displayed slide image
            PageBounds bounds = new PageBounds();
            bounds.setLeft(matrixValues[2] + (float) location[0]);
            bounds.setTop(matrixValues[5] + (float) location[1]);
            bounds.setRight(bounds.getLeft() + (float) imageBounds.width() * matrixValues[0]);
            bounds.setBottom(bounds.getTop() + (float) imageBounds.height() * matrixValues[0]);
            if (event.getX() > bounds.getLeft() && event.getX() < bounds.getRight() && event.getY() > bounds.getTop() && event.getY() < bounds.getBottom()) {
                float touchX = event.getX() - bounds.getLeft();
                float touchY = event.getY() - bounds.getTop();
                // With the fit from ExportImagesTask's example (1280-wide slide, scaledWidth 960,
                // offsetX 160), a touch halfway across gives slideX 0.5*960+160 = 640, and
                // 640/1280*65535 sends 32767.
                float slideX = touchX / (bounds.getRight() - bounds.getLeft()) * (float) this.scaledWidth + (float) this.offsetX;
                float slideY = touchY / (bounds.getBottom() - bounds.getTop()) * (float) this.scaledHeight + (float) this.offsetY;
                // positions are sent scaled to 0..65535
                switch (event.getAction()) {
                    // Actions 0 and 2 are ACTION_DOWN and ACTION_MOVE: cursor mode reports the
                    // position with every flag cleared, while other modes set the first flag.
                    // Action 1, ACTION_UP, reports the lifting point with every flag cleared.
                    case 0:
                    case 2:
                        if (this.mode == 2) {
                            if (this.keySender != null) {
                                this.keySender.setMove(false, false, false, (int) (slideX / (float) this.slideWidth * (float) '\uffff'), (int) (slideY / (float) this.slideHeight * (float) '\uffff'));
                            }
                        } else if (this.keySender != null) {
                            this.keySender.setMove(true, false, false, (int) (slideX / (float) this.slideWidth * (float) '\uffff'), (int) (slideY / (float) this.slideHeight * (float) '\uffff'));
                        }
                        break;
                    case 1:
                        if (this.keySender != null) {
                            this.keySender.setMove(false, false, false, (int) (slideX / (float) this.slideWidth * (float) '\uffff'), (int) (slideY / (float) this.slideHeight * (float) '\uffff'));
                        }
                }

                // In pen mode the same event is also handed to the image view's handleTouch.
                if (this.mode == 1) {
                    ImageViewEx imageView = this.currentImageView;
                    if (imageView != null) {
                        imageView.handleTouch(event);
                    }
                }
            }
        }

        return false;
    }

    public final ImageLoader getImageLoader() {
        return this.imageLoader;
    }

    public final ProgressBar getProgressBar() {
        return this.progressBar;
    }

    /**
     * Loads the presentation's metadata in the background. It holds the activity weakly, so a
     * finished activity can be collected, and each step checks that reference first. Notes are
     * gathered in the task's own array and handed to the activity only in showLoadResult, on the
     * UI thread.
     */
    private static final class LoadPresentationTask extends AsyncTask<Integer, Integer, Boolean> {
        private WeakReference activityRef;
        private String[] notes;

        public LoadPresentationTask(PPTViewer pptViewer) {
            super();
            this.activityRef = new WeakReference(pptViewer);
        }

        /**
         * Sends [3, type-dependent byte, id byte], then reads slide width, slide height and page
         * count as ints. Each page then has a length followed by that many UTF-16LE note bytes; a
         * length of 0 or less uses the ppt_nonote string instead. A failure reading the height
         * alone is printed and reading goes on. A missing activity, connection or id, or any other
         * IOException, yields false.
         */
        protected Boolean loadPresentation(Integer... integers) {
            PPTViewer viewer = (PPTViewer) this.activityRef.get();
            if (viewer != null) {
                NetworkConnection conn = PPTSelectorFragment.Companion.getConnection();
                if (conn != null) {
                    Integer idParam = integers[0];
                    if (idParam == null) {
                        return false;
                    }

                    int pID = idParam;

                    try {
                        // command 3: open the presentation and read slide size and notes
                        byte[] cmd = new byte[3];
                        cmd[0] = 3;
                        if (ConnectionMaintainService.Companion.getConnectionType() == 1) {
                            cmd[1] = (byte) 3;
                        } else {
                            cmd[1] = (byte) 2;
                        }

                        cmd[2] = (byte) pID;
                        conn.write(cmd);
                        viewer.slideWidth = conn.readInt();

                        try {
                            viewer.slideHeight = conn.readInt();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        int pageCount = conn.readInt();
                        // A negative count would make the array allocation throw; turning it into
                        // an IOException routes it to the false result, which finishes the
                        // activity.
                        if (pageCount < 0) {
                            throw new IOException("Invalid page count: " + pageCount);
                        }
                        this.notes = new String[pageCount];
                        Log.e("ds", viewer.slideWidth + ", " + viewer.slideHeight + ", pageCount = " + pageCount);
                        int cur = 0;

                        while (cur < pageCount) {
                            int noteLen = conn.readInt();
                            if (noteLen > 0) {
                                byte[] noteBytes = new byte[noteLen];
                                // The whole note must be taken off the stream before the next
                                // length is read, since the records follow each other with no
                                // separator.
                                conn.readFully(noteBytes, noteLen);
                                String[] notes = this.notes;
                                if (notes != null) {
                                    // UTF-16LE uses two bytes for each character in the basic
                                    // plane, so a 10-byte note decodes to five characters.
                                    Charset charset = Charset.forName("UTF-16LE");
                                    notes[cur] = new String(noteBytes, charset);
                                }
                            } else {
                                String[] notes = this.notes;
                                if (notes != null) {
                                    notes[cur] = viewer.getText(R.string.ppt_nonote).toString();
                                }
                            }

                            cur++;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }

                    return true;
                }
            }

            return false;
        }

        /**
         * On the UI thread: hides the spinner, then either publishes notes and creates imagePaths
         * of the same length (all null) before refreshing the adapters and starting
         * ExportImagesTask, or finishes the activity on failure. imagePaths must exist before the
         * export starts, because the export writes into it. A null result changes nothing.
         */
        protected void showLoadResult(Boolean result) {
            super.onPostExecute(result);
            if (result != null) {
                boolean loaded = result;
                PPTViewer viewer = (PPTViewer) this.activityRef.get();
                if (viewer != null) {
                    if (viewer.progressBar != null) {
                        viewer.progressBar.setVisibility(View.GONE);
                    }

                    if (loaded) {
                        viewer.notes = this.notes;
                        viewer.imagePaths = new String[this.notes.length];
                        if (viewer.slideAdapter != null) {
                            viewer.slideAdapter.notifyDataSetChanged();
                        }

                        if (viewer.thumbAdapter != null) {
                            viewer.thumbAdapter.notifyDataSetChanged();
                        }

                        (new PPTViewer.ExportImagesTask(viewer)).execute(new Void[0]);
                    } else {
                        viewer.finish();
                    }
                }

            }
        }

        /**
         * Runs on the background thread; AsyncTask hands the return value to onPostExecute on the
         * UI thread.
         */
        @Override
        public Boolean doInBackground(Integer... params) {
            return loadPresentation(params);
        }

        @Override
        public void onPostExecute(Boolean result) {
            showLoadResult(result);
        }

        /**
         * Shows an indeterminate spinner while the metadata loads.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PPTViewer viewer = (PPTViewer) this.activityRef.get();
            if (viewer != null) {
                if (viewer.progressBar != null) {
                    viewer.progressBar.setVisibility(View.VISIBLE);
                }

                if (viewer.progressBar != null) {
                    viewer.progressBar.setIndeterminate(true);
                }
            }

        }
    }

    /**
     * Mutable float rectangle in screen pixels, built anew for each touch to hold the image
     * bounds.
     */
    private final class PageBounds {
        private float left;
        private float top;
        private float right;
        private float bottom;

        public final float getLeft() {
            return this.left;
        }

        public final void setLeft(float left) {
            this.left = left;
        }

        public final float getTop() {
            return this.top;
        }

        public final void setTop(float top) {
            this.top = top;
        }

        public final float getRight() {
            return this.right;
        }

        public final void setRight(float right) {
            this.right = right;
        }

        public final float getBottom() {
            return this.bottom;
        }

        public final void setBottom(float bottom) {
            this.bottom = bottom;
        }
    }

    /**
     * Empty class exposed through the static Companion field; it declares no members.
     */
    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * Vertical list of numbered thumbnails, one per note; tapping a row selects that slide and
     * moves the pager there, and the selected row is highlighted.
     */
    public final class ThumbAdapter extends RecyclerView.Adapter implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Selects the tapped slide and scrolls the pager smoothly to it; if the page really
            // changes, onPageSelected runs and calls selectPage again with the same index.
            if (PPTViewer.this.thumbList != null) {
                int idx = PPTViewer.this.thumbList.getChildAdapterPosition(v);
                PPTViewer.ThumbAdapter adapter = PPTViewer.this.getThumbAdapter();
                if (adapter != null) {
                    adapter.selectPage(idx);
                }

                if (PPTViewer.this.slidePager != null) {
                    PPTViewer.this.slidePager.setCurrentItem(idx, true);
                }
            }

        }

        @Override
        public int getItemCount() {
            // Zero until notes are loaded; imagePaths is set at the same moment, so any bound
            // position has a path array behind it.
            String[] notes = PPTViewer.this.notes;
            return notes != null ? notes.length : 0;
        }

        public ThumbAdapter.ThumbHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ppt_thumb_item, parent, false);
            // The adapter itself is the click listener for every row and works out the row from
            // the clicked view.
            view.setOnClickListener(this);
            return new ThumbAdapter.ThumbHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((ThumbAdapter.ThumbHolder) holder, position);
        }

        public void bindHolder(ThumbAdapter.ThumbHolder holder, final int position) {
            // Page numbers are shown 1-based: position 0 reads 1.
            holder.getPageNumberView().setText(String.valueOf(position + 1));
            if (PPTViewer.this.thumbLoader != null) {
                String[] paths = PPTViewer.this.imagePaths;
                // Before the export finishes, the path is null and loadImage is still called with
                // it; after onExportDone refreshes the list, each row loads its saved file.
                String path = paths != null ? paths[position] : null;
                PPTViewer.this.thumbLoader.loadImage(0, path, holder.getThumbView());
            }

            // Only the row equal to selectedIndex gets the selection background and primary
            // colour; every other row is reset, which matters because rows are reused.
            if (position == PPTViewer.this.selectedIndex) {
                holder.itemView.setBackgroundResource(R.drawable.pptview_selbg);
                holder.getPageNumberView().setTextColor(ContextCompat.getColor(PPTViewer.this, R.color.primaryColor));
            } else {
                holder.itemView.setBackgroundResource(0);
                holder.getPageNumberView().setTextColor(ContextCompat.getColor(PPTViewer.this, R.color.primaryTextColor));
            }

        }

        /**
         * Tells the peer to go to the slide, then rebinds the old selected row and the new one so
         * the highlight moves; selectedIndex has to change between the two notifyItemChanged calls
         * for that. Selecting the current index still sends the command and rebinds the same row
         * twice.
         */
        public final void selectPage(int index) {
            PPTViewer.this.sendGotoSlide(PPTViewer.this.presentationId, index);
            this.notifyItemChanged(PPTViewer.this.selectedIndex);
            PPTViewer.this.selectedIndex = index;
            this.notifyItemChanged(PPTViewer.this.selectedIndex);
        }

        /**
         * Holds the thumb image and page number views found in ppt_thumb_item.
         */
        public final class ThumbHolder extends RecyclerView.ViewHolder {
            private ImageView thumbView;
            private TextView pageNumberView;

            public final ImageView getThumbView() {
                return this.thumbView;
            }

            public final TextView getPageNumberView() {
                return this.pageNumberView;
            }

            public ThumbHolder(View view) {
                super(view);
                View child = view.findViewById(R.id.thumb);
                this.thumbView = (ImageView) child;
                child = view.findViewById(R.id.id);
                this.pageNumberView = (TextView) child;
            }
        }
    }

    /**
     * One ImageDetailFragment per slide, built from its path and position. The count follows
     * notes, so pages appear after loading and are rebuilt with real paths when onExportDone
     * notifies.
     */
    public final class SlidePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
        @Override
        public Fragment getItem(int position) {
            String[] paths = PPTViewer.this.imagePaths;
            String path = paths != null ? paths[position] : null;
            return ImageDetailFragment.Companion.newInstance(path, position);
        }

        @Override
        public int getCount() {
            String[] notes = PPTViewer.this.notes;
            return notes != null ? notes.length : 0;
        }

        // always report changed positions so pages are rebuilt on data change
        @Override
        public int getItemPosition(Object object) {
            return -2;
        }

        public SlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }
    }

    /**
     * Saves every slide image, in order, over the shared connection into temp files and records
     * each path. It then works out how the images fit inside the slide area, for onTouchEvent.
     * Progress is published once per slide.
     */
    private static class ExportImagesTask extends AsyncTask {
        private WeakReference activityRef;

        /**
         * Each request is 9 bytes: the command byte, the presentation id written from offset 1 and
         * the slide index from offset 5, reusing one buffer. The reply is an int size followed by
         * the image bytes, copied to disk in chunks of up to 10240 bytes. Returns false if the
         * activity, notes or connection is missing, or on an IOException.
         */
        protected Boolean exportImages(Void... params) {
            PPTViewer viewer = (PPTViewer) this.activityRef.get();
            if (viewer != null) {
                String[] notes = viewer.notes;
                if (notes != null) {
                    NetworkConnection conn = PPTSelectorFragment.Companion.getConnection();
                    if (conn != null) {
                        try {
                            // command 1: request the image of one slide
                            byte[] memBuffer = new byte[9];
                            memBuffer[0] = (byte) 1;
                            File dir = FileUtils.instance.createTempDirectory(viewer);
                            int count = notes.length;
                            int cur = 0;

                            while (cur < count) {
                                AppUtils.writeInt(viewer.presentationId, memBuffer, 1);
                                AppUtils.writeInt(cur, memBuffer, 5);
                                conn.write(memBuffer);
                                int size = conn.readInt();
                                byte[] data1 = new byte[10240];
                                String dirPath = null;
                                if (dir != null) {
                                    dirPath = dir.getAbsolutePath();
                                }
                                // The name joins id and index with a .jpg suffix, e.g. id 7 and
                                // slide 3 give 73.jpg.
                                String fileName = String.valueOf(viewer.presentationId) + String.valueOf(cur) + ".jpg";
                                File imgFile = new File(dirPath, fileName);
                                String[] imgPaths = viewer.imagePaths;
                                if (imgPaths != null) {
                                    // The path is recorded before the file's bytes are written.
                                    imgPaths[cur] = imgFile.getAbsolutePath();
                                }

                                FileOutputStream fileOutputStream = new FileOutputStream(imgFile);
                                int readlen = 0;

                                // Each chunk's returned length is written out and added to
                                // readlen, and the loop ends once readlen reaches size.
                                while (readlen < size) {
                                    int thisTime = conn.readAvailable(data1);
                                    fileOutputStream.write(data1, 0, thisTime);
                                    fileOutputStream.flush();
                                    readlen += thisTime;
                                }

                                fileOutputStream.close();
                                ++cur;
                                // Fraction of slides done, e.g. 3 of 12 gives 0.25, which
                                // updateProgress shows as 25.
                                double progress = (double) cur / notes.length;
                                Double[] progressValues = new Double[]{progress};
                                this.publishProgress(progressValues);
                            }

                            // These sizes apply when no first image path exists; otherwise
                            // inJustDecodeBounds reads only the first image's dimensions without
                            // allocating pixels, and that one fit is used for every slide.
                            int imgWidth = 800;
                            int imgHeight = 600;
                            Log.e("ds", "imgPaths size = " + (viewer.imagePaths != null ? Integer.valueOf(viewer.imagePaths.length) : null));
                            if (viewer.imagePaths != null && viewer.imagePaths.length > 0) {
                                String first = viewer.imagePaths[0];
                                if (first != null) {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    options.inJustDecodeBounds = true;
                                    BitmapFactory.decodeFile(first, options);
                                    imgWidth = options.outWidth;
                                    imgHeight = options.outHeight;
                                }
                            }

                            // fit the image into the slide area, centred on the free axis
                            if ((float) imgWidth / (float) imgHeight <= (float) viewer.slideWidth / (float) viewer.slideHeight) {
                                viewer.offsetY = 0;
                                viewer.scaledHeight = viewer.slideHeight;
                                viewer.scaledWidth = viewer.slideHeight * imgWidth / imgHeight;
                                viewer.offsetX = (int) (((float) viewer.slideWidth - (float) viewer.scaledWidth) / 2);
                            } else {
                                viewer.offsetX = 0;
                                viewer.scaledWidth = viewer.slideWidth;
                                viewer.scaledHeight = viewer.slideWidth * imgHeight / imgWidth;
                                viewer.offsetY = (int) (((float) viewer.slideHeight - (float) viewer.scaledHeight) / 2);
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }

                        return true;
                    }
                }
            }

            return false;
        }

        /**
         * Switches the bar to determinate mode so progress can be shown slide by slide.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            PPTViewer viewer = (PPTViewer) this.activityRef.get();
            if (viewer != null) {
                if (viewer.progressBar != null) {
                    viewer.progressBar.setVisibility(View.VISIBLE);
                }

                if (viewer.progressBar != null) {
                    viewer.progressBar.setIndeterminate(false);
                }
            }

        }

        /**
         * Turns the fraction into a whole percent by truncation, e.g. 0.666 becomes 66; a null
         * value shows 0.
         */
        protected void updateProgress(Double... values) {
            super.onProgressUpdate(Arrays.copyOf(values, values.length));
            PPTViewer viewer = (PPTViewer) this.activityRef.get();
            if (viewer != null) {
                if (viewer.progressBar != null) {
                    int percent = values[0] != null ? (int) (values[0].doubleValue() * 100.0D) : 0;
                    viewer.progressBar.setProgress(percent);
                }

            }
        }

        /**
         * Runs whatever the result: hides the bar, shows the first slide's note (empty text when
         * there are none), and refreshes both adapters so pages and thumbs are rebuilt with the
         * saved paths.
         */
        protected void onExportDone(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            PPTViewer viewer = (PPTViewer) this.activityRef.get();
            if (viewer != null) {
                if (viewer.progressBar != null) {
                    viewer.progressBar.setVisibility(View.GONE);
                }

                if (viewer.noteView != null) {
                    TextView noteView = viewer.noteView;
                    String[] notes = viewer.notes;
                    String firstNote = notes != null && notes.length > 0 ? notes[0] : null;
                    if (firstNote == null) {
                        firstNote = "";
                    }

                    noteView.setText(firstNote);
                }

                if (viewer.slideAdapter != null) {
                    viewer.slideAdapter.notifyDataSetChanged();
                }

                if (viewer.thumbAdapter != null) {
                    viewer.thumbAdapter.notifyDataSetChanged();
                }
            }

        }

        /**
         * The task uses raw AsyncTask types, so these overrides cast to the typed helper methods.
         */
        @Override
        public Object doInBackground(Object[] params) {
            return exportImages((Void[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            onExportDone((Boolean) result);
        }

        @Override
        public void onProgressUpdate(Object[] values) {
            updateProgress((Double[]) values);
        }

        public ExportImagesTask(PPTViewer pptViewer) {
            super();
            this.activityRef = new WeakReference(pptViewer);
        }
    }
}
