/*
 * Lists the level packs the player can choose from, with a heading entry first and the stored
 * packs after it. It also relays results. When a child screen started with the
 * RESULT_LEVEL_ACTIVITY request code returns anything but cancelled, its data is passed up as
 * RESULT_OK and this screen closes, so the choice travels back through the chain of callers.
 */
package org.brivinia.android.games.tk.ringz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.util.Vector;

import org.brivinia.android.games.tk.ringz.model.LevelPack;
import org.brivinia.android.games.tk.ringz.model.LevelPackAdapter;
import org.brivinia.android.games.tk.ringz.model.Storage;

public class LevelPackActivity extends Activity implements OnItemClickListener {
    /**
     * Used as a request code, not a result code: onActivityResult compares requestCode against it.
     */
    public static final int RESULT_LEVEL_ACTIVITY = 943944;

    private ListView listView;
    private LevelPackAdapter adapter;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.level_packs);
        
        listView = (ListView)findViewById(R.id.level_pack_list);
        adapter = new LevelPackAdapter(this);
        Vector<LevelPack> packs = new Vector<LevelPack>();
        // The entry built from the included_packs string goes first, so it heads the list. The
        // packs from Storage follow in the order Storage returns them.
        packs.add(new LevelPack(getString(R.string.included_packs), false));
        packs.addAll(Storage.getInstance(LevelPackActivity.this).getLevelPacks(false));
        adapter.setPacks(packs);   
        listView.setAdapter(adapter);        
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.getItem(position);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // A result from the level screen is forwarded as RESULT_OK, and this screen closes so the
        // choice reaches its own caller.
        if (resultCode == RESULT_CANCELED) {
            // a cancelled child leaves this screen open
        } else if (requestCode == RESULT_LEVEL_ACTIVITY) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }
}
