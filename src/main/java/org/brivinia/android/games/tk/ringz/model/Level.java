/*
 * Holds one puzzle level: its display resources and unlock state, plus the playable state of three
 * rings of balls around a center ball. parseRing builds each ring from a comma-separated list of
 * ball types and records those starting types as the solved pattern. setRingViews must then supply
 * the views whose position offsets tell how each ring is currently turned. isLevelCompleted and
 * the instance-state save reads each ring through those offsets, and a LevelCompletedListener is
 * told when every ring and the center match. Moves are counted separately and echoed into an
 * optional TextView.
 */
package org.brivinia.android.games.tk.ringz.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Vector;

import org.brivinia.android.games.tk.ringz.LevelCompletedListener;
import org.brivinia.android.games.tk.ringz.R;
import org.brivinia.android.games.tk.ringz.views.Ball;
import org.brivinia.android.games.tk.ringz.views.RingView;

public class Level {

	/**
	 * Ring selectors for getRing and parseRing; with any other value getRing returns null and
	 * parseRing keeps no balls.
	 */
	public final static int INNER_RING = 1;
	public final static int MIDDLE_RING = 2;
	public final static int OUTER_RING = 3;

	private int levelPackId;
	private int id;
	private int diskImageId;
	private int defaultBallId;
	private Drawable ringAreaBg;
	private Drawable outerRingBg;
	private Drawable outerRingLockedBg;
	private Drawable middleRingBg;
	private Drawable innerRingBg;
	private int backgroundColor;
	private String levelPackName;
	private Drawable sliderBg;
	private boolean unlocked = false;
	/**
	 * Set by each parseRing call, so it reflects only the most recently parsed ring.
	 */
	private boolean loaded = false;
	private Drawable patternPreview;

	private String[] moves;
	private RingView outerRingView;
	private RingView middleRingView;
	private RingView innerRingView;

	private Vector<Ball> outerRing;
	private Vector<Ball> middleRing;
	private Vector<Ball> innerRing;
	private Ball centerBall;
	/**
	 * Ball types of the solved pattern, captured from the starting layout in parseRing; index i is
	 * the type expected at displayed position i of that ring.
	 */
	private int centerBallCorrectType;
	private int[] innerRingCorrectPositions;
	private int[] middleRingCorrectPositions;
	private int[] outerRingCorrectPositions;

	private LevelCompletedListener listener;

	/**
	 * Changed only through increaseMoveCount and setSavedMoveCount; lastMoveOrigin is compared by
	 * reference to skip repeated moves from one source.
	 */
	private int moveCount = 0;
	private TextView moveCountView;
	private Object lastMoveOrigin;
	private boolean isPlaying = false;

	private int bestScore;

