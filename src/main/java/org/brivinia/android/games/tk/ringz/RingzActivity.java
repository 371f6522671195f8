/*
 * Runs one puzzle screen in which three concentric rings of balls and a vertical seven-ball column
 * are moved until a level's pattern is rebuilt. onCreate builds the rings, animations and
 * listeners, then defers the first loadLevel to the first draw. loadLevel has Storage fill a
 * Level, snapshots the solved layout as the preview, and scrambles it by replaying the level's
 * move list. Touches on the slider handle lock the rings, shift ball types along the column in
 * sliderHandleReleased, and animate the strip to one of three stops, after which the level is
 * asked whether it is complete. The Level calls levelCompleted back, which shows the success page
 * and its needle swing. The fields sliderPosition, sliderRealBalls, outsideBallType and
 * sliderIsMoving carry the column state between these steps and must change together.
 */
package org.brivinia.android.games.tk.ringz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.brivinia.android.games.tk.ringz.model.Level;
import org.brivinia.android.games.tk.ringz.model.Storage;
import org.brivinia.android.games.tk.ringz.views.Ball;
import org.brivinia.android.games.tk.ringz.views.RingView;

/**
 * Owns the ring views, the sliding column strip and the success page for the level held in
 * currentLevel, and is that level's completion listener, registered in loadLevel.
 */
