package com.evteria.walisms.ui.components;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;

/**
 * A {@link FileObserver} to observe the pattern file change.
 */
class LockFileObserver extends FileObserver {
    final LockPatternStore owner;

    LockFileObserver(LockPatternStore ups, String path, int mask) {
        super(path, mask);
        this.owner = ups;
    }

    @Override
    public void onEvent(int event, String path) {
        // Events name files of the watched folder; a favourite's key files carry its id first.
        if (new File(owner.gesturePath).getName().equals(path)) {
            Log.d("LockPatternUtils", "lock pattern file changed");
            owner.gestureSet.set((new File(owner.gesturePath)).length() > 0);
        } else if (new File(owner.passwordPath).getName().equals(path)) {
            Log.d("LockPatternUtils", "lock password file changed");
            owner.passwordSet.set((new File(owner.passwordPath)).length() > 0);
        }
    }
}
