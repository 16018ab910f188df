package com.zenrimex.gamecenter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.zenrimex.PcFixture;
import com.zenrimex.TestDevice;
import com.zenrimex.core.MainActivity;
import com.zenrimex.core.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game center lists the PC's games (TCP 28459) and launches the one tapped. */
@RunWith(RobolectricTestRunner.class)
public class GameCenterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsAndLaunchesGames() throws Exception {
        File games = folder.newFile("games.txt");
        Files.write(games.toPath(), "pad1\tXbox pad\tRacer\npad1\tXbox pad\tChess\nkb\tKeyboard\tPinball\n".getBytes("UTF-8"));
        try (PcFixture pc = new PcFixture(folder.getRoot(), games)) {
            TestDevice.prepare();
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.action_game_center);
            PcFixture.waitUntil("three games shown", () -> activity.findViewById(R.id.list) != null
                    && ((RecyclerView) activity.findViewById(R.id.list)).getChildCount() == 3);
            RecyclerView list = activity.findViewById(R.id.list);
            assertEquals("Chess", ((TextView) list.getChildAt(1).findViewById(R.id.content)).getText().toString());
            assertEquals("Pinball", ((TextView) list.getChildAt(2).findViewById(R.id.content)).getText().toString());

            list.getChildAt(2).performClick();
            assertEquals("launch game Pinball on kb: started", pc.awaitLine("launch game"));
            // A started game switches to the layouts tab.
            PcFixture.waitUntil("layouts tab", () -> activity.getSupportFragmentManager().findFragmentByTag("layout_fragment") != null);
        }
    }
}