public class RingzActivity 
	extends Activity 
	implements LevelCompletedListener {

	/**
	 * Request code for NoMoreLevelsActivity, checked in onActivityResult. NoMoreLevelsActivity
	 * opens the pack chooser with it in turn.
	 */
	public static final int RESULT_LEVELPACK_ACTIVITY = 4944575;
	
	/**
	 * Slider stops as top-margin offsets in pixels. sliderPosition is always one of these two
	 * values or 0.
	 */
	private static final int SLIDER_UP = -45;
	private static final int SLIDER_DOWN = 45; 
	
	/**
	 * Concentric ring views built in onCreate; each holds its own Ball views and rotation, and the
	 * column reads balls at fixed indexes from them.
	 */
	private RingView innerRing, middleRing, outerRing;

	/**
	 * Ball drawn at the middle of the rings; it is column position 3 and is handed to each new
	 * level in loadLevel.
	 */
	private Ball centerBall;
	/**
	 * Static images on the sliding strip, one per column position 0 to 6; they stand in for the
	 * real balls while the strip moves, because the real balls stay on the rings.
	 */
	private ImageView[] sliderBalls = new ImageView[7];
	/**
	 * Current stop of the strip. It changes only when an animation or a simulated move finishes,
	 * and it decides which type shift a release performs.
	 */
	private int sliderPosition = 0;
	/**
	 * Column balls gathered on a handle press, index 0 at the top (outer ring ball 6) down to
	 * index 6 at the bottom (outer ring ball 0). Null means no gathered column; it is set to null
	 * again once the strip settles at an off-centre stop.
	 */
	private Ball[] sliderRealBalls;
	/**
	 * Type of the ball pushed off an end of the column by the last shift away from centre; the
	 * shift back to centre writes it in at that same end.
	 */
	private int outsideBallType = 0;
	/**
	 * True from a release or a programmatic move until the strip settles and its 20 ms follow-up
	 * runs; while true, touches on the handle are ignored.
	 */
	private boolean sliderIsMoving = false;
	/**
	 * Level now being played; every loadLevel replaces it, so listeners read this field when they
	 * run rather than keeping the level they saw when created.
	 */
	private Level currentLevel;
	/**
	 * ringsArea holds the rings and centre ball; shouldLookLikeHolder shows, at child index 0, a
	 * snapshot of the solved board over the play area.
	 */
	private FrameLayout ringsArea, shouldLookLikeHolder;
	private LinearLayout sliderView, sliderBallHolder;
	private Button sliderHandle, homeButton;
	private RelativeLayout successPage;
	/**
	 * Success-page digit fields for the move count, filled in the start callback of
	 * successPageFadeIn.
	 */
	private TextView resultCountOne, resultCountTen, resultCountHundred, moveCountView, levelLabel;
	private ImageButton showResult;
	private Animation resultFadeOut, resultFadeIn, successPageFadeIn, successPageFadeOut;
	/**
	 * Needle rotations chained by listeners: jump to -75, swing to 45, swing back to -45;
	 * animateSuccessPageNeedle then adds the last swing to the score angle.
	 */
	private Animation successPageNeedleToZero, successPageNeedleAnimation_1, successPageNeedleAnimation_2;
	private ImageView successPageNeedle;
	private View rootView;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before setContentView, so the title bar is removed and
        // full screen set before the layout is inflated.
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
        		WindowManager.LayoutParams.FLAG_FULLSCREEN);   
        setContentView(R.layout.ringz);

        rootView = findViewById(R.id.root_view);
        
        successPage = (RelativeLayout)findViewById(R.id.success_page);
        resultCountOne = (TextView)successPage.findViewById(R.id.result_count_one);
        resultCountTen =  (TextView)successPage.findViewById(R.id.result_count_ten);
        resultCountHundred =  (TextView)successPage.findViewById(R.id.result_count_hundred);
        // Returning true consumes every touch on the success page, so taps do not reach the board
        // or buttons beneath it.
        successPage.setOnTouchListener(new OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
        successPageNeedle = (ImageView)successPage.findViewById(R.id.sucess_meter_needle);
        successPageFadeIn = new AlphaAnimation(0.0f, 1.0f);
        successPageFadeIn.setDuration(800);
        successPageFadeIn.setInterpolator(new DecelerateInterpolator());
        // The fade-in start prepares the page: the needle snaps to its zero angle, the digits are
        // filled and the buttons behind the page are hidden; the needle swing waits until the fade
        // ends.
        successPageFadeIn.setAnimationListener(new AnimationListener() {
        	public void onAnimationStart(Animation animation) {
        		successPageNeedle.clearAnimation();
        		successPageNeedle.startAnimation(successPageNeedleToZero);
        		
        		// split the move count into hundreds, tens and ones
        		int result = currentLevel.getMoveCount();
        		// Example: 237 moves gives hundreds 2, leaving 37, then tens 3 and ones 7. Counts
        		// above 999 put more than one digit in the hundreds field, so 1234 shows 12, 3 and
        		// 4.
        		int temp = currentLevel.getMoveCount() /100;
        		resultCountHundred.setText("" +  temp);
        		result -= (temp * 100);
        		temp = result /10;
        		resultCountTen.setText("" + temp);
        		result -= (temp * 10);
        		resultCountOne.setText("" + result);
        		
        		successPage.setVisibility(View.VISIBLE);
        		showResult.setVisibility(View.INVISIBLE);
        		homeButton.setVisibility(View.INVISIBLE);
        	}
        	public void onAnimationRepeat(Animation animation) {}
        	public void onAnimationEnd(Animation animation) {
        		animateSuccessPageNeedle();
        	}
        });
        successPageFadeOut = new AlphaAnimation(1.0f, 0.0f);
        successPageFadeOut.setDuration(800);
        successPageFadeOut.setInterpolator(new AccelerateInterpolator());
        successPageFadeOut.setAnimationListener(new AnimationListener() {
        	public void onAnimationStart(Animation animation) {}
        	public void onAnimationRepeat(Animation animation) {}
        	public void onAnimationEnd(Animation animation) {
        		// Removing the page from layout at the end of the fade matters because
        		// dispatchKeyEvent and onSaveInstanceState both test its visibility.
        		successPage.setVisibility(View.GONE);
        	}
        });
        
        
        // A zero-length rotation with fill-after leaves the needle at -75 before the swing starts;
        // every needle rotation pivots at the horizontal centre and bottom edge of the needle
        // image.
        successPageNeedleToZero = new RotateAnimation(0, -75, 
        		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        successPageNeedleToZero.setFillAfter(true);
        successPageNeedleToZero.setDuration(0);
        
        successPageNeedleAnimation_1 = new RotateAnimation(-75, 45, 
        		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        successPageNeedleAnimation_1.setDuration(600);
        successPageNeedleAnimation_1.setFillAfter(true);
        successPageNeedleAnimation_1.setInterpolator(new AccelerateDecelerateInterpolator());
        successPageNeedleAnimation_1.setAnimationListener(new AnimationListener() {
        	// The first swing starts the second when it ends; the listener that starts the final
        	// swing is put on the second one by animateSuccessPageNeedle.
        	public void onAnimationEnd(Animation animation) {successPageNeedle.startAnimation(successPageNeedleAnimation_2);}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
        });
        
        successPageNeedleAnimation_2 = new RotateAnimation(45, -45, 
        		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
        successPageNeedleAnimation_2.setInterpolator(new AccelerateDecelerateInterpolator());
        successPageNeedleAnimation_2.setDuration(600);
        successPageNeedleAnimation_2.setFillAfter(true);
        
        Button b = (Button)successPage.findViewById(R.id.success_next_level_button);
        b.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Loads the next id in the same pack before fading the page out; if the pack has
				// no such level, loadLevel opens the no-more-levels screen instead.
				loadLevel(currentLevel.getId() + 1, currentLevel.getLevelPackId(), null);
				successPage.startAnimation(successPageFadeOut);
			}
		});
        
        ringsArea = (FrameLayout)findViewById(R.id.rings_area);
        moveCountView = (TextView)findViewById(R.id.moves_count);
        levelLabel = (TextView)findViewById(R.id.level_label);
        
        // Type 0 is only a starting value; loadLevel copies the real type from each level.
        centerBall = new Ball(this, 0);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        centerBall.setLayoutParams(lp);
        // Added first, so in the FrameLayout the rings, added after it, are drawn above it.
        ringsArea.addView(centerBall);

        resultFadeOut = new AlphaAnimation(1.0f, 0.0f);
        resultFadeOut.setDuration(500);
        resultFadeOut.setInterpolator(new AccelerateInterpolator());
        resultFadeOut.setAnimationListener(new AnimationListener() {
        	public void onAnimationStart(Animation animation) {
				// Hiding the preview starts the intro spin only once per level: the playing flag
				// is set here, and a restored level is already marked playing, so later dismissals
				// skip it.
				if (!currentLevel.isPlaying()) {
					animateLevelBegin();
					currentLevel.setPlaying(true);
				}
        	}
        	public void onAnimationRepeat(Animation animation) {}
        	public void onAnimationEnd(Animation animation) {
        		// The slider and buttons come back only when the fade ends, so the column cannot
        		// be moved while the preview still covers the board.
        		shouldLookLikeHolder.setVisibility(View.GONE);
        		sliderView.setVisibility(View.VISIBLE);
        		showResult.setVisibility(View.VISIBLE);
        		homeButton.setVisibility(View.VISIBLE);
        	}
        });

        resultFadeIn = new AlphaAnimation(0.0f, 1.0f);
        resultFadeIn.setDuration(500);
        resultFadeIn.setInterpolator(new DecelerateInterpolator());
        resultFadeIn.setAnimationListener(new AnimationListener() {
        	public void onAnimationStart(Animation animation) {
        		// The holder is made visible when the fade starts because the previous fade-out
        		// left it GONE, and a gone view is not drawn.
        		shouldLookLikeHolder.setVisibility(View.VISIBLE);
        	}
        	public void onAnimationRepeat(Animation animation) {}
        	public void onAnimationEnd(Animation animation) {}
        });
        
        
        // Backdrop image inside ringsArea; loadLevel swaps its background when a level carries its
        // own skin.
        ringsBackground = (ImageView)ringsArea.findViewById(R.id.rings_background);
        innerRing  = new RingView(this, "innerRing");

        innerRing.setImageResource(R.drawable.inner_ring);
        lp = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        innerRing.setLayoutParams(lp);
        // Each ring's outer radius is half its drawable's height and the next ring's inner radius
        // is that same value, so the three bands meet without gap or overlap, starting at 26 from
        // the centre.
        innerRing.setInnerRadius(26);
        innerRing.setOuterRadius(innerRing.getDrawable().getIntrinsicHeight() / 2);
        ringsArea.addView(innerRing);
        
        middleRing = new RingView(this, "middleRing");
        middleRing.setImageResource(R.drawable.middle_ring);
        lp = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        middleRing.setLayoutParams(lp);
        middleRing.setInnerRadius(innerRing.getOuterRadius());
        middleRing.setOuterRadius(middleRing.getDrawable().getIntrinsicHeight() / 2);
        ringsArea.addView(middleRing);
        
        outerRing = new RingView(this, "outerRing");
        outerRing.setImageResource(R.drawable.outer_ring);
        lp = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER;
        outerRing.setLayoutParams(lp);
        outerRing.setInnerRadius(middleRing.getOuterRadius());
        outerRing.setOuterRadius(outerRing.getDrawable().getIntrinsicHeight() / 2);
        ringsArea.addView(outerRing);

        final int levelId, levelPackId;
        // A recreated activity takes its ids from the saved bundle, a fresh one from the launching
        // intent, with level 1 of pack 1 as the default.
        if (savedInstanceState != null) {
        	levelId = savedInstanceState.getInt("level_id");
        	levelPackId = savedInstanceState.getInt("levelpack_id");	
        } else {
        	levelId = getIntent().getIntExtra("level_id", 1);
        	levelPackId = getIntent().getIntExtra("levelpack_id", 1);	
        }
        
        // loads the level on first draw, once the ring area has been laid out
        View v = new View(this) {
			protected void onDraw(Canvas c) {
				// Removing itself before loading keeps this to one load; the saved bundle is
				// passed on so loadLevel restores state instead of scrambling.
				ringsArea.removeView(this);
				loadLevel(levelId, levelPackId, savedInstanceState);
			}
        };
        ringsArea.addView(v);
        
        
        
        sliderView = (LinearLayout)findViewById(R.id.slider);
        sliderBallHolder = (LinearLayout)sliderView.findViewById(R.id.slider_ball_holder);
        sliderHandle = (Button)sliderView.findViewById(R.id.slider_handle);
        // Drives the column by hand: a press locks the rings and fills the strip, a move drags the
        // strip, and a release picks a stop and shifts the ball types.
        sliderHandle.setOnTouchListener(new OnTouchListener() {
        	// touchStartY measures the whole drag for the release decision; lastY measures each
        	// step for the drag itself.
        	private float touchStartY = 0.0f;
        	private float lastY;
        	public boolean onTouch(View v, MotionEvent event) {
        		// ignore touch events while moving
        		if (sliderIsMoving) {
        			// Returning false on a press while the strip is still moving also means the
        			// rest of that gesture is not delivered to this listener.
        			return false;
        		}
        		
        		if (event.getAction() == MotionEvent.ACTION_DOWN) {
        			// The release path depends on sliderRealBalls, which this call gathers.
        			sliderHandlePressed();
	        		touchStartY = event.getRawY();
	        		lastY = touchStartY;
        			return true;
        		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
	        		// The strip follows the finger through its top margin. The current margin plus
	        		// the step since the last event is clamped between the two stops.
	        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sliderView.getLayoutParams();
	        		// Example: margin 30 plus a 20 px step gives 50, clamped to 45; margin -40
	        		// plus a -10 px step gives -50, clamped to -45.
	        		int diff = (int)(event.getRawY() - lastY);
	        		diff += lp.topMargin;
	        		if (diff < 0) {
	        			diff = Math.max(diff, SLIDER_UP);
	        		} else {
	        			diff = Math.min(diff, SLIDER_DOWN);
	        		}
	        		
	        		lastY = event.getRawY();
	        		lp.topMargin = diff;
	        		sliderView.setLayoutParams(lp);
	        		return true;
        		} else if (event.getAction() == MotionEvent.ACTION_UP) {
	        		// The flag is raised before the release is handled so no new press starts
	        		// while the strip animates; each release counts as a move, even one that ends
	        		// where it started.
	        		sliderIsMoving = true;
	        		currentLevel.increaseMoveCount(null);
	        		// The sign of the whole drag picks the target: downward goes one stop lower
	        		// (centre to DOWN, UP to centre), upward one stop higher (DOWN to centre,
	        		// centre to UP), a drag past an end stop keeps that stop, and no drag stays
	        		// put.
	        		float diff = event.getRawY() - touchStartY;
	        		if (diff > 0 && sliderPosition == 0) {
	        			sliderHandleReleased(SLIDER_DOWN);
		        		return true;
	        		} else if (diff > 0 && sliderPosition == SLIDER_UP) {
	        			sliderHandleReleased(0);
		        		return true;
	        		} else if (diff > 0 && sliderPosition == SLIDER_DOWN) {
	        			sliderHandleReleased(SLIDER_DOWN);
		        		return true;
	        		} else if (diff < 0 && sliderPosition == SLIDER_DOWN) {
	        			sliderHandleReleased(0);
		        		return true;
	        		} else if (diff < 0 && sliderPosition == 0) {
	        			sliderHandleReleased(SLIDER_UP);
		        		return true;
	        		} else if (diff < 0 && sliderPosition == SLIDER_UP) {
	        			sliderHandleReleased(SLIDER_UP);
		        		return true;
	        		} else if (diff == 0) {
	        			sliderHandleReleased(sliderPosition);
		        		return true;
	        		}
	        		Log.e("act", "this should not happen: " + diff + "/" + sliderPosition);
	        		return true;
        		}
        		return false;
        	}
        });
        // While the strip is centred, image i sits over column position i.
        sliderBalls[0] = (ImageView)sliderBallHolder.findViewById(R.id.slider_ball_0);
        sliderBalls[1] = (ImageView)sliderBallHolder.findViewById(R.id.slider_ball_1);
        sliderBalls[2] = (ImageView)sliderBallHolder.findViewById(R.id.slider_ball_2);
        sliderBalls[3] = (ImageView)sliderBallHolder.findViewById(R.id.slider_ball_3);
        sliderBalls[4] = (ImageView)sliderBallHolder.findViewById(R.id.slider_ball_4);
        sliderBalls[5] = (ImageView)sliderBallHolder.findViewById(R.id.slider_ball_5);
        sliderBalls[6] = (ImageView)sliderBallHolder.findViewById(R.id.slider_ball_6);

        this.shouldLookLikeHolder = (FrameLayout)findViewById(R.id.should_look_like_view);
        // Tapping the preview fades it out; that fade's listeners start the intro spin and restore
        // the controls.
        this.shouldLookLikeHolder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				shouldLookLikeHolder.startAnimation(resultFadeOut);
			}
		});
        this.showResult = (ImageButton)findViewById(R.id.show_result_button);
        this.showResult.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
        		// Showing the preview again hides the slider and both buttons until the preview is
        		// tapped away.
        		shouldLookLikeHolder.startAnimation(resultFadeIn);
        		sliderView.setVisibility(View.INVISIBLE);
        		showResult.setVisibility(View.INVISIBLE);
        		homeButton.setVisibility(View.INVISIBLE);
			}
		});
        this.homeButton = (Button)findViewById(R.id.show_home);
        this.homeButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

    }
    
    /**
     * Backdrop of the ring area, looked up in onCreate and reskinned by loadLevel.
     */
    private ImageView ringsBackground; 
    
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putInt("level_id", currentLevel.getId());
		savedInstanceState.putInt("levelpack_id", currentLevel.getLevelPackId());
		savedInstanceState.putInt("level_moveCount", currentLevel.getMoveCount());
		
		// The position is kept because simulateSliderToCenter resets it to 0; the level saves its
		// state with the column centred in the model, and then the stored shift is applied again
		// so play continues from the same stop.
		int pos = this.sliderPosition;
		this.simulateSliderToCenter();
		currentLevel.onSaveInstanceState(savedInstanceState);
		if (pos == SLIDER_DOWN) {
			this.simulateSliderDown();
		} else if (pos == SLIDER_UP) {
			this.simulateSliderUp();
		}
		
		savedInstanceState.putBoolean("shouldLookLikeHolder_visible", shouldLookLikeHolder.getVisibility() == View.VISIBLE);
		savedInstanceState.putBoolean("successPage_visible", successPage.getVisibility() == View.VISIBLE);
		
		super.onSaveInstanceState(savedInstanceState);
	}

    
    /**
     * Resets the board and loads a level. A null bundle means a fresh level scrambled by its move
     * list; a bundle means a restore that keeps the saved move count and lets the level read back
     * its ring state.
     */
    private void loadLevel(int levelId, int packid, final Bundle savedInstanceState) {
    	this.innerRing.reset();
    	this.middleRing.reset();
    	this.outerRing.reset();
        // Strip images are hidden, and real balls hidden by an unfinished column move are shown
        // again and the column reference dropped, so the next press starts from a clean state.
        for (int i=0; i<sliderBalls.length;i++) {
        	sliderBalls[i].setVisibility(ImageView.INVISIBLE);
        }
        if (sliderRealBalls != null) {
	        for (int i=0; i<sliderRealBalls.length;i++) {
	        	sliderRealBalls[i].setVisibility(ImageView.VISIBLE);
	        }
	        sliderRealBalls = null;
        }

        // The move-count text is reset by filling the {0} placeholder of the resource string with
        // 0.
        moveCountView.setText(this.getString(R.string.move_count).replace("{0}", "0"));
        Ball.reset();
        
        // Child 0 is the snapshot added by the previous load's delayed task; removal happens only
        // while the holder has more than one child.
        if (this.shouldLookLikeHolder.getChildCount() > 1) {
        	this.shouldLookLikeHolder.removeViewAt(0);
        }
        // Each level starts with the preview shown and the controls hidden; they return when the
        // preview is tapped away.
        this.shouldLookLikeHolder.setVisibility(View.VISIBLE);
        this.sliderView.setVisibility(View.INVISIBLE);
        this.showResult.setVisibility(View.INVISIBLE);
        this.homeButton.setVisibility(View.INVISIBLE);
        // The strip goes back to margin 0 with no pending animation, matching sliderPosition 0.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.sliderView.getLayoutParams();
        lp.topMargin = 0;
        this.sliderView.setLayoutParams(lp);
        this.sliderView.clearAnimation();
        this.sliderPosition = 0;
        
        // The previous level's disk image id is passed to Storage, or -1 on the first load.
        int lastDiskImageId = -1;
        if (currentLevel != null) {
        	lastDiskImageId = currentLevel.getDiskImageId();
        }
        currentLevel = new Level(levelId, true);
        currentLevel.setLevelPackId(packid);
        // When the pack has no level with this id, the pack chooser is opened for a result while
        // level 1 of the same pack is loaded, so a board is shown until a result arrives; if that
        // fails too, level 1 of pack 1 is used.
        if (!Storage.getInstance(this).fillLevel(currentLevel, lastDiskImageId)) {
        	// no more levels in this pack
        	Intent intent = new Intent();
        	intent.setClass(this, NoMoreLevelsActivity.class);
        	intent.putExtra("levelpack_id", currentLevel.getLevelPackId());
            startActivityForResult(intent, RESULT_LEVELPACK_ACTIVITY);
        	
        	currentLevel.setId(1);
            if (!Storage.getInstance(this).fillLevel(currentLevel, lastDiskImageId)) {
            	// should not happen!
            	currentLevel.setId(1);
            	currentLevel.setLevelPackId(1);
        		Storage.getInstance(this).fillLevel(currentLevel, -1);
            	
            }
        }
        currentLevel.setMoveCountView(this.moveCountView);
        // A restore keeps the saved move count and marks the level as playing, so dismissing the
        // preview does not start the intro spin.
        if (savedInstanceState != null) {
        	currentLevel.setSavedMoveCount(savedInstanceState.getInt("level_moveCount"));
    		currentLevel.setPlaying(true);
        }
        this.levelLabel.setText(this.getString(R.string.level_count).replace("{0}", "" + currentLevel.getId()));
        // The inner ring drawable decides whether the level brings its own skin; without it the
        // images already on screen stay.
        if (currentLevel.getInnerRingBg() != null) {
        	this.ringsBackground.setBackgroundDrawable(currentLevel.getRingAreaBg());
        	this.innerRing.setImageDrawable(currentLevel.getInnerRingBg());
        	this.middleRing.setImageDrawable(currentLevel.getMiddleRingBg());
        	this.outerRing.setImageDrawable(currentLevel.getOuterRingBg());
        	this.outerRing.setNormalBackground(currentLevel.getOuterRingBg());
        	this.outerRing.setLockedBackground(currentLevel.getOuterRingLockedBg());
        	this.sliderHandle.setBackgroundDrawable(currentLevel.getSliderBg());
        	this.rootView.setBackgroundColor(currentLevel.getBackgroundColor());
        }
        currentLevel.setRingViews(this.innerRing, this.middleRing, this.outerRing);
        currentLevel.setListener(this);

        // The centre ball view is kept across levels; only its type is copied from the level's own
        // centre ball.
        this.centerBall.setType(currentLevel.getCenterBall().getType());
        // The centre ball on screen is the one the column shifts, so the level checks and saves it.
        currentLevel.setCenterBall(this.centerBall);

        // Ring balls are set before the delayed task so the snapshot shows them in their solved
        // places.
        this.innerRing.setBalls(currentLevel.getRing(Level.INNER_RING));
        this.middleRing.setBalls(currentLevel.getRing(Level.MIDDLE_RING));
        this.outerRing.setBalls(currentLevel.getRing(Level.OUTER_RING));
        
        // The snapshot is taken 500 ms later, once the new balls have been laid out, since
        // makeImage draws ringsArea at its current size.
        centerBall.postDelayed(new Runnable() {
			
			public void run() {
				// snapshot of the solved pattern, then scramble it with the level's moves
		        Bitmap b = makeImage(ringsArea);
		        ImageView img = new ImageView(ringsArea.getContext());
		        img.setImageBitmap(b);
		        shouldLookLikeHolder.addView(img, 0);
		        if (currentLevel.getPatternPreview() != null) {
		        	showResult.setImageDrawable(currentLevel.getPatternPreview());
		        }
				System.gc();
				if (savedInstanceState == null) {
			        // Each move is applied at once, without animation: MOVE_DOWN, MOVE_UP and
			        // MOVE_CENTER shift the column, and ROTATE_1, ROTATE_2 or ROTATE_3 followed by
			        // a colon and degrees turn the outer, middle or inner ring. Unknown strings
			        // are skipped; a ROTATE entry without a number after the colon throws.
			        String[] moves = currentLevel.getMoves();
			        for (int i=0; i<moves.length; i++) {
			        	String str = moves[i];
			        	if (str.equals("MOVE_DOWN")) {
			        		simulateSliderDown();
			        	} else if (str.equals("MOVE_UP")) {
			        		simulateSliderUp();
			        	} else if (str.equals("MOVE_CENTER")) {
			        		simulateSliderToCenter();
			        	} else if (str.startsWith("ROTATE_1")) {
		        			float f = Float.valueOf(str.split(":")[1]);
		        			outerRing.rotateTo(f);
			        	} else if (str.startsWith("ROTATE_2")) {
		        			float f = Float.valueOf(str.split(":")[1]);
		        			middleRing.rotateTo(f);
			        	} else if (str.startsWith("ROTATE_3")) {
		        			float f = Float.valueOf(str.split(":")[1]);
		        			innerRing.rotateTo(f);
			        	} 
			        }
					// Ending centred matches the strip, which this load placed at margin 0.
					simulateSliderToCenter();
				} else {
					currentLevel.onRestoreInstanceState(savedInstanceState);
				}
			
		        // Rings are linked to the level only after scrambling or restoring is done.
		        innerRing.setLevel(currentLevel);
		        middleRing.setLevel(currentLevel);
		        outerRing.setLevel(currentLevel);
		        
				// Completion is checked once here as well as after each slider move.
				currentLevel.isLevelCompleted();
			}
		}, 500);
    }
    
    private Bitmap makeImage(View v) {
    	// A view that has not been laid out yet has width or height 0, and createBitmap rejects a
    	// zero size.
    	Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
    	Canvas c = new Canvas(b);
    	v.draw(c);
    	return b;
    }
    
    /**
     * Locks all three rings while the handle is held, gathers the column from fixed ring indexes
     * and copies it onto the strip images, hiding the real balls.
     */
    private void sliderHandlePressed() {
    	this.outerRing.setLocked(true);
    	this.middleRing.setLocked(true);
    	this.innerRing.setLocked(true);
    	sliderRealBalls = new Ball[7];
    	sliderRealBalls[0] = this.outerRing.getCurrentBallAt(6);
    	sliderRealBalls[6] = this.outerRing.getCurrentBallAt(0);
    	sliderRealBalls[5] = this.middleRing.getCurrentBallAt(0);
    	sliderRealBalls[1] = this.middleRing.getCurrentBallAt(4);
    	sliderRealBalls[4] = this.innerRing.getCurrentBallAt(0);
    	sliderRealBalls[2] = this.innerRing.getCurrentBallAt(2);
    	sliderRealBalls[3] = centerBall;
    	
    	this.sliderBallHolder.setVisibility(ImageView.VISIBLE);
    	// The image mapping follows the stop: centred, image i shows ball i; at DOWN, image k
    	// shows ball k+1 for k from 0 to 4; at UP, image k shows ball k-1 for k from 2 to 6. The
    	// other images keep what they showed when that stop was reached, so the ball pushed off
    	// the end stays on the strip.
    	if (this.sliderPosition == 0) {
        	for (int i=0; i<sliderBalls.length; i++) {
        		sliderBalls[i].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[i].getType(), this));
        		sliderBalls[i].setVisibility(ImageView.VISIBLE);
        		sliderRealBalls[i].setVisibility(ImageView.INVISIBLE);
        	}
    	} else if (this.sliderPosition == SLIDER_DOWN) {
        	sliderBalls[4].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[5].getType(), this));
        	sliderBalls[3].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[4].getType(), this));
        	sliderBalls[2].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[3].getType(), this));
        	sliderBalls[1].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[2].getType(), this));
        	sliderBalls[0].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[1].getType(), this));
        	for (int i=0; i<sliderBalls.length; i++) {
        		sliderBalls[i].setVisibility(ImageView.VISIBLE);
        		sliderRealBalls[i].setVisibility(ImageView.INVISIBLE);
        	}
    	} else if (this.sliderPosition == SLIDER_UP) {
        	sliderBalls[6].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[5].getType(), this));
        	sliderBalls[5].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[4].getType(), this));
        	sliderBalls[4].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[3].getType(), this));
        	sliderBalls[3].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[2].getType(), this));
        	sliderBalls[2].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[1].getType(), this));
        	for (int i=0; i<sliderBalls.length; i++) {
        		sliderBalls[i].setVisibility(ImageView.VISIBLE);
        		sliderRealBalls[i].setVisibility(ImageView.INVISIBLE);
        	}
    	}
    }
    
    /**
     * Moves ball types one step along the column for a change of stop, then animates the strip.
     * With no gathered column it only clears sliderIsMoving; releasing at the current stop shifts
     * nothing and springs the strip back.
     */
    private void sliderHandleReleased(int direction) {
    	if (this.sliderRealBalls == null) {
    		this.sliderIsMoving = false;
    		return;
    	}
    	if (direction == this.sliderPosition) {
    		animateTo(direction);
        	return;
    	}
    	// Example, centre to DOWN: types a to g at positions 0 to 6 become default, a, b, c, d, e,
    	// f and g goes to outsideBallType; DOWN back to centre then gives a, b, c, d, e, f, g
    	// again.
    	if (this.sliderPosition == 0 && direction == SLIDER_DOWN) {
    		this.outsideBallType = this.sliderRealBalls[6].getType();
    		this.sliderRealBalls[6].setType(this.sliderRealBalls[5].getType());
    		this.sliderRealBalls[5].setType(this.sliderRealBalls[4].getType());
    		this.sliderRealBalls[4].setType(this.sliderRealBalls[3].getType());
    		this.sliderRealBalls[3].setType(this.sliderRealBalls[2].getType());
    		this.sliderRealBalls[2].setType(this.sliderRealBalls[1].getType());
    		this.sliderRealBalls[1].setType(this.sliderRealBalls[0].getType());
    		this.sliderRealBalls[0].setType(this.currentLevel.getDefaultBallId());
    	} else if (this.sliderPosition == SLIDER_DOWN && direction == 0) {
    		this.sliderRealBalls[0].setType(this.sliderRealBalls[1].getType());
    		this.sliderRealBalls[1].setType(this.sliderRealBalls[2].getType());
    		this.sliderRealBalls[2].setType(this.sliderRealBalls[3].getType());
    		this.sliderRealBalls[3].setType(this.sliderRealBalls[4].getType());
    		this.sliderRealBalls[4].setType(this.sliderRealBalls[5].getType());
    		this.sliderRealBalls[5].setType(this.sliderRealBalls[6].getType());
    		this.sliderRealBalls[6].setType(this.outsideBallType);
    	} else if (this.sliderPosition == 0 && direction == SLIDER_UP) {
    		// Centre to UP is the mirror case: the top type goes to outsideBallType and the bottom
    		// slot takes the level's default ball.
    		this.outsideBallType = this.sliderRealBalls[0].getType();
    		this.sliderRealBalls[0].setType(this.sliderRealBalls[1].getType());
    		this.sliderRealBalls[1].setType(this.sliderRealBalls[2].getType());
    		this.sliderRealBalls[2].setType(this.sliderRealBalls[3].getType());
    		this.sliderRealBalls[3].setType(this.sliderRealBalls[4].getType());
    		this.sliderRealBalls[4].setType(this.sliderRealBalls[5].getType());
    		this.sliderRealBalls[5].setType(this.sliderRealBalls[6].getType());
    		this.sliderRealBalls[6].setType(this.currentLevel.getDefaultBallId());
    	} else if (this.sliderPosition == SLIDER_UP && direction == 0) {
    		// UP back to centre writes outsideBallType into the top slot.
    		this.sliderRealBalls[6].setType(this.sliderRealBalls[5].getType());
    		this.sliderRealBalls[5].setType(this.sliderRealBalls[4].getType());
    		this.sliderRealBalls[4].setType(this.sliderRealBalls[3].getType());
    		this.sliderRealBalls[3].setType(this.sliderRealBalls[2].getType());
    		this.sliderRealBalls[2].setType(this.sliderRealBalls[1].getType());
    		this.sliderRealBalls[1].setType(this.sliderRealBalls[0].getType());
    		this.sliderRealBalls[0].setType(this.outsideBallType);
    	}
    	animateTo(direction);
    }

    private void animateTo(int toPosition) {
    	// Slides the strip from its current margin to a stop and then pins the margin there; a
    	// strip already at the target finishes at once.
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)this.sliderView.getLayoutParams();
    	if (lp.topMargin == toPosition) {
    		this.animateToFinished(toPosition);
    		return;
    	}
    	if (toPosition == 0) {
    		// From either stop, or from a clamped drag with no total drag, the strip returns to
    		// centre the same way.
			int distance = Math.abs(lp.topMargin);
			Animation sliderToCenter = new TranslateAnimation(
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, -lp.topMargin);
			// Duration scales at 400 ms per 45 px: a release at margin 20 going to centre takes
			// 400 * 20 / 45, truncated to 177 ms.
			sliderToCenter.setDuration((long)(400.0*(distance / 45.0)));
			sliderToCenter.setInterpolator(new DecelerateInterpolator());
			sliderToCenter.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
	        		// The margin is set and the animation cleared together so the translation is
	        		// not added on top of the new margin; the DOWN and UP branches below do the
	        		// same.
	        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sliderView.getLayoutParams();
	        		lp.topMargin = 0;
	        		sliderView.setLayoutParams(lp);
	        		sliderView.clearAnimation();
	        		animateToFinished(0);
				}
			});
			sliderView.startAnimation(sliderToCenter);
    	} else if (toPosition == SLIDER_DOWN) {
			int distance = Math.abs(SLIDER_DOWN - lp.topMargin);
			Animation sliderDown = new TranslateAnimation(
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, SLIDER_DOWN - lp.topMargin);
			sliderDown.setDuration((long)(400.0*(distance / 45.0)));
			sliderDown.setInterpolator(new DecelerateInterpolator());
			sliderDown.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
	        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sliderView.getLayoutParams();
	        		lp.topMargin = SLIDER_DOWN;
	        		sliderView.setLayoutParams(lp);
	        		sliderView.clearAnimation();
	        		animateToFinished(SLIDER_DOWN);
				}
			});
			sliderView.startAnimation(sliderDown);
    	} else if (toPosition == SLIDER_UP) {
			int distance = Math.abs(SLIDER_UP - lp.topMargin);
			Animation sliderUp = new TranslateAnimation(
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, 0, 
					Animation.ABSOLUTE, SLIDER_UP - lp.topMargin);
			sliderUp.setDuration((long)(400.0*(distance / 45.0)));
			sliderUp.setInterpolator(new DecelerateInterpolator());
			sliderUp.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
	        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sliderView.getLayoutParams();
	        		lp.topMargin = SLIDER_UP;
	        		sliderView.setLayoutParams(lp);
	        		sliderView.clearAnimation();
	        		animateToFinished(SLIDER_UP);
				}
			});
			sliderView.startAnimation(sliderUp);
    	}
    }
    
    /**
     * Shows the real balls under the strip, records the stop, and 20 ms later hides the strip
     * images, clears sliderIsMoving, unlocks rings and checks completion, so the images and balls
     * are both briefly visible at the switch.
     */
    private void animateToFinished(int toPosition) {
    	if (toPosition == 0) {
    		// At centre every real ball is shown, the whole strip is hidden and all three rings
    		// unlock.
    		for (int i=0; i<sliderBalls.length; i++) {
        		sliderRealBalls[i].setVisibility(ImageView.VISIBLE);
        	}
        	this.sliderPosition = 0;
        	sliderView.postDelayed(new Runnable() {
        		public void run() {
		        	sliderBallHolder.setVisibility(ImageView.INVISIBLE);
		    		sliderIsMoving = false;
		    		outerRing.setLocked(false);
		        	middleRing.setLocked(false);
		        	innerRing.setLocked(false);
	
		        	currentLevel.isLevelCompleted();
        		}
        	}, 20);
    	} else if (toPosition == SLIDER_DOWN) {
        	this.sliderPosition = SLIDER_DOWN;
        	// At DOWN the top ball stays hidden and strip image 6 stays shown, as do ball 6 and
        	// image 0 at UP; only the middle and inner rings unlock, so the outer ring stays
        	// locked until the strip is back at centre.
        	sliderRealBalls[6].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[5].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[4].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[3].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[2].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[1].setVisibility(ImageView.VISIBLE);
        	// Clearing the column means the next press gathers it afresh from the rings.
        	sliderRealBalls = null;

        	sliderView.postDelayed(new Runnable() {
        		public void run() {
        			sliderBalls[5].setVisibility(ImageView.INVISIBLE);
        			sliderBalls[4].setVisibility(ImageView.INVISIBLE);
        			sliderBalls[3].setVisibility(ImageView.INVISIBLE);
        			sliderBalls[2].setVisibility(ImageView.INVISIBLE);
        			sliderBalls[1].setVisibility(ImageView.INVISIBLE);
        			sliderBalls[0].setVisibility(ImageView.INVISIBLE);
        			sliderIsMoving = false;
            		middleRing.setLocked(false);
                	innerRing.setLocked(false);

        			currentLevel.isLevelCompleted();
        	}
        	}, 20);
    	} else if (toPosition == SLIDER_UP) {
        	this.sliderPosition = SLIDER_UP;
        	sliderRealBalls[5].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[4].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[3].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[2].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[1].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls[0].setVisibility(ImageView.VISIBLE);
        	sliderRealBalls = null;

        	sliderView.postDelayed(new Runnable() {

        		public void run() {
		        	sliderBalls[6].setVisibility(ImageView.INVISIBLE);
		        	sliderBalls[5].setVisibility(ImageView.INVISIBLE);
		        	sliderBalls[4].setVisibility(ImageView.INVISIBLE);
		        	sliderBalls[3].setVisibility(ImageView.INVISIBLE);
		        	sliderBalls[2].setVisibility(ImageView.INVISIBLE);
		        	sliderBalls[1].setVisibility(ImageView.INVISIBLE);
		        	sliderIsMoving = false;
	            	middleRing.setLocked(false);
	            	innerRing.setLocked(false);
    	        	currentLevel.isLevelCompleted();
            		
        		}
        	}, 20);
    	}    	
    }
    
    /**
     * Animated centre-to-DOWN move without a touch. It fills the images with the centred mapping,
     * so it starts from sliderPosition 0; the types are shifted at the start, behind the strip
     * images, and the real balls reappear when the animation ends.
     */
    private void moveSliderDown() {
    	sliderIsMoving = true;
    	this.outerRing.setLocked(true);
        Animation sliderDown = new TranslateAnimation(
        		Animation.ABSOLUTE, 0, 
        		Animation.ABSOLUTE, 0, 
        		Animation.ABSOLUTE, 0, 
        		Animation.ABSOLUTE, SLIDER_DOWN);
        sliderDown.setDuration(500);
        sliderDown.setInterpolator(new AccelerateInterpolator());
        
    	sliderRealBalls = new Ball[7];
    	sliderRealBalls[0] = outerRing.getCurrentBallAt(6);
    	sliderRealBalls[6] = outerRing.getCurrentBallAt(0);
    	sliderRealBalls[5] = middleRing.getCurrentBallAt(0);
    	sliderRealBalls[1] = middleRing.getCurrentBallAt(4);
    	sliderRealBalls[4] = innerRing.getCurrentBallAt(0);
    	sliderRealBalls[2] = innerRing.getCurrentBallAt(2);
    	sliderRealBalls[3] = centerBall;
    	
    	sliderBallHolder.setVisibility(ImageView.VISIBLE);
    	for (int i=0; i<sliderBalls.length; i++) {
    		sliderBalls[i].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[i].getType(), this));
    		sliderBalls[i].setVisibility(ImageView.VISIBLE);
    		sliderRealBalls[i].setVisibility(ImageView.INVISIBLE);
    	}
    	
		outsideBallType = sliderRealBalls[6].getType();
		sliderRealBalls[6].setType(sliderRealBalls[5].getType());
		sliderRealBalls[5].setType(sliderRealBalls[4].getType());
		sliderRealBalls[4].setType(sliderRealBalls[3].getType());
		sliderRealBalls[3].setType(sliderRealBalls[2].getType());
		sliderRealBalls[2].setType(sliderRealBalls[1].getType());
		sliderRealBalls[1].setType(sliderRealBalls[0].getType());

        sliderDown.setAnimationListener(new AnimationListener() {
        	public void onAnimationStart(Animation animation) {}
        	public void onAnimationRepeat(Animation animation) {}
        	public void onAnimationEnd(Animation animation) {
        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sliderView.getLayoutParams();
        		lp.topMargin = SLIDER_DOWN;
        		sliderView.setLayoutParams(lp);
        		sliderView.clearAnimation();
        		sliderPosition = SLIDER_DOWN;

            	sliderRealBalls[6].setVisibility(ImageView.VISIBLE);
            	sliderRealBalls[5].setVisibility(ImageView.VISIBLE);
            	sliderRealBalls[4].setVisibility(ImageView.VISIBLE);
            	sliderRealBalls[3].setVisibility(ImageView.VISIBLE);
            	sliderRealBalls[2].setVisibility(ImageView.VISIBLE);
            	sliderRealBalls[1].setVisibility(ImageView.VISIBLE);
            	
            	sliderRealBalls = null;

            	
            	sliderView.postDelayed(new Runnable() {
					public void run() {
		        		sliderBalls[5].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[4].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[3].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[2].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[1].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[0].setVisibility(ImageView.INVISIBLE);
		        		sliderIsMoving = false;
		        		
	                	currentLevel.isLevelCompleted();
					}
				}, 20);
			}
		});
        sliderView.startAnimation(sliderDown);
    }

    /**
     * Animated return to centre from DOWN or UP, using the image mapping of sliderHandlePressed
     * and the type shifts of sliderHandleReleased; the shift is done before the animation, so the
     * rings already hold the final types when the images go away.
     */
    private void moveSliderToCenter() {
    	sliderIsMoving = true;
    	if (this.sliderPosition == SLIDER_DOWN) {
		    Animation sliderUp = new TranslateAnimation(
		    		Animation.ABSOLUTE, 0, 
		    		Animation.ABSOLUTE, 0, 
		    		Animation.ABSOLUTE, 0, 
		    		Animation.ABSOLUTE, -SLIDER_DOWN);
		    sliderUp.setDuration(500);
		    sliderUp.setInterpolator(new AccelerateInterpolator());
		    
			sliderRealBalls = new Ball[7];
	    	sliderRealBalls[0] = outerRing.getCurrentBallAt(6);
	    	sliderRealBalls[6] = outerRing.getCurrentBallAt(0);
	    	sliderRealBalls[5] = middleRing.getCurrentBallAt(0);
	    	sliderRealBalls[1] = middleRing.getCurrentBallAt(4);
	        sliderRealBalls[4] = innerRing.getCurrentBallAt(0);
	        sliderRealBalls[2] = innerRing.getCurrentBallAt(2);
	    	sliderRealBalls[3] = centerBall;
	    	
	    	sliderBalls[4].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[5].getType(), this));
        	sliderBalls[3].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[4].getType(), this));
        	sliderBalls[2].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[3].getType(), this));
        	sliderBalls[1].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[2].getType(), this));
        	sliderBalls[0].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[1].getType(), this));
        	for (int i=0; i<sliderBalls.length; i++) {
        		sliderBalls[i].setVisibility(ImageView.VISIBLE);
        		sliderRealBalls[i].setVisibility(ImageView.INVISIBLE);
        	}
        	
    		sliderRealBalls[0].setType(sliderRealBalls[1].getType());
    		sliderRealBalls[1].setType(sliderRealBalls[2].getType());
    		sliderRealBalls[2].setType(sliderRealBalls[3].getType());
    		sliderRealBalls[3].setType(sliderRealBalls[4].getType());
    		sliderRealBalls[4].setType(sliderRealBalls[5].getType());
    		sliderRealBalls[5].setType(sliderRealBalls[6].getType());
    		sliderRealBalls[6].setType(this.outsideBallType);
		    sliderUp.setAnimationListener(new AnimationListener() {
		    	public void onAnimationStart(Animation animation) {}
		    	public void onAnimationRepeat(Animation animation) {}
		    	public void onAnimationEnd(Animation animation) {

		        	for (int i=0; i<sliderBalls.length; i++) {
		        		sliderRealBalls[i].setVisibility(ImageView.VISIBLE);
		        	}

		        	sliderRealBalls = null;
		        	
		    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sliderView.getLayoutParams();
		    		lp.topMargin = 0;
		    		sliderView.setLayoutParams(lp);
		    		sliderView.clearAnimation();
		    		sliderPosition = 0;
		        	sliderView.postDelayed(new Runnable() {
		        		public void run() {
		        			sliderBallHolder.setVisibility(ImageView.INVISIBLE);
		    	    		sliderIsMoving = false;
		    	    		// Only the outer ring is unlocked here; the middle and inner ring
		    	    		// locks are left as they were.
		    	    		outerRing.setLocked(false);

		    	        	currentLevel.isLevelCompleted();
		        		}
		        	}, 20);
		        
		    	}
	    	});
	        sliderView.startAnimation(sliderUp);
	        
    	} else if (this.sliderPosition == SLIDER_UP) {
		    Animation sliderDown = new TranslateAnimation(
		    		Animation.ABSOLUTE, 0, 
		    		Animation.ABSOLUTE, 0, 
		    		Animation.ABSOLUTE, 0, 
		    		Animation.ABSOLUTE, -SLIDER_UP);
	    	sliderDown.setDuration(500);
		    sliderDown.setInterpolator(new AccelerateInterpolator());
		    
			sliderRealBalls = new Ball[7];
	    	sliderRealBalls[0] = outerRing.getCurrentBallAt(6);
	    	sliderRealBalls[6] = outerRing.getCurrentBallAt(0);
	    	sliderRealBalls[5] = middleRing.getCurrentBallAt(0);
	    	sliderRealBalls[1] = middleRing.getCurrentBallAt(4);
	        sliderRealBalls[4] = innerRing.getCurrentBallAt(0);
	        sliderRealBalls[2] = innerRing.getCurrentBallAt(2);
	    	sliderRealBalls[3] = centerBall;
	    	
	    	sliderBalls[6].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[5].getType(), this));
        	sliderBalls[5].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[4].getType(), this));
        	sliderBalls[4].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[3].getType(), this));
        	sliderBalls[3].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[2].getType(), this));
        	sliderBalls[2].setImageDrawable(Ball.getStaticBallForType(sliderRealBalls[1].getType(), this));
        	for (int i=0; i<sliderBalls.length; i++) {
        		sliderBalls[i].setVisibility(ImageView.VISIBLE);
        		sliderRealBalls[i].setVisibility(ImageView.INVISIBLE);
        	}
        	
    		sliderRealBalls[6].setType(sliderRealBalls[5].getType());
    		sliderRealBalls[5].setType(sliderRealBalls[4].getType());
    		sliderRealBalls[4].setType(sliderRealBalls[3].getType());
    		sliderRealBalls[3].setType(sliderRealBalls[2].getType());
    		sliderRealBalls[2].setType(sliderRealBalls[1].getType());
    		sliderRealBalls[1].setType(sliderRealBalls[0].getType());
    		sliderRealBalls[0].setType(this.outsideBallType);
		    sliderDown.setAnimationListener(new AnimationListener() {
		    	public void onAnimationStart(Animation animation) {}
		    	public void onAnimationRepeat(Animation animation) {}
		    	public void onAnimationEnd(Animation animation) {

		        	for (int i=0; i<sliderBalls.length; i++) {
		        		sliderRealBalls[i].setVisibility(ImageView.VISIBLE);
		        	}

		        	sliderRealBalls = null;
		        	
		    		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sliderView.getLayoutParams();
		    		lp.topMargin = 0;
		    		sliderView.setLayoutParams(lp);
		    		sliderView.clearAnimation();
		    		sliderPosition = 0;
		        	sliderView.postDelayed(new Runnable() {
		        		public void run() {
		        			sliderBallHolder.setVisibility(ImageView.INVISIBLE);
		    	    		sliderIsMoving = false;
		    	    		outerRing.setLocked(false);
		    	        	
		    	        	currentLevel.isLevelCompleted();
		        		}
		        	}, 20);
		    	}
	    	});
	        sliderView.startAnimation(sliderDown);

    	}
    }
    
    /**
     * Animated centre-to-UP move. It keeps the gathered balls in a local array, so sliderRealBalls
     * is not touched, and it locks only the outer ring.
     */
    private void moveSliderUp() {
    	sliderIsMoving = true;
	    Animation sliderUp = new TranslateAnimation(
	    		Animation.ABSOLUTE, 0, 
	    		Animation.ABSOLUTE, 0, 
	    		Animation.ABSOLUTE, 0, 
	    		Animation.ABSOLUTE, SLIDER_UP);
    	sliderUp.setDuration(500);
	    sliderUp.setInterpolator(new AccelerateInterpolator());
	    
	    
        final Ball[] realBalls = new Ball[7];

        Ball b = outerRing.getCurrentBallAt(0);
        sliderBalls[6].setImageDrawable(Ball.getStaticBallForType(b.getType(), this));
        b.setVisibility(ImageView.INVISIBLE);
        realBalls[6] = b;

        b = outerRing.getCurrentBallAt(6);
        sliderBalls[0].setImageDrawable(Ball.getStaticBallForType(b.getType(), this));
        b.setVisibility(ImageView.INVISIBLE);
        realBalls[0] = b;

        b = middleRing.getCurrentBallAt(0);
        sliderBalls[5].setImageDrawable(Ball.getStaticBallForType(b.getType(), this));
        b.setVisibility(ImageView.INVISIBLE);
        realBalls[5] = b;

        b = middleRing.getCurrentBallAt(4);
        sliderBalls[1].setImageDrawable(Ball.getStaticBallForType(b.getType(), this));
        b.setVisibility(ImageView.INVISIBLE);
        realBalls[1] = b;

        b = innerRing.getCurrentBallAt(0);
        sliderBalls[4].setImageDrawable(Ball.getStaticBallForType(b.getType(), this));
        b.setVisibility(ImageView.INVISIBLE);
        realBalls[4] = b;

        b = innerRing.getCurrentBallAt(2);
        sliderBalls[2].setImageDrawable(Ball.getStaticBallForType(b.getType(), this));
        b.setVisibility(ImageView.INVISIBLE);
        realBalls[2] = b;

        b = centerBall;
        sliderBalls[3].setImageDrawable(Ball.getStaticBallForType(centerBall.getType(), this));
        b.setVisibility(ImageView.INVISIBLE);
        realBalls[3] = b;

		sliderBallHolder.setVisibility(ImageView.VISIBLE);
		    	
		// Same shift as a centre-to-UP release: the top type goes to outsideBallType and each type
		// moves one place up.
		outsideBallType = realBalls[0].getType();
		realBalls[0].setType(realBalls[1].getType());
		realBalls[1].setType(realBalls[2].getType());
		realBalls[2].setType(realBalls[3].getType());
		realBalls[3].setType(realBalls[4].getType());
		realBalls[4].setType(realBalls[5].getType());
		realBalls[5].setType(realBalls[6].getType());

        this.outerRing.setLocked(true);
        sliderUp.setAnimationListener(new AnimationListener() {
        	public void onAnimationStart(Animation animation) {}
        	public void onAnimationRepeat(Animation animation) {}
        	public void onAnimationEnd(Animation animation) {
        		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)sliderView.getLayoutParams();
        		lp.topMargin = SLIDER_UP;
        		sliderView.setLayoutParams(lp);
        		sliderView.clearAnimation();
        		sliderPosition = SLIDER_UP;
            	realBalls[5].setVisibility(ImageView.VISIBLE);
            	realBalls[4].setVisibility(ImageView.VISIBLE);
            	realBalls[3].setVisibility(ImageView.VISIBLE);
            	realBalls[2].setVisibility(ImageView.VISIBLE);
            	realBalls[1].setVisibility(ImageView.VISIBLE);
            	realBalls[0].setVisibility(ImageView.VISIBLE);
            	
            	
            	sliderView.postDelayed(new Runnable() {
					public void run() {
		        		sliderBalls[6].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[5].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[4].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[3].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[2].setVisibility(ImageView.INVISIBLE);
		        		sliderBalls[1].setVisibility(ImageView.INVISIBLE);
			    		sliderIsMoving = false;
			        	
			    		currentLevel.isLevelCompleted();
					}
				}, 20);
			}
		});
        sliderView.startAnimation(sliderUp);
    }
    
    /**
     * Applies the DOWN type shift at once, touching no views, locks or animations; loadLevel uses
     * it to scramble and onSaveInstanceState to re-apply a stop. From an off-centre stop it first
     * returns to centre, so the shift always starts from the centred column.
     */
    private void simulateSliderDown() {
    	if (this.sliderPosition != 0) {
    		simulateSliderToCenter();
    	}
    	Ball[] realBalls = new Ball[7];
    	realBalls[0] = outerRing.getCurrentBallAt(6);
    	realBalls[6] = outerRing.getCurrentBallAt(0);
    	realBalls[5] = middleRing.getCurrentBallAt(0);
    	realBalls[1] = middleRing.getCurrentBallAt(4);
    	realBalls[4] = innerRing.getCurrentBallAt(0);
    	realBalls[2] = innerRing.getCurrentBallAt(2);
    	realBalls[3] = centerBall;
    	
		outsideBallType = realBalls[6].getType();
		realBalls[6].setType(realBalls[5].getType());
		realBalls[5].setType(realBalls[4].getType());
		realBalls[4].setType(realBalls[3].getType());
		realBalls[3].setType(realBalls[2].getType());
		realBalls[2].setType(realBalls[1].getType());
		realBalls[1].setType(realBalls[0].getType());
		this.sliderPosition = SLIDER_DOWN;
    }
    
    /**
     * Undoes whichever off-centre shift is in place by reading outsideBallType back in at the end
     * it came from; at centre it changes nothing.
     */
    private void simulateSliderToCenter() {
    	if (this.sliderPosition == SLIDER_DOWN) {
	    	Ball[] realBalls = new Ball[7];
	    	realBalls[0] = outerRing.getCurrentBallAt(6);
	    	realBalls[6] = outerRing.getCurrentBallAt(0);
	    	realBalls[5] = middleRing.getCurrentBallAt(0);
	    	realBalls[1] = middleRing.getCurrentBallAt(4);
	        realBalls[4] = innerRing.getCurrentBallAt(0);
	        realBalls[2] = innerRing.getCurrentBallAt(2);
	    	realBalls[3] = centerBall;
        	
    		realBalls[0].setType(realBalls[1].getType());
    		realBalls[1].setType(realBalls[2].getType());
    		realBalls[2].setType(realBalls[3].getType());
    		realBalls[3].setType(realBalls[4].getType());
    		realBalls[4].setType(realBalls[5].getType());
    		realBalls[5].setType(realBalls[6].getType());
    		realBalls[6].setType(this.outsideBallType);
    		this.sliderPosition = 0;
	    	
    	} else if (this.sliderPosition == SLIDER_UP) {
	    	Ball[] realBalls = new Ball[7];
	    	realBalls[0] = outerRing.getCurrentBallAt(6);
	    	realBalls[6] = outerRing.getCurrentBallAt(0);
	    	realBalls[5] = middleRing.getCurrentBallAt(0);
	    	realBalls[1] = middleRing.getCurrentBallAt(4);
	        realBalls[4] = innerRing.getCurrentBallAt(0);
	        realBalls[2] = innerRing.getCurrentBallAt(2);
	    	realBalls[3] = centerBall;
        	
    		realBalls[6].setType(realBalls[5].getType());
    		realBalls[5].setType(realBalls[4].getType());
    		realBalls[4].setType(realBalls[3].getType());
    		realBalls[3].setType(realBalls[2].getType());
    		realBalls[2].setType(realBalls[1].getType());
    		realBalls[1].setType(realBalls[0].getType());
    		realBalls[0].setType(this.outsideBallType);
    		this.sliderPosition = 0;
	    	
    	}
    }
    
    /**
     * Mirror of simulateSliderDown: position 0's type goes to outsideBallType, each type moves one
     * place up, and sliderPosition becomes SLIDER_UP.
     */
    private void simulateSliderUp() {
    	if (this.sliderPosition != 0) {
    		simulateSliderToCenter();
    	}
    	Ball[] realBalls = new Ball[7];
    	realBalls[0] = outerRing.getCurrentBallAt(6);
    	realBalls[6] = outerRing.getCurrentBallAt(0);
    	realBalls[5] = middleRing.getCurrentBallAt(0);
    	realBalls[1] = middleRing.getCurrentBallAt(4);
    	realBalls[4] = innerRing.getCurrentBallAt(0);
    	realBalls[2] = innerRing.getCurrentBallAt(2);
    	realBalls[3] = centerBall;
    	
		outsideBallType = realBalls[0].getType();
		realBalls[0].setType(realBalls[1].getType());
		realBalls[1].setType(realBalls[2].getType());
		realBalls[2].setType(realBalls[3].getType());
		realBalls[3].setType(realBalls[4].getType());
		realBalls[4].setType(realBalls[5].getType());
		realBalls[5].setType(realBalls[6].getType());
		this.sliderPosition = SLIDER_UP;
    }
    

	/**
	 * Called by the Level when it reports completion; the success page fade starts first, then
	 * Storage unlocks the following level.
	 */
	public void levelCompleted(Level l) {
		successPage.startAnimation(successPageFadeIn);
	    Storage.getInstance(this).unlockNextLevel(l);
	}
    
    /**
     * Maps moves used beyond the scramble length onto a 150-degree dial: with 5 scramble moves,
     * the step is 150 / 20 = 7.5. Using 9 moves then gives 150 - 4 * 7.5 = 120, which after
     * clamping and shifting puts the needle at 45. Using as many moves as the scramble, or fewer,
     * gives +75. Four times the scramble length in extra moves reaches -75.
     * getMoves must hold at least one move.
     */
    private void animateSuccessPageNeedle() {
    	float degreePerMove = 150f / (currentLevel.getMoves().length * 4);
    	float myDegree = 150 - (currentLevel.getMoveCount() - currentLevel.getMoves().length) * degreePerMove;
    	myDegree = Math.min(150, myDegree);
    	myDegree = Math.max(0, myDegree);
    	myDegree = -75 + myDegree;
		// The last swing starts at -45, where the second swing stops, so the needle does not jump.
		final Animation toCorrect = new RotateAnimation(-45, myDegree, 
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
		toCorrect.setFillAfter(true);
		toCorrect.setDuration(400);
		toCorrect.setInterpolator(new AccelerateDecelerateInterpolator());
		
		// The listener is replaced on each call, so the final angle is the one computed for the
		// current level and move count.
		successPageNeedleAnimation_2.setAnimationListener(new AnimationListener() {
        	public void onAnimationEnd(Animation animation) {successPageNeedle.startAnimation(toCorrect);}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationStart(Animation animation) {}
		});

    	successPageNeedle.startAnimation(successPageNeedleAnimation_1);
    }
    
	/**
	 * Each ring is turned back at once by an offset and animated forward by the same amount over
	 * 500 ms, so it ends where it started: outer by 270, middle by -180, inner by 45. Each ring's
	 * ensureRotationIsPropper runs when its animation ends.
	 */
	private void animateLevelBegin() {
		this.outerRing.rotateBy(-270);
		RingRotateAnimation r = new RingRotateAnimation(this.outerRing, 270);
		r.setDuration(500);
		r.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				outerRing.ensureRotationIsPropper();
			}
		});
		outerRing.startAnimation(r);

		this.middleRing.rotateBy(180);
		RingRotateAnimation r1 = new RingRotateAnimation(this.middleRing, -180);
		r1.setDuration(500);
		r1.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				middleRing.ensureRotationIsPropper();
			}
		});
		middleRing.startAnimation(r1);

		this.innerRing.rotateBy(-45);
		RingRotateAnimation r2 = new RingRotateAnimation(this.innerRing, 45);
		r2.setDuration(500);
		r2.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				innerRing.ensureRotationIsPropper();
			}
		});
		innerRing.startAnimation(r2);
		
	}
	
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// back key closes the success page while it is shown
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && successPage != null && successPage.getVisibility() == View.VISIBLE) {
        	successPage.startAnimation(successPageFadeOut);
			return true;
        }
        // Other keys, and back while the page is hidden, take the default handling, where back
        // leaves the activity.
        return super.dispatchKeyEvent(event);
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// When cancelled, the fallback level loaded earlier stays. The extras here are "levelid"
		// and "levelpackid", not the "level_id" keys used by onCreate.
		if (resultCode == RESULT_CANCELED) return;
		
		if (requestCode == RESULT_LEVELPACK_ACTIVITY) {
			// Missing extras give -1 for both ids, which loadLevel passes on to Storage unchanged.
			loadLevel(data.getIntExtra("levelid", -1),data.getIntExtra("levelpackid", -1), null);	
		}
		
	}

}
