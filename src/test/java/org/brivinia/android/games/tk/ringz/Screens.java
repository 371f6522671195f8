package org.brivinia.android.games.tk.ringz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

import java.lang.reflect.Field;
import java.time.Duration;

import org.brivinia.android.games.tk.ringz.model.Storage;
import org.brivinia.android.games.tk.ringz.views.Ball;
import org.brivinia.android.games.tk.ringz.views.RingView;
import org.robolectric.Robolectric;

/** Drives the screens as a user would: draws, waits, touches and follows started activities. */
final class Screens {
    private Screens() {}

    /** Statics outlive a test: the storage singleton holds the previous test's database. */
    static void freshInstall() throws Exception {
        Field instance = Storage.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Ball.reset();
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity that the given one started last, as the system would. */
    static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(cls.getName())) {
            throw new AssertionError("expected " + cls.getSimpleName() + " to start, got " + next);
        }
        return start(cls, next);
    }

    static void draw(Activity a) {
        View decor = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** First draw loads the level; 500 ms later the preview is taken and the board scrambled. */
    static RingzActivity play(Intent intent) {
        RingzActivity game = start(RingzActivity.class, intent);
        draw(game);
        idle(600);
        return game;
    }

    /** Taps the target preview away and lets the rings spin in. */
    static void dismissPreview(RingzActivity game) {
        game.findViewById(R.id.should_look_like_view).performClick();
        idle(1000);
    }

    static int[] centre(View v) {
        int[] loc = new int[2];
        v.getLocationInWindow(loc);
        return new int[] {loc[0] + v.getWidth() / 2, loc[1] + v.getHeight() / 2};
    }

    static void touch(Activity a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        a.dispatchTouchEvent(e);
        e.recycle();
    }

    static void turn(Activity a, RingView ring, float radius, float degrees) {
        turn(a, ring, radius, 0, degrees);
    }

    /** Drags around the ring's centre at the given radius, from the angle from (0 is right) by degrees. */
    static void turn(Activity a, RingView ring, float radius, float from, float degrees) {
        int[] c = centre(ring);
        int steps = 10;
        for (int i = 0; i <= steps; i++) {
            double rad = Math.toRadians(from + degrees * i / steps);
            float x = (float) (c[0] + radius * Math.cos(rad));
            float y = (float) (c[1] + radius * Math.sin(rad));
            touch(a, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == steps) {
                touch(a, MotionEvent.ACTION_UP, x, y);
            }
        }
        idle(300);
    }

    /** Drags the slider handle by dy pixels and lets it settle at its stop. */
    static void slide(Activity a, float dy) {
        int[] c = centre(a.findViewById(R.id.slider_handle));
        touch(a, MotionEvent.ACTION_DOWN, c[0], c[1]);
        if (dy != 0) {
            touch(a, MotionEvent.ACTION_MOVE, c[0], c[1] + dy);
        }
        touch(a, MotionEvent.ACTION_UP, c[0], c[1] + dy);
        idle(600);
    }

    /** Where the needle's last sweep ends, after the sweeps before it have run. */
    static float needleAngle(View needle) throws Exception {
        Animation last = needle.getAnimation();
        if (!(last instanceof RotateAnimation) || !field(last, "mFromDegrees").equals(-45f)) {
            throw new AssertionError("the needle did not sweep on to its score");
        }
        return field(last, "mToDegrees");
    }

    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        T value = (T) f.get(o);
        return value;
    }
}
