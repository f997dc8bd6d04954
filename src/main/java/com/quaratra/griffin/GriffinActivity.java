/*
 * Game activity that sets its layout before the GameActivity setup, then initializes PlatformUtils
 * with itself, its package name and its preference screen, and names the background track.
 */
package com.quaratra.griffin;

import android.os.Bundle;

public class GriffinActivity extends GameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // GameActivity.onCreate looks the GL view and the text field up, so the layout comes first
        setContentView(R.layout.game);
        super.onCreate(savedInstanceState);
        PlatformUtils.initialize(this, getPackageName(), R.xml.preferences);
    }

    @Override
    protected String getBackgroundMusicFilename() {
        return "music/background.mp3";
    }
}
