/*
 * Shared helpers that start MainActivity, read its menu and rows, and run the main looper, so that
 * the test classes act on screens as a user would.
 */
package ua.com.torderen.rctimer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the tests do on the screens as a user would. */
final class Screens {

    private Screens() {
    }

    static MainActivity start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    static MainActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void grantStorage() {
        // Storage is granted at the app level, so a later permission check in the activity passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The main menu as the action bar shows it: inflated, then prepared by the activity. */
    static Menu menu(MainActivity activity) {
        // The PopupMenu only supplies an empty Menu to fill; it is never shown.
        Menu menu = new PopupMenu(activity, activity.findViewById(R.id.button)).getMenu();
        activity.onCreateOptionsMenu(menu);
        // Create inflates all items and prepare then sets their visibility, so the order matters.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Chooses a visible item of the main menu. */
    static void choose(MainActivity activity, int id) {
        MenuItem item = menu(activity).findItem(id);
        // A hidden item fails here, because the user could not choose it.
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        // Runs whatever the choice posted to the main looper.
        idle();
    }

    static String title(AlertDialog alert) {
        return ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String row(MainActivity activity, int row) {
        return AppStart.describe(activity.channelLayouts.get(row));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper run the posts of background threads until the condition holds. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Gives up after 30 seconds, so a hung background task fails the test instead of
            // blocking it.
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets the background thread make progress; idle() then runs what it posted
            // to the main looper.
            Thread.sleep(50);
            idle();
        }
    }
}
