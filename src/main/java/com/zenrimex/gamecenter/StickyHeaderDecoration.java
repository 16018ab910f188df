/*
 * Draws section headers over a RecyclerView, with sections defined by a HeaderCallback. It
 * reserves one header's height above the first row of each section. While drawing over the list,
 * it paints a header for each section that has items on screen, pinning the top one to the list's
 * top edge. As the last item of a section scrolls away, that section's header is pushed up with
 * it. Sizes are given in dp and converted to pixels once, in the constructor.
 */
package com.zenrimex.gamecenter;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.view.View;

import com.zenrimex.core.R;
import com.zenrimex.util.AppUtils;

public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
    private final HeaderCallback callback;
    private final int headerHeight;
    private final int textPaddingLeft;
    private final int textPaddingBottom;
    private final int cornerRadius;
    private final Paint backgroundPaint;
    private final TextPaint textPaint;

    public StickyHeaderDecoration(Context context, HeaderCallback callback) {
        super();
        this.callback = callback;
        // Header height, text padding, corner radius and text size are converted from dp, so they
        // scale with screen density.
        this.headerHeight = AppUtils.dpToPx(context, 33.0F);
        this.textPaddingLeft = AppUtils.dpToPx(context, 13.0F);
        this.textPaddingBottom = AppUtils.dpToPx(context, 7.0F);
        this.cornerRadius = AppUtils.dpToPx(context, 8.0F);
        Paint background = new Paint();
        background.setColor(ContextCompat.getColor(context, R.color.black_overlay));
        this.backgroundPaint = background;
        TextPaint text = new TextPaint();
        text.setAntiAlias(true);
        text.setTextSize(AppUtils.dpToPx(context, 21.0F));
        text.setColor(ContextCompat.getColor(context, R.color.primaryColor));
        text.setTextAlign(Paint.Align.LEFT);
        this.textPaint = text;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // The items of a section's first row get a top offset one header tall, which reserves the
        // space the header is drawn into. In a list that row is the section's first item; in a
        // grid it is every item in the same span group as the first.
        int position = parent.getChildAdapterPosition(view);
        int span = this.callback.getSectionSpan(position);
        if (parent.getLayoutManager() instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) parent.getLayoutManager();
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            // For example, with 3 one-column items per row and a section starting at position 6,
            // position 8 has span 2. It shares its group with position 6, so it gets the offset,
            // while position 9 with span 3 falls in the next group and does not.
            if (lookup.getSpanGroupIndex(position, grid.getSpanCount()) == lookup.getSpanGroupIndex(position - span, grid.getSpanCount())) {
                span = 0;
            }
        }
        outRect.top = span == 0 ? this.headerHeight : 0;
    }

    // Draws a header above the first visible item of each section; it is pushed up by the next section's header.
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        int num = state.getItemCount();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        int childCount = parent.getChildCount();
        // Starting at -1 ensures that the first visible child always draws a header.
        int curHeaderIdx = -1;
        for (int i = 0; i < childCount; ++i) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            int headerIdx = this.callback.getSectionIndex(position);
            if (headerIdx != curHeaderIdx) {
                // Despite its name, childTop holds the child's bottom edge, which is where a
                // section's last item pushes its header to.
                int childTop = child.getBottom();
                // Taking the larger value keeps the header at least its own height from the top,
                // so it stays fully visible while pinned. Otherwise it sits in the offset space
                // just above the child.
                float headerTop = Math.max(this.headerHeight, child.getTop());
                // With a header height of 99 px and a section's last item whose bottom is at 40,
                // the header bottom moves from 99 to 40. The header then spans -59 to 40 and
                // slides off as the item leaves.
                if (position + 1 < num && headerIdx != this.callback.getSectionIndex(position + 1)) {
                    if ((float)childTop < headerTop) {
                        headerTop = (float)childTop;
                    }
                }
                // The rounded-corner form of drawRoundRect with float coordinates exists only from
                // API 21, so older systems get a square header.
                if (Build.VERSION.SDK_INT >= 21) {
                    float headerTopR = (float)(headerTop - this.headerHeight);
                    int radius = this.cornerRadius;
                    c.drawRoundRect((float)left, headerTopR, (float)right, headerTop, (float)radius, (float)radius, this.backgroundPaint);
                } else {
                    c.drawRect(left, headerTop - (float)headerHeight, right, headerTop, this.backgroundPaint);
                }
                String headerLetter = this.callback.getSectionTitle(position);
                // The text baseline sits textPaddingBottom above the header's bottom edge and is
                // indented textPaddingLeft from the list's left padding.
                c.drawText(headerLetter, (float)(left + this.textPaddingLeft), headerTop - (float)this.textPaddingBottom, this.textPaint);
            }
            curHeaderIdx = headerIdx;
        }
    }

    /**
     * All positions passed in are adapter positions. Items of one section must share a section
     * index. The span must be the distance from the section's first item, 0 for that item, because
     * getItemOffsets subtracts it to find the first item.
     */
    public interface HeaderCallback {
        int getSectionIndex(int position);

        String getSectionTitle(int position);

        int getSectionSpan(int position);
    }
}