	public Level(int id, boolean unlocked) {
		this.id = id;
		this.unlocked = unlocked;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void setLoaded(boolean loaded) {
		this.loaded = loaded;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public boolean isUnlocked() {
		return unlocked;
	}

	public void setUnlocked(boolean unlocked) {
		this.unlocked = unlocked;
	}

	public Vector<Ball> getRing(int ring) {
		if (ring == INNER_RING) {
			return innerRing;
		} else if (ring == MIDDLE_RING) {
			return middleRing;
		} else if (ring == OUTER_RING) {
			return outerRing;
		} else {
			return null;
		}
	}

	public Ball getCenterBall() {
		return centerBall;
	}

	public void setCenterBall(Ball centerBall) {
		this.centerBall = centerBall;
	}

	public String[] getMoves() {
		return moves;
	}

	/**
	 * Splits the comma-separated list of moves.
	 */
	public void parseMoves(String movesString) {

		this.moves = movesString.split(",");
	}

	/**
	 * Each entry must parse as an integer ball type. The outer ring needs at least 12 entries, the
	 * middle 8 and the inner 5. A non-number or a too-short list throws inside the try, and the
	 * level is then marked not loaded.
	 */
	public void parseRing(String ringString, int ringType, Context ctx) {
		try {
			String[] balls = ringString.split(",");

			Vector<Ball> tmp = new Vector<Ball>();
			for (int i = 0; i < balls.length; i++) {
				tmp.add(new Ball(ctx, Integer.valueOf(balls[i])));
			}
			// Lists are stored rotated by half the ring: outerRing holds input entries 6..11 first
			// and 0..5 after, so element 0 is entry 6; middle rotates by 4 and inner by 2.
			if (ringType == OUTER_RING) {
				outerRingCorrectPositions = new int[tmp.size()];
				outerRing = new Vector<Ball>();
				for (int i = 6; i < 12; i++) {
					outerRing.add(tmp.elementAt(i));
					outerRingCorrectPositions[i - 6] = tmp.elementAt(i).getType();
				}
				for (int i = 0; i < 6; i++) {
					outerRing.add(tmp.elementAt(i));
					outerRingCorrectPositions[i + 6] = tmp.elementAt(i).getType();
				}
			} else if (ringType == MIDDLE_RING) {
				middleRingCorrectPositions = new int[tmp.size()];
				middleRing = new Vector<Ball>();
				for (int i = 4; i < 8; i++) {
					middleRing.add(tmp.elementAt(i));
					middleRingCorrectPositions[i - 4] = tmp.elementAt(i).getType();
				}
				for (int i = 0; i < 4; i++) {
					middleRing.add(tmp.elementAt(i));
					middleRingCorrectPositions[i + 4] = tmp.elementAt(i).getType();
				}
			} else if (ringType == INNER_RING) {
				// Sized from all five entries, but only the first four are filled and read, since
				// the fifth entry is the center ball.
				innerRingCorrectPositions = new int[tmp.size()];
				innerRing = new Vector<Ball>();
				for (int i = 2; i < 4; i++) {
					innerRing.add(tmp.elementAt(i));
					innerRingCorrectPositions[i - 2] = tmp.elementAt(i).getType();
				}
				for (int i = 0; i < 2; i++) {
					innerRing.add(tmp.elementAt(i));
					innerRingCorrectPositions[i + 2] = tmp.elementAt(i).getType();
				}
				// Entry 4 is the center ball, and its starting type is its target type.
				centerBall = tmp.elementAt(4);
				centerBallCorrectType = centerBall.getType();
			}
			// Reached only if every parse and element access above succeeded.
			setLoaded(true);
		} catch (Exception e) {
			e.printStackTrace();
			setLoaded(false);
		}

	}

	public void setRingViews(RingView innerRingView, RingView middleRingView, RingView outerRingView) {
		this.innerRingView = innerRingView;
		this.middleRingView = middleRingView;
		this.outerRingView = outerRingView;
	}

	/**
	 * Checks the center first, then inner, middle and outer, returning false at the first
	 * mismatch. setRingViews must have been called, or checkRing throws a NullPointerException on
	 * the null view. The listener fires on every call that finds the level solved, not just the
	 * first.
	 */
	public boolean isLevelCompleted() {

		if (centerBall.getType() != centerBallCorrectType) {
			return false;
		}
		if (!checkRing(innerRing, innerRingView, innerRingCorrectPositions)) {
			return false;
		}
		if (!checkRing(middleRing, middleRingView, middleRingCorrectPositions)) {
			return false;
		}
		if (!checkRing(outerRing, outerRingView, outerRingCorrectPositions)) {
			return false;
		}

		if (listener != null) {
			listener.levelCompleted(this);
		}

		return true;
	}

	/**
	 * Reads the ring as rotated by the view's offset and compares it with the solved pattern. A
	 * negative offset is wrapped by one ring length only, so it must lie above -ring.size().
	 * Example: 4 balls, offset -1 becomes 3; position 0 reads element 3, position 1 reads element
	 * (1+3)%4 = 0.
	 */
	private boolean checkRing(Vector<Ball> ring, RingView ringView, int[] correctPositions) {

		int offset = ringView.getPositionOffset();
		if (offset < 0) {
			offset += ring.size();
		}

		for (int i = 0; i < ring.size(); i++) {
			Ball curr = ring.elementAt((i + offset) % ring.size());
			if (correctPositions[i] != curr.getType()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keys written are center plus label_i per ring, e.g. inner_0..inner_3, middle_0..middle_7 and
	 * outer_0..outer_11.
	 */
	public void onSaveInstanceState(Bundle state) {
		state.putInt("center", centerBall.getType());
		saveRingState("inner", state, innerRing, innerRingView);
		saveRingState("middle", state, middleRing, middleRingView);
		saveRingState("outer", state, outerRing, outerRingView);
	}

	/**
	 * Saves types in displayed order, with the same offset mapping as checkRing, so key label_i
	 * holds the ball seen at position i.
	 */
	private void saveRingState(String ringLabel, Bundle state, Vector<Ball> ring, RingView view) {
		int offset = view.getPositionOffset();
		if (offset < 0) {
			offset += ring.size();
		}
		for (int i = 0; i < ring.size(); i++) {
			Ball curr = ring.elementAt((i + offset) % ring.size());
			state.putInt(ringLabel + "_" + i, curr.getType());
		}
	}

	public void onRestoreInstanceState(Bundle state) {
		centerBall.setType(state.getInt("center"));
		restoreRingState("inner", state, innerRing, innerRingView);
		restoreRingState("middle", state, middleRing, middleRingView);
		restoreRingState("outer", state, outerRing, outerRingView);
	}

	/**
	 * Writes key label_i straight into element i with no offset, so restored types land in
	 * displayed order starting at element 0. A missing key gives type 0, as Bundle.getInt defaults
	 * to 0.
	 */
	private void restoreRingState(String ringLabel, Bundle state, Vector<Ball> ring, RingView view) {
		for (int i = 0; i < ring.size(); i++) {
			Ball curr = ring.elementAt(i);
			curr.setType(state.getInt(ringLabel + "_" + i));
		}
	}

	/**
	 * A null origin always counts; otherwise a move counts only when its origin object differs
	 * from the previous one. Example: origins A, A, B, A give a count of 3.
	 */
	public void increaseMoveCount(Object origin) {

		// increase only if the origin is different every time
		if (origin == null || lastMoveOrigin != origin) {
			moveCount++;
			lastMoveOrigin = origin;

			if (moveCountView != null) {
				if (moveCount == 1) {
					// The single-move string is used for exactly one move; otherwise {0} in
					// move_count is replaced with the number.
					moveCountView.setText(moveCountView.getContext().getString(R.string.single_move));
				} else {
					moveCountView.setText(moveCountView.getContext().getString(R.string.move_count).replace("{0}", "" + moveCount));
				}
			}
		}

	}

	/**
	 * Leaves lastMoveOrigin as it was, so whether the next move counts still depends on the
	 * previous origin. The text rule matches increaseMoveCount, so zero is shown through
	 * move_count.
	 */
	public void setSavedMoveCount(int moveCount) {
		this.moveCount = moveCount;
		if (moveCountView != null) {
			if (this.moveCount == 1) {
				moveCountView.setText(moveCountView.getContext().getString(R.string.single_move));
			} else {
				moveCountView.setText(moveCountView.getContext().getString(R.string.move_count).replace("{0}", "" + this.moveCount));
			}
		}
	}

	public int getMoveCount() {
		return moveCount;
	}

	/**
	 * Counts reached while no view is set are not shown until the next change.
	 */
	public void setMoveCountView(TextView moveCountView) {
		this.moveCountView = moveCountView;
	}

	/**
	 * Optional; without a listener isLevelCompleted still returns true but notifies no one.
	 */
	public void setListener(LevelCompletedListener listener) {
		this.listener = listener;
	}

	public int getDefaultBallId() {
		return defaultBallId;
	}

	public void setDefaultBallId(int defaultBallId) {
		this.defaultBallId = defaultBallId;
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}

	public int getDiskImageId() {
		return diskImageId;
	}

	public void setDiskImageId(int diskImageId) {
		this.diskImageId = diskImageId;
	}

	public Drawable getRingAreaBg() {
		return ringAreaBg;
	}

	public void setRingAreaBg(Drawable ringAreaBg) {
		this.ringAreaBg = ringAreaBg;
	}

	public Drawable getInnerRingBg() {
		return innerRingBg;
	}

	public void setInnerRingBg(Drawable innerRingBg) {
		this.innerRingBg = innerRingBg;
	}

	public Drawable getMiddleRingBg() {
		return middleRingBg;
	}

	public void setMiddleRingBg(Drawable middleRingBg) {
		this.middleRingBg = middleRingBg;
	}

	public Drawable getOuterRingBg() {
		return outerRingBg;
	}

	public void setOuterRingBg(Drawable outerRingBg) {
		this.outerRingBg = outerRingBg;
	}

	public Drawable getOuterRingLockedBg() {
		return outerRingLockedBg;
	}

	public void setOuterRingLockedBg(Drawable outerRingLockedBg) {
		this.outerRingLockedBg = outerRingLockedBg;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public Drawable getSliderBg() {
		return sliderBg;
	}

	public void setSliderBg(Drawable sliderBg) {
		this.sliderBg = sliderBg;
	}

	public int getLevelPackId() {
		return levelPackId;
	}

	public void setLevelPackId(int levelPackId) {
		this.levelPackId = levelPackId;
	}

	public int getBestScore() {
		return bestScore;
	}

	public void setBestScore(int bestScore) {
		this.bestScore = bestScore;
	}

	public Drawable getPatternPreview() {
		return patternPreview;
	}

	public void setPatternPreview(Drawable patternPreview) {
		this.patternPreview = patternPreview;
	}

	public String getLevelPackName() {
		return levelPackName;
	}

	public void setLevelPackName(String levelPackName) {
		this.levelPackName = levelPackName;
	}
}
