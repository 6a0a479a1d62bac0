/*
 * Checks templates stored as JSON files. The cases are saving after the storage permission,
 * opening from the app's folder or from another app's intent, a file that fails to parse,
 * clearing, removing, sharing, and keeping unsaved work when the app stops. The preference
 * "template" in "settings" holds the current file's path. The title shows the file name without
 * ".rc.json", with a leading space and a capital first letter.
 */
package ua.com.torderen.rctimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.torderen.rctimer.Screens.choose;
import static ua.com.torderen.rctimer.Screens.grantStorage;
import static ua.com.torderen.rctimer.Screens.idle;
import static ua.com.torderen.rctimer.Screens.menu;
import static ua.com.torderen.rctimer.Screens.row;
import static ua.com.torderen.rctimer.Screens.start;
import static ua.com.torderen.rctimer.Screens.title;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.rc.model.ActionState;
import filedialog.OpenFileDialog;
import filedialog.SaveFileDialog;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

    /**
     * One step in channel 1 and one in channel 3, under the field names the JSON format uses;
     * channels 2 and 4 are empty.
     */
    private static final String TEMPLATE = "[[{\"valDo\":2,\"valOpt\":0,\"valChanOrKey\":0,\"valVal\":0,\"valTime\":15,"
            + "\"valChan\":0}],[],[{\"valDo\":5,\"valOpt\":1,\"valChanOrKey\":1,\"valVal\":101,\"valTime\":0,"
            + "\"valChan\":2}],[]]";

    private static File folder() {
        // The app's template folder inside its external files directory.
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "RCTimer");
    }

    private static SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private static File writeTemplate(String name) throws Exception {
        return writeTemplate(folder(), name);
    }

    private static File writeTemplate(File folder, String name) throws Exception {
        folder.mkdirs();
        File file = new File(folder, name);
        Files.write(file.toPath(), TEMPLATE.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The app starts with this template set, as after an earlier session that used it. */
    private static MainActivity startWith(File template) {
        // commit() writes at once, so the activity reads the path when it starts.
        settings().edit().putString("template", template.getPath()).commit();
        return start();
    }

    private static void assertTemplateShown(MainActivity activity, String title) {
        assertEquals(title, activity.getTitle().toString());
        // valTime 15 is in tenths and shows as 1.5 s.
        assertEquals("[1] [+] [Напряжение +3.3V в течение 1.5 сек.] [+] [Стоп]", row(activity, 0));
        // valVal 101 is in half-percents and shows as 50.5 %.
        assertEquals("[3] [+] [ШИМ 50.5% Ожидание нажатия кнопки №2] [+] [Стоп]", row(activity, 2));
    }

    private static DialogFragment dialog(MainActivity activity, Class<?> type) {
        // The dialogs are fragments tagged with their class name; null means the dialog is not
        // shown.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private static AlertDialog latestAlert() {
        // Idling first lets a dialog posted by the last action appear.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void saveAsksForStorageThenWritesTheStepsAsJson() throws Exception {
        MainActivity activity = start();
        activity.chan2Layout.getChildAt(1).performClick();
        ((ActionState) activity.channelSteps.get(1).get(0)).type = 4;
        choose(activity, R.id.save);
        // Without the storage permission, the save dialog is not shown and the permission is asked
        // for instead.
        assertNull(dialog(activity, SaveFileDialog.class));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        grantStorage();
        // Simulates the grant: 0 is PackageManager.PERMISSION_GRANTED, after which the save dialog
        // appears.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        idle();

        // Once storage is granted, the folder also holds an example template.
        assertTrue(new File(folder(), "example.rc.json").exists());
        LinearLayout form = (LinearLayout) dialog(activity, SaveFileDialog.class).getView();
        ((EditText) form.getChildAt(0)).setText("my");
        // The form's second child confirms the name typed into the first.
        form.getChildAt(1).performClick();
        idle();

        assertNull(dialog(activity, SaveFileDialog.class));
        // The name "my" becomes the file my.rc.json and the title " My".
        assertEquals(" My", activity.getTitle().toString());
        File saved = new File(folder(), "my.rc.json");
        // The saved file becomes the remembered template.
        assertEquals(saved.getPath(), settings().getString("template", null));
        JSONArray json = new JSONArray(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        assertEquals(4, json.length());
        assertEquals(0, json.getJSONArray(0).length());
        JSONObject step = json.getJSONArray(1).getJSONObject(0);
        assertEquals(4, step.getInt("valDo"));
        for (String key : new String[]{"valOpt", "valChanOrKey", "valVal", "valTime", "valChan"}) {
            // Fields that were never set are written as 0.
            assertEquals(key, 0, step.getInt(key));
        }
    }

    @Test
    public void openListsTheTemplatesAndLoadsTheChosenOne() throws Exception {
        // Storage is granted before start, so open goes straight to the file list.
        grantStorage();
        writeTemplate("t.rc.json");
        MainActivity activity = start();
        choose(activity, R.id.open);
        ListView list = (ListView) dialog(activity, OpenFileDialog.class).getView();
        // The list shows file names from the folder, here just the one written above.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("t.rc.json", list.getAdapter().getItem(0));
        list.performItemClick(list, 0, 0);
        idle();
        assertTemplateShown(activity, " T");
        // With a template loaded, the audio file item is offered.
        assertTrue(menu(activity).findItem(R.id.wav).isVisible());
    }

    @Test
    public void aTemplateThatDoesNotParseOpensAsEmptyChannels() throws Exception {
        File broken = writeTemplate("broken.rc.json");
        // Overwriting the file with truncated JSON makes the load fail.
        Files.write(broken.toPath(), "[[".getBytes(StandardCharsets.UTF_8));
        MainActivity activity = startWith(broken);
        // A failed load falls back to an empty, unnamed template.
        assertEquals(" Новый шаблон", activity.getTitle().toString());
        assertEquals("[1] [+] [Стоп]", row(activity, 0));
        // Leaving the app doesn't write the empty channels over the file.
        activity.onStop();
        assertEquals("[[", new String(Files.readAllBytes(broken.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aFileSentByAnotherAppIsLoadedAndRemembered() throws Exception {
        grantStorage();
        // Another app's file lies on the shared storage, outside the app's own folder.
        File shared = Environment.getExternalStorageDirectory();
        File file = writeTemplate(shared, "shared.rc.json");
        // A VIEW intent with a file URI starts the app on that file.
        MainActivity activity = start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        assertTemplateShown(activity, " Shared");
        // The shared file's own path is what gets remembered.
        assertEquals(file.getPath(), settings().getString("template", null));

        // While the app runs, the next file comes as a new intent.
        File other = writeTemplate(shared, "other.rc.json");
        // onNewIntent() loads the next file into the running activity.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(other)));
        assertEquals(" Other", activity.getTitle().toString());
    }

    @Test
    public void clearDeletesTheTemplateAfterConfirmation() throws Exception {
        File file = writeTemplate("gone.rc.json");
        MainActivity activity = startWith(file);
        assertTemplateShown(activity, " Gone");
        choose(activity, R.id.clear);
        AlertDialog alert = latestAlert();
        // The clear item first asks in a dialog titled "Удалить".
        assertEquals("Удалить", title(alert));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming deletes the file itself, and below the remembered path is forgotten too.
        assertFalse(file.exists());
        assertEquals(" Новый шаблон", activity.getTitle().toString());
        // The channels go back to empty, as at a fresh start.
        for (int i = 0; i < 4; i++) assertEquals("[" + (i + 1) + "] [+] [Стоп]", row(activity, i));
        assertNull(settings().getString("template", null));
    }

    @Test
    public void removeClosesTheTemplateAndKeepsTheFile() throws Exception {
        File file = writeTemplate("kept.rc.json");
        MainActivity activity = startWith(file);
        choose(activity, R.id.remove);
        // Remove keeps the file on disk but closes it in the activity.
        assertTrue(file.exists());
        assertEquals(" Новый шаблон", activity.getTitle().toString());
        assertEquals("[1] [+] [Стоп]", row(activity, 0));
        assertEquals("[3] [+] [Стоп]", row(activity, 2));
        // With no template open, clear is hidden again.
        assertFalse(menu(activity).findItem(R.id.clear).isVisible());
    }

    @Test
    public void shareAsksToSaveFirstThenSendsTheFile() throws Exception {
        MainActivity activity = start();
        // The menu hides share without a template; the item still guards against that.
        assertFalse(menu(activity).findItem(R.id.share).isVisible());
        // Calling the handler directly reaches its guard, which shows an alert asking to save and
        // starts nothing.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Поделиться", title(latestAlert()));
        assertNull(shadowOf(activity).getNextStartedActivity());

        File file = writeTemplate("s.rc.json");
        activity = startWith(file);
        choose(activity, R.id.share);
        // Share starts a chooser wrapping an ACTION_SEND whose EXTRA_STREAM is the template file's
        // URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void workIsKeptWhenTheAppIsLeft() throws Exception {
        // Without a template, the change must still survive into a second activity, as the next
        // start shows.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        first.get().chan4Layout.getChildAt(1).performClick();
        // Pausing and then stopping is what the activity goes through when the user leaves the
        // app.
        first.pause().stop();
        assertEquals("[4] [+] [Действие не задано] [+] [Стоп]", row(start(), 3));

        File file = writeTemplate("w.rc.json");
        MainActivity withTemplate = startWith(file);
        withTemplate.chan2Layout.getChildAt(1).performClick();
        // With a template open, stopping writes the change into the template file itself.
        withTemplate.onStop();
        JSONArray json = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Channel 2 now holds the one step added before stopping.
        assertEquals(1, json.getJSONArray(1).length());
    }
}
