/*
 * Holds a named grade period with inclusive start and end times in milliseconds, or a pseudo-group
 * standing for all grades. GradesFragment filters notes with containsDate and shows toString as
 * the spinner label.
 */
package tobi.software.hausaufgaben.noten;

import android.content.res.Resources;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.main.MainActivity;

public class NoteGroup {
  private String name;
  private long startDate, endDate, id;
  private boolean allGroups;
  private String allLabel;


  public NoteGroup(long id, String name, long startDate, long endDate) {
    this.id = id;
    this.name = name;
    this.startDate = startDate;
    this.endDate = endDate;
  }

  /**
   * Marks the "all grades" entry. Its start and end getters return -1 instead of the unset fields.
   */
  public NoteGroup(Resources resources) {
    allGroups = true;
    allLabel = resources.getString(R.string.alle_noten);
  }

  public long getId() {
    return id;
  }

  public boolean containsDate(long date) {
    // The note date is moved to noon before the inclusive comparison with both bounds.
    date = MainActivity.getNoonMillis(date);
    return startDate <= date && date <= endDate;
  }

  public String getName() {
    return name;
  }

  public long getStartDate() {
    return allGroups ? -1 : startDate;
  }

  public long getEndDate() {
    return allGroups ? -1 : endDate;
  }

  public boolean isAllGroups() {
    return allGroups;
  }

  @Override
  public String toString() {
    String output = null;
    if (allGroups) {
      output = allLabel;
    } else if (name != null && name.length() > 0) {
      output = name;
    } else {
      SimpleDateFormat format = new SimpleDateFormat("dd.MM.yy", Locale.getDefault());
      output = format.format(new Date(startDate)) + " - " + format.format(new Date(endDate));
    }
    return output;
  }
}
