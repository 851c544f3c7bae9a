package tobi.software.hausaufgaben.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.JobIntentService;
import android.support.v7.widget.Toolbar;
import android.view.View;

import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tobi.software.hausaufgaben.R;
import tobi.software.hausaufgaben.arbeiten.ArbeitenFragment;
import tobi.software.hausaufgaben.calendar.CalendarFragment;
import tobi.software.hausaufgaben.database.DatabaseAccess;
import tobi.software.hausaufgaben.faecher.FachListFragment;
import tobi.software.hausaufgaben.ferien.FerienFragment;
import tobi.software.hausaufgaben.hausaufgaben.HomeworkFragment;
import tobi.software.hausaufgaben.noten.GradesFragment;
import tobi.software.hausaufgaben.overview.OverviewFragment;
import tobi.software.hausaufgaben.preferences.AppPreferences;
import tobi.software.hausaufgaben.preferences.SettingsActivity;
import tobi.software.hausaufgaben.stundenplan.StundenplanFragment;

/** The app starts from its launcher intent and every drawer entry opens its page. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Robolectric keeps the app's static fields from test to test in one JVM, while a real start
     * is a fresh process: the settings and database caches are put back as a new process has them.
     */
    private static final Map<Field, Object> FRESH_STATE = new HashMap<>();

    static {
        for (Class<?> c : new Class<?>[]{AppPreferences.class, DatabaseAccess.class}) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                    field.setAccessible(true);
                    try {
                        FRESH_STATE.put(field, copy(field.get(null)));
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** A new process starts with empty lists: listeners, caches and the deleted entries. */
    private static Object copy(Object value) {
        if (value instanceof ArrayList)
            return new ArrayList<>();
        if (value instanceof boolean[])
            return ((boolean[]) value).clone();
        return value;
    }

    /** Puts the settings, database caches and job queues back as a new process has them. */
    public static void freshProcess() {
        try {
            for (Map.Entry<Field, Object> entry : FRESH_STATE.entrySet())
                entry.getKey().set(null, copy(entry.getValue()));
            // The support library keeps each service's job queue with the context of its first use.
            Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            enqueuers.setAccessible(true);
            ((Map<?, ?>) enqueuers.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts MainActivity as the launcher does, in a fresh process. */
    public static MainActivity startApp() {
        freshProcess();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("tobi.software.hausaufgaben", MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Taps a drawer entry. */
    public static void tapDrawer(MainActivity activity, int itemId) {
        NavigationView drawer = activity.findViewById(R.id.drawer_view);
        drawer.getMenu().performIdentifierAction(itemId, 0);
        ShadowLooper.idleMainLooper();
    }

    public static Fragment currentPage(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_view);
    }

    /** The README's start command: names the page shown and writes what a person sees to target/start.png. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void showsTheStartPage() throws Exception {
        MainActivity activity = startApp();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        System.out.println("Shown page: " + toolbar.getTitle() + " (" + currentPage(activity).getClass().getSimpleName() + ")");
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(toolbar.getTitle().length() > 0);
    }

    @Test
    public void startsOnTheStartPageAndOpensEveryDrawerPage() {
        MainActivity activity = startApp();
        // The start page setting defaults to the calendar.
        assertTrue(currentPage(activity) instanceof CalendarFragment);

        int[] items = {R.id.dra_ubersicht, R.id.dra_kalendar, R.id.dra_stundenplan, R.id.dra_hausaufgaben,
                R.id.dra_arbeiten, R.id.dra_noten, R.id.dra_facher, R.id.dra_ferien};
        Class<?>[] pages = {OverviewFragment.class, CalendarFragment.class, StundenplanFragment.class,
                HomeworkFragment.class, ArbeitenFragment.class, GradesFragment.class, FachListFragment.class,
                FerienFragment.class};
        FloatingActionButton fab = activity.findViewById(R.id.fab);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < items.length; i++) {
            tapDrawer(activity, items[i]);
            Fragment page = currentPage(activity);
            assertEquals(pages[i], page.getClass());
            assertTrue(page.getView() != null && page.getView().isShown());
            assertEquals(i == 1 || i == 2 ? View.GONE : View.VISIBLE, fab.getVisibility());
            assertTrue(toolbar.getTitle() != null && toolbar.getTitle().length() > 0);
        }

        // Back returns to the page shown before.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(currentPage(activity) instanceof FachListFragment);

        tapDrawer(activity, R.id.dra_einstellungen);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }
}
