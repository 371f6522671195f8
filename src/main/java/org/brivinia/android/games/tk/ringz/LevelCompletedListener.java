/*
 * Callback through which a finished level is reported to its listener.
 */
package org.brivinia.android.games.tk.ringz;

import org.brivinia.android.games.tk.ringz.model.Level;

public interface LevelCompletedListener {
    public void levelCompleted(Level level);
}
