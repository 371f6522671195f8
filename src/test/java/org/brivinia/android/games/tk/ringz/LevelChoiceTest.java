/*
 * Follows the screens used to pick and move between levels: the main menu, the pack list, the
 * level list, the game and the end-of-pack screen. Robolectric records started intents instead of
 * launching them. The tests therefore start each screen from the recorded intent and pass each
 * result back by hand with receiveResult, in the same order Android would. Other tests check how
 * list rows show and recycle, locks and best scores, and what happens for a pack's last level, a
 * level past the end and an unknown pack.
 */
package org.brivinia.android.games.tk.ringz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.Vector;

import org.brivinia.android.games.tk.ringz.model.Level;
import org.brivinia.android.games.tk.ringz.model.LevelPack;
import org.brivinia.android.games.tk.ringz.model.LevelPackAdapter;
import org.brivinia.android.games.tk.ringz.model.Storage;
import org.brivinia.android.games.tk.ringz.views.RingView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class LevelChoiceTest {

    @Before
    public void setUp() throws Exception {
        Screens.freshInstall();
    }

    @Test
    public void theLevelPickedInTheListsLoadsInTheGame() throws Exception {
        MainMenuActivity menu = Screens.start(MainMenuActivity.class, new Intent());
        menu.findViewById(R.id.main_menu_show_levels).performClick();
        IntentForResult toPacks = shadowOf(menu).getNextStartedActivityForResult();
        LevelPackActivity packs = Screens.start(LevelPackActivity.class, toPacks.intent);

        // The pack list has three rows: a header, then the two shipped packs.
        View[] rows = rows(packs, R.id.level_pack_list, 3);
        assertEquals("Included packs", GameTest.text(rows[0], R.id.level_pack_list_header_label));
        assertEquals("Beginner", GameTest.text(rows[1], R.id.level_pack_list_item_label));
        assertEquals("First turns and slides", GameTest.text(rows[1], R.id.level_pack_list_item_description));
        assertEquals("3 levels", GameTest.text(rows[1], R.id.level_pack_list_item_go));
        // Difficulty 1 shows the easy icon and difficulty 2 the medium one.
        assertEquals(R.drawable.level_easy, image(rows[1], R.id.level_pack_list_item_difficulty));
        assertEquals("Advanced", GameTest.text(rows[2], R.id.level_pack_list_item_label));
        assertEquals("2 levels", GameTest.text(rows[2], R.id.level_pack_list_item_go));
        assertEquals(R.drawable.level_medium, image(rows[2], R.id.level_pack_list_item_difficulty));

        rows[2].findViewById(R.id.level_pack_list_item_go).performClick();
        IntentForResult toLevels = shadowOf(packs).getNextStartedActivityForResult();
        LevelActivity levels = Screens.start(LevelActivity.class, toLevels.intent);
        // Advanced has two levels; level 2 is still locked, so its play button is disabled.
        View[] levelRows = rows(levels, R.id.levels_list, 2);
        assertEquals("Level 2", GameTest.text(levelRows[1], R.id.levels_list_item_level_label));
        assertFalse(levelRows[1].findViewById(R.id.levels_list_item_play).isEnabled());
        // Playing a level finishes the level list with a result.
        levelRows[0].findViewById(R.id.levels_list_item_play).performClick();
        assertTrue(levels.isFinishing());

        // The level list's result goes to the pack list, which then finishes too. Its result
        // reaches the menu, whose onActivityResult starts level 1 of pack 2.
        shadowOf(packs).receiveResult(toLevels.intent, shadowOf(levels).getResultCode(), shadowOf(levels).getResultIntent());
        assertTrue(packs.isFinishing());
        shadowOf(menu).receiveResult(toPacks.intent, shadowOf(packs).getResultCode(), shadowOf(packs).getResultIntent());
        RingzActivity game = Screens.play(shadowOf(menu).getNextStartedActivity());
        GameTest.assertLevel(game, 2, 1);
    }

    @Test
    public void packRowsRecycleByTypeWhenTheListStartedEmpty() {
        LevelPackActivity packs = Screens.start(LevelPackActivity.class, new Intent());
        ListView list = packs.findViewById(R.id.level_pack_list);
        // The adapter is attached while it has no rows, before any data is set.
        LevelPackAdapter adapter = new LevelPackAdapter(packs);
        list.setAdapter(adapter);
        Vector<LevelPack> rows = Storage.getInstance(packs).getLevelPacks(false);
        rows.add(new LevelPack("Included packs", false));
        for (int i = 0; i < 2; i++) { // the header moves from the last row to the first
            adapter.setPacks(rows);
            adapter.notifyDataSetChanged();
            shadowOf(list).populateItems();
            // Moves the header from index 2 to index 0, so the second pass must rebuild the rows
            // with the header's type in a new position.
            rows.add(0, rows.remove(2));
        }
        assertEquals("Included packs", GameTest.text(list.getChildAt(0), R.id.level_pack_list_header_label));
        assertEquals("Beginner", GameTest.text(list.getChildAt(1), R.id.level_pack_list_item_label));
    }

    @Test
    public void levelRowsShowLocksAndBestScores() {
        // Level 1 of Beginner is solved in 4 moves, which saves 4 as its best score and unlocks
        // level 2. Level 3 stays locked.
        Level solved = new Level(1, true);
        solved.setLevelPackId(1);
        solved.setSavedMoveCount(4);
        Storage.getInstance(RuntimeEnvironment.getApplication()).unlockNextLevel(solved);

        // The level list reads its pack from the "levelpack" extra.
        LevelActivity levels = Screens.start(LevelActivity.class, new Intent().putExtra("levelpack", 1));
        View[] rows = rows(levels, R.id.levels_list, 3);
        assertEquals("4 moves", GameTest.text(rows[0], R.id.levels_list_item_best_value));
        assertEquals(R.drawable.level_unlocked, image(rows[1], R.id.levels_list_item_locked));
        assertEquals("no highscore yet", GameTest.text(rows[1], R.id.levels_list_item_best_value));
        assertTrue(rows[1].findViewById(R.id.levels_list_item_play).isEnabled());
        assertEquals(R.drawable.level_locked, image(rows[2], R.id.levels_list_item_locked));
        // A locked level hides its best score field and disables its play button.
        assertEquals(View.INVISIBLE, rows[2].findViewById(R.id.levels_list_item_best_value).getVisibility());
        assertFalse(rows[2].findViewById(R.id.levels_list_item_play).isEnabled());
    }

    @Test
    public void thePacksEndLeadsToAnotherPack() throws Exception {
        // Level 3 is the last of Beginner's three levels, and a slide, a turn and a slide back
        // solve it in 3 moves.
        RingzActivity game = GameTest.started(GameTest.level(1, 3));
        Screens.slide(game, 50);
        Screens.turn(game, (RingView) Screens.field(game, "innerRing"), 45, -90);
        Screens.slide(game, -50);
        Screens.idle(2500);
        game.findViewById(R.id.success_next_level_button).performClick();

        // Next level past the end of the pack opens the end-of-pack screen for a result, with
        // levelpack_id 1. The game has already moved back to level 1 of the pack.
        IntentForResult toEnd = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(1, toEnd.intent.getIntExtra("levelpack_id", -1));
        GameTest.assertLevel(game, 1, 1);
        NoMoreLevelsActivity end = Screens.start(NoMoreLevelsActivity.class, toEnd.intent);
        assertEquals("Level pack Beginner", GameTest.text(end, R.id.nolevels_level_pack_label));
        assertEquals("Your average in Beginner", GameTest.text(end, R.id.nolevels_average_performance_text));
        // Gives the meter needle's animation two seconds to settle.
        Screens.idle(2000);
        // level 3 solved in its 3 scramble moves: the average best is not above the average moves
        assertEquals(75f, Screens.needleAngle(end.findViewById(R.id.nolevels_meter_needle)), 0.01f);

        // Choose new pack opens the pack list for a result from the end screen.
        end.findViewById(R.id.nolevels_choose_new_pack).performClick();
        IntentForResult toPacks = shadowOf(end).getNextStartedActivityForResult();
        assertEquals(LevelPackActivity.class.getName(), toPacks.intent.getComponent().getClassName());
        // The picked level comes back under the same "levelid" and "levelpackid" keys that
        // MainMenuActivity reads.
        shadowOf(end).receiveResult(toPacks.intent, Activity.RESULT_OK,
                new Intent().putExtra("levelid", 2).putExtra("levelpackid", 2));
        assertTrue(end.isFinishing());
        // The game receives the end screen's result and loads level 2 of pack 2.
        shadowOf(game).receiveResult(toEnd.intent, shadowOf(end).getResultCode(), shadowOf(end).getResultIntent());
        Screens.idle(600);
        GameTest.assertLevel(game, 2, 2);
    }

    @Test
    public void playAgainKeepsTheFirstLevelOfThePack() throws Exception {
        // Pack 2 has only two levels, so asking for level 3 opens the end screen at once, without
        // any play.
        RingzActivity game = GameTest.started(GameTest.level(2, 3));
        IntentForResult toEnd = shadowOf(game).getNextStartedActivityForResult();
        NoMoreLevelsActivity end = Screens.start(NoMoreLevelsActivity.class, toEnd.intent);
        // Play pack again finishes the end screen, and the game stays on the first level of the
        // same pack.
        end.findViewById(R.id.nolevels_play_pack_again).performClick();
        assertTrue(end.isFinishing());
        shadowOf(game).receiveResult(toEnd.intent, shadowOf(end).getResultCode(), shadowOf(end).getResultIntent());
        GameTest.assertLevel(game, 2, 1);
    }

    @Test
    public void anUnknownPackShowsThePlaceholderAndPlaysPackOne() throws Exception {
        // An unknown pack id falls back to level 1 of pack 1, opens the end screen, and shows
        // "Unknown" as the pack name.
        RingzActivity game = GameTest.started(GameTest.level(99, 1));
        GameTest.assertLevel(game, 1, 1);
        NoMoreLevelsActivity end = Screens.start(NoMoreLevelsActivity.class, shadowOf(game).getNextStartedActivity());
        assertEquals("Level pack Unknown", GameTest.text(end, R.id.nolevels_level_pack_label));
        assertEquals("Your average in Unknown", GameTest.text(end, R.id.nolevels_average_performance_text));
    }

    /**
     * Has the list lay out its rows, then returns the first count of them. The final assert also
     * fails if the adapter holds more rows than expected.
     */
    private static View[] rows(Activity a, int listId, int count) {
        ListView list = a.findViewById(listId);
        shadowOf(list).populateItems();
        View[] rows = new View[count];
        for (int i = 0; i < count; i++) {
            rows[i] = list.getChildAt(i);
        }
        assertEquals(count, list.getAdapter().getCount());
        return rows;
    }

    /**
     * Returns the drawable resource id that the row's image was created from.
     */
    private static int image(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
