/*
 * Stand-in for the cocos2d-x engine's GL view, which is not rebuilt here: a plain view with no
 * GL thread, so a queued event runs at once on the caller's thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

public class Cocos2dxGLSurfaceView extends View {

    private EditText textField;

    public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTextField(EditText textField) {
        this.textField = textField;
    }

    /** The text field that the engine's text input goes to, for a test to read. */
    public EditText getTextField() {
        return textField;
    }

    public void setPaused(boolean paused) {
    }

    /**
     * Empty here; the engine's view passes the pause to its renderer and GL thread.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void queueEvent(Runnable event) {
        event.run();
    }
}
