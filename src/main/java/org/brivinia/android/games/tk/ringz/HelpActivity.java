/*
 * Walks the user through five help pages, each an image with a text, using next and previous
 * buttons and the back key. The current page lives in the stage field. The next handler raises it
 * and goToPrevious lowers it, so each branch must change the image, text and stage together. Going
 * forward from the fifth page, or back from the first, closes the screen. On the last page the
 * next button takes a different background.
 */
package org.brivinia.android.games.tk.ringz;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class HelpActivity extends Activity {
    /**
     * Current help page, from 1 to 5. Every branch below updates the shown image and text together
     * with this value.
     */
    private int stage = 1;
    private ImageView helpImage;
    private TextView helpText;
    private Button next;
    private Button prev;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title-bar request has to come before setContentView, because Android rejects window
        // features once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.help);

        helpImage = (ImageView)findViewById(R.id.help_image);
        helpText = (TextView)findViewById(R.id.help_text);

        next = (Button)findViewById(R.id.help_next);
        // The handler reads prev, which is assigned further down. This works because clicks only
        // arrive after onCreate has returned.
        next.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (stage == 1) {
                    // Second stage help
                    prev.setVisibility(View.VISIBLE);
                    helpImage.setImageResource(R.drawable.help_image_2);
                    helpText.setText(getString(R.string.help_text_2));
                    stage++;
                } else if (stage == 2) {
                    // Third stage
                    helpImage.setImageResource(R.drawable.help_image_3);
                    helpText.setText(getString(R.string.help_text_3));
                    stage++;
                } else if (stage == 3) {
                    // Fourth stage
                    helpImage.setImageResource(R.drawable.help_image_4);
                    helpText.setText(getString(R.string.help_text_4));
                    stage++;
                } else if (stage == 4) {
                    // Fifth stage
                    helpImage.setImageResource(R.drawable.help_image_5);
                    helpText.setText(getString(R.string.help_text_5));
                    // On the fifth page the next button switches background, and the next press
                    // finishes the activity instead of advancing. Going back from stage 5 restores
                    // the normal selector.
                    next.setBackgroundResource(R.drawable.home_text_button_selector);
                    stage++;
                } else if (stage == 5) {
                    finish();
                }
            }
        });

        prev = (Button)findViewById(R.id.help_prev);
        prev.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                goToPrevious();
            }
        });
    }

    /**
     * Go to previous help page
     */
    private void goToPrevious() {
        // Mirror of the next handler: each branch shows the page before the current one. Leaving
        // page 2 hides prev again, and leaving page 5 restores the next button background.
        if (stage == 2) {
            prev.setVisibility(View.GONE);
            helpImage.setImageResource(R.drawable.help_image_1);
            helpText.setText(getString(R.string.help_text_1));
            stage--;
        } else if (stage == 3) {
            helpImage.setImageResource(R.drawable.help_image_2);
            helpText.setText(getString(R.string.help_text_2));
            stage--;
        } else if (stage == 4) {
            helpImage.setImageResource(R.drawable.help_image_3);
            helpText.setText(getString(R.string.help_text_3));
            stage--;
        } else if (stage == 5) {
            helpImage.setImageResource(R.drawable.help_image_4);
            helpText.setText(getString(R.string.help_text_4));
            next.setBackgroundResource(R.drawable.next_button_selector);
            stage--;
        } else if (stage == 1) {
            finish();
        }
    }

    public boolean dispatchKeyEvent(KeyEvent event) { 
        boolean result;
        // Only a back key-down is taken over, and only past page 1, so back steps through pages
        // like prev does. On page 1 the event goes to the default handling, which closes the
        // activity. Returning true marks the event as consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && stage > 1) {
            goToPrevious();
            result = true;
        } else {
            result = super.dispatchKeyEvent(event);
        }
        return result; 
    }
}
