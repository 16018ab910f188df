/*
 * Turns finger input on a control into relative mouse reports on the slider state shared through
 * ControlView.Companion, and provides an editor dialog for the pad. When touch is enabled and the
 * view is not being edited, dispatchTouchEvent tracks single-finger moves itself and then passes
 * every event to a GestureDetectorCompat, whose listener handles taps, double taps and two- or
 * three-finger scrolls. Button presses go through sendButtons, which sets the report and posts
 * ReleaseRunnable on a Handler to clear it 50 ms later. The pad draws a bitmap icon fitted inside
 * its bounds or, with no icon, centred text, and saveConfig writes its settings as a touchpad XML
 * element. TouchPadDialog, opened from bindFragmentManager, edits the bound pad's text, icon and
 * sensitivity, or removes the pad from its MRatioLayout parent.
 */
package com.zenrimex.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zenrimex.core.R;
import com.zenrimex.layout.LayoutBuilder.ImageLoadTask;
import com.zenrimex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public final class TouchPad extends ControlView {
    public static final Companion Companion = new Companion();
    /**
     * Factor applied to every single-finger move and three-finger drag delta; the editor's seek
     * bar keeps it between 0.5 and 2.5, and the default 1.3 sits near progress 40.
     */
    private float sensitivity = 1.3f;
    /** Where the moving finger was at the last event, so each move sends the way since then. */
    private float lastX, lastY;
    /**
     * Created lazily by setText with a 30 px white default and kept afterwards, so a later setText
     * reuses the same paint.
     */
    private TextPaint textPaint;
    private String text;
    /**
     * Rebuilt by setText once the pad has an MRatioLayout parent, and by onLayout whenever the
     * bounds change; stays null until one of them runs with text set.
     */
    private StaticLayout textLayout;
    /**
     * When set, onDraw shows only this bitmap and skips the text; saveConfig writes it out as the
     * downIcon file.
     */
    private Bitmap iconBitmap;
    /**
     * False by default, so touches go to the base class until the owner turns this on.
     */
    private boolean touchEnabled;
    private GestureDetectorCompat gestureDetector;
    /**
     * Created on the thread that builds the view, so the delayed release runs on that thread's
     * looper.
     */
    private final Handler handler;
    /**
     * Reused on each draw to hold the measured bounds of the whole text.
     */
    private final Rect textBounds = new Rect();
    /**
     * Centre box covering the middle 60% of the view in each direction, filled in by onLayout.
     */
    private final RectF iconBounds;
    /**
     * The part of iconBounds the bitmap actually fills once its aspect ratio is kept; onDraw
     * scales the bitmap into it.
     */
    private final RectF iconDrawBounds;

    /**
     * All three constructors build the same gesture detector, handler and icon rectangles; the
     * detector gets the application context rather than the view's.
     */
    public TouchPad(Context context, float x, float y, float width, float height) {
        super(context, x, y, width, height);
        Context applicationContext = getContext().getApplicationContext();
        gestureDetector = new GestureDetectorCompat(applicationContext, new TouchGestureListener());
        handler = new Handler();

        iconBounds = new RectF();
        iconDrawBounds = new RectF();
    }

    /**
     * setText here normally runs before the pad has a parent, so only the paint is set up and the
     * text layout waits for onLayout.
     */
    public TouchPad(Context context, String text, float x, float y, float width, float height) {
        super(context, x, y, width, height);
        Context applicationContext = getContext().getApplicationContext();
        gestureDetector = new GestureDetectorCompat(applicationContext, new TouchGestureListener());
        handler = new Handler();

        iconBounds = new RectF();
        iconDrawBounds = new RectF();

        setText(text);
    }

    public TouchPad(Context context) {
        super(context);
        Context applicationContext = getContext().getApplicationContext();
        gestureDetector = new GestureDetectorCompat(applicationContext, new TouchGestureListener());
        handler = new Handler();

        iconBounds = new RectF();
        iconDrawBounds = new RectF();
    }

    /**
     * Every call is a press followed by a release: the report is set with the given flags and no
     * motion, then ReleaseRunnable clears it 50 ms later. Rapid calls each post their own release.
     */
    private void sendButtons(boolean rb1, boolean rb2, boolean middle) {
        ControlView.Companion.getSliderState().setMouseReport(rb1, rb2, middle, (byte) 0, (byte) 0, (byte) 0);
        handler.postDelayed(ReleaseRunnable.INSTANCE,50);
    }

    @Override
    public void bindFragmentManager(FragmentManager fragmentManager) {
        super.bindFragmentManager(fragmentManager);
        TouchPadDialog dlg = TouchPadDialog.Companion.create(this);
        dlg.show(fragmentManager, "touch_editor_dlg");
    }

    @Override
    public void saveConfig(File savePath, XmlSerializer xmlSerializer) throws IOException {
        xmlSerializer.startTag("","touchpad");

        xmlSerializer.attribute("","sensitivity",String.valueOf(sensitivity));
        xmlSerializer.attribute("","inputType","touchpad");

        xmlSerializer.startTag("","text");
        // Null text is written as an empty element, so the text tag is always present.
        if(text!= null)
            xmlSerializer.text(text);
        else xmlSerializer.text("");
        xmlSerializer.endTag("","text");

        xmlSerializer.startTag("","background");
        xmlSerializer.startTag("","up");
        xmlSerializer.text("");
        xmlSerializer.endTag("","up");
        xmlSerializer.startTag("","down");
        xmlSerializer.text("");
        xmlSerializer.endTag("","down");
        xmlSerializer.endTag("","background");

        // Stays empty when there is no icon; otherwise the bitmap is saved under a newly generated
        // unique name on every save.
        String iconPath = "";
        if(iconBitmap!=null){
            String newName = FileUtils.Companion.generateUniqueName();
            iconPath = LayoutRepository.instance.saveDrawable(savePath,newName,iconBitmap);
        }
        xmlSerializer.startTag("","downIcon");
        xmlSerializer.text(iconPath);
        xmlSerializer.endTag("","downIcon");
        xmlSerializer.startTag("","upIcon");
        xmlSerializer.text("");
        xmlSerializer.endTag("","upIcon");

        xmlSerializer.startTag("","shape");
        xmlSerializer.attribute("","left",String.valueOf(getMx()));
        xmlSerializer.attribute("","top",String.valueOf(getMy()));
        xmlSerializer.attribute("","width",String.valueOf(getMWidth()));
        xmlSerializer.attribute("","height",String.valueOf(getMHeight()));
        xmlSerializer.endTag("","shape");

        xmlSerializer.endTag("","touchpad");
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if(isEditing())
            return super.dispatchTouchEvent(event);

        if(!touchEnabled) return super.dispatchTouchEvent(event);

        if(event!=null) {
            switch (event.getActionMasked()){
                // Resets the reference point, so the first move of a new gesture does not jump by
                // the distance from where the last gesture ended.
                case MotionEvent.ACTION_DOWN:
                    lastX = event.getX();
                    lastY = event.getY();
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    // getDownTime is the first finger's touch, so the gap is measured from the
                    // start of the whole gesture. For example, a first finger down at 0 ms and a
                    // second finger lifted at 80 ms press the third flag; lifted at 150 ms, the
                    // report is simply cleared.
                    if (event.getEventTime() - event.getDownTime() < 100) {
                        sendButtons(false, false, true);
                    } else {
                        ControlView.Companion.getSliderState().setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0);
                    }
                    // The finger that stays down moves the pointer from where it is now.
                    int rest = event.getActionIndex() == 0 ? 1 : 0;
                    lastX = event.getX(rest);
                    lastY = event.getY(rest);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Multi-finger moves are left to the gesture detector's onScroll, which turns
                    // them into wheel or drag reports.
                    if (event.getPointerCount() == 1) {
                        // Difference between the last event's position and the current one, so
                        // the negation below is the forward movement. For example, a 10 px move
                        // at 1.3 sends 13. The byte cast wraps for movements beyond ±127.
                        float x_d = lastX - event.getX();
                        float y_d = lastY - event.getY();
                        lastX = event.getX();
                        lastY = event.getY();

                        ControlView.Companion.getSliderState().moveBy((byte) (-x_d * sensitivity), (byte) (-y_d * sensitivity));
                    }
                    break;
            }

            // The detector also sees the events handled above, which is how taps and scrolls are
            // recognised alongside the direct moves.
            if(gestureDetector!=null) gestureDetector.onTouchEvent(event);
        }

        // Returning true even for a null event keeps children from receiving touches while the pad
        // is active.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if(canvas!=null){
            boolean drawed = false;

            if(iconBitmap!=null){
                canvas.drawBitmap(iconBitmap,null,iconDrawBounds,null);
                drawed = true;
            }

            if(!drawed && text!=null && textPaint!=null){
                textPaint.getTextBounds(text,0, text.length(),textBounds);
                if(textLayout!=null){
                    canvas.save();
                    canvas.translate(0,(getHeight()-(textBounds.height()*textLayout.getLineCount()))/2);
                    textLayout.draw(canvas);
                    canvas.restore();
                }
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(iconBitmap!=null){
            iconBounds.left = (right-left)*0.2f;
            iconBounds.right = (right -left)*0.8f;

            iconBounds.top = (bottom-top)*0.2f;
            iconBounds.bottom = (bottom-top)*0.8f;

            float scaledWidth,scaledHeight;

            if(((float)iconBitmap.getWidth())/iconBitmap.getHeight() >= (iconBounds.width()/iconBounds.height())){
                scaledWidth = iconBounds.width();
                scaledHeight = scaledWidth * iconBitmap.getHeight()/iconBitmap.getWidth();

            }else{
                scaledHeight = iconBounds.height();
                scaledWidth = scaledHeight * iconBitmap.getWidth()/iconBitmap.getHeight();
            }

            iconDrawBounds.left = (right-left-scaledWidth)/2;
            iconDrawBounds.right = iconDrawBounds.left + scaledWidth;

            iconDrawBounds.top = (bottom-top-scaledHeight)/2;
            iconDrawBounds.bottom = iconDrawBounds.top + scaledHeight;
        }

        // The text layout is rebuilt at the full view width only when the bounds changed, so a
        // call with changed false keeps the current layout.
        if(changed){
            if(text!=null && textPaint!=null){
                textLayout = new StaticLayout(text,textPaint,right-left, Layout.Alignment.ALIGN_CENTER,1.0f,0f,false);
            }
        }
    }

    public final String getText() {
        return text;
    }

    /**
     * Keeps any existing paint, and builds the layout only when the parent is an MRatioLayout,
     * using the parent's width scaled by getMWidth: a 1000 px parent with 0.25 gives a 250 px wide
     * layout. The view is redrawn in every case.
     */
    public final void setText(String value) {
        text = value;

        TextPaint tp = textPaint;
        if (tp == null) {
            tp = new TextPaint();
            tp.setTextSize(30.0f);
            tp.setColor(Color.WHITE);
        }
        textPaint = tp;

        ViewParent lp = getParent();
        if (!(lp instanceof MRatioLayout)) {
            lp = null;
        }
        MRatioLayout parent = (MRatioLayout) lp;
        if(parent!=null) {
            float width = parent.getWidth() * getMWidth();
            if (textPaint == null) {
                return;
            }
            textLayout = new StaticLayout(value, textPaint, (int) width, Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, false);
        }

        invalidate();
    }

    public final boolean getTouchEnabled() {
        return touchEnabled;
    }

    public final void setTouchEnabled(boolean value) {
        touchEnabled = value;
    }

    public final Bitmap getIconBitmap() {
        return iconBitmap;
    }

    public final void setIconBitmap(Bitmap iconBitmap) {
        this.iconBitmap = iconBitmap;
        // onLayout works out where the icon is drawn, and a pad already in place is not laid out again.
        onLayout(false, getLeft(), getTop(), getRight(), getBottom());
        // With changed passed as false the text layout is left as it was, and when the bitmap is
        // null the icon rectangles are not touched and onDraw falls back to the text.
        invalidate();
    }

    public final float getSensitivity() {
        return sensitivity;
    }

    /**
     * No range check here; only the editor's seek bar mapping keeps the value between 0.5 and 2.5.
     */
    public final void setSensitivity(float value) {
        sensitivity = value;
    }

    /**
     * Reads the outer pad's sensitivity and presses through its sendButtons, so every press here
     * is released after 50 ms.
     */
    private final class TouchGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Integer actionMasked = null;
            if (e != null) {
                actionMasked = e.getActionMasked();
            }
            if(actionMasked != null && actionMasked == MotionEvent.ACTION_UP) {
                if(e.getEventTime() - e.getDownTime() < 100){
                    sendButtons(true,false,false);
                    Log.e("ds","onDoubleTap UP");
                }
            }

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            Log.e("onScroll","onScroll"+(e2==null ? null : e2.getPointerCount()));
            // Single-finger scrolls reach the end without sending anything, because
            // dispatchTouchEvent already moved the pointer.
            if(e2==null) return true;
            if(e2.getPointerCount()==2){
                //scroll wheel
                if(distanceY>0){
                    ControlView.Companion.getSliderState().setMouseReport(false,false,false,(byte)0,(byte)0,(byte) -1);
                }
                else{
                    ControlView.Companion.getSliderState().setMouseReport(false,false,false,(byte)0,(byte)0,(byte) 1);
                }
            }else if(e2.getPointerCount()==3){
                //handle drag
                ControlView.Companion.getSliderState().setMouseReport(true, false, false, (byte) (-distanceX * sensitivity), (byte) (-distanceY * sensitivity), (byte)0);
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            sendButtons(true,false,false);
            return true;
        }
    }

    /**
     * Editor dialog for one TouchPad, building on the size and axis sliders that
     * ControlEditorDialog provides.
     */
    public static final class TouchPadDialog extends ControlEditorDialog {
        public static final Companion Companion = new Companion();
        private HashMap cachedViews;

        @Override
        public void clearCaches() {
            if (cachedViews != null) {
                cachedViews.clear();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                                 Bundle savedInstanceState) {
            View dialogView = inflater.inflate(R.layout.touch_pad_property, container, false);

            bindSizeSliders(dialogView);
            bindAxisSliders(dialogView);

            return dialogView;
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);

            if(resultCode == Activity.RESULT_OK && requestCode == 2){
                Uri uri = data!=null ? data.getData() : null;
                String path = FileUtils.Companion.getFilePath(
                        getActivity(),uri);

                if(path!=null) {
                    ImageLoadTask imageLoadTask = new ImageLoadTask();
                    imageLoadTask.execute(path,new ImageLoadTask.BitmapCallback(){

                        @Override
                        public void onBitmapLoaded(Bitmap bitmap) {
                            ControlView control = getControl();
                            if (!(control instanceof TouchPad)) {
                                control = null;
                            }
                            TouchPad touchPad = (TouchPad) control;
                            if(touchPad!=null) {
                                touchPad.setIconBitmap(bitmap);
                            }

                            View rootView = getView();
                            if(rootView!=null) {
                                ImageView icon = (ImageView) rootView.findViewById(R.id.icon);
                                if(icon!=null){
                                    icon.setImageBitmap(bitmap);
                                }
                            }
                        }
                    });

                }
            }
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            ControlView control = getControl();
            final TouchPad tp;
            if (!(control instanceof TouchPad)) {
                control = null;
            }
            tp = (TouchPad) control;
            if (tp != null) {

                EditText name = (EditText) view.findViewById(R.id.name);
                // The name is filled in before the watcher is attached, so this initial fill does
                // not call setText on the pad; after that every keystroke updates the pad's text.
                name.setText(tp.getText());
                name.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        tp.setText(s.toString());
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });

                ImageView icon = (ImageView)view.findViewById(R.id.icon);
                // Opens a content picker for any image type; the result comes back through
                // onActivityResult with request code 2.
                icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        Intent i = new Intent();
                        i.setType("image/*");
                        i.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(i, 2);
                    }
                });

                // The preview shows the pad's current icon, if it has one.
                Bitmap iconBitmap = tp.getIconBitmap();
                if(iconBitmap!=null){
                    icon.setImageBitmap(iconBitmap);
                }

                View removeBtn = view.findViewById(R.id.remove);
                if(removeBtn!=null){
                    // Removes the pad from its MRatioLayout parent, if that is what holds it, and
                    // closes the dialog either way.
                    removeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ViewParent parent = tp.getParent();
                            if (!(parent instanceof MRatioLayout)) {
                                parent = null;
                            }
                            MRatioLayout mRatioLayout = (MRatioLayout) parent;
                            if(mRatioLayout!=null){
                                mRatioLayout.removeView(tp);
                            }

                            dismiss();
                        }
                    });
                }

                SeekBar seekBar = (SeekBar) view.findViewById(R.id.sensitive);
                // Progress maps linearly to sensitivity: 0 gives 0.5 and each step adds 0.02, so
                // 40 gives 1.3 and 100 gives 2.5.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        tp.setSensitivity(((float)progress)/100*2+0.5f);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The listener is already attached, so this call can write the rounded value back
                // into the pad: a sensitivity of 1.33 becomes progress 41, which is stored again
                // as 1.32.
                seekBar.setProgress((int) (((tp.getSensitivity()-0.5f)/2.0f)*100));
                // Moves the shared size and axis sliders to the pad's current values after the
                // views are bound.
                syncSizeSliders(view);
                syncAxisSliders(view);
            }
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            clearCaches();
        }

        /**
         * A public no-argument constructor is required for the framework to recreate the fragment.
         */
        public TouchPadDialog() {
            super();
        }

        public static final class Companion {
            /**
             * Builds the dialog with an empty argument bundle and the dialog theme, and binds the
             * control directly rather than through the arguments.
             */
            public final TouchPadDialog create(ControlView mControl) {
                Bundle args = new Bundle();
                TouchPadDialog f = new TouchPadDialog();
                f.setArguments(args);
                f.setStyle(0, R.style.AppTheme_Dialog);
                f.setControl(mControl);
                return f;
            }


            private Companion() {
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }
    }
}
