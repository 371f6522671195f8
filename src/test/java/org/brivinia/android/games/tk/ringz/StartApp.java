/*
 * Starts the app the way a launcher would, under Robolectric with native graphics so drawing
 * yields real pixels. It resolves and builds the launcher activity, draws its decor view into a
 * bitmap, writes it as a PNG and prints every visible text.
 */
package org.brivinia.android.games.tk.ringz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app, with Robolectric standing in for Android: resolves the
 * MAIN/LAUNCHER activity as a launcher would, starts it, saves its screen to target/start.png and
 * prints the texts it shows. Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Setting the package limits the query to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the first match; if no activity declares MAIN/LAUNCHER the list is empty and
        // get(0) throws.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0).activityInfo;
        // Setting the class name makes the intent explicit for the resolved activity.
        Activity screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class),
                launcher.setClassName(info.packageName, info.name)).setup().get();

        View decor = screen.getWindow().getDecorView();
        // The bitmap takes the decor size that setup's layout pass produced.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + info.name + ", screen saved to target/start.png. It shows:");
        printTexts(decor);
    }

    /**
     * Walks the tree depth-first in child order; buttons also print because they are TextViews,
     * and isShown skips texts hidden directly or by an ancestor.
     */
    private static void printTexts(View v) {
        if (v instanceof TextView && v.isShown()) {
            System.out.println("  " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                printTexts(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
