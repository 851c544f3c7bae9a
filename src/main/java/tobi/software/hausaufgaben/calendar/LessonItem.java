package tobi.software.hausaufgaben.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.faecher.DetailFachActivity;
import tobi.software.hausaufgaben.faecher.Fach;
import tobi.software.hausaufgaben.stundenplan.Lesson;

public class LessonItem implements AgendaItem {

    private Lesson lesson;
    /**
     * Expected to hold at least two entries, a lesson's start and end time. null is allowed and
     * skips the time part.
     */
    private String[] names;
    private Resources resources;

    /**
     * Creates a new instance of this class
     * @param lesson the lesson to be displayed in this item
     * @param names the entries of DatabaseAccess.getLessonTimes() for this lesson
     * @param resources resources to get the localized string
     */
    public LessonItem(Lesson lesson, String[] names, Resources resources) {
        this.lesson = lesson;
        this.names = names;
        this.resources = resources;
    }

    public Lesson getLesson() {
        return lesson;
    }

    @Override
    public void onClick(Context context, Activity activity, int requestCode) {
        // A lesson without a subject opens nothing.
        if (lesson.getSubject() != null) {
            Intent intent = new Intent(context, DetailFachActivity.class);
            intent.putExtra("id", lesson.getSubject().getId());
            if (activity == null) {
                context.startActivity(intent);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    @Override
    public String getTitle() {
        // Parts are joined as "start-end", then the R.string.doppel_punkt separator, then
        // "detail-teacher". With names {"8:00","8:45"}, detail "Room 12" and no teacher, the
        // result is "8:00-8:45" + separator + " Room 12".
        StringBuilder title = new StringBuilder("");
        boolean firstPosSet = false;
        boolean detailSet = false;
        // First add both entries of names to the title, separated by a dash
        if (names != null && names[0] != null && names[1] != null) {
            title.append(names[0]).append("-").append(names[1]);
            firstPosSet = true;
        }
        // Add the detail of the lesson to the title, if there is one
        if (lesson.getDetail() != null && lesson.getDetail().length() > 0) {
            if (firstPosSet) {
                title.append(resources.getString(R.string.doppel_punkt)).append(" ");
            }
            title.append(lesson.getDetail());
            detailSet = true;
        }
        // Add the teacher name of the subject of the lesson to the title, if there is one
        if (lesson.getSubject() != null && lesson.getSubject().getTeacher() != null
                && lesson.getSubject().getTeacher().length() > 0) {
            // After a detail the teacher follows a dash. After times alone it follows the
            // separator.
            if (detailSet) {
                title.append("-");
            } else if (firstPosSet) {
                title.append(resources.getString(R.string.doppel_punkt)).append(" ");
            }
            title.append(lesson.getSubject().getTeacher());
        }
        return title.toString();
    }

    @Override
    public Fach getSubject() {
        return lesson.getSubject();
    }

    @Override
    public long getId() {
        // Every lesson row reports the same id, 0.
        return 0;
    }

    @Override
    public long getDate() {
        return 0;
    }

    @Override
    public int getItemType() {
        // Type 2 marks a lesson row. Headers use 3.
        return 2;
    }

    @Override
    public boolean isSticky() {
        return false;
    }
}
