/*
 * Shows the levels of one level pack in a list, loading them from Storage by the pack number
 * passed in the launching intent.
 */
package org.brivinia.android.games.tk.ringz;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import org.brivinia.android.games.tk.ringz.model.LevelsAdapter;
import org.brivinia.android.games.tk.ringz.model.Storage;

public class LevelActivity extends Activity {
    private ListView listView;
    private LevelsAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pack number comes from the "levelpack" extra. An intent without it falls back to
        // pack 1.
        int levelPack = getIntent().getIntExtra("levelpack", 1);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.levels);

        listView = (ListView)findViewById(R.id.levels_list);
        adapter = new LevelsAdapter(this);
        // The adapter gets its levels before it is attached to the list, so the list has data on
        // its first draw.
        adapter.setLevels(Storage.getInstance(this).getLevels(levelPack));   
        listView.setAdapter(adapter);
    }
}
