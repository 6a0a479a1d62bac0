/*
 * Displays the static info layout with an Up arrow that closes the screen.
 */
package ua.com.torderen.rctimer;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows what the app does and how its screens are used.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        // Relies on the theme supplying an action bar; without one, getSupportActionBar() returns
        // null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up returns to the main screen.
        if (item.getItemId() == android.R.id.home) {
            // Finishing returns to the screen that started this one rather than opening a new main
            // screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
