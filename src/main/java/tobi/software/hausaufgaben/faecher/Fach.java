/*
 * Holds one subject's id, name, teacher, rooms, color and grade weights, and passes it through
 * Parcel. writeToParcel and the Parcel constructor must keep the same field order, with the room
 * count written before the room array. Instances sort by name ignoring case, and getDisplayTexts
 * builds the text used for sharing.
 */
package tobi.software.hausaufgaben.faecher;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.database.DatabaseAccess;

/**
 * Raw Comparable, so compareTo casts whatever it receives to Fach.
 */
public class Fach implements Parcelable, Comparable {
    private long id;
    private String name, teacher;
    private String rooms[];
    private int color;
    private int[] gradeWeights;

    public Fach(long id, String name, String teacher, String[] rooms, int color, int[] gradeWeights) {
        this.id = id;
        this.name = name;
        this.teacher = teacher;
        this.rooms = rooms;
        this.color = color;
        this.gradeWeights = gradeWeights;
    }

    /**
     * Reads fields in write order; the count comes first so the array exists at the right size
     * before readStringArray fills it.
     */
    public Fach(Parcel in) {
        id = in.readLong();
        name = in.readString();
        teacher = in.readString();
        int roomCount = in.readInt();
        rooms = new String[roomCount];
        in.readStringArray(rooms);
        color = in.readInt();
        gradeWeights = in.createIntArray();
    }

    public int compareByName(Fach fach2) {
        return name.compareToIgnoreCase(fach2.getName());
    }

    public long getId() {
        return id;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGradeWeights(int[] gradeWeights) {
        this.gradeWeights = gradeWeights;
    }

    public void setRooms(String rooms[]) {
        this.rooms = rooms;
    }

    String[] getDisplayTexts(Resources resources) {
        // The underline is two longer than the name plus its newline: "Mathe" gives length 6, so 8
        // '=' characters.
        StringBuilder output = new StringBuilder(name).append("\n");
        int length = output.length();
        for (int i = 0; i < length + 2; i++) {
            output.append("=");
        }
        output.append("\n");

        if (teacher != null && teacher.length() > 0) {
            output.append(resources.getString(R.string.lehrer) + ": ").append(teacher).append("\n");
        }

        // The room line uses the same first-entry check as the detail screen and ends without a
        // newline.
        if (rooms != null && rooms.length > 0 && rooms[0] != null && rooms[0].length() > 0)
            output.append(resources.getString(R.string.raum)).append(": ").append(DatabaseAccess.joinStrings(rooms, ", "));

        // Index 0 is the bare name and index 1 the full formatted text.
        String[] output2 = {name, output.toString()};
        return output2;
    }

    public String getName() {
        return name;
    }

    public void setTeacher(String teacher) {
        this.teacher = teacher;
    }

    public String getTeacher() {
        return teacher;
    }

    @Override
    public int compareTo(Object other) {
        return compareByName((Fach) other);
    }

    public int getColor() {
        return color;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String[] getRooms() {
        return rooms;
    }

    public int[] getGradeWeights() {
        return gradeWeights;
    }

    @Override
    public void writeToParcel(Parcel out, int i) {
        out.writeLong(id);
        out.writeString(name);
        out.writeString(teacher);
        // The count is written before the array so the reading constructor can size it first.
        out.writeInt(rooms.length);
        out.writeStringArray(rooms);
        out.writeInt(color);
        out.writeIntArray(gradeWeights);
    }

    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Fach createFromParcel(Parcel in) {
            return new Fach(in);
        }

        public Fach[] newArray(int size) {
            return new Fach[size];
        }
    };
}
