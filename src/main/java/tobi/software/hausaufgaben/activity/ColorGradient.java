package tobi.software.hausaufgaben.activity;

import android.content.res.Resources;
import android.graphics.Color;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.preferences.AppPreferences;

/**
 * Colours for grades: good grades get grade_good, bad ones grade_bad, with grade_middle halfway.
 */
public class ColorGradient {

    /**
     * The grade is placed on the current scale, 0 at bestGrade and 1 at worstGrade. Dividing by
     * worst - best makes this work whichever of the two is larger. Grades outside the scale get
     * the colour of its nearer end.
     */
    public static int getGradientColor(Resources res, float grade) {
        float position = (grade - AppPreferences.bestGrade) / (AppPreferences.worstGrade - AppPreferences.bestGrade);
        position = Math.max(0, Math.min(1, position));

        int good = res.getColor(R.color.grade_good);
        int middle = res.getColor(R.color.grade_middle);
        int bad = res.getColor(R.color.grade_bad);
        if (position <= 0.5f)
            return blend(good, middle, position * 2);
        else
            return blend(middle, bad, (position - 0.5f) * 2);
    }

    private static int blend(int from, int to, float fraction) {
        return Color.argb(
                Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * fraction),
                Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * fraction),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * fraction),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * fraction));
    }
}
