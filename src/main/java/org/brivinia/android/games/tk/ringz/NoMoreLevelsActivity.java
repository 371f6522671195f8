/*
 * Ends a level pack: shows the pack name and swings a meter needle to a position scored from the
 * pack's average performance. The needle runs a chain of rotations, each started from the previous
 * one's end listener: an instant jump to the left stop, a swing right, a swing back, then a settle
 * on the score. One button closes the screen so the pack can be replayed. The other opens the pack
 * chooser and forwards its choice to this screen's caller.
 */
package org.brivinia.android.games.tk.ringz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import org.brivinia.android.games.tk.ringz.model.LevelPack;
import org.brivinia.android.games.tk.ringz.model.Storage;

public class NoMoreLevelsActivity extends Activity {
    private Animation successPageNeedleToZero;
    private Animation successPageNeedleAnimation_1;
    private Animation successPageNeedleAnimation_2;
    
    private ImageView successPageNeedle;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LevelPack pack = Storage.getInstance(this).getLevelPack(
                getIntent().getIntExtra("levelpack_id", 1));                

        // When Storage finds no pack for the id, a pack named Unknown with id -1 is built, so the
        // name and average lookups below never run on null.
        if (pack == null) {
            pack = new LevelPack(-1, "Unknown", 1);
        }
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.no_more_levels);
        
        TextView avgPerformanceText = (TextView)findViewById(R.id.nolevels_average_performance_text);
        // Both labels fill the {0} token of a string resource with the pack name. A resource
        // without that token is shown unchanged.
        avgPerformanceText.setText(getString(R.string.no_more_levels_average_performance_title).replace("{0}", pack.getName()));
        TextView levelPackLabel = (TextView)findViewById(R.id.nolevels_level_pack_label);
        levelPackLabel.setText(getString(R.string.named_level_pack).replace("{0}", pack.getName()));
        successPageNeedle = (ImageView)findViewById(R.id.nolevels_meter_needle);
        // Every needle rotation pivots at the horizontal centre and bottom edge of the image, so
        // the needle sweeps like a gauge. -75 is the left stop and 75 the right, a 150-degree arc.
        // Zero duration with fill-after parks the needle at -75 at once.
        successPageNeedleToZero = new RotateAnimation(0, -75, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        successPageNeedleToZero.setFillAfter(true);
        successPageNeedleToZero.setDuration(0);
        successPageNeedle.startAnimation(successPageNeedleToZero);
        
        successPageNeedleAnimation_1 = new RotateAnimation(-75, 45, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        successPageNeedleAnimation_1.setDuration(600);
        successPageNeedleAnimation_1.setFillAfter(true);
        successPageNeedleAnimation_1.setInterpolator(new AccelerateDecelerateInterpolator());
        // Chaining happens in the end listeners. This one starts the swing back, whose own
        // listener is attached further down, once the final animation exists.
        successPageNeedleAnimation_1.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                successPageNeedle.startAnimation(successPageNeedleAnimation_2);                
            }
        });
        
        successPageNeedleAnimation_2 = new RotateAnimation(45, -45, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        successPageNeedleAnimation_2.setInterpolator(new AccelerateDecelerateInterpolator());
        successPageNeedleAnimation_2.setDuration(600);
        successPageNeedleAnimation_2.setFillAfter(true);
        
        View playPackAgain = findViewById(R.id.nolevels_play_pack_again);
        playPackAgain.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Closes without setResult, so the caller receives the default cancelled result.
                finish();
            }
        });
        
        View choosePack = findViewById(R.id.nolevels_choose_new_pack);
        choosePack.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(v.getContext(), LevelPackActivity.class);
                startActivityForResult(intent, RingzActivity.RESULT_LEVELPACK_ACTIVITY);
            }
        });
        
        // Fills the pack's averages, which the needle angle below reads, so this call must stay
        // ahead of that calculation.
        Storage.getInstance(this).FillLevelPackAveragePerformance(pack);
        
        // The 150-degree arc covers four times the average move count. If the average best equals
        // the average moves, the score is 150, shown at 75 on the right stop. Each move of average
        // best above average moves costs degreePerMove. Once the gap reaches about four times
        // avgMoves, the clamp holds the score at 0, which is -75 on the left stop. A best below
        // the average would exceed 150 and is clamped to 150.
        float degreePerMove = 150 / (pack.getAvgMoves() * 4);
        float myDegree = 150 - degreePerMove * (pack.getAvgBest() - pack.getAvgMoves());
        myDegree = Math.min(150, myDegree);
        myDegree = Math.max(0.0f, myDegree);
        myDegree += -75.0f;
        // Starts at -45, where the swing back ends, so the needle moves on without a jump.
        final Animation toCorrect = new RotateAnimation(-45, myDegree, 
                Animation.RELATIVE_TO_SELF, 0.5f, 
                Animation.RELATIVE_TO_SELF, 1.0f);
        toCorrect.setFillAfter(true);
        toCorrect.setDuration(400);
        toCorrect.setInterpolator(new AccelerateDecelerateInterpolator());
        successPageNeedleAnimation_2.setAnimationListener(new AnimationListener() {
            public void onAnimationStart(Animation animation) {}
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationEnd(Animation animation) {
                successPageNeedle.startAnimation(toCorrect);                
            }
        });

        // Only the first swing is started here; the later ones follow through the end listeners.
        successPageNeedle.startAnimation(successPageNeedleAnimation_1);
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {        
        // A result from the pack chooser is forwarded as RESULT_OK, and this screen closes.
        if (resultCode == RESULT_CANCELED) {
            // a cancelled chooser leaves this screen open
        } else if (requestCode == RingzActivity.RESULT_LEVELPACK_ACTIVITY) {
            setResult(Activity.RESULT_OK, data);
            finish();
        }
    }            
}
