/*
 * Starts the app through StartTest, taps the drawer's libraries entry and checks that the started
 * intent targets LibsActivity. It then builds that activity from the same intent and checks the
 * toolbar title against the app name. Finally it lays the library list out on a tall fixed area
 * and compares the sorted names with a fixed expected list.
 */
package tobi.software.hausaufgaben.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.mikepenz.aboutlibraries.ui.LibsActivity;

import tobi.software.hausaufgaben.R;

/** Drawer → libraries opens aboutlibraries' screen with the app's name and the about_libs list. */
@RunWith(RobolectricTestRunner.class)
public class AboutLibrariesTest {

    @Test
    public void drawerOpensTheLibraryList() {
        // ShadowPausedAsyncTask sends each AsyncTask body through this executor, and Runnable::run
        // executes it at once on the test thread, so background work started by the screens has
        // finished before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = StartTest.startApp();
        StartTest.tapDrawer(main, R.id.dra_bibliotheken);
        // getNextStartedActivity returns the intent the drawer action asked to start. Robolectric
        // does not launch it, so the activity is built from it below.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(LibsActivity.class.getName(), intent.getComponent().getClassName());

        // setup drives create, start and resume; idling afterwards runs work the screen posted to
        // the main looper.
        LibsActivity libs = Robolectric.buildActivity(LibsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Toolbar toolbar = libs.findViewById(R.id.toolbar);
        assertEquals(main.getString(R.string.app_name), toolbar.getTitle().toString());

        RecyclerView list = libs.findViewById(R.id.cardListView);
        // An exact 1080 by 20000 px measure lets the RecyclerView lay out every row at once. With
        // a screen-high area only the visible rows would become children, and later names would be
        // missing from the comparison.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.libraryName);
            // Children without a libraryName view are skipped rather than failing the loop.
            if (name != null) {
                shown.add(name.getText().toString());
            }
        }
        // The about_libs list plus the libraries that define themselves, each once.
        List<String> expected = new ArrayList<>(Arrays.asList("AboutLibraries", "Android-Iconics", "CardView",
                "FastAdapter", "MPAndroidChart", "Support Annotations", "Support AppCompat v7", "Support Design",
                "Support RecyclerView v7", "Support v4"));
        // Sorting makes the check independent of the order the list shows. The expected list is
        // written already sorted, and a duplicate name would show up as a mismatch.
        Collections.sort(shown);
        assertEquals(expected, shown);
    }
}
