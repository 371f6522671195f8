/*
 * Checks how Storage handles its database file. The first Storage.getInstance creates ringz.db
 * from the shipped asset, and that gives two packs whose levels load fully. Progress written
 * through unlockNextLevel is still there after a later Screens.freshInstall and a new getInstance.
 */
package org.brivinia.android.games.tk.ringz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Vector;

import org.brivinia.android.games.tk.ringz.model.Level;
import org.brivinia.android.games.tk.ringz.model.LevelPack;
import org.brivinia.android.games.tk.ringz.model.Storage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        Screens.freshInstall();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void freshInstallCreatesTheLevelsFromTheAsset() {
        // The file exists only after getInstance, so creating the Storage is what builds the
        // database.
        assertFalse(ctx.getDatabasePath("ringz.db").exists());
        Storage storage = Storage.getInstance(ctx);
        assertTrue(ctx.getDatabasePath("ringz.db").exists());

        // With false, the result holds only the two pack rows, Beginner first, with no header
        // rows.
        Vector<LevelPack> packs = storage.getLevelPacks(false);
        assertEquals(2, packs.size());
        assertEquals("Beginner", packs.get(0).getName());
        assertEquals(1, packs.get(0).getDifficulty());
        assertEquals(3, packs.get(0).getLevels());
        assertEquals("Advanced", packs.get(1).getName());
        assertEquals(2, packs.get(1).getDifficulty());
        assertEquals(2, packs.get(1).getLevels());

        // The pack id must be set before fillLevel, because a level id alone does not pick the
        // row.
        Level level = new Level(3, false);
        level.setLevelPackId(1);
        assertTrue(storage.fillLevel(level, -1));
        assertTrue(level.isLoaded());
        assertEquals(12, level.getRing(Level.OUTER_RING).size());
        assertEquals(8, level.getRing(Level.MIDDLE_RING).size());
        assertEquals(4, level.getRing(Level.INNER_RING).size());
        assertEquals(3, level.getMoves().length);
        // Level 3 of Beginner is locked on a new database.
        assertFalse(level.isUnlocked());
        assertEquals("Beginner", level.getLevelPackName());
        // fillLevel also records the level as last played, so the menu's Play button would now
        // start level 3.
        assertEquals(3, storage.getLastLevelPlayed().getId());
    }

    @Test
    public void theDatabaseIsCreatedOnceAndKeepsProgress() throws Exception {
        // Solving level 1 of pack 2 in 7 moves should save 7 as its best score and unlock level 2.
        Level level = new Level(1, true);
        level.setLevelPackId(2);
        level.setSavedMoveCount(7);
        Storage.getInstance(ctx).unlockNextLevel(level);

        Screens.freshInstall(); // a new start of the app opens the same file
        Vector<Level> levels = Storage.getInstance(ctx).getLevels(2);
        assertEquals(7, levels.get(0).getBestScore());
        assertTrue(levels.get(1).isUnlocked());
    }
}
