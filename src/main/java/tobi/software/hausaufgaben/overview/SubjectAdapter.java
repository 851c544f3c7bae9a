/*
 * Shows one badge per lesson for a date row in OverviewAdapter. The badge icon is tinted with the
 * subject's colour, and its text is the first two characters of the subject name, in white or
 * black depending on how dark that colour is. onCreateViewHolder and onBindViewHolder only forward
 * to the typed helpers, so all work on a row happens in SubjectViewHolder.bind.
 */
package tobi.software.hausaufgaben.overview;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;
import tobi.software.hausaufgaben.stundenplan.Lesson;

/**
 * The raw adapter type makes onBindViewHolder take a plain ViewHolder, which it casts before
 * binding.
 */
public class SubjectAdapter extends RecyclerView.Adapter {
    private ArrayList<Lesson> lessons;

    public SubjectAdapter(ArrayList<Lesson> lessons) {
        this.lessons = lessons;
    }

    public SubjectViewHolder createSubjectViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sublist_item_overview, parent, false);
        return new SubjectViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSubjectViewHolder(parent, viewType);
    }

    public void bindSubjectViewHolder(SubjectViewHolder holder, int position) {
        holder.bind(lessons.get(position));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns a SubjectViewHolder.
        bindSubjectViewHolder((SubjectViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return lessons.size();
    }

    class SubjectViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView abbrevText;

        SubjectViewHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.sublistIcon);
            abbrevText = (TextView) view.findViewById(R.id.sublistAbbreviation);
        }

        /**
         * A null lesson or subject clears the text. The icon keeps whatever tint it had from an
         * earlier bind of the same holder.
         */
        void bind(Lesson lesson) {
            if (lesson != null && lesson.getSubject() != null) {
                Drawable dr = android.support.v4.graphics.drawable.DrawableCompat.wrap(iconView.getDrawable().mutate());
                android.support.v4.graphics.drawable.DrawableCompat.setTint(dr, lesson.getSubject().getColor());
                iconView.setImageDrawable(dr);
                if (MainActivity.isColorDark(lesson.getSubject().getColor()))
                    abbrevText.setTextColor(Color.WHITE);
                else
                    abbrevText.setTextColor(Color.BLACK);
                // Names of two or more characters are cut to their first two, so "Physik" shows
                // "Ph". Shorter names are shown whole.
                if (lesson.getSubject().getName().length() >= 2)
                    abbrevText.setText(lesson.getSubject().getName().substring(0, 2));
                else
                    abbrevText.setText(lesson.getSubject().getName());
            } else {
                abbrevText.setText(null);
            }
        }
    }
}
