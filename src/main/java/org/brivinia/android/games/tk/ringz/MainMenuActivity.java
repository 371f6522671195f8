package org.brivinia.android.games.tk.ringz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import org.brivinia.android.games.tk.ringz.model.Level;
import org.brivinia.android.games.tk.ringz.model.Storage;

/**
 * The start screen: play the last level played, choose a level from the packs, or read the help.
 */
public class MainMenuActivity extends Activity {
    /**
     * Request code for the pack chooser, whose result carries the chosen level.
     */
    public static final int RESULT_LEVELPACK_ACTIVITY = 3944575;

    private TextView lastLevelLabel;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_menu);

        lastLevelLabel = (TextView)findViewById(R.id.main_menu_play_level_label);
        findViewById(R.id.main_menu_play).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Level last = Storage.getInstance(MainMenuActivity.this).getLastLevelPlayed();
                startLevel(last.getId(), last.getLevelPackId());
            }
        });
        findViewById(R.id.main_menu_show_levels).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), LevelPackActivity.class);
                startActivityForResult(intent, RESULT_LEVELPACK_ACTIVITY);
            }
        });
        findViewById(R.id.main_menu_show_help).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), HelpActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The label is refreshed each time the menu shows, since a game played meanwhile changes it.
     */
    protected void onResume() {
        super.onResume();
        Level last = Storage.getInstance(this).getLastLevelPlayed();
        lastLevelLabel.setText(getString(R.string.last_level_played_text)
                .replace("{0}", "" + last.getId()).replace("{1}", last.getLevelPackName()));
    }

    private void startLevel(int levelId, int levelPackId) {
        Intent intent = new Intent();
        intent.setClass(this, RingzActivity.class);
        intent.putExtra("level_id", levelId);
        intent.putExtra("levelpack_id", levelPackId);
        startActivity(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The chosen level comes back under "levelid" and "levelpackid", as LevelsAdapter sets it.
        if (resultCode == Activity.RESULT_OK && requestCode == RESULT_LEVELPACK_ACTIVITY) {
            startLevel(data.getIntExtra("levelid", 1), data.getIntExtra("levelpackid", 1));
        }
    }
}
