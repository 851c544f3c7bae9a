/*
 * Checks the static parsers TimePickerPreference.getHour and getMinute on "H:mm" strings,
 * including one with a leading space. It also checks that getMinute throws
 * ArrayIndexOutOfBoundsException when the string has no colon.
 */
package tobi.software.hausaufgaben.customUiElements;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The reminder times are stored as "H:mm" and read back with getHour and getMinute. */
@RunWith(RobolectricTestRunner.class)
public class TimePickerPreferenceTest {

    @Test
    public void readsHourAndMinuteOfStoredTimes() {
        assertEquals(15, TimePickerPreference.getHour("15:00"));
        assertEquals(0, TimePickerPreference.getMinute("15:00"));
        assertEquals(7, TimePickerPreference.getHour(" 7:05"));
        assertEquals(5, TimePickerPreference.getMinute(" 7:05"));
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void aTimeWithoutColonHasNoMinute() {
        TimePickerPreference.getMinute("1500");
    }
}
