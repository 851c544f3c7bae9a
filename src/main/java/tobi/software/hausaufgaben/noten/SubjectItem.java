/*
 * Header entry for one subject within a NoteGroup, marked as a sticky header for the list. It
 * sorts directly before the notes of its own subject (-1) and otherwise by subject name, ignoring
 * case, against both notes and other headers. This mirrors the ordering in Note.compareNotes.
 */
package tobi.software.hausaufgaben.noten;

import tobi.software.hausaufgaben.faecher.Fach;

public class SubjectItem implements com.brandongogetap.stickyheaders.exposed.StickyHeader, NoteAdapter.ListItem {
    private Fach subject;
    private NoteGroup group;

    SubjectItem(Fach subject, NoteGroup group) {
        this.subject = subject;
        this.group = group;
    }

    @Override
    public int compareTo(NoteAdapter.ListItem o) {
        return compareNotes(o);
    }

    public int compareNotes(NoteAdapter.ListItem other) {
        int value = 0;
        if (other instanceof Note) {
            Note o = (Note) other;
            if (o.getSubject().getId() == subject.getId()) {
                value = -1;
            } else {
                value = subject.getName().compareToIgnoreCase(o.getSubject().getName());
            }
        } else if (other instanceof SubjectItem) {
            SubjectItem o = (SubjectItem) other;
            value = subject.getName().compareToIgnoreCase(o.getSubject().getName());
        }
        return value;
    }

    Fach getSubject() {
        return subject;
    }

    NoteGroup getNoteGroup() {
        return group;
    }
}
