/*
 * Drives MainActivity and StepActivity through Robolectric as a user would, and checks rows,
 * menus, saved state and the payload. In a row, child 0 is the channel number, a "+" sits at every
 * odd index with a step after each, and the last child closes the row. So step n is child 2 + 2n
 * and the "+" before it is child 1 + 2n. Steps are often set up by changing the ActionState
 * objects in channelSteps directly, then compared as row() strings.
 */
package ua.com.torderen.rctimer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.torderen.rctimer.Screens.choose;
import static ua.com.torderen.rctimer.Screens.menu;
import static ua.com.torderen.rctimer.Screens.row;
import static ua.com.torderen.rctimer.Screens.start;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.ArrayList;

import app.rc.model.ActionState;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsFourEmptyChannelsTitleLogoAndMenu() {
        MainActivity activity = start();
        assertEquals(" Новый шаблон", activity.getTitle().toString());
        // A fresh start has no template: each row is its number, one "+" and the stop label.
        for (int i = 0; i < 4; i++) assertEquals("[" + (i + 1) + "] [+] [Стоп]", row(activity, i));
        int options = activity.getSupportActionBar().getDisplayOptions();
        assertEquals(ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME,
                options & (ActionBar.DISPLAY_USE_LOGO | ActionBar.DISPLAY_SHOW_HOME));
        Menu menu = menu(activity);
        // Without a template or a change, save, audio file, clear and share are hidden.
        for (int id : new int[]{R.id.save, R.id.wav, R.id.clear, R.id.share}) assertFalse(menu.findItem(id).isVisible());
        for (int id : new int[]{R.id.send, R.id.open, R.id.remove, R.id.info}) assertTrue(menu.findItem(id).isVisible());
    }

    @Test
    public void plusInsertsAnEmptyStepThere() {
        MainActivity activity = start();
        // With keys rather than touch, the new step takes the focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        // Child 1 is the first "+", so the new step becomes step 0.
        activity.chan2Layout.getChildAt(1).performClick();
        assertEquals("[2] [+] [Действие не задано] [+] [Стоп]", row(activity, 1));
        ((ActionState) activity.channelSteps.get(1).get(0)).type = 9;
        // The "+" after the first step inserts behind it.
        activity.chan2Layout.getChildAt(3).performClick();
        // The first step was turned into type 9, which reads as "Сброс", and the new empty step
        // sits behind it at child 4.
        assertEquals("[2] [+] [Сброс] [+] [Действие не задано] [+] [Стоп]", row(activity, 1));
        assertTrue(activity.chan2Layout.getChildAt(4).isFocused());
        // Any edit makes save available.
        assertTrue(menu(activity).findItem(R.id.save).isVisible());
        // In a row wider than the screen, the row scrolls to a step added at its end.
        for (int i = 0; i < 40; i++) activity.channelSteps.get(1).add(new ActionState(9, 0, 0, 0, 0, 0));
        // The 40 steps were added to the list directly, so the views are rebuilt here.
        activity.refreshSteps();
        LinearLayout row = activity.chan2Layout;
        // count - 2 is the last "+", just before the stop label.
        row.getChildAt(row.getChildCount() - 2).performClick();
        // The scroll is posted, so the looper must run before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View scroller = (View) row.getParent();
        // After the insert, the new step sits at count - 3, followed by its "+" and the stop
        // label.
        View added = row.getChildAt(row.getChildCount() - 3);
        assertEquals("Действие не задано", ((TextView) added.findViewById(R.id.text1)).getText().toString().replace('\n', ' '));
        assertTrue(scroller.getScrollX() > 0);
        // The scroll must bring the new step's right edge into view.
        assertTrue(scroller.getScrollX() + scroller.getWidth() >= added.getRight());
    }

    /** Taps the step at the index in the row, and starts StepActivity as MainActivity asks. */
    private static StepActivity openStep(MainActivity activity, int row, int step) {
        // Step n is child 2 + 2n, past the number and the "+" before it.
        activity.channelLayouts.get(row).getChildAt(2 + 2 * step).performClick();
        // The step screen was started for a result that Robolectric only records, so the test
        // builds it from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(StepActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(StepActivity.class, started).setup().get();
    }

    private static void returnResult(MainActivity activity, StepActivity step) {
        Intent request = new Intent(activity, StepActivity.class);
        // Hands the step screen's result back to MainActivity as if the step screen had finished.
        shadowOf(activity).receiveResult(request, shadowOf(step).getResultCode(), shadowOf(step).getResultIntent());
    }

    @Test
    public void editedStepReplacesTheOldOneAndIsSaved() throws Exception {
        MainActivity activity = start();
        activity.chan1Layout.getChildAt(1).performClick();
        StepActivity step = openStep(activity, 0, 0);
        assertEquals("Канал 1 шаг 1", step.getTitle().toString());
        // Choice 3 gives type 3, as the saved step checks below.
        step.modeGroup.getChildAt(3).performClick();
        step.valEdit.setText("37.7");
        step.valEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Values move in 0.5 % steps held as half-percents: 37.7 becomes 37.5, stored as 75.
        assertEquals("37.5", step.valEdit.getText().toString());
        assertEquals(75, step.valSeek.getProgress());
        step.timeEdit.setText("3.47");
        step.timeEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Times are kept in tenths and cut rather than rounded: 3.47 becomes 3.4, stored as 34.
        assertEquals("3.4", step.timeEdit.getText().toString());
        step.findViewById(R.id.button).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(step).getResultCode());
        returnResult(activity, step);

        assertEquals("[1] [+] [Серво-ШИМ 37.5% в течение 3.4 сек.] [+] [Стоп]", row(activity, 0));
        // The steps are saved to the private file "active" as a serialized list of per-channel
        // lists.
        try (ObjectInputStream in = new ObjectInputStream(activity.openFileInput("active"))) {
            ActionState saved = (ActionState) ((ArrayList<ArrayList>) in.readObject()).get(0).get(0);
            assertEquals(3, saved.type);
            assertEquals(75, saved.servo);
            assertEquals(34, saved.timeTenths);
        }
    }

    @Test
    public void upReturnsTheStepToo() {
        MainActivity activity = start();
        activity.chan3Layout.getChildAt(1).performClick();
        StepActivity step = openStep(activity, 2, 0);
        // Choice 8 is the stop-and-wait type, which takes the place of the row's stop label, so
        // the row ends with a "+".
        step.modeGroup.getChildAt(8).performClick();
        step.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        returnResult(activity, step);
        assertEquals("[3] [+] [Стоп. Ожидание запуска от другого канала] [+]", row(activity, 2));

        // A start of channel 4 comes back as it went in.
        ActionState start = (ActionState) activity.channelSteps.get(2).get(0);
        // Type 7 with channel 4 reads as a start of channel 4.
        start.type = 7;
        start.channel = 4;
        // Leaving by Up without changing anything must return the step as it was.
        step = openStep(activity, 2, 0);
        step.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        returnResult(activity, step);
        assertEquals("[3] [+] [Запуск канала №4] [+] [Стоп]", row(activity, 2));
    }

    @Test
    public void deleteRemovesTheStepFromItsRow() {
        MainActivity activity = start();
        activity.chan4Layout.getChildAt(1).performClick();
        // Both clicks hit the first "+", so two empty steps are inserted at the front, the second
        // before the first.
        activity.chan4Layout.getChildAt(1).performClick();
        ((ActionState) activity.channelSteps.get(3).get(1)).type = 9;
        // Step 0 is the still empty one; step 1 was made type 9.
        StepActivity step = openStep(activity, 3, 0);
        step.onOptionsItemSelected(new RoboMenuItem(R.id.del));
        // Deleting answers RESULT_CANCELED, and MainActivity still drops the step when handed that
        // result.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(step).getResultCode());
        returnResult(activity, step);
        assertEquals("[4] [+] [Сброс] [+] [Стоп]", row(activity, 3));
    }

    @Test
    public void stepEditorShowsTheGroupsOfEachTypeAndStage() {
        MainActivity activity = start();
        activity.chan1Layout.getChildAt(1).performClick();
        StepActivity step = openStep(activity, 0, 0);
        View[] groups = {step.valGroup, step.timeGroup, step.keysGroup, step.keyGroup, step.chanGroup};
        step.modeGroup.getChildAt(0).performClick();
        // The flags follow the array: value, time, keys, key, channel. Choice 0 shows none of
        // them.
        assertShown(groups, false, false, false, false, false);
        step.modeGroup.getChildAt(1).performClick();
        assertShown(groups, false, true, true, false, false);
        step.keysGroup.getChildAt(2).performClick();
        // Picking keys child 2 hides the time group and shows the single-key group.
        assertShown(groups, false, false, true, true, false);
        step.modeGroup.getChildAt(5).performClick();
        assertShown(groups, true, false, true, true, false);
        step.modeGroup.getChildAt(6).performClick();
        assertShown(groups, true, true, false, false, false);
        step.modeGroup.getChildAt(7).performClick();
        assertShown(groups, false, false, false, false, true);
        step.chanGroup.getChildAt(4).performClick();
        assertEquals(4, step.stepData.channel);
        // Back to a type with keys, channel 4 is out of the keys' range.
        step.modeGroup.getChildAt(1).performClick();
        assertEquals(0, step.stepData.channel);
        // Values are clamped to 0-100 % and times to 6553.5 s.
        step.valEdit.setText("150");
        // 150 % is clamped to 100 %, held as 200 half-percents.
        assertEquals(200, step.stepData.servo);
        step.timeEdit.setText("7000");
        // 7000 s is clamped to 65535 tenths, the largest unsigned 16-bit value.
        assertEquals(65535, step.stepData.timeTenths);
    }

    private static void assertShown(View[] groups, boolean... shown) {
        for (int i = 0; i < groups.length; i++) {
            // The message names the group index, so a failure shows which group was wrong.
            assertEquals("group " + i, shown[i] ? View.VISIBLE : View.GONE, groups[i].getVisibility());
        }
    }

    @Test
    public void payloadEncodesEachStepTypeAndTheChannelLengths() {
        MainActivity activity = start();
        activity.channelSteps.get(0).add(new ActionState(6, 1, 0, 200, 30, 0));
        activity.channelSteps.get(0).add(new ActionState(1, 0, 0, 0, 300, 0));
        activity.channelSteps.get(0).add(new ActionState(2, 2, 3, 0, 0, 0));
        activity.channelSteps.get(1).add(new ActionState(7, 0, 0, 0, 0, 0));
        activity.channelSteps.get(1).add(new ActionState(7, 0, 4, 0, 0, 0));
        activity.channelSteps.get(2).add(new ActionState(3, 1, 2, 10, 0, 0));
        activity.channelSteps.get(2).add(new ActionState(0, 0, 0, 0, 0, 0));
        activity.channelSteps.get(3).add(new ActionState(8, 0, 2, 0, 0, 0));
        activity.channelSteps.get(3).add(new ActionState(9, 0, 0, 0, 0, 0));
        byte[] payload = activity.buildBinaryPayload();
        // The first four bytes are each channel's encoded length: channel 1's steps take 4, 3 and
        // 1 bytes, 8 in all, and the other channels take 2 bytes each, one per step.
        byte[] body = {
                8, 2, 2, 2,
                0x54, -56, 30, 0, 0x00, 44, 1, 0x1b,
                0x61, 0x63,
                0x26, 10,
                0x70, 0x71};
        assertArrayEquals(body, java.util.Arrays.copyOf(payload, body.length));
        // The payload is the body plus exactly one CRC byte.
        assertEquals(body.length + 1, payload.length);
        // Java bytes are signed, so the CRC byte is masked to 0..255 before comparing.
        assertEquals(crc8(body), payload[body.length] & 0xff);
    }

    /** CRC-8, polynomial 0x31, preset 0xff, bit by bit. */
    static int crc8(byte[] bytes) {
        // SoundTest compares CrcTable.compute() with this bit-by-bit version.
        int crc = 0xff;
        for (byte b : bytes) {
            crc ^= b & 0xff;
            // Masking after every shift keeps the register in 8 bits; CrcTable masks once at the
            // end, with the same result.
            for (int i = 0; i < 8; i++) crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x31 : crc << 1) & 0xff;
        }
        return crc;
    }

    @Test
    public void infoOpensTheInfoScreen() {
        MainActivity activity = start();
        choose(activity, R.id.info);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), started.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, started).setup().get();
        String text = ((TextView) info.findViewById(R.id.info_text)).getText().toString();
        assertTrue(text.contains("Отправить"));
        info.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Up finishes the info screen rather than starting another one.
        assertTrue(info.isFinishing());
    }
}
