/*
 * Edits one step of a channel program, held as an ActionState that arrives in the intent extras
 * "data", "channel" and "step" and goes back to the caller when the screen finishes. Radio groups,
 * two text fields and two seek bars write into stepData while the user works, and each seek bar
 * and its text field mirror each other. applyModeVisibility, with applyKeysVisibility for the
 * stage, picks which controls are shown from the step type and stage. All views must be looked up
 * before the initial radio checks near the end of onCreate, because those checks fire listeners
 * that touch every group.
 */
package ua.com.torderen.rctimer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.rc.model.ActionState;

import java.util.Locale;

public class StepActivity extends AppCompatActivity {

    /**
     * The step being edited. onCreate replaces it with the intent's copy, and finish returns it as
     * "data". servo is kept in half units (0..200) and timeTenths in tenths (0..65535).
     */
    public ActionState stepData = new ActionState();
    /**
     * Zero-based channel and step numbers of the edited step; they are only shown in the title and
     * passed back unchanged.
     */
    public Integer channel = 0, step = 0;


    public RadioGroup modeGroup;
    public LinearLayout valGroup, timeGroup;
    public EditText valEdit, timeEdit;
    public SeekBar valSeek, timeSeek;
    public TextView timeText, valText, timeHint, chanText, keysText, keyText;
    public RadioGroup keyGroup, keysGroup, chanGroup;

    /**
     * Set only by the delete menu item; it makes finish report RESULT_CANCELED so the caller can
     * tell a delete from a save.
     */
    public boolean deleteRequested = false;

