package tobi.software.hausaufgaben.customUiElements;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * ListPreference, deren abhängige Preferences deaktiviert sind, wenn einer der bestimmten Werte gesetzt ist
 */
public class DependenceListPreference extends ListPreference {
    
    /**
     * Default values, compared as strings against getValue().
     */
    private String[] dependentValues = new String[]{"1", "3"};
    
    public DependenceListPreference(Context context){super(context);}
    public DependenceListPreference(Context context, AttributeSet attrs){super(context, attrs);}
    
    /**
     * Setzt, bei welchen Werten dieser Preference die abhängigen Preferences deaktiviert sind
     * @param values Das Array aus Strings aller Werte, die die abhängigen Preferences deaktivieren
     */
    public void setDependentValues(String[] values){
        dependentValues = values;
        // Notifies at once so dependents follow the new list without waiting for a value change.
        notifyDependencyChange(shouldDisableDependents());
    }
    
    @Override
    public void setValue(String value)
    {
        String oldValue = getValue();
        
        super.setValue(value);
        
        // value must not be null here. Dependents are notified only when the value actually
        // changed.
        if (!value.equals(oldValue)){
            //inform dependents about the changed value
            notifyDependencyChange(shouldDisableDependents());
        }
    }

    @Override
    public boolean shouldDisableDependents() {
        boolean shouldDisable = super.shouldDisableDependents();

        String value = getValue();
        boolean isDependentValue = false;

        for (String dependentValue : dependentValues) {
            if (value != null && value.equals(dependentValue)) {
                isDependentValue = true;
            }
        }

        // True when super disables, when there is no value, or when the value is in
        // dependentValues. Dependents stay enabled only for a non-null value outside the list.
        return !(!shouldDisable && value != null && !isDependentValue);
    }
}
