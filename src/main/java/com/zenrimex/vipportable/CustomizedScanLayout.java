/*
 * Lays out and draws the device-scanning screen: an outline area with two concentric circles, a
 * centre icon, wifi and bluetooth views and a selection background, with a device list below it
 * and the device name drawn along an arc above the inner circle. onLayout places these children by
 * hand only when the size changes, and in the same pass rebuilds the text arc and its length,
 * which onDraw reads later. setConnectionPage supplies the stored device name and lets each
 * recalculated layout re-apply the page's mode. startAnimation and stopAnimation spin and halt the
 * two circles, reversing their directions on each start.
 */
package com.zenrimex.vipportable;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ListView;
import android.widget.RelativeLayout;

/**
 * user interface during scanning for devices
 */
public class CustomizedScanLayout extends RelativeLayout {
    public CustomizedScanLayout(Context context) {
        super(context);
        init();
    }

    public CustomizedScanLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomizedScanLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * ViewGroups skip onDraw by default, so without this the device name would never be drawn.
     */
    void init() {
        setWillNotDraw(false);
    }

    /**
     * Holds the arc for the device name; it stays empty until the first recalculated layout, so
     * nothing shows before then.
     */
    private Path textPath = new Path();

    /**
     * Stays null until setConnectionPage is called, which is why onLayout checks it before use.
     */
    ConnectionPage connectionPage = null;

    /**
     * The page must not be null, since its private preferences are read at once; the stored
     * "mydevice_name" wins over the build model, and invalidate redraws the arc text with it.
     */
    public void setConnectionPage(ConnectionPage page) {
        connectionPage = page;
        SharedPreferences spref = connectionPage.getPreferences(Context.MODE_PRIVATE);
        deviceName = spref.getString("mydevice_name", android.os.Build.MODEL);
        invalidate();
    }