    /**
     * Every way out of the screen in this class ends here, so the result is always built from the
     * current stepData. The three extras are sent even on delete, and only the result code tells
     * the two cases apart.
     */
    @Override
    public void finish() {
        Intent i = new Intent();
        i.putExtra("data", stepData);
        i.putExtra("channel", channel);
        i.putExtra("step", step);
        setResult((deleteRequested ? RESULT_CANCELED : RESULT_OK), i);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // All three extras must be present: channel and step are unboxed for the title just below,
        // and stepData is read by every listener.
        stepData = (ActionState) getIntent().getSerializableExtra("data");
        channel = (Integer) getIntent().getSerializableExtra("channel");
        step = (Integer) getIntent().getSerializableExtra("step");

        // Shows one-based numbers, so channel 0, step 2 appears as 1 and 3.
        setTitle(String.format("Канал %d шаг %d", channel + 1, step + 1));

        modeGroup = findViewById(R.id.dos);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The type is the checked button's position among the group's children, so the
                // layout order of the buttons defines the type numbers used in
                // applyModeVisibility.
                int id = modeGroup.getCheckedRadioButtonId();
                View radioButton = modeGroup.findViewById(id);
                stepData.type = modeGroup.indexOfChild(radioButton);

                applyModeVisibility();
            }
        });

        valText = findViewById(R.id.val_text);
        valGroup = findViewById(R.id.valEditalGroup);
        valEdit = findViewById(R.id.val);
        valEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // On Done the typed number is normalized: floored to half units and clamped. For
                // example, "37.8" gives 75 and is rewritten as "37.5", and "150" clamps to 200 and
                // shows as "100".
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    // Text that does not parse, including an empty field, counts as 0 here.
                    double vald = 0;
                    try {
                        vald = Double.parseDouble(valEdit.getText().toString());
                    } catch (Exception ignored) {

                    }
                    int val = (int) (Math.floor(vald * 2));
                    if (val < 0) val = 0;
                    if (val > 200) val = 200;
                    stepData.servo = val;

                    // Dropping ".0" shows whole values without a decimal, so 74 becomes "37"
                    // rather than "37.0".
                    String valTex = String.format(Locale.US, "%.1f", val / 2.).replace(".0", "");
                    if (!valTex.equals(valEdit.getText().toString())) {
                        valEdit.setText(valTex);
                    }

                    valSeek.setProgress(val);
                    return false;
                }
                // Return true if you have consumed the action, else false.
                return false;
            }

        });
        valEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                double vald = 0;
                try {
                    vald = Double.parseDouble(valEdit.getText().toString());
                } catch (Exception ignored) {

                }
                int val = (int) (Math.floor(vald * 2));
                if (val < 0) val = 0;
                if (val > 200) val = 200;

                // This progress change comes from code, so the seek bar listener sees fromUser
                // false and does not write back to the field, which prevents a loop between the
                // two.
                valSeek.setProgress(val);
                stepData.servo = val;
            }
        });

        valSeek = findViewById(R.id.val_seek);
        valSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user rewrite the field, and the field's watcher then stores
                // the servo value. For example, progress 75 writes "37.5".
                if (fromUser) {
                    String valTex = String.format(Locale.US, "%.1f", progress / 2.).replace(".0", "");
                    // Skipping identical text avoids a redundant setText and a second pass through
                    // the watcher.
                    if (!valEdit.getText().toString().equals(valTex)) {
                        valEdit.setText(valTex);
                    }
                }

            }


            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }


            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        timeGroup = findViewById(R.id.timeGroup);
        timeText = findViewById(R.id.time_text);
        timeHint = findViewById(R.id.timeHint);

        timeEdit = findViewById(R.id.time_ms);
        timeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same normalization as the value field, but in tenths: "2.57" floors to 25 and
                // shows as "2.5", and results are clamped to 0..65535.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    double vald = 0;
                    try {
                        vald = Double.parseDouble(timeEdit.getText().toString());
                    } catch (Exception ignored) {}
                    int val = (int) Math.floor(vald * 10);
                    if (val < 0) val = 0;
                    if (val > 65535) val = 65535;
                    stepData.timeTenths = val;

                    String timeText = String.format(Locale.US, "%.1f", val/10.).replace(".0", "");

                    if (!timeText.equals(timeEdit.getText().toString())) {
                        timeEdit.setText(timeText);
                    }

                    timeSeek.setProgress(val);

                    return false;
                }
                // Return true if you have consumed the action, else false.
                return false;
            }

        });
        timeEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    double vald = Double.parseDouble(editable.toString());
                    int val = (int) Math.floor(vald * 10);
                    if (val < 0) val = 0;
                    if (val > 65535) val = 65535;

                    timeSeek.setProgress(val);
                    stepData.timeTenths = val;
                } catch (Exception ignored) {

                }
            }
        });

        timeSeek = findViewById(R.id.time_seek);
        timeSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // As with the value bar, only user drags write the text; progress 25 writes "2.5",
                // and the time watcher then stores timeTenths.
                if (fromUser) {
                    String timeText = String.format(Locale.US, "%.1f", progress/10.).replace(".0", "");

                    if (!timeEdit.getText().toString().equals(timeText)) {
                        timeEdit.setText(timeText);
                    }
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        chanText = findViewById(R.id.chan_text);
        chanGroup = findViewById(R.id.chan);
        chanGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int id = chanGroup.getCheckedRadioButtonId();
                View radioButton = chanGroup.findViewById(id);
                // The checked index in the channel group becomes stepData.channel directly.
                stepData.channel = chanGroup.indexOfChild(radioButton);
            }
        });

        keysText = findViewById(R.id.keys_text);
        keysGroup = findViewById(R.id.keys);
        keysGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int id = keysGroup.getCheckedRadioButtonId();
                View radioButton = keysGroup.findViewById(id);
                // The stage switches between showing the time field and the key group, so
                // visibility is recomputed.
                stepData.stage = keysGroup.indexOfChild(radioButton);

                applyModeVisibility();

            }
        });


        keyText = findViewById(R.id.key_text);
        keyGroup = findViewById(R.id.key);
        keyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                int id = keyGroup.getCheckedRadioButtonId();
                View radioButton = keyGroup.findViewById(id);
                // The key group also writes stepData.channel, so it shares that field with
                // chanGroup; the type decides which group is shown.
                stepData.channel = keyGroup.indexOfChild(radioButton);
            }
        });

        ((RadioButton) modeGroup.getChildAt(stepData.type)).setChecked(true);
        ((RadioButton) keysGroup.getChildAt(stepData.stage)).setChecked(true);
        ((RadioButton) chanGroup.getChildAt(stepData.channel)).setChecked(true);

        // The setChecked calls above have already run their listeners, which restore type, stage
        // and channel and apply visibility. A channel above 3 is kept only for type 7, so other
        // types start from channel 0.
        if (stepData.type < 7 && stepData.channel > 3)
            stepData.channel = 0;

        // Checking a key stores its index, so a channel above 3 is put back after it.
        int chosenChannel = stepData.channel;
        ((RadioButton) keyGroup.getChildAt(stepData.channel < 4 ? stepData.channel:0)).setChecked(true);
        // For example, a type 7 step on channel 5 checks key 0, which sets channel to 0, and this
        // line puts 5 back.
        stepData.channel = chosenChannel;

        // Each seek bar is set before its text, and each setText then runs its watcher, which
        // stores the same value again.
        timeSeek.setProgress(stepData.timeTenths);
        String timeText = String.format(Locale.US, "%.1f", stepData.timeTenths/10.).replace(".0", "");
        timeEdit.setText(timeText);

        valSeek.setProgress(stepData.servo);
        String valText = String.format(Locale.US, "%.1f", stepData.servo/2.).replace(".0", "");
        valEdit.setText(valText);

        // Runs again so visibility matches the loaded state even if no checked-change listener
        // fired above.
        applyModeVisibility();

        // The button finishes without setting deleteRequested, so it saves the step with
        // RESULT_OK.
        Button b = findViewById(R.id.button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.step, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation saves the same way as the button; control then falls through to the delete
        // check, which does not match this id, and then to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.del){
            deleteRequested = true;
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows only the controls the step type uses. Types 0 and 8 hide everything. Types 1 and 2
     * show the stage group and leave time or key to applyKeysVisibility, and 3 and 5 add the value
     * field. Types 4 and 6 show value and time, and 7 shows only the channel group. Any other type
     * leaves visibility untouched.
     */
    public void applyModeVisibility()
    {
        // Types below 7 use the key group, which onCreate only checks at indexes 0 to 3, so a
        // channel above 3 falls back to 0.
        if (stepData.type < 7 && stepData.channel > 3)
            stepData.channel = 0;

        switch (stepData.type) {
            case 0:
            case 8:
                valText.setVisibility(View.GONE);
                valGroup.setVisibility(View.GONE);

                timeText.setVisibility(View.GONE);
                timeGroup.setVisibility(View.GONE);
                timeHint.setVisibility(View.GONE);

                chanText.setVisibility(View.GONE);
                chanGroup.setVisibility(View.GONE);

                keysText.setVisibility(View.GONE);
                keysGroup.setVisibility(View.GONE);

                keyText.setVisibility(View.GONE);
                keyGroup.setVisibility(View.GONE);
                break;
            // These cases never set the time group themselves; the stage decides it in
            // applyKeysVisibility.
            case 1:
            case 2:
                valText.setVisibility(View.GONE);
                valGroup.setVisibility(View.GONE);

                chanText.setVisibility(View.GONE);
                chanGroup.setVisibility(View.GONE);

                keysText.setVisibility(View.VISIBLE);
                keysGroup.setVisibility(View.VISIBLE);

                applyKeysVisibility();

                break;
            case 3:
            case 5:
                valText.setVisibility(View.VISIBLE);
                valGroup.setVisibility(View.VISIBLE);

                chanText.setVisibility(View.GONE);
                chanGroup.setVisibility(View.GONE);

                keysText.setVisibility(View.VISIBLE);
                keysGroup.setVisibility(View.VISIBLE);

                applyKeysVisibility();

                break;
            case 4:
            case 6:
                // Types 4 and 6 show the time field whatever the stage, since the stage group is
                // hidden.
                timeText.setVisibility(View.VISIBLE);
                timeGroup.setVisibility(View.VISIBLE);
                timeHint.setVisibility(View.VISIBLE);

                keyText.setVisibility(View.GONE);
                keyGroup.setVisibility(View.GONE);

                valText.setVisibility(View.VISIBLE);
                valGroup.setVisibility(View.VISIBLE);

                chanText.setVisibility(View.GONE);
                chanGroup.setVisibility(View.GONE);

                keysText.setVisibility(View.GONE);
                keysGroup.setVisibility(View.GONE);

                break;
            case 7:
                valText.setVisibility(View.GONE);
                valGroup.setVisibility(View.GONE);

                timeText.setVisibility(View.GONE);
                timeGroup.setVisibility(View.GONE);
                timeHint.setVisibility(View.GONE);

                chanText.setVisibility(View.VISIBLE);
                chanGroup.setVisibility(View.VISIBLE);

                keysText.setVisibility(View.GONE);
                keysGroup.setVisibility(View.GONE);

                keyText.setVisibility(View.GONE);
                keyGroup.setVisibility(View.GONE);
                break;

        }
    }

    /**
     * Stage 0 shows the time field and hides the key group, and stages 1 and 2 do the opposite.
     * Any other stage leaves both as they were. It is called only from the type cases that show
     * the stage group.
     */
    public void applyKeysVisibility()
    {
        if (stepData.type < 7 && stepData.channel > 3)
            stepData.channel = 0;

        switch (stepData.stage) {
            case 1:
            case 2:
                timeText.setVisibility(View.GONE);
                timeGroup.setVisibility(View.GONE);
                timeHint.setVisibility(View.GONE);

                keyText.setVisibility(View.VISIBLE);
                keyGroup.setVisibility(View.VISIBLE);
                break;
            case 0:
                timeText.setVisibility(View.VISIBLE);
                timeGroup.setVisibility(View.VISIBLE);
                timeHint.setVisibility(View.VISIBLE);

                keyText.setVisibility(View.GONE);
                keyGroup.setVisibility(View.GONE);
                break;
        }
    }
}
