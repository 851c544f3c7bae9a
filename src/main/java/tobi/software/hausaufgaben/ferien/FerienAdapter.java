/*
 * Shows a list of Ferien rows followed by one extra item of view type 1 at the last position, so
 * adapter positions 0 to size-1 equal indices in entries and the notify helpers pass indices
 * through unchanged. EntryViewHolder.bind styles each row from the entry's status against the
 * current date and forwards taps to the ItemClickListener. findCurrentIndex uses the same status
 * to pick the first entry that is not past. moveEntry and the notify methods only report changes,
 * so the caller must already have changed the list they refer to.
 */
package tobi.software.hausaufgaben.ferien;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;

/**
 * A RecyclerView adapter which wraps a list of {@link Ferien} and shows them followed by a header item.
 */
public class FerienAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Stored by reference from the constructor or setEntries; the adapter itself never adds,
     * removes or reorders items.
     */
    private List<Ferien> entries;
    private ItemClickListener listener;
    private Resources resources;

    // Define the View Holder pattern (layout and behavior of views)
    class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(View header) {
            super(header);
        }
    }

    // Define the View Holder pattern (layout and behavior of views)
    class EntryViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView icon;
        TextView initials;
        TextView name;
        TextView dates;
        EntryViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.container);
            icon = itemView.findViewById(R.id.icon);
            initials = itemView.findViewById(R.id.initials);
            name = itemView.findViewById(R.id.name);
            dates = itemView.findViewById(R.id.dates);
        }

        /**
         * Sets every styled property in both branches, because a recycled holder keeps whatever
         * the previous row set. A null item leaves the view as it was.
         */
        void bind(final Ferien item, final ItemClickListener listener) {
            if(item != null) {
                // mutate() gives this view its own drawable state, so tinting one row does not
                // recolor other icons loaded from the same resource.
                Drawable wrappedDrawable = DrawableCompat.wrap(icon.getDrawable().mutate());
                DrawableCompat.setTint(wrappedDrawable, item.getColor());
                icon.setImageDrawable(wrappedDrawable);
                // The initials contrast with the tint: white on dark colors, black on light ones.
                if(MainActivity.isColorDark(item.getColor())){
                    initials.setTextColor(Color.WHITE);
                } else {
                    initials.setTextColor(Color.BLACK);
                }

                // A name of five characters shows its first two; a one-character name shows
                // itself.
                if(item.getName().length() >= 2) {
                    initials.setText(item.getName().substring(0, 2));
                } else {
                    initials.setText(item.getName());
                }

                // Status is read against the current time on every bind, so a row's styling can
                // change between binds without its data changing.
                int state = item.getStatus(new Date());
                // A positive status fades the row to 0.6 alpha on a dark background and strikes
                // through both texts; zero or negative resets background, alpha and flags. The OR
                // and AND-NOT touch only the strike-through bit and keep every other paint flag.
                if(state > 0) {
                    itemView.setBackgroundColor(resources.getColor(R.color.primaryDarkColor));
                    container.setAlpha(0.6f);
                    name.setPaintFlags(name.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    dates.setPaintFlags(dates.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                } else {
                    itemView.setBackgroundColor(Color.TRANSPARENT);
                    container.setAlpha(1);
                    name.setPaintFlags(name.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                    dates.setPaintFlags(dates.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                }
                // Only status zero gets secondaryDarkColor; any nonzero status, positive or
                // negative, gets black text.
                if(state != 0) {
                    name.setTextColor(Color.BLACK);
                    dates.setTextColor(Color.BLACK);
                } else {
                    name.setTextColor(resources.getColor(R.color.secondaryDarkColor));
                    dates.setTextColor(resources.getColor(R.color.secondaryDarkColor));
                }

                name.setText(item.getName());
                // Shows a single date when start and end are equal in milliseconds, otherwise
                // "start - end", both as dd.MM.yy.
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
                StringBuilder builder = new StringBuilder();
                builder.append(sdf.format(new Date(item.getStart())));
                if (item.getStart() != item.getEnd()) {
                    builder.append(" - ");
                    builder.append(sdf.format(new Date(item.getEnd())));
                }
                dates.setText(builder.toString());

                // React
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEntryClicked(item);
                        }
                    }
                });
            }
        }
    }

    public FerienAdapter(List<Ferien> ferien, ItemClickListener listener, Resources resources) {
        this.entries = ferien;
        this.listener = listener;
        this.resources = resources;
    }

    // number of items: all entries plus the header item
    @Override
    public int getItemCount() {
        // The +1 is the extra item at the last position; with no entries the count is 1 and only
        // that item shows.
        return entries.size() + 1;
    }

    // binds an entry to its view holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The extra item gets a HeaderViewHolder with nothing to bind, so only entry rows reach
        // bind, and their position indexes entries directly.
        if(holder instanceof EntryViewHolder) {
            ((EntryViewHolder) holder).bind(entries.get(position), listener);
        }
    }

    /**
     * Swaps the list reference and redraws all rows without item animations.
     */
    public void setEntries(ArrayList<Ferien> entries) {
        this.entries = entries;
        notifyDataSetChanged();
    }

    // returns the index of the item to scroll to
    public int findCurrentIndex() {
        // Returns the index of the first entry whose status is zero or negative. Example: statuses
        // 1, 1, 0, -1 give 2; all positive, e.g. 1, 1, falls back to the last index 1; an empty
        // list gives -1.
        int ret = 0;
        for(Ferien ferien : entries) {
            // not from the past, scroll here
            int state = ferien.getStatus(new Date());
            if(state <= 0)
                return ret;
            ret++;
        }
        ret = entries.size() - 1;
        return ret;
    }

    /*
    Different viewTypes currently only for header
     */
    @Override
    public int getItemViewType(int position) {
        // Only the last position is type 1; onCreateViewHolder inflates recycler_header_item for
        // it and recycler_ferien_item for type 0.
        return position == getItemCount()-1 ? 1 : 0;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView;
        RecyclerView.ViewHolder vh;
        // create a new view
        if(viewType == 1) {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_header_item, parent, false);
            vh = new HeaderViewHolder(itemView);
        } else {
            itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.recycler_ferien_item, parent, false);
            vh = new EntryViewHolder(itemView);
        }

        return vh;
    }

    public int getEntryCount() {
        return entries.size();
    }

    public void moveEntry(int oldIndex, int newIndex) {
        // The extra change notice makes the moved row rebind, so content that changed along with
        // the move is redrawn.
        notifyItemMoved(oldIndex, newIndex);
        notifyItemChanged(newIndex);
    }

    /**
     * The entry must already be in entries at this index when this is called.
     */
    public void notifyEntryInserted(int index) {
        notifyItemInserted(index);
    }

    public void notifyEntryRemoved(int index){
        notifyItemRemoved(index);
    }

    /**
     * Receives the Ferien bound to the tapped row.
     */
    public interface ItemClickListener {
        void onEntryClicked(Ferien clickedItem);
    }
}
