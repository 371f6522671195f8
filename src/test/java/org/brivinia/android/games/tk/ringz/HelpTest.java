/*
 * Walks HelpActivity through its five pages. IMAGES and TEXTS are parallel arrays, indexed by page
 * number minus 1, and assertPage checks both against the shown page. The tests check when the
 * previous button shows, that the next button's background changes on the last page, that the back
 * key goes back a page, and that next on page 5 or back on page 1 closes the screen.
 */
package org.brivinia.android.games.tk.ringz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    private static final int[] IMAGES = {R.drawable.help_image_1, R.drawable.help_image_2,
            R.drawable.help_image_3, R.drawable.help_image_4, R.drawable.help_image_5};
    private static final int[] TEXTS = {R.string.help_text_1, R.string.help_text_2,
            R.string.help_text_3, R.string.help_text_4, R.string.help_text_5};

    @Before
    public void setUp() throws Exception {
        Screens.freshInstall();
    }

    @Test
    public void pagesForwardToTheEndAndBack() {
        MainMenuActivity menu = Screens.start(MainMenuActivity.class, new Intent());
        menu.findViewById(R.id.main_menu_show_help).performClick();
        HelpActivity help = Screens.follow(menu, HelpActivity.class);
        View next = help.findViewById(R.id.help_next);
        View prev = help.findViewById(R.id.help_prev);
        assertPage(help, 1);
        // The previous button is hidden only on page 1.
        assertEquals(View.GONE, prev.getVisibility());

        for (int page = 2; page <= 5; page++) {
            next.performClick();
            assertPage(help, page);
            assertEquals(View.VISIBLE, prev.getVisibility());
        }
        // On page 5 the next button takes the home button's look, since pressing it there closes
        // the help.
        assertEquals(R.drawable.home_text_button_selector, shadowOf(next.getBackground()).getCreatedFromResId());

        prev.performClick();
        assertPage(help, 4);
        // Leaving the last page gives the next button its normal background again.
        assertEquals(R.drawable.next_button_selector, shadowOf(next.getBackground()).getCreatedFromResId());
        // Back goes to the previous page, from 4 to 3, and does not finish the activity.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertPage(help, 3);
        assertFalse(help.isFinishing());

        // From page 3, two clicks reach page 5 and the third closes the help.
        next.performClick();
        next.performClick();
        next.performClick(); // on page 5 next closes
        assertTrue(help.isFinishing());
    }

    @Test
    public void backOnTheFirstPageClosesTheHelp() {
        HelpActivity help = Screens.start(HelpActivity.class, new Intent());
        help.findViewById(R.id.help_next).performClick();
        help.findViewById(R.id.help_prev).performClick();
        assertPage(help, 1);
        assertEquals(View.GONE, help.findViewById(R.id.help_prev).getVisibility());
        // On page 1, a full back press, down then up, closes the help.
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        help.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(help.isFinishing());
    }

    private static void assertPage(HelpActivity help, int page) {
        ImageView image = help.findViewById(R.id.help_image);
        assertEquals(IMAGES[page - 1], shadowOf(image.getDrawable()).getCreatedFromResId());
        assertEquals(help.getString(TEXTS[page - 1]), GameTest.text(help, R.id.help_text));
    }
}
