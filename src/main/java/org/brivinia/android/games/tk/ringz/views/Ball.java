/*
 * Shows one ball image placed on a circle by an angle and drawn turned about its own center. Image
 * bytes per type are read from Storage once into a static cache shared by all balls, and each
 * lookup decodes a fresh Drawable from them, so balls keep separate bounds.
 */
package org.brivinia.android.games.tk.ringz.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import org.brivinia.android.games.tk.ringz.model.Storage;

public class Ball extends ImageView {
	/**
	 * Center of the ball after calculateXY, used as the pivot in draw.
	 */
	private float x;
	private float y;
	
	private int type;
	private float positionInDegrees;
	private float rotation;
	
	/**
	 * Image bytes keyed by "BALL_" plus type; only found entries are stored, so a missing id asks
	 * Storage again on every lookup.
	 */
	private static final Hashtable<String, byte[]> CURRENT_BALLS = new Hashtable<String, byte[]>();
	
	public Ball(Context context, int type) {
		super(context);
		this.type = type;
		setDrawableForType(getType());
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Draws only the drawable within its bounds, turned about the center, then turns the
		// canvas back so later drawing is unaffected.
		if (getVisibility() == VISIBLE) {
			canvas.rotate(rotation, x, y);
			getDrawable().draw(canvas);
			canvas.rotate(-rotation, x, y);
		}
	}
	
	/**
	 * Calculate new x and y.
	 * 
	 * @param radius distance of the ball from the center
	 * @param outerX x of the center
	 * @param outerY y of the center
	 */
	public void calculateXY(float radius, float outerX, float outerY) {
        // Turns the vector (0, radius) by the angle: at 0 degrees the ball sits radius below the
        // center, at 90 degrees radius to its left, since screen y grows downward.
        final double rad = Math.toRadians(positionInDegrees);  
	    double rotatedX = 0 * Math.cos(rad) - radius * Math.sin(rad);
	    double rotatedY = 0 * Math.sin(rad) + radius * Math.cos(rad);
	    
	    // Translate the center.
	    x = (int)(rotatedX - getDrawable().getIntrinsicWidth()/2 + outerX);
	    y = (int)(rotatedY - getDrawable().getIntrinsicHeight()/2 + outerY);

	    // Here x and y briefly hold the top-left corner, so the bounds are centered on the
	    // computed point.
	    getDrawable().setBounds((int)x, (int)y, (int)x + getDrawable().getIntrinsicWidth(), (int)y + getDrawable().getIntrinsicHeight());
	    
	    // Keep the ball's center as the rotation pivot
	    this.x = (float)(outerX + rotatedX);
	    this.y = (float)(outerY + rotatedY);
	}

	@Override
	public float getRotation() {
		return rotation;
	}

	@Override
	public void setRotation(float rotation) {
		this.rotation = rotation;
	}
	
	public float getPositionInDegrees() {
		return positionInDegrees;
	}

	public void setPositionInDegrees(float positionInDegrees) {
		this.positionInDegrees = positionInDegrees;
	}
	
	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
		
		// Keeps the old placement, so a type change needs no new calculateXY.
		Rect bounds = getDrawable().getBounds();
		setDrawableForType(getType());
		getDrawable().setBounds(bounds);
	}
	
	public void setDrawableForType(int type) {
		setImageDrawable(getStaticBallForType(type, getContext()));
	}
	
	public static Drawable getStaticBallForType(int type, Context ctx) {
		Drawable d = null;
		
		byte[] b = CURRENT_BALLS.get("BALL_" + type);
		if (b == null) {
			b = Storage.getInstance(ctx).getBallWithId(type);
			if (b != null) CURRENT_BALLS.put("BALL_" + type, b);
		}
		
		if (b != null) {
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(b);
				d = Drawable.createFromStream(bis, "BALL_"+type);
				bis.close();
			} catch (Exception e) {
	            e.printStackTrace();
	        }
		}
		
		return d;
	}

	public static void reset() {
		CURRENT_BALLS.clear();
	}
}
