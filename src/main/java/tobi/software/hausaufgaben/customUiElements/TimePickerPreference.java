package tobi.software.hausaufgaben.customUiElements;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Eine {@link DialogPreference}, die eine Uhrzeit über einen TimePicker im 24-Stunden-Format auswählen lässt und
 * sie als String in der Form "H:mm" speichert.
 */
public class TimePickerPreference extends DialogPreference {
    
    private int minute = 0;
    private int hour = 0;
    private TimePicker timePicker = null;

    /**
     * Makes the first updateTime persist even when the time equals the 0:00 field defaults.
     */
    private boolean initialized = false;
    
    public TimePickerPreference(Context ctxt, AttributeSet attrs){
        super(ctxt, attrs);
    }
    
    public static int getHour(String time){
        // Hour is the part before the first ":" with spaces removed: " 7:05" gives 7. A
        // non-numeric part throws NumberFormatException.
        return Integer.parseInt(time.split(":")[0].replace(" ", ""));
    }

    /**
     * Aktualisiert die gespeicherte Uhrzeit
     * @param hour Stunde, die gesetzt werden soll
     * @param minute Minute, die gesetzt werden soll
     */
    private void updateTime(int hour, int minute){
        // Persists on a change or on the first call, but notifies only on a real change, so
        // loading a stored 0:00 notifies nobody.
        boolean timeChanged = hour != this.hour || minute != this.minute;
        if (timeChanged || !initialized) {
            this.hour = hour;
            this.minute = minute;
            initialized = true;
            persistString(formatTime(this.hour, this.minute));

            if (timeChanged) {
                notifyDependencyChange(shouldDisableDependents());
                notifyChanged();
            }
        }
    }

    /**
     * Gibt die Minutenkomponente einer Zeitangabe in der Form "HH:mm" zurück. Wirft bei ungültiger Benutzung
     * wahrscheinlich eine Exception
     * @param time Zuzuordnende Zeit
     * @return {@code time} als Minutenwert
     */
    public static int getMinute(String time){
        // time needs a ":", otherwise index 1 throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(time.split(":")[1].replace(" ", ""));
    }
    
    private String formatTime(int hour, int minute){
        // Hour unpadded, minute two digits: 7 and 5 give "7:05". Locale.US keeps ASCII digits so
        // getHour and getMinute can parse it back.
        return String.valueOf(hour) + ":" + String.format(Locale.US, "%02d", minute);
    }

    /**
     * Wendet Werte eines Hour-Minute-String auf {@link #minute} und {@link #hour} an
     * @param time Zeitangabe als String in der Form HH:mm
     */
    private void setTimeFromString(String time){
        updateTime(getHour(time), getMinute(time));
    }
    
    @Override
    protected void onBindDialogView(View v){
        super.onBindDialogView(v);
        // timePicker is created in onCreateDialogView, which runs before this.
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }
    
    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = android.view.Gravity.CENTER;
        timePicker = new TimePicker(getContext());
        timePicker.setIs24HourView(true);
        timePicker.setLayoutParams(params);
        
        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(timePicker);
        
        return dialogView;
    }
    
    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        super.onDialogClosed(positiveResult);
        if (positiveResult){
            int hour = timePicker.getCurrentHour(),
                    minute = timePicker.getCurrentMinute();
            
            // The listener gets the same string that would be stored. If it returns false, nothing
            // changes.
            if(callChangeListener(formatTime(hour, minute))){
                updateTime(hour, minute);
            }
        }
    }
    
    @Override
    protected Object onGetDefaultValue(TypedArray a, int index){
        // The XML default is read as a string in the "H:mm" form.
        return a.getString(index);
    }
    
    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time;
        
        if (restoreValue){
            if (defaultValue == null) {
                time = getPersistedString(null);
            }
            else {
                time = getPersistedString((String) defaultValue);
            }
        }
        else{
            // Without restoring, the default is used and persisted by the first updateTime.
            time = (String) defaultValue;
        }

        setTimeFromString(time);
    }
}
