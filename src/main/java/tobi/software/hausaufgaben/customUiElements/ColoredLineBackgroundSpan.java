/*
 * Draws a solid bar under each line the span covers, reaching from left to right and starting
 * offset pixels below the line's bottom, in the span's color.
 */
package tobi.software.hausaufgaben.customUiElements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

/**
 * Ermöglicht es, einen farbigen Balken zum Hervorheben einer Zeile der angezeigten Aufgabe anzuzeigen
 */
public class ColoredLineBackgroundSpan implements LineBackgroundSpan {
    private int color;
    private int height, offset;
    
    public ColoredLineBackgroundSpan(int color, int height, int offset){
        this.color = color;
        this.height = height;
        this.offset = offset;
    }
    
    @Override
    public void drawBackground(Canvas c, Paint p,
                               int left, int right,
                               int top, int baseline, int bottom,
                               CharSequence text, int start, int end,
                               int lnum)
    {
        int paintColor = p.getColor();
        // A color of 0 keeps the paint's current color; the old color is restored after drawing so
        // later use of this Paint is unaffected.
        if (this.color != 0) {
            p.setColor(color);
        }
        
        // Example: bottom 50, offset 4, height 3 gives a bar from y 54 to 57.
        c.drawRect(left, bottom + offset, right, bottom + offset + height, p);
        p.setColor(paintColor);
    }
}
