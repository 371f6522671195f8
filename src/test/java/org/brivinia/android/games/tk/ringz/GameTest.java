/*
 * Drives RingzActivity through the Screens helpers. The tests cover: the level loading on first
 * draw behind its preview, ring turns that count only past half a slot, the slider that shifts the
 * vertical column of balls, solving and the success page, the back key, replaying the preview, the
 * home button, and recreating the screen. The static helpers level, started, assertLevel and text
 * are also used by the other test classes.
 */
package org.brivinia.android.games.tk.ringz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.Vector;

import org.brivinia.android.games.tk.ringz.model.Level;
import org.brivinia.android.games.tk.ringz.model.Storage;
import org.brivinia.android.games.tk.ringz.views.Ball;
import org.brivinia.android.games.tk.ringz.views.RingView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshInstall();
    }

    @Test
    public void levelLoadsOnFirstDrawBehindItsPreview() throws Exception {
        RingzActivity game = Screens.start(RingzActivity.class, level(1, 2));
        // No level is loaded when the activity starts; it appears only after the first draw and
        // 600 ms of idle time.
        assertNull(Screens.field(game, "currentLevel"));
        Screens.draw(game);
        Screens.idle(600);
        Level level = Screens.field(game, "currentLevel");
        assertEquals(2, level.getId());
        assertEquals("Level 2", text(game, R.id.level_label));
        // A new level starts with a move count of 0, and the label uses the plural form.
        assertEquals("0 moves", text(game, R.id.moves_count));
        ViewGroup preview = game.findViewById(R.id.should_look_like_view);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(2, preview.getChildCount()); // the snapshot of the solved board and its label
        assertEquals(View.INVISIBLE, game.findViewById(R.id.slider).getVisibility());
        assertFalse(level.isLevelCompleted());

        Screens.dismissPreview(game);
        assertEquals(View.GONE, preview.getVisibility());
        assertEquals(View.VISIBLE, game.findViewById(R.id.slider).getVisibility());
        assertTrue(level.isPlaying());
        RingView middle = Screens.field(game, "middleRing");
        assertEquals(-1, middle.getPositionOffset()); // spun in, back to the scrambled slot
    }

    @Test
    public void ringTurnsOnlyPastHalfASlot() throws Exception {
        RingzActivity game = started(level(1, 2));
        RingView middle = Screens.field(game, "middleRing");
        Level level = Screens.field(game, "currentLevel");

        Screens.turn(game, middle, 90, -20); // under half of a 45 degree slot
        assertEquals(-1, middle.getPositionOffset());
        assertEquals(0, level.getMoveCount());
        Screens.turn(game, middle, 90, 170, 20); // across the left side, where the angle wraps
        assertEquals(-1, middle.getPositionOffset());
        assertEquals(0, level.getMoveCount());

        // A slot is 45 degrees, so the threshold is 22.5. The -20 turn above stayed below it,
        // while -30 passes it: the ring steps from offset -1 to 0, and the label uses the singular
        // "1 move".
        Screens.turn(game, middle, 90, -30);
        assertEquals(0, middle.getPositionOffset());
        assertEquals("1 move", text(game, R.id.moves_count));
    }

    @Test
    public void sliderShiftsTheColumnAndEveryReleaseCounts() throws Exception {
        RingzActivity game = started(level(1, 1));
        RingView outer = Screens.field(game, "outerRing");
        Level level = Screens.field(game, "currentLevel");
        // The column holds seven ball types, from the outer ring's top slot down to its bottom
        // slot; it is kept to compare each slide against.
        int[] centre = column(game);

        Screens.slide(game, 50);
        int[] down = column(game);
        // Sliding down 50 moves each ball one place lower: down[i] equals centre[i-1] for i from 1
        // to 6.
        for (int i = 1; i < 7; i++) {
            assertEquals(centre[i - 1], down[i]);
        }
        // The outer ring is locked whenever the column is off centre.
        assertTrue(outer.isLocked());
        Screens.turn(game, outer, 135, -60); // locked off centre
        assertEquals(0, outer.getPositionOffset());
        // Sliding back restores the original column and unlocks the outer ring.
        Screens.slide(game, -50);
        assertArrayEquals(centre, column(game));
        assertFalse(outer.isLocked());

        Screens.slide(game, -50);
        int[] up = column(game);
        for (int i = 0; i < 6; i++) {
            assertEquals(centre[i + 1], up[i]);
        }
        assertTrue(outer.isLocked());
        Screens.slide(game, 50);
        assertArrayEquals(centre, column(game));

        Screens.slide(game, 0); // a tap with no drag
        assertArrayEquals(centre, column(game));
        // There were four slides and one tap, which makes 5 moves. The turn of the locked outer
        // ring added none.
        assertEquals(5, level.getMoveCount());

        int[] handle = Screens.centre(game.findViewById(R.id.slider_handle));
        Screens.touch(game, MotionEvent.ACTION_DOWN, handle[0], handle[1]);
        Screens.touch(game, MotionEvent.ACTION_MOVE, handle[0], handle[1] + 100); // held at the down stop
        Screens.touch(game, MotionEvent.ACTION_UP, handle[0], handle[1]); // no total drag, strip still at 45
        Screens.idle(1000);
        // The strip returns without shifting the column, and the outer ring is free again.
        assertArrayEquals(centre, column(game));
        assertFalse(outer.isLocked());
        Screens.slide(game, 50);
        // The next slide of 50 still shifts by exactly one place, which shows the held drag left
        // no offset behind.
        assertEquals(centre[5], column(game)[6]);
    }

    /**
     * On a new install, the menu's Play button starts level 1 of pack 1, which one inner ring turn
     * solves.
     */
    @Test
    public void solvingFromTheMenuShowsTheScoreAndLeadsOn() throws Exception {
        MainMenuActivity menu = Screens.start(MainMenuActivity.class, new Intent());
        menu.findViewById(R.id.main_menu_play).performClick();
        RingzActivity game = Screens.play(shadowOf(menu).getNextStartedActivity());
        Screens.dismissPreview(game);
        Screens.turn(game, (RingView) Screens.field(game, "innerRing"), 45, -90);
        Screens.idle(2500);

        View success = game.findViewById(R.id.success_page);
        assertEquals(View.VISIBLE, success.getVisibility());
        // The move count of 1 is split into hundreds, tens and ones digits: 0, 0, 1.
        assertEquals("0", text(game, R.id.result_count_hundred));
        assertEquals("0", text(game, R.id.result_count_ten));
        assertEquals("1", text(game, R.id.result_count_one));
        assertEquals(75f, Screens.needleAngle(game.findViewById(R.id.sucess_meter_needle)), 0.01f); // no extra move
        Vector<Level> levels = Storage.getInstance(game).getLevels(1);
        // The success page has already saved 1 as the best score and unlocked level 2 of pack 1.
        assertEquals(1, levels.get(0).getBestScore());
        assertTrue(levels.get(1).isUnlocked());

        // Next level loads level 2 and resets the move count to 0.
        game.findViewById(R.id.success_next_level_button).performClick();
        Screens.idle(1500);
        assertEquals(View.GONE, success.getVisibility());
        assertEquals("Level 2", text(game, R.id.level_label));
        assertEquals("0 moves", text(game, R.id.moves_count));
    }

    @Test
    public void backKeyClosesTheSuccessPage() throws Exception {
        RingzActivity game = started(level(1, 1));
        Screens.turn(game, (RingView) Screens.field(game, "innerRing"), 45, -90);
        Screens.idle(2500);
        // Back hides the success page but does not finish the game screen.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Screens.idle(1000);
        assertEquals(View.GONE, game.findViewById(R.id.success_page).getVisibility());
        assertFalse(game.isFinishing());
    }

    @Test
    public void previewShowsAgainWithoutASpinAndHomeLeaves() throws Exception {
        RingzActivity game = started(level(1, 1));
        RingView inner = Screens.field(game, "innerRing");
        View preview = game.findViewById(R.id.should_look_like_view);

        // This button shows the solved preview again and hides the slider while it is up.
        game.findViewById(R.id.show_result_button).performClick();
        Screens.idle(600);
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals(View.INVISIBLE, game.findViewById(R.id.slider).getVisibility());
        ShadowChoreographer.setPaused(true); // animations step with the clock, so a spin would show
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        preview.performClick();
        Screens.idle(100);
        // 100 ms into the paused frames, the inner ring still sits at 90 degrees, so closing the
        // replayed preview does not spin it.
        assertEquals(90f, (Float) Screens.field(inner, "rotation"), 0f);
        ShadowChoreographer.setPaused(false);
        Screens.idle(600);
        assertEquals(View.GONE, preview.getVisibility());

        game.findViewById(R.id.show_home).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void recreatingTheScreenKeepsTheGame() throws Exception {
        // setup() takes the activity through create, start and resume before the level is drawn.
        ActivityController<RingzActivity> controller = Robolectric.buildActivity(RingzActivity.class, level(2, 1)).setup();
        RingzActivity game = controller.get();
        Screens.draw(game);
        Screens.idle(600);
        Screens.dismissPreview(game);
        Screens.slide(game, 50);
        // A slide down, a turn and a slide back add up to the 3 moves expected after recreation.
        Screens.turn(game, (RingView) Screens.field(game, "innerRing"), 45, 90);
        Screens.slide(game, -50);
        int[][] before = board(game);
        assertNotEquals(0, before[3][0]); // the column brought another ball into the centre

        // recreate() builds a new activity instance, so the level, the move count and every ring
        // position must be restored to match board.
        game = controller.recreate().get();
        Screens.draw(game);
        Screens.idle(600);
        assertEquals("Level 1", text(game, R.id.level_label));
        assertEquals("3 moves", text(game, R.id.moves_count));
        assertArrayEquals(before, board(game));
    }

    /**
     * Pack id comes first in the arguments, but the extras use the same keys as
     * MainMenuActivity.startLevel: "level_id" and "levelpack_id".
     */
    static Intent level(int packId, int levelId) {
        return new Intent().putExtra("level_id", levelId).putExtra("levelpack_id", packId);
    }

    /**
     * Starts a game and closes its preview, so the rings can be turned straight away.
     */
    static RingzActivity started(Intent intent) {
        RingzActivity game = Screens.play(intent);
        Screens.dismissPreview(game);
        return game;
    }

    static void assertLevel(RingzActivity game, int packId, int levelId) throws Exception {
        Level level = Screens.field(game, "currentLevel");
        assertEquals(packId, level.getLevelPackId());
        assertEquals(levelId, level.getId());
    }

    /**
     * Looks the view up from the decor view, so it works for any activity.
     */
    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Ball types of the column from top to bottom. */
    private static int[] column(RingzActivity game) throws Exception {
        RingView outer = Screens.field(game, "outerRing");
        RingView middle = Screens.field(game, "middleRing");
        RingView inner = Screens.field(game, "innerRing");
        // In each ring, the slot half way round is opposite slot 0: 12/2 = 6, 8/2 = 4, and 4/2 =
        // 2. Those upper slots come first, then the centre ball, then each ring's slot 0 from
        // inner to outer.
        return new int[] {outer.getCurrentBallAt(6).getType(), middle.getCurrentBallAt(4).getType(),
                inner.getCurrentBallAt(2).getType(), ((Ball) Screens.field(game, "centerBall")).getType(),
                inner.getCurrentBallAt(0).getType(), middle.getCurrentBallAt(0).getType(),
                outer.getCurrentBallAt(0).getType()};
    }

    /** Ball types at every screen position of each ring, then the centre. */
    private static int[][] board(RingzActivity game) throws Exception {
        int[][] board = new int[4][];
        String[] rings = {"innerRing", "middleRing", "outerRing"};
        for (int r = 0; r < 3; r++) {
            RingView ring = Screens.field(game, rings[r]);
            // The slot counts 4, 8 and 12 match the inner, middle and outer ring sizes.
            int n = r == 0 ? 4 : r == 1 ? 8 : 12;
            board[r] = new int[n];
            for (int p = 0; p < n; p++) {
                board[r][p] = ring.getCurrentBallAt(p).getType();
            }
        }
        board[3] = new int[] {((Ball) Screens.field(game, "centerBall")).getType()};
        return board;
    }
}
