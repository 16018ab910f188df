/*
 * Draws a vertical A–Z strip and turns touches on it into jumps in an attached RecyclerView or
 * AbsListView whose adapter implements SectionIndexer. onDraw splits the measured height into
 * equal bands, one per letter, and stores the band height. onTouchEvent reuses that stored value
 * to map the finger's Y position to a letter, so touch mapping follows the most recent draw. While
 * the finger is down or moving, the letter shows in a centered popup and the list scrolls; lifting
 * or cancelling dismisses the popup.
 */
package com.zenrimex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.zenrimex.core.R;

public class SideBar extends View {

    /**
     * Fixed letter set built in initView; its length sets both the number of drawn bands and the
     * upper clamp for touch indexes.
     */
    private char[] letters;
    /**
     * Pixel height of one letter band, recomputed on every draw; 29 is used only if a touch
     * arrives before the first draw.
     */
    private int sectionHeight = 29;
    private Paint paint = new Paint();
    private RecyclerView recyclerView;
    /**
     * Shared by setListView and setGridView, so whichever was called last is the one driven;
     * recyclerView, if set, is checked first in onTouchEvent.
     */
    private AbsListView listView;
    private View promptLayout;
    private PopupWindow popup;
    private TextView promptText;
    private Context context;


    public SideBar(Context context) {
        super(context);
        initView(context);
    }

    public SideBar(Context context, AttributeSet attr) {
        super(context, attr);
        initView(context);
    }

    public SideBar(Context context, AttributeSet attr, int defstyle) {
        super(context, attr, defstyle);
        initView(context);
    }

    /**
     * Creates the popup on first use as a square one sixth of the shorter screen side, e.g.
     * 180×180 px on a 1080×1920 screen. The stored context must be an Activity, since the display
     * is read through its window manager.
     */
    private void ensurePopup() {
        if (popup == null) {
            DisplayMetrics dm = new DisplayMetrics();
            ((Activity) context).getWindowManager().getDefaultDisplay()
                    .getMetrics(dm);
            int screenWidth = dm.widthPixels;
            if (screenWidth > dm.heightPixels)
                screenWidth = dm.heightPixels;
            popup = new PopupWindow(promptLayout, screenWidth / 6,
                    screenWidth / 6, true);
        }
    }

    private void initView(Context context) {
        letters = new char[]{'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z'};
        setBackgroundColor(0xFF000000);
        promptLayout = LayoutInflater.from(context).inflate(R.layout.prompttext, null);
        promptText = (TextView) promptLayout.findViewById(R.id.textView);
        this.context = context;
    }

    private void showPrompt() {
        ensurePopup();
        popup.showAtLocation(this, Gravity.CENTER, -1, -1);
    }

    private void hidePrompt() {
        if (popup != null)
            popup.dismiss();
    }

    private void setPromptText(CharSequence text) {
        promptText.setText(text);
    }

    protected void onDraw(Canvas canvas) {
        // Get the height of each letter
        sectionHeight = getMeasuredHeight() / letters.length;
        paint.setColor(0xFFA6A9AA);
        paint.setTextSize(26f);
        paint.setTextAlign(Paint.Align.CENTER);
        float centerX = getMeasuredWidth() / 2;
        // Draw each letter
        for (int i = 0; i < letters.length; i++) {
            // Letter i's baseline is the bottom of band i: with a 780 px height each band is 30
            // px, so 'A' sits on y=30 and 'Z' on y=780.
            canvas.drawText(String.valueOf(letters[i]), centerX, (i + 1)
                    * sectionHeight, paint);
        }

        paint.setColor(0xFF11B0F4);
        canvas.drawLine(0, 0, 0, this.getMeasuredHeight(), paint);
        super.onDraw(canvas);
    }

    public boolean onTouchEvent(MotionEvent event) {

        super.onTouchEvent(event);

        // Get the selected letter
        int selectedIndex = ((int) event.getY()) / sectionHeight;
        if (selectedIndex >= letters.length) {
            selectedIndex = letters.length - 1;
        } else if (selectedIndex < 0) {
            selectedIndex = 0;
        }

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            if (recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter instanceof SectionIndexer) {
                    SectionIndexer indexer = (SectionIndexer) adapter;

                    setPromptText(String.valueOf(letters[selectedIndex]));
                    showPrompt();
                    // The char is widened to int, so the section value passed is the letter's
                    // character code, e.g. 65 for 'A', not its index in letters.
                    int position = indexer.getPositionForSection(letters[selectedIndex]);
                    if (position != RecyclerView.NO_POSITION) {
                        recyclerView.scrollToPosition(position);
                    }
                }
            } else if (listView != null) {
                ListAdapter adapter = listView.getAdapter();
                if (adapter instanceof SectionIndexer) {
                    SectionIndexer indexer = (SectionIndexer) adapter;

                    setPromptText(String.valueOf(letters[selectedIndex]));
                    showPrompt();
                    int position = indexer.getPositionForSection(letters[selectedIndex]);
                    if (position != -1) {
                        listView.setSelection(position);
                    }
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            hidePrompt();
        }
        // Always consuming the event keeps later MOVE and UP events coming to this view, which the
        // scrolling and the popup dismissal depend on.
        return true;
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;

    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public void setGridView(GridView gridView) {
        this.listView = gridView;
    }
}
