package tobi.software.hausaufgaben.customUiElements;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws dividers between cells, taking children in row order with spanCount per row. spanCount
 * divides child counts, so it must be at least 1.
 */
public class GridDividerDecoration extends RecyclerView.ItemDecoration {

    private Drawable horizontalDivider, verticalDivider;
    private int spanCount;

    public GridDividerDecoration(Drawable horizontalDivider, Drawable verticalDivider, int spanCount){
        this.horizontalDivider = horizontalDivider;
        this.verticalDivider = verticalDivider;
        this.spanCount = spanCount;
    }

    /**
     * Zeichnet die vertikalen Trennlinien
     * @param canvas Canvas auf welches gezeichnet werden soll
     * @param parent RecyclerView, in welchem die View gezeichnet werden soll
     */
    private void drawVerticalDividers(Canvas canvas, RecyclerView parent){
        int childCount = parent.getChildCount(),
            rowsCount = childCount/spanCount,   //calculate number of full rows
            notFullRowLength = childCount % spanCount;   //calculate number of items in last row

        // Starts at column 1 because no divider goes left of the first column. Example: spanCount
        // 3 and 7 children give 2 full rows and 1 item in the last, so columns 1 and 2 end at
        // children 4 and 5.
        for(int index = 1; index < Math.min(spanCount, childCount); index++){
            int itemForEndBound;
            if (index < notFullRowLength){  //implement spacing in uneven grids
                itemForEndBound = rowsCount*spanCount + index; //this column has an item in the incomplete last row
            }
            else {
                itemForEndBound = (rowsCount - 1)*spanCount + index; //this column ends in the last full row
            }

            View topChild = parent.getChildAt(index),
                bottomChild = parent.getChildAt(itemForEndBound);

            int top = topChild.getTop(),
                    right = topChild.getLeft();
            
            // The divider sits directly left of the column, in the gap reserved by outRect.left.
            int left = right - verticalDivider.getIntrinsicWidth(),
                bottom = bottomChild.getBottom();
            
            verticalDivider.setBounds(left, top, right, bottom);
            verticalDivider.draw(canvas);
        }
    }
    
    /**
     * Zeichnet die horizontalen Trennlinien
     * @param canvas Canvas auf welches gezeichnet werden soll
     * @param parent RecyclerView, in welchem die View gezeichnet werden soll
     */
    private void drawHorizontalDividers(Canvas canvas, RecyclerView parent){
        // Counts an incomplete last row too: 7 children with spanCount 3 give 3 rows.
        int rowsCount = (int) Math.ceil((double) parent.getChildCount()/spanCount);

        for(int row = 0; row < rowsCount; row++){
            int itemForEndBound;
            if (row == rowsCount - 1){    //the last row may be incomplete, so it ends with the last child
                itemForEndBound = parent.getChildCount() - 1;
            } else{
                itemForEndBound = (spanCount * row + spanCount) - 1;
            }

            //use scope of this row to decide how to draw this borders
            View firstChild = parent.getChildAt(spanCount * row),   //the first item in this row
                    lastChild = parent.getChildAt(itemForEndBound);   //the last item in this row

            // The divider lies under the row, in the gap from outRect.bottom, and spans from its
            // first to its last item.
            int left = firstChild.getLeft(),
                    top = firstChild.getBottom(),
                    bottom = top + horizontalDivider.getIntrinsicHeight(),
                    right = lastChild.getRight();

            horizontalDivider.setBounds(left, top, right, bottom);
            horizontalDivider.draw(canvas);
        }
    }

    /**
     * Ändert die Anzahl an Items, die hintereinander sein sollen
     * @param spanCount Anzahl der Spalten im Grid
     */
    public void setSpanCount(int spanCount)
    {
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        /*
        Create gaps around the item.
        Only a left gap (except for the first item in a row) and a bottom gap are created.
         */
        boolean isFirstInRow = parent.getChildAdapterPosition(view) % spanCount == 0;

        if (!isFirstInRow){
            outRect.left = verticalDivider.getIntrinsicWidth();
        }

        // Every item, the last row included, reserves a bottom gap.
        outRect.bottom = horizontalDivider.getIntrinsicHeight();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        /*
        Create the actual dividers
         */
        drawVerticalDividers(c, parent);
        // Drawn after the vertical dividers, so horizontal ones are on top where they cross.
        drawHorizontalDividers(c, parent);
    }
}
