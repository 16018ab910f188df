package com.zenrimex.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.RecordingConnection;
import com.zenrimex.TestDevice;
import com.zenrimex.controls.ControlView;
import com.zenrimex.controls.ScrollBarView;
import com.zenrimex.controls.TouchPad;
import com.zenrimex.network.ConnectionMaintainService;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The pad on MainActivity's first tab moves, clicks and scrolls the PC mouse (report id 2). */
@RunWith(RobolectricTestRunner.class)
public class TouchPadTest {
    private final RecordingConnection sent = new RecordingConnection();
    private MainActivity activity;
    private float x, y;
    private long down;

    @After
    public void tearDown() {
        ConnectionMaintainService.Companion.setCurrentConnection(null);
    }

    /** Fingers 100 px apart, dy below the first touch, ms after the gesture's down, through the activity. */
    private void touch(int action, int fingers, long ms, float dy) {
        if (action == MotionEvent.ACTION_DOWN) down = SystemClock.uptimeMillis();
        PointerProperties[] ids = new PointerProperties[fingers];
        PointerCoords[] at = new PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            ids[i] = new PointerProperties();
            ids[i].id = i;
            at[i] = new PointerCoords();
            at[i].x = x + 100 * i;
            at[i].y = y + dy;
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static String mouse(int buttons, int dx, int dy, int wheel) {
        return Arrays.toString(new byte[]{2, (byte) buttons, (byte) dx, (byte) dy, (byte) wheel});
    }

    @Test
    public void oneFingerMovesTapClicksTwoFingersScroll() {
        TestDevice.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        TouchPad pad = ((TouchPadFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("touch_pad_fragment")).getTouchPad();
        int[] origin = new int[2];
        pad.getLocationInWindow(origin);
        x = origin[0] + pad.getWidth() / 4f;
        y = origin[1] + pad.getHeight() / 2f;
        ControlView.getSliderState().setMouseReport(false, false, false, (byte) 0, (byte) 0, (byte) 0); // shared: from rest
        ConnectionMaintainService.Companion.setCurrentConnection(sent);

        // One finger moved 20 px right and 10 px down in one batch: sensitivity 1.2 sends (24, 12).
        touch(MotionEvent.ACTION_DOWN, 1, 0, 0);
        MotionEvent move = MotionEvent.obtain(down, down + 10, MotionEvent.ACTION_MOVE, x, y, 0);
        move.addBatch(down + 20, x + 20, y + 10, 1, 1, 0);
        activity.dispatchTouchEvent(move);
        touch(MotionEvent.ACTION_UP, 1, 30, 10);
        assertEquals(Arrays.asList(mouse(0, 24, 12, 0)), sent.of(2));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A quick tap presses the left button and releases it 50 ms later.
        touch(MotionEvent.ACTION_DOWN, 1, 0, 0);
        touch(MotionEvent.ACTION_UP, 1, 50, 0);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(mouse(1, 0, 0, 0), mouse(0, 0, 0, 0)), sent.of(2).subList(1, 3));

        // Two fingers pushed up scroll one wheel step (-1) per move; lifting one after 100 ms stops.
        touch(MotionEvent.ACTION_DOWN, 1, 0, 0);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 10, 0);
        touch(MotionEvent.ACTION_MOVE, 2, 50, -40);
        touch(MotionEvent.ACTION_MOVE, 2, 90, -80);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200, -80);
        touch(MotionEvent.ACTION_UP, 1, 210, -80);
        assertEquals(Arrays.asList(mouse(0, 0, 0, -1), mouse(0, 0, 0, -1), mouse(0, 0, 0, 0)),
                sent.of(2).subList(3, sent.of(2).size()));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A move that carries no batched samples moves the pointer from the last event's place.
        int before = sent.of(2).size();
        touch(MotionEvent.ACTION_DOWN, 1, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 1, 10, 40);
        assertEquals(mouse(0, 0, 48, 0), sent.of(2).get(before));
    }

    /** The strip beside the pad sends a wheel step for a drag, measured from the last event's place. */
    @Test
    public void scrollBarDragSendsAWheelStep() {
        TestDevice.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        ViewGroup pads = (ViewGroup) ((TouchPadFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("touch_pad_fragment")).getTouchPad().getParent();
        View bar = null;
        for (int i = 0; i < pads.getChildCount(); i++) {
            if (pads.getChildAt(i) instanceof ScrollBarView) bar = pads.getChildAt(i);
        }
        int[] origin = new int[2];
        bar.getLocationInWindow(origin);
        x = origin[0] + bar.getWidth() / 2f;
        y = origin[1] + bar.getHeight() / 4f;
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        touch(MotionEvent.ACTION_DOWN, 1, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 1, 10, 40);
        touch(MotionEvent.ACTION_UP, 1, 20, 40);
        assertEquals(Arrays.asList(mouse(0, 0, 0, -1), mouse(0, 0, 0, 0)), sent.of(2));
    }

    /** The built-in widget is on the toolbar's strip; chosen, it plays over the pad and its key types Enter. */
    @Test
    public void builtInWidgetOnTheStripTypesEnter() {
        TestDevice.prepare();
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView strip = activity.findViewById(R.id.widgets);
        assertEquals(1, strip.getChildCount());
        View item = strip.getChildAt(0);
        assertEquals("Enter key", ((TextView) item.findViewById(R.id.widget_name)).getText().toString());
        item.performClick();
        shadowOf(getMainLooper()).idle();
        ViewGroup widget = (ViewGroup) activity.getSupportFragmentManager().findFragmentByTag("widget_container_fg").getView();
        View enter = widget.getChildAt(0);
        ConnectionMaintainService.Companion.setCurrentConnection(sent);
        int[] at = new int[2];
        enter.getLocationInWindow(at);
        x = at[0] + enter.getWidth() / 2f;
        y = at[1] + enter.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, 1, 0, 0);
        touch(MotionEvent.ACTION_UP, 1, 50, 0);
        assertEquals(Arrays.asList(Arrays.toString(new byte[]{3, 0, 0, 40, 0, 0, 0, 0, 0}),
                Arrays.toString(new byte[]{3, 0, 0, 0, 0, 0, 0, 0, 0})), sent.of(3));
    }

    /** A saved widget whose file was deleted is left out; the widgets saved after it stay on the strip. */
    @Test
    public void deletedWidgetFileLeavesTheOthersOnTheStrip() {
        TestDevice.prepare();
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
                .putString("selectedWidgets", "[\"" + new File("target", "deleted.mwl").getAbsolutePath() + "\",\"widgets/en/Enter key.mwl\"]").commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(getMainLooper()).idle();
        RecyclerView strip = activity.findViewById(R.id.widgets);
        assertEquals(1, strip.getChildCount());
        assertEquals("Enter key", ((TextView) strip.getChildAt(0).findViewById(R.id.widget_name)).getText().toString());
    }

    /** The widget strip's keyboard button focuses the toolbar; a key typed on the soft keyboard reaches the PC. */
    @Test
    public void keyboardButtonTypesOnThePc() throws Exception {
        try (PcFixture pc = new PcFixture(new File("target"), null)) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            shadowOf(getMainLooper()).idle();
            PcFixture.waitUntil("the TCP link that the screen opens", () -> ConnectionMaintainService.Companion.getSocketConnection() != null);
            activity.findViewById(R.id.keyboard).performClick();
            View focused = activity.getWindow().getDecorView().findFocus();
            assertEquals(R.id.toolbar, focused.getId());
            // what the soft keyboard does with the focused view
            focused.onCreateInputConnection(new EditorInfo()).commitText("a", 1);
            assertEquals("TCP keyboard modifiers=0 keys=[4]", pc.awaitLine("TCP keyboard"));
        }
    }
}
