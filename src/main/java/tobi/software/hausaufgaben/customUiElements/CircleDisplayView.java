package tobi.software.hausaufgaben.customUiElements;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * Eine View, welche einen Ring anzeigt, der abhängig von einem Wert teilweise gefüllt ist. Außerdem kann in
 * der Mitte des Rings ein Text angezeigt werden
 */
public class CircleDisplayView extends View{
    /**
     * Fraction from 0 to 1 applied to sweepAngle. The animator runs it from 0 to 1 so the arc
     * grows into place.
     */
    private float phase = 0;
    /**
     * Canvas angles run clockwise from the positive x axis, so 270 starts the arc at the top.
     */
    private float startAngle = 270;
    private ObjectAnimator animator;
    private String text = null;
    /**
     * Full target sweep in degrees, 0 to 360, set by setValue.
     */
    private float sweepAngle = 0;
    /**
     * Ring thickness as a percentage of the radius, not pixels; see getArcWidth.
     */
    private float arcWidth = 20;
    /**
     * Alpha from 0 to 255 of the full background ring drawn under the arc.
     */
    private int dimAlpha = 80;
    private Paint ringPaint;
    private Paint innerPaint;
    private Paint textPaint;
    /**
     * Computed on the first onDraw after the view gets its size, and again after each size change.
     */
    private RectF bounds = null;

    /**
     * Konstruktor der View. Führt Standardinitialisierungen durch.
     * See {@link View#View(Context)}
     *
     * @param context Android-Context
     */
    public CircleDisplayView(Context context){
        super(context);
        init();
    }

    /**
     * Konstruktor der View. Führt Standardinitialisierungen durch.
     * See {@link View#View(Context, AttributeSet)}
     *
     * @param context Android-Context
     * @param attrs einne {@link android.util.AttributeSet}
     * @see {@link View#View(Context, AttributeSet)}
     */
    public CircleDisplayView(Context context, AttributeSet attrs){
        super(context, attrs);
        
        init();
    }

