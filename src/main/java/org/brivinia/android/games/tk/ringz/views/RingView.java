/*
 * Shows a ring image holding evenly spaced balls that the user turns by dragging inside the ring
 * band. A captured drag adds angle steps to rotation, which onDraw applies to background and
 * balls; on release the ring is animated to the nearest ball slot, a move is counted if the drag
 * covered at least half a slot, and the level is then asked whether it is complete. Radii and the
 * drawable must be set before setBalls.
 */
package org.brivinia.android.games.tk.ringz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.util.Vector;

import org.brivinia.android.games.tk.ringz.RingRotateAnimation;
import org.brivinia.android.games.tk.ringz.model.Level;

public class RingView extends ImageView {
	/**
	 * Ring angle in degrees; it accumulates over turns and is not wrapped to 0..360.
	 */
	private float rotation = 0;
	/**
	 * Finger angle at the previous touch event; touchDownRotation is the ring angle when the drag
	 * began.
	 */
	private float lastRotation = 0;
	private float touchDownRotation = 0;
	private boolean hasTouchCaptured = false;
	private float innerRadius;
	private float outerRadius;
	
	private String logTag;
	private Level currentLevel;
	private boolean isLocked = false;
	private final Vector<Ball> balls = new Vector<Ball>();
	private Drawable lockedBackground;
	private Drawable normalBackground;
	
	public RingView(Context context, String logTag) {
		super(context);
		this.logTag = logTag;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float d = distanceFromCenter(event.getX(), event.getY());
		
		// A captured drag keeps following the finger even outside the band; touches starting off
		// the band are not consumed.
		if (!isLocked && (hasTouchCaptured || (d > getInnerRadius() && d < getOuterRadius()) ) ) {
			float rot = calculateAngle(event.getX(), event.getY());
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				lastRotation = rot;
				touchDownRotation = rotation;
				hasTouchCaptured = true;
			} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				// The angle wraps between +180 and -180 on the left side; the step takes the short way.
				float step = rot - lastRotation;
				// Example: last 170, now -175 gives -345, corrected to +15.
				if (step > 180) step -= 360;
				else if (step < -180) step += 360;
				rotation += step;
				lastRotation = rot;
				invalidate();
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				moveToNearestBall(true);
				// Compares the dragged angle before snapping; with 6 balls a move counts from 30
				// degrees.
				if (currentLevel != null && balls != null && balls.size() > 0 && Math.abs(touchDownRotation - rotation) >= (180f/balls.size())) {
					currentLevel.increaseMoveCount(this);
				}
				hasTouchCaptured = false;
				invalidate();
			}
			
