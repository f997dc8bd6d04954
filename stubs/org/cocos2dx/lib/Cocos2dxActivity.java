/*
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: it plays no sound and
 * only keeps which background music it was told to play.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    private String packageName;
    private String backgroundMusic;
    private boolean backgroundMusicPlaying;

    protected void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void playBackgroundMusic(String path, boolean loop) {
        // The loop flag is ignored here; the engine's music player loops the track with it.
        backgroundMusic = path;
        backgroundMusicPlaying = true;
    }

    public boolean isBackgroundMusicPlaying() {
        return backgroundMusicPlaying;
    }

    public void end() {
        backgroundMusicPlaying = false;
    }

    /** The music last started, for a test to read. */
    public String getBackgroundMusic() {
        return backgroundMusic;
    }
}