    /**
     * Konstruktor der View. Führt Standardinitialisierungen durch.
     * See {@link View#View(Context, AttributeSet, int)}
     *
     * @param context Android-Context
     * @param attrs einne {@link android.util.AttributeSet}
     * @see {@link View#View(Context, AttributeSet, int)}
     * @param defStyleAttr Theme
     */
    public CircleDisplayView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        
        init();
    }

    /**
     * Berechnet den X-Wert einer Position auf dem Graphen mit der angegebenen Entfernung vom Mittelpunkt in {@code radius}-Pixelnm und mit einem Neigungswinkel von {@code angle}.
     * @param angle Neigungswinkel im Bogenmaß
     * @param radius Entfernung vom Mittelpunkt in px
     * @return X-Koordinate im Graphen
     */
    private float pointX(double angle, float radius){
        // Angle is in radians. Because screen y grows downward, this matches the clockwise angles
        // used by drawArc.
        return (float) Math.cos(angle)*radius + getWidth()/2;
    }

    /**
     * Wrapper, der verschiedene Default-Werte initialisiert
     */
    private void init()
    {
        bounds = null;
        ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ringPaint.setStyle(Paint.Style.FILL);
        ringPaint.setColor(Color.BLUE);
        
        innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerPaint.setStyle(Paint.Style.FILL);
        innerPaint.setColor(Color.WHITE);
        
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(Color.BLACK);
        // 24 dp converted to px for the current screen density.
        textPaint.setTextSize(DisplayHelper.dpToPx(getResources(), 24));
        
        // The property name "animationPhase" makes the animator call setAnimationPhase, so
        // renaming that setter breaks the animation.
        animator = ObjectAnimator.ofFloat(this, "animationPhase", 0, 1).setDuration(1500);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
    }

    /**
     * Zeichnet den Ring des Diagramms ohne Text
     * @param canvas Canvas auf welches gezeichnet werden soll
     */
    private void drawRing(Canvas canvas)
    {
        float radius = getRadius();
        float arcWidth = getArcWidth();
        //first draw base ring
        
        ringPaint.setAlpha(dimAlpha);
        // Full circle at the dimmed alpha; the arc is drawn over it.
        canvas.drawCircle(getWidth()/2, getHeight()/2, radius, ringPaint);
        // Alpha is forced back to 255, so the arc is always opaque whatever alpha setArcColor
        // passed.
        ringPaint.setAlpha(255);
        
        //draw main arc
        float currentSweep = sweepAngle*phase;
        // useCenter=true draws a filled wedge. The inner circle drawn last cuts it down to a ring,
        // so that step must stay last.
        canvas.drawArc(bounds, startAngle, currentSweep, true, ringPaint);
        
        //rounded ends of main arc
        double currentEnd = DisplayHelper.toRAD((startAngle+currentSweep)%360);
        // Caps are centered in the middle of the ring band, with a diameter equal to the band
        // width. At a sweep of 0 both caps land on the start angle and one dot is drawn.
        float breakRadius = radius-arcWidth/2;
        canvas.drawCircle(pointX(DisplayHelper.toRAD(startAngle), breakRadius), pointY(DisplayHelper.toRAD(startAngle), breakRadius), arcWidth/2, ringPaint);
        canvas.drawCircle(pointX(currentEnd, breakRadius), pointY(currentEnd, breakRadius), arcWidth/2, ringPaint);
        
        //inner circle
        canvas.drawCircle(getWidth()/2, getHeight()/2, getRadius()-arcWidth, innerPaint);
    }

    /**
     * Berechnet den Y-Wert einer Position auf dem Graphen mit der angegebenen Entfernung vom Mittelpunkt in {@code radius}-Pixelnm und mit einem Neigungswinkel von {@code angle}.
     * @param angle Neigungswinkel im Bogenmaß
     * @param radius Entfernung vom Mittelpunkt in px
     * @return Y-Koordinate im Graphen
     */
    private float pointY(double angle, float radius){
        return (float) Math.sin(angle)*radius + getHeight()/2;
    }

    /**
     * Aktualisiert die Boundaries, welche definieren, wo Zeichenvorgänge durchgeführt werden dürfen. Wird beim ersten Zeichnen ausgeführt
     */
    private void updateBounds()
    {
        int width = getWidth();
        int height = getHeight();
        float diameter = getDiameter();
        // Square with side min(width, height), centered in the view.
        bounds = new RectF(width/2-diameter/2, height/2-diameter/2, width/2+diameter/2, height/2+diameter/2);
    }

    /**
     * Zeichnet den Text in das Diagramm
     * @param canvas Canvas auf welches gezeichnet werden soll
     */
    private void drawText(Canvas canvas){
        //value
        if(text != null) {
            // Align.CENTER centers the text on x. Adding descent moves the baseline below the
            // vertical center.
            canvas.drawText(text, getWidth() / 2, getHeight() / 2 + textPaint.descent(), textPaint);
        }
    }

    /**
     * Berechnet die Breite des Arcs in px. Grundlage sind {@link #arcWidth} und {@link #getRadius()}
     * @return Breite des Arcs
     */
    private float getArcWidth(){
        // Example: a radius of 100 px and an arcWidth of 20 give a 20 px band.
        return arcWidth/100 * getRadius();
    }

    /**
     * Der Radius des Rings in px
     * @return Radius des Rings
     */
    private float getRadius()
    {
        return getDiameter()/2f;
    }

    /**
     * Setzt den Wert, den der Ring anzeigen soll
     * @param value Wert, der angezeigt werden soll
     * @param maxValue Maximaler Wert des Rings
     * @param minValue Minimaler Wert des Rings
     * @param text Text, der im Ring angezeigt werden soll
     * @param animated Soll der Ring mit einer Animation gefüllt werden
     */
    public void setValue(float value, float maxValue, float minValue, String text, boolean animated){
        // Example: min 0, max 50, value 20 gives 20/50 = 0.4, a 144° sweep. If min is greater than
        // max, the lower bound is subtracted and the fraction inverted, so a value equal to
        // minValue always gives an empty ring: min 10, max 0, value 2 gives 0.2, inverted to 0.8,
        // which is 288°.
        value = value - (minValue < maxValue ? minValue : maxValue);  //translate value range back to 0-something
        float max = Math.abs(maxValue - minValue);  //calculate max value range
        
        float newPercent = value/max;   //calculate percentage to max
        // Clamped so values outside the range keep the sweep between 0 and 360.
        if(newPercent > 1.0f) {newPercent = 1.0f;}
        if(newPercent < 0.0f) {newPercent = 0.0f;}
        if(minValue > maxValue){
            newPercent = 1-newPercent;
        }
        sweepAngle = newPercent * 360;
        this.text = text;
        
        if (animated){
            // Starting from 0 lets the arc grow from empty while the animator calls
            // setAnimationPhase.
            phase = 0;
            animator.start();
        }
        else{
            // No animator frames follow, so the full sweep is set and a redraw is requested here.
            phase = 1;
            invalidate();
        }
    }

    /**
     * Der Durchmesser des Ringes in px
     * @return Durchmesser des Ringes
     */
    public float getDiameter()
    {
        // Fits the ring in both dimensions; this is 0 before layout.
        return Math.min(getWidth(), getHeight());
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        
        // The bounds depend on the view size, which is known only once it is laid out.
        if (bounds == null) updateBounds();   //first setBounds
        
        drawRing(canvas);
        // Text is drawn after the ring so the inner circle does not cover it.
        drawText(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        bounds = null;
    }

    public void setAnimationDuration(long duration){
        animator.setDuration(duration);
    }


    @Keep
    public void setAnimationPhase(float newPhase){
        phase = newPhase;
        invalidate();
    }

    public void setAnimationType(TimeInterpolator animationType)
    {
        animator.setInterpolator(animationType);
    }

    /**
     * This and the other style setters do not call invalidate; changes show at the next draw.
     */
    public void setArcColor(int color)
    {
        ringPaint.setColor(color);
    }

    public void setArcWidth(float arcWidth)
    {
        // Percentage of the radius, as used in getArcWidth.
        this.arcWidth = arcWidth;
    }

    public void setDimAlpha(int dimAlpha)
    {
        this.dimAlpha = dimAlpha;
    }

    public void setInnerColor(int color)
    {
        innerPaint.setColor(color);
    }

    public void setStartAngle(float startAngle){
        this.startAngle = startAngle;
    }

    public void setTextColor(int color)
    {
        textPaint.setColor(color);
    }

    public void setTextSize(float textSize)
    {
        textPaint.setTextSize(DisplayHelper.dpToPx(getResources(), textSize));
    }

    abstract static class DisplayHelper
    {
        static double toRAD(float x){
            // Degrees to radians: 90 gives π/2.
            return x/180f * Math.PI;
        }

        static float dpToPx(Resources resources, float dp){
            // densityDpi / 160 times dp: 24 dp at 480 dpi is 72 px.
            return resources.getDisplayMetrics().densityDpi/(float) DisplayMetrics.DENSITY_DEFAULT*dp;
        }
    }
}
