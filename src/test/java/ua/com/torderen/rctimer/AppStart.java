/*
 * Runs the app's launcher activity under Robolectric and prints its title and the four channel
 * rows. describe() flattens each row into its bracketed texts, and the step tests compare rows as
 * these strings.
 */
package ua.com.torderen.rctimer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start here: Robolectric hosts the app. Resolves the manifest's launcher entry, starts
 * that activity as the launcher does and prints what the first screen shows. The normal test run
 * leaves it out (README has the command that runs it).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The launcher class comes from the manifest rather than being named here, so the run
        // follows whatever the manifest declares.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives create, start and resume, so the screen is in the state the user first
        // sees.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Title:" + activity.getTitle());
        int[] rows = {R.id.chan1, R.id.chan2, R.id.chan3, R.id.chan4};
        for (int row : rows) System.out.println(describe(activity.findViewById(row)));
    }

    /** The texts that a row shows, each in brackets. */
    static String describe(LinearLayout row) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            // A step is a group of views whose label has the id text1; plain children such as the
            // number, "+" and stop label are TextViews themselves.
            if (child instanceof ViewGroup) child = child.findViewById(R.id.text1);
            // Newlines become spaces so that a row prints on one line; the space after the last
            // bracket is trimmed below.
            out.append('[').append(((TextView) child).getText().toString().replace('\n', ' ')).append("] ");
        }
        return out.toString().trim();
    }
}
