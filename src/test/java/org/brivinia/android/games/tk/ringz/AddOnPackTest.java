/*
 * Plays another app's part against RingzLevelContentProvider. Every record goes in through insert
 * on CONTENT_URI, and its "type" key picks what it is: a pack, a ball, a disk, a level, or a pack
 * delete. A stored insert returns CONTENT_URI and a rejected one returns null. After the inserts,
 * the first test checks the tables, plays the new level from the main menu to the success page,
 * then deletes the pack. The second test sends inserts that lack a name or image and checks that
 * nothing was stored.
 */
package org.brivinia.android.games.tk.ringz;

import static org.brivinia.android.games.tk.ringz.model.RingzLevelContentProvider.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

import org.brivinia.android.games.tk.ringz.model.Level;
import org.brivinia.android.games.tk.ringz.model.LevelPack;
import org.brivinia.android.games.tk.ringz.model.Storage;
import org.brivinia.android.games.tk.ringz.views.RingView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Another app installs, plays and removes a level pack through the provider. */
@RunWith(RobolectricTestRunner.class)
public class AddOnPackTest {
    private ContentResolver resolver;

    @Before
    public void setUp() throws Exception {
        Screens.freshInstall();
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void packInstallsPlaysAndIsDeleted() throws Exception {
        // Each insert returns the provider's base URI itself, not a URI for the new row.
        assertEquals(CONTENT_URI, resolver.insert(CONTENT_URI, pack("Add-on pack")));
        assertEquals(CONTENT_URI, resolver.insert(CONTENT_URI, ball(10, image("ball_10"))));
        assertEquals(CONTENT_URI, resolver.insert(CONTENT_URI, ball(11, image("ball_11"))));
        assertEquals(CONTENT_URI, resolver.insert(CONTENT_URI, disk(image("inner_ring"))));
        ContentValues level = values("type", TYPE_LEVEL);
        // The level arrives as a complete SQL statement. Its ring values use ball ids 10 and 11,
        // and its disk_id 5 and levelpack_id 7 match the ball, disk and pack inserted just above.
        level.put(LEVEL_INSERT_STATEMENT, "insert into levels (level_id, levelpack_id, outer_ring, middle_ring, inner_ring,"
                + " moves, unlocked, disk_id, default_ball, pattern_preview) values (1, 7, '10,10,11,10,10,11,10,10,11,10,10,11',"
                + " '11,10,11,10,11,10,11,10', '10,11,11,11,10', 'ROTATE_3:90', 1, 5, 10, ?)");
        // The single ? in the statement stands at pattern_preview, and these bytes go with it
        // under LEVEL_PATTERN_PREVIEW.
        level.put(LEVEL_PATTERN_PREVIEW, image("ball_11"));
        assertEquals(CONTENT_URI, resolver.insert(CONTENT_URI, level));

        // Counting through the query URIs shows that each table got its row: one pack, both balls
        // with ids 10 and up, and the disk.
        assertEquals(1, count(LEVEL_PACKS_URI, "levelpack_id=7"));
        assertEquals(2, count(BALLS_URI, "ball_id>=10"));
        assertEquals(1, count(DISK_URI, "disk_id=5"));

        MainMenuActivity menu = Screens.start(MainMenuActivity.class, new Intent());
        // After the inserts, the menu reports the add-on level as last played, so pressing Play
        // below starts pack 7 and not a shipped pack.
        assertEquals("Last played: Add-on pack, level 1", GameTest.text(menu, R.id.main_menu_play_level_label));
        menu.findViewById(R.id.main_menu_play).performClick();
        RingzActivity game = Screens.play(shadowOf(menu).getNextStartedActivity());
        Screens.dismissPreview(game);
        Level played = Screens.field(game, "currentLevel");
        RingView inner = Screens.field(game, "innerRing");
        assertEquals(7, played.getLevelPackId());
        // The inner ring takes its background from the inserted disk, through the level's
        // getInnerRingBg.
        assertSame(played.getInnerRingBg(), inner.getDrawable());
        assertEquals(30, inner.getCurrentBallAt(0).getDrawable().getIntrinsicWidth()); // an add-on ball
        // A single turn of the inner ring from 45 to -90 degrees solves this level, and the
        // success page is visible after 2.5 seconds.
        Screens.turn(game, inner, 45, -90);
        Screens.idle(2500);
        assertEquals(View.VISIBLE, game.findViewById(R.id.success_page).getVisibility());

        // Deleting also goes through insert; only the type and the pack id are needed.
        ContentValues delete = values("type", TYPE_LEVEL_PACK_DELETE);
        delete.put(LEVEL_PACK_ID, 7);
        assertEquals(CONTENT_URI, resolver.insert(CONTENT_URI, delete));
        assertEquals(0, count(LEVEL_PACKS_URI, "levelpack_id=7"));
        LevelPack gone = new LevelPack(7, "Add-on pack", 3);
        Storage.getInstance(game).FillLevelPackAveragePerformance(gone);
        assertEquals(0f, gone.getAvgMoves(), 0f); // no level of the pack is left
    }

    @Test
    public void insertsWithoutNameOrImageStoreNothing() throws Exception {
        // Each of these inserts is missing a required value: the pack has no name, the ball no
        // icon, the disk no inner ring image. Each returns null, and the count after it shows no
        // row was written.
        assertNull(resolver.insert(CONTENT_URI, pack(null)));
        assertEquals(0, count(LEVEL_PACKS_URI, "levelpack_id=7"));
        assertNull(resolver.insert(CONTENT_URI, ball(12, null)));
        assertEquals(0, count(BALLS_URI, "ball_id=12"));
        assertNull(resolver.insert(CONTENT_URI, disk(null)));
        assertEquals(0, count(DISK_URI, "disk_id=5"));
    }

    /**
     * Counts the rows that a selection matches on one of the provider's query URIs, and closes the
     * cursor in a finally block even if getCount throws.
     */
    private int count(Uri uri, String selection) {
        Cursor c = resolver.query(uri, null, selection, null, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static ContentValues values(String key, String value) {
        ContentValues v = new ContentValues();
        v.put(key, value);
        return v;
    }

    /**
     * Pack 7 with difficulty 3 and one level. The name is a parameter so the second test can pass
     * null.
     */
    private static ContentValues pack(String name) {
        ContentValues v = values("type", TYPE_LEVEL_PACK);
        v.put(LEVEL_PACK_ID, 7);
        v.put(LEVEL_PACK_DIFICULTY, 3);
        v.put(LEVEL_PACK_NAME, name);
        v.put(LEVEL_PACK_DESCRIPTION, "Made by another app");
        v.put(LEVEL_PACK_LEVELS, 1);
        v.put(LEVEL_PACK_CONTENT_URI, "content://org.example.ringpack");
        return v;
    }

    /**
     * The image may be null, which the second test uses to check that a ball without an icon is
     * rejected.
     */
    private static ContentValues ball(int id, byte[] image) {
        ContentValues v = values("type", TYPE_BALL);
        v.put(BALL_ID, id);
        v.put(BALL_ICON, image);
        return v;
    }

    /**
     * Every disk image is fixed except the inner ring background, which the second test leaves
     * null.
     */
    private static ContentValues disk(byte[] innerRing) throws IOException {
        ContentValues v = values("type", TYPE_DISK);
        v.put(DISK_ID, 5);
        v.put(DISK_ICON_BG_COLOR, 0xFF102027);
        v.put(DISK_ICON_RING_BG, image("ring_background"));
        v.put(DISK_ICON_BG_IMG, image("background"));
        v.put(DISK_ICON_INNER_RING_BG, innerRing);
        v.put(DISK_ICON_MIDDLE_RING_BG, image("middle_ring"));
        v.put(DISK_ICON_OUTER_RING_BG, image("outer_ring"));
        v.put(DISK_ICON_OUTER_RING_LOCKED_BG, image("outer_ring_locked"));
        v.put(DISK_ICON_SLIDER, image("slider"));
        return v;
    }

    /**
     * Reads a PNG fixture from the test classpath under /addon/; try-with-resources closes the
     * stream.
     */
    private static byte[] image(String name) throws IOException {
        try (InputStream in = AddOnPackTest.class.getResourceAsStream("/addon/" + name + ".png")) {
            return in.readAllBytes();
        }
    }
}