    /**
     * After the default pass, the list is measured again with EXACTLY specs at the size it had at
     * its last layout; before any layout both sizes are 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        ListView lv = (ListView) findViewById(R.id.found_devices);
        lv.measure(View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(lv.getHeight(), View.MeasureSpec.EXACTLY));
    }

    /**
     * Size used by the last recalculated layout; onLayout compares against it to skip redoing the
     * placement.
     */
    int scanCircleWidth = 0;
    int scanCircleHeight = 0;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View scan_outline = findViewById(R.id.scan_circle_outline);
        // The circle area is always 230dp tall whatever this view's height, so only a width change
        // or a density change gives a new size here.
        if (changed && ((scanCircleWidth != r - l || scanCircleHeight != HelperClass.dip2px(getContext(), 230)))) {
            scanCircleWidth = r - l;
            scanCircleHeight = HelperClass.dip2px(getContext(), 230);

            View scan_outter = findViewById(R.id.scan_circle_outter);
            View scan_inner = findViewById(R.id.scan_circle_inner);
            View connection_icon = findViewById(R.id.connection_icon);
            View wifi = findViewById(R.id.wifi);
            View bluetooth = findViewById(R.id.bluetooth);
            View connection_selected_bg = findViewById(R.id.connection_selected_bg);


            Rect outline_rect = new Rect();
            // Example at density 3: width 1080 and height 690 give ratio 1.565, which takes the
            // fit-to-width branch: left 27, right 1053, width 1026, top 690 - (int)(1026 *
            // 0.6546693) = 690 - 671 = 19.
            float ratio = scanCircleWidth / (float) scanCircleHeight;
            float aspectRatio = 1.6047548f;
            if (ratio <= aspectRatio) {//fit to width
                outline_rect.left = (int) (0.025f * scanCircleWidth);//2.5% margin on each side
                outline_rect.right = scanCircleWidth - outline_rect.left;
                outline_rect.bottom = scanCircleHeight;
                outline_rect.top = scanCircleHeight - (int) (outline_rect.width() * 0.6546693f);
            } else {//fit to height
                // Example: width 1440 and height 690 give ratio 2.087, so the rect keeps the full
                // height, rectWidth = (int)(690 * 1.5274888) = 1053, left = 387 / 2 = 193 and
                // right = 1246.
                outline_rect.top = 0;
                outline_rect.bottom = scanCircleHeight;
                int rectWidth = (int) (outline_rect.height() * 1.5274888f);
                outline_rect.left = (int) ((float) scanCircleWidth - rectWidth) / 2;
                outline_rect.right = outline_rect.left + rectWidth;
            }
            scan_outline.layout(outline_rect.left, outline_rect.top, outline_rect.right, outline_rect.bottom);

            // The circle, icon, wifi, bluetooth and selection rects are all computed from
            // outline_rect's own origin; textRect below adds the outline offset to turn the inner
            // rect into this layout's coordinates.
            Rect outterRect = new Rect();
            // outterRadius is used as the full side of a square centred in the outline; with an
            // outline of 1026 by 671 the side is 623, giving left 201 and top 24.
            int outterRadius = (int) (0.92899406f * outline_rect.height());
            outterRect.left = (outline_rect.width() - outterRadius) / 2;
            outterRect.top = (outline_rect.height() - outterRadius) / 2;
            outterRect.right = (outline_rect.width() + outterRadius) / 2;
            outterRect.bottom = (outline_rect.height() + outterRadius) / 2;
            scan_outter.layout(outterRect.left, outterRect.top, outterRect.right, outterRect.bottom);

            Rect innerRect = new Rect();
            // Same centring as the outer circle at a smaller fraction; height 671 gives a
            // 281-pixel square.
            int innerRadius = (int) (0.42011833f * outline_rect.height());
            innerRect.left = (outline_rect.width() - innerRadius) / 2;
            innerRect.top = (outline_rect.height() - innerRadius) / 2;
            innerRect.right = (outline_rect.width() + innerRadius) / 2;
            innerRect.bottom = (outline_rect.height() + innerRadius) / 2;
            scan_inner.layout(innerRect.left, innerRect.top, innerRect.right, innerRect.bottom);


            RectF textRect = new RectF();
            textRect.set(outline_rect.left + innerRect.left, outline_rect.top + innerRect.top, outline_rect.left + innerRect.right, outline_rect.top + innerRect.bottom);
            // Negative insets grow the rect by 10% of its width on every side, so 281 wide becomes
            // about 337, keeping the text clear of the inner circle.
            textRect.inset(-textRect.width() * 0.1f, -textRect.width() * 0.1f);

            textPath.reset();
            // Starting at 180 degrees with a negative sweep runs from the left point over the top
            // to the right point, so the text reads left to right across the upper half.
            textPath.addArc(textRect, 180, -180);
            // Half the circumference less 6 pixels; a 337.2-wide rect gives about 523.7, the width
            // the name is fitted and centred into.
            textArcLength = 3.1415925f * textRect.width() / 2.0f - 6.0f;

            Rect iconRect = new Rect();
            // The icon square is centred like the circles, at 0.1923 of the outline height.
            int iconRadius = (int) (0.1923077f * outline_rect.height());
            iconRect.left = (outline_rect.width() - iconRadius) / 2;
            iconRect.top = (outline_rect.height() - iconRadius) / 2;
            iconRect.right = (outline_rect.width() + iconRadius) / 2;
            iconRect.bottom = (outline_rect.height() + iconRadius) / 2;
            connection_icon.layout(iconRect.left, iconRect.top, iconRect.right, iconRect.bottom);

            // Wifi and bluetooth share the same top and bottom fractions, so they sit level, each
            // about 0.06 of the outline width wide.
            Rect wifiRect = new Rect();
            wifiRect.left = (int) (0.33657587f * outline_rect.width());
            wifiRect.top = (int) (0.21842496f * outline_rect.height());
            wifiRect.right = (int) (0.39688715f * outline_rect.width());
            wifiRect.bottom = (int) (0.31054977f * outline_rect.height());
            wifi.layout(wifiRect.left, wifiRect.top, wifiRect.right, wifiRect.bottom);

            Rect bluetoothRect = new Rect();
            bluetoothRect.left = (int) (0.6089494f * outline_rect.width());
            bluetoothRect.top = (int) (0.21842496f * outline_rect.height());
            bluetoothRect.right = (int) (0.6692607f * outline_rect.width());
            bluetoothRect.bottom = (int) (0.31054977f * outline_rect.height());
            bluetooth.layout(bluetoothRect.left, bluetoothRect.top, bluetoothRect.right, bluetoothRect.bottom);

            Rect selectRect = new Rect();
            // These fractions make the selection rect enclose the wifi rect on all four sides.
            selectRect.left = (int) (0.2626459f * outline_rect.width());
            selectRect.top = (int) (0.13670133f * outline_rect.height());
            selectRect.right = (int) (0.49319068f * outline_rect.width());
            selectRect.bottom = (int) (0.48736998f * outline_rect.height());
            connection_selected_bg.layout(selectRect.left, selectRect.top, selectRect.right, selectRect.bottom);

            // Every recalculated layout asks the page to re-apply its current wifi flag; skipped
            // until a page has been set.
            if (connectionPage != null)
                connectionPage.switchToWifiMode(connectionPage.m_bwifi, true);
        }

