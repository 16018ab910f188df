package com.zenrimex.utilitytools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.core.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The task manager lists the PC's processes (TCP 28453) with their names, memory and CPU in percent,
 * and ends the one chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskManagerTest {

    /** The row showing the process whose command line is description, with every row laid out. */
    private static View row(RecyclerView list, String description) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1 << 20, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1 << 20);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(R.id.description)).getText().toString().endsWith(description)) return row;
        }
        return null;
    }

    @Test
    public void listsAndEndsProcess() throws Exception {
        Process sleep = new ProcessBuilder("sleep", "61.5").start();
        try (PcFixture pc = new PcFixture(new java.io.File("target"), null)) {
            TaskManagerActivity activity = Robolectric.buildActivity(TaskManagerActivity.class).setup().get();
            assertEquals("task manager opened", pc.awaitLine("task manager"));
            RecyclerView list = activity.findViewById(R.id.process_list);
            PcFixture.waitUntil("the process list", () -> list.getAdapter().getItemCount() > 0);
            View row = row(list, "sleep 61.5");
            assertNotNull(row);
            assertEquals("sleep", ((TextView) row.findViewById(R.id.name)).getText().toString());
            // its resident memory, not a fixed 0
            assertNotEquals("0B", ((TextView) row.findViewById(R.id.working_set)).getText().toString());
            for (int i = 0; i < list.getChildCount(); i++) {
                View any = list.getChildAt(i);
                assertNotEquals("?", ((TextView) any.findViewById(R.id.name)).getText().toString());
                String cpu = ((TextView) any.findViewById(R.id.cpu_usage)).getText().toString();
                assertTrue(cpu, Integer.parseInt(cpu.replace("%", "")) <= 100);
            }

            row.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertNotNull(dialog);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals("end task " + sleep.pid() + " sleep: ended", pc.awaitLine("end task"));
            assertTrue(sleep.waitFor(10, TimeUnit.SECONDS));
            activity.onPause();
        } finally {
            sleep.destroyForcibly();
        }
    }
}
