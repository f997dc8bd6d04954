/*
 * Stand-in for the cocos2d-x engine's text layout, which is not rebuilt here: the paint for a
 * font and the wrapping of text into lines, on android.graphics.Paint.
 */
package org.cocos2dx.lib;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.ArrayList;

public class Cocos2dxBitmap {

    /**
     * The size is in points, 1/72 inch, so at 144 dpi 12 pt are 24 pixels.
     */
    public static Paint newPaint(String fontName, int fontSizePt, int dpi) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Takes the name only as a family here; the engine's version loads a name ending in .ttf
        // from the app's assets.
        paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
        paint.setTextSize(fontSizePt * dpi / 72f);
        return paint;
    }

    /**
     * Breaks at '\n' and wraps at spaces so that each line fits maxWidth; a word too long for a
     * line stays on a line of its own. maxHeight is not used.
     */
    public static String[] splitString(String content, int maxHeight, int maxWidth, Paint paint) {
        ArrayList<String> lines = new ArrayList<String>();

        for (String paragraph : content.split("\n", -1)) {
            String line = null;

            for (String word : paragraph.split(" ")) {
                String longer = line == null ? word : line + " " + word;

                if (line != null && paint.measureText(longer) > maxWidth) {
                    lines.add(line);
                    line = word;
                } else {
                    line = longer;
                }
            }

            lines.add(line);
        }

        return lines.toArray(new String[lines.size()]);
    }
}
