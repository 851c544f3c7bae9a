package tobi.software.hausaufgaben.customUiElements;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ListDividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * The divider comes from the theme's listDivider attribute.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private Drawable divider;
    private final Rect bounds = new Rect();

    public ListDividerDecoration(Context context){
        final TypedArray a = context.obtainStyledAttributes(ATTRS);
        divider = a.getDrawable(0);
        // The TypedArray has to be recycled after reading.
        a.recycle();
    }

    /**
     * Zeichnet die Trennlinien jeweils unter den Listelemente
     * @param canvas Canvas auf welches gezeichnet werden soll
     * @param parent RecyclerView, in welchem die View gezeichnet werden soll
     */
    private void drawDividers(Canvas canvas, RecyclerView parent)
    {
        // save and restore keep the canvas state unchanged for drawing after this.
        canvas.save();  //save the current matrix and clip
        int width = parent.getWidth();
        
        final int childCount = parent.getChildCount();
        // Every child gets its divider, in the gap that getItemOffsets reserves under each item.
        for (int i = 0; i < childCount; i++) {
            final View child = parent.getChildAt(i);

            parent.getDecoratedBoundsWithMargins(child, bounds);    //get the Rect from the decorator
            // The divider ends at this bottom and extends up by its intrinsic height, filling the
            // gap reserved in getItemOffsets.
            final int bottom = bounds.bottom + Math.round(ViewCompat.getTranslationY(child)),
                      top = bottom - divider.getIntrinsicHeight();
            
            // Spans the full parent width, ignoring padding.
            divider.setBounds(0, top, width, bottom);
            divider.draw(canvas);
        }
        canvas.restore();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Every item, the last included, gets a bottom gap of the divider height and no other
        // offset.
        outRect.set(0, 0, 0, divider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        drawDividers(c, parent); //this method enables us to draw the actual dividers
    }
}
