/*
 * Draws a horizontally centred row of circles just below each line the span covers, each dot with
 * its own radius and optional color. drawBackground first measures the row's total width and
 * largest radius, then places the dots from left to right with a fixed gap between them.
 */
package tobi.software.hausaufgaben.customUiElements;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;

import java.util.ArrayList;

/**
 * Zeichnet eine Reihe aus Punkten mit unterschiedlichen Größen in den Hintergrund eines Spans ein
 */
public class DotsLineBackgroundSpan implements LineBackgroundSpan {
    
    private static int spacing = 5;
    
    private ArrayList<Dot> dots;
    
    public DotsLineBackgroundSpan(ArrayList<Dot> dots){
        this.dots = dots;
    }
    
    @Override
    public void drawBackground(Canvas canvas, Paint paint,
                               int left, int right,
                               int top, int baseline, int bottom,
                               CharSequence text, int start, int end,
                               int lineNumber)
    {
        if (dots != null && !dots.isEmpty()){
            int paintColor = paint.getColor();
            
            // The width is the sum of all diameters plus one spacing per neighbouring pair; radii
            // 3 and 5 give 6 + 10 + 5 = 21 px.
            int size = 0;
            float maxRadius = 0;
            for(Dot dot : dots){
                if (dot.radius > maxRadius){
                    maxRadius = dot.radius;
                }
                size += dot.radius*2;
            }
            size += spacing*(dots.size() - 1);
            
            // The row's centreline sits maxRadius below the line bottom, so the largest dot
            // touches it; with left 0, right 100 and width 21, x starts at 50 - 10 = 40.
            float y = bottom + maxRadius,
                    x = (left + right) / 2 - size / 2;
            for(Dot dot : dots){    //draw dots
                // With color 0 the paint keeps its current color, which may be the previous dot's
                // color.
                if (dot.color != 0) {
                    paint.setColor(dot.color);
                }
                canvas.drawCircle(x + dot.radius, y, dot.radius, paint);
                x += dot.radius*2 + spacing;
            }
            paint.setColor(paintColor);
        }
    }
    
    public static class Dot {
        public float radius;
        public int color;
        
        public Dot(float radius, int color){
            this.radius = radius;
            this.color = color;
        }
    }
}
