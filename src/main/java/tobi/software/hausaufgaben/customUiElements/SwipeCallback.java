/*
 * Lets homework rows of a RecyclerView be swiped sideways. A right swipe passes the row's adapter
 * position to DatabaseAccess.saveHomeworkAt, and a left swipe passes it to
 * DatabaseAccess.removeHomework. While the row moves, a colored strip with a white icon is painted
 * in the space it uncovers. The constructor prepares both icons once, getMovementFlags allows
 * swiping only for HomeworkAdapter.HomeworkViewHolder rows, and onChildDraw paints before handing
 * the offset to the base class. Dragging is turned off throughout.
 */
package tobi.software.hausaufgaben.customUiElements;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.hausaufgaben.HomeworkAdapter;

public class SwipeCallback extends ItemTouchHelper.Callback {

    private Drawable endIcon;
    private Drawable startIcon;
    /**
     * One Paint serves both backgrounds; onChildDraw sets its color before each draw.
     */
    private Paint paint = new Paint();
    private Resources resources;

    public SwipeCallback(Context context) {
        this.resources = context.getResources();
        // mutate() gives this drawable its own state, so the white tint set next does not spread
        // to other uses of the same resource, and the DrawableCompat wrapper lets the tint apply
        // on older platform versions.
        startIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.check_icon).mutate());
        android.support.v4.graphics.drawable.DrawableCompat.setTint(startIcon, Color.WHITE);
        endIcon = android.support.v4.graphics.drawable.DrawableCompat.wrap(ContextCompat.getDrawable(context, R.drawable.fab_icon_delete).mutate());
        android.support.v4.graphics.drawable.DrawableCompat.setTint(endIcon, Color.WHITE);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Drag flags are always 0, so no item is ever moved and this never reorders anything.
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // only homework rows can be swiped, to either side
        if (viewHolder instanceof HomeworkAdapter.HomeworkViewHolder) {
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }
        // Other rows get no swipe and no drag directions, so touches on them never start a
        // gesture.
        return makeMovementFlags(0, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // Together with the zero drag flags, a long press never starts a drag.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter position is the only link to the stored homework; both DatabaseAccess calls
        // receive it as the index.
        final int position = viewHolder.getAdapterPosition();
        if (direction == ItemTouchHelper.RIGHT) {
            DatabaseAccess.saveHomeworkAt(position, true);
            Log.i("Swiped", "change checked");
        } else {
            DatabaseAccess.removeHomework(position, true);
            Log.i("Swiped", "removed");
        }
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // A holder that has lost its adapter position is neither painted nor passed to the base
        // class, so nothing is drawn for it.
        if (viewHolder.getAdapterPosition() == RecyclerView.NO_POSITION) {
            return;
        }

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            View itemView = viewHolder.itemView;
            // Icons are squares with a side of one third of the row height, inset by that amount
            // from the edge and from the top and bottom; a 90 px row gives slop 30 and a 30 px
            // icon sitting 30 px from the edge.
            int slop = (itemView.getBottom() - itemView.getTop()) / 3;

            if (dX > 0) {
                paint.setColor(resources.getColor(R.color.colorChecked));
                // Positive dX means a right swipe; the strip runs from the row's left edge to dX,
                // covering the area the row has uncovered.
                RectF background = new RectF(itemView.getLeft(), itemView.getTop(), dX, itemView.getBottom());
                c.drawRect(background, paint);
                startIcon.setBounds(itemView.getLeft() + slop, itemView.getTop() + slop, itemView.getLeft() + 2 * slop, itemView.getBottom() - slop);
                startIcon.draw(c);
            } else {
                paint.setColor(resources.getColor(R.color.colorDeleted));
                // dX is negative here, so right + dX is where the moved row now ends and the strip
                // fills the gap up to the original right edge.
                RectF background = new RectF(itemView.getRight() + dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                c.drawRect(background, paint);
                endIcon.setBounds(itemView.getRight() - 2 * slop, itemView.getTop() + slop, itemView.getRight() - slop, itemView.getBottom() - slop);
                endIcon.draw(c);
            }
        }
        // The base class applies the dX and dY offset to the row, so the row is drawn shifted over
        // the background painted above.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
