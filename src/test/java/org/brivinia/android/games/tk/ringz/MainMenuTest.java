/*
 * Robolectric tests for the main menu that start from a fresh install and drive MainMenuActivity
 * as a user would. One test clicks each button and reads the intents the activity's shadow
 * records, feeding back a level-pack result in between. The other pauses and stops the menu, runs
 * a game screen on another level, then brings the menu back. The label helper reads the
 * last-played text that both tests check.
 */
package org.brivinia.android.games.tk.ringz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

    @Before
    public void setUp() throws Exception {
        // Clears the storage singleton so a database left by an earlier test cannot change the
        // fresh-install label expected below.
        Screens.freshInstall();
    }

    @Test
    public void eachButtonStartsItsScreenWithTheRightLevel() {
        MainMenuActivity menu = Screens.start(MainMenuActivity.class, new Intent());
        assertEquals("Last played: Beginner, level 1", label(menu));

        menu.findViewById(R.id.main_menu_play).performClick();
        // getNextStartedActivity removes the oldest recorded intent, so each click's intent is
        // taken before the next click.
        Intent play = shadowOf(menu).getNextStartedActivity();
        assertEquals(RingzActivity.class.getName(), play.getComponent().getClassName());
        // The default of -1 makes a missing extra fail instead of matching.
        assertEquals(1, play.getIntExtra("level_id", -1));
        assertEquals(1, play.getIntExtra("levelpack_id", -1));

        menu.findViewById(R.id.main_menu_show_levels).performClick();
        IntentForResult levels = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(LevelPackActivity.class.getName(), levels.intent.getComponent().getClassName());
        // Plays back LevelPackActivity finishing with pack 2, level 2 under the keys without
        // underscores; the menu must pass them on under the underscored keys.
        shadowOf(menu).receiveResult(levels.intent, Activity.RESULT_OK,
                new Intent().putExtra("levelid", 2).putExtra("levelpackid", 2));
        Intent chosen = shadowOf(menu).getNextStartedActivity();
        assertEquals(RingzActivity.class.getName(), chosen.getComponent().getClassName());
        assertEquals(2, chosen.getIntExtra("level_id", -1));
        assertEquals(2, chosen.getIntExtra("levelpack_id", -1));

        menu.findViewById(R.id.main_menu_show_help).performClick();
        assertEquals(HelpActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void labelFollowsTheLevelPlayedMeanwhile() {
        ActivityController<MainMenuActivity> menu = Robolectric.buildActivity(MainMenuActivity.class).setup();
        // Takes the menu off screen, as when the game is opened over it.
        menu.pause().stop();
        Screens.play(new Intent().putExtra("level_id", 2).putExtra("levelpack_id", 2));
        // The label must refresh on return, not only when the activity is created.
        menu.restart().start().resume();
        assertEquals("Last played: Advanced, level 2", label(menu.get()));
    }

    private static String label(Activity menu) {
        return ((TextView) menu.findViewById(R.id.main_menu_play_level_label)).getText().toString();
    }
}