        // The list is placed on every pass, even when the circles were not recalculated: across
        // the outline's width, from its bottom to 15 pixels above this layout's bottom.
        ListView lv = (ListView) findViewById(R.id.found_devices);
        lv.layout(scan_outline.getLeft(), scan_outline.getBottom(), scan_outline.getRight(), b - t - 15);
    }

    /**
     * Flipped on every startAnimation call, so consecutive starts spin the circles the opposite
     * way.
     */
    boolean isOdd = false;

    /**
     * Fresh animations are loaded on each call, but a circle that already has one keeps it; isOdd
     * still flips even then.
     */
    void startAnimation() {
        View scan_outter = findViewById(R.id.scan_circle_outter);
        View scan_inner = findViewById(R.id.scan_circle_inner);
        Animation clockAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.clock_anim);
        Animation clockWiseAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.clock_wise_anim);

        if (isOdd) {
            if (scan_outter.getAnimation() == null) {
                scan_outter.startAnimation(clockAnimation);
            }
            if (scan_inner.getAnimation() == null) {
                scan_inner.startAnimation(clockWiseAnimation);
            }
        } else {
            if (scan_outter.getAnimation() == null) {
                scan_outter.startAnimation(clockWiseAnimation);
            }
            if (scan_inner.getAnimation() == null) {
                scan_inner.startAnimation(clockAnimation);
            }
        }
        isOdd = !isOdd;
    }

    /**
     * Clearing both lets the next startAnimation find no animation and start them again.
     */
    void stopAnimation() {
        View scan_outter = findViewById(R.id.scan_circle_outter);
        View scan_inner = findViewById(R.id.scan_circle_inner);
        scan_outter.clearAnimation();
        scan_inner.clearAnimation();
    }

    /**
     * Created lazily on the first draw and reused afterwards.
     */
    private Paint textPaint;
    /**
     * Zero until the first recalculated layout sets it from the arc rect.
     */
    float textArcLength = 0;
    Rect textBounds = new Rect();
    String deviceName = android.os.Build.MODEL;

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setColor(this.getResources().getColor(R.color.colorAccent));
            textPaint.setTextSize(HelperClass.dip2px(getContext(), 18));
        }
        // The full name is measured first; limitTextLength then gets the arc length as a whole
        // number of pixels together with these bounds.
        textPaint.getTextBounds(deviceName, 0, deviceName.length(), textBounds);
        String name = HelperClass.limitTextLength(textPaint, deviceName, (int) textArcLength, textBounds);
        // Centres the text along the arc: a 523.7-pixel arc and a 300-pixel text give an offset of
        // 111.85.
        float hOffset = (textArcLength - (float) textBounds.width()) / 2.0f;
        // A positive vertical offset of one text height moves the baseline to the below side of
        // the path, which on this upper arc is toward the circle centre.
        canvas.drawTextOnPath(name, textPath, hOffset, textBounds.height(), textPaint);
    }
}