			return true;
		}
		
		return false;
	}
	
	public void reset() {
		// Clears the level too, so no move count or completion check happens until setLevel is
		// called again; setLocked restores the normal background.
		isLocked = false;
		hasTouchCaptured = false;
		lastRotation = 0;
		rotation = 0;
		balls.removeAllElements();
		currentLevel = null;
		setLocked(false);
	}
	
	public void rotateBy(float degree) {
		this.rotation += degree;
	}
	
	public void ensureRotationIsPropper() {
		if (balls.size() == 0) return;
		float degreeDiff = 360f/balls.size();
		// Java % keeps the sign of rotation; with 6 balls (slot 60), 100 becomes 120, 20 becomes
		// 0, -100 becomes -120.
		if (rotation % degreeDiff != 0) {
			if (Math.abs(rotation % degreeDiff) > degreeDiff/2) {
				rotation += (degreeDiff - Math.abs(rotation % degreeDiff)) * (rotation < 0 ? -1 : 1);
			} else {
				rotation += (rotation % degreeDiff) * -1;
			}
		}
	}

	private void moveToNearestBall(boolean animate) {
		if (balls.size() == 0) return;
		float degreeDiff = 360f/balls.size();
		float rotDiff = 0;
		if (Math.abs(rotation % degreeDiff) > degreeDiff/2) {
			rotDiff = (degreeDiff - Math.abs(rotation % degreeDiff)) * (rotation < 0 ? -1 : 1);
		} else {
			rotDiff = (rotation % degreeDiff) * -1;
		}

		if (!animate) {
			rotation += rotDiff;
			ensureRotationIsPropper();
		} else {
			// The animation gets only the delta; the end handler snaps rotation exactly to a slot
			// before the completion check.
			RingRotateAnimation animation = new RingRotateAnimation(this, rotDiff);
			animation.setFillAfter(false);
			animation.setDuration(200);
			animation.setInterpolator(new AccelerateInterpolator());
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					ensureRotationIsPropper();

					if (currentLevel != null) {
						currentLevel.isLevelCompleted();
					}
				}
			});
			startAnimation(animation);
		}
	}
	
	public void rotateTo(float toDegree) {
		this.rotation = toDegree;
		moveToNearestBall(false);
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		// Pivot is the view center, the same point touch angles are measured from.
		canvas.rotate(rotation, getWidth() / 2,  getHeight() / 2);

		super.onDraw(canvas);
		
		for (Ball ball : balls) {
			// Counter-turns each ball so its image keeps its screen orientation while the ring
			// turns.
			ball.setRotation(-rotation);
			ball.draw(canvas);
		}
		
		canvas.rotate(-rotation, getWidth() / 2,  getHeight() / 2);
	}
	
	public void setBalls(Vector<Ball> initBalls) {
		balls.removeAllElements();
		// Needs radii and a drawable set beforehand; balls sit evenly spaced midway between the
		// inner and outer radius.
		float degreeDiff = 360f/initBalls.size();
		float curDegree = 0;
		for(Ball ball : initBalls) {
			ball.setPositionInDegrees(curDegree);
			// Ball i gets angle i*360/n, placed relative to the drawable's intrinsic center.
			ball.calculateXY(getInnerRadius() + (getOuterRadius() - getInnerRadius()) / 2, getDrawable().getIntrinsicWidth()/2, getDrawable().getIntrinsicHeight()/2);
			curDegree += degreeDiff;
			balls.add(ball);
		}
	}

	public void setLevel(Level level) {
		currentLevel = level;
	}
	
	public Ball getCurrentBallAt(int position) {
		// Example with 6 balls at rotation 120: offset is -2, so position 0 maps to ball 4, whose
		// 240 degrees plus 120 shows at slot 0.
		int p = getPositionOffset() + position;
		if (p < 0) p += balls.size();
		else if (p >= balls.size())  p = p % balls.size();
		
		return balls.elementAt(p);
	}

	public int getPositionOffset() {
		// 360 / size is integer division; the quotient is truncated toward zero and negated, so
		// +120 with 6 balls gives -2.
		int offset = balls.size() == 0 ? 0 : (int)((rotation % 360) / (360 / balls.size()));
		return offset*-1;
	}
	
	private float distanceFromCenter(float px, float py) {
		float x = px - (getWidth() / 2);
	    float y = py - (getHeight() / 2);
	    return (float)Math.sqrt(x*x + y*y);
	}
	
	private float calculateAngle(float px, float py) {
	    float x = px - (getWidth() / 2);
	    float y = py - (getHeight() / 2);
	    
	    // atan2 gives -180..180 degrees with 0 to the right and positive angles clockwise on
	    // screen.
	    double rad = Math.atan2(y, x);
	    if (rad > Math.PI * 2) {
	    	rad -= Math.PI * 2;
	    }
	    
	    return (float)Math.toDegrees(rad);
	}

	public float getInnerRadius() {
		return innerRadius;
	}

	public void setInnerRadius(float innerRadius) {
		this.innerRadius = innerRadius;
	}

	public float getOuterRadius() {
		return outerRadius;
	}

	public void setOuterRadius(float outerRadius) {
		this.outerRadius = outerRadius;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked(boolean locked) {
		// A missing background leaves the current image unchanged, but the lock flag is still set.
		if (getLockedBackground() != null && locked) {
			this.setImageDrawable(getLockedBackground());
		} else if (getNormalBackground() != null && !locked) {
			this.setImageDrawable(getNormalBackground());
		}
		this.isLocked = locked;
	}

	public Drawable getLockedBackground() {
		return lockedBackground;
	}

	public void setLockedBackground(Drawable lockedBackground) {
		this.lockedBackground = lockedBackground;
	}

	public Drawable getNormalBackground() {
		return normalBackground;
	}

	public void setNormalBackground(Drawable normalBackground) {
		this.normalBackground = normalBackground;
	}

}
