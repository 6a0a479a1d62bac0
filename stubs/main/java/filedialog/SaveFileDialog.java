/*
 * Stand-in for the file-dialog library's save dialog (see FileDialog): a field for the name; OK
 * hands on the file of that name, with the extension added where it lacks it, in the start
 * directory. An empty name hands nothing on.
 */
package filedialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;

public class SaveFileDialog extends FileDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText name = new EditText(requireContext());
        name.setSingleLine(true);
        layout.addView(name);
        Button ok = new Button(requireContext());
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = name.getText().toString().trim();
                if (text.isEmpty()) return;
                if (!text.endsWith(extension())) text += extension();
                choose(new File(startDirectory(), text));
            }
        });
        layout.addView(ok);
        return layout;
    }
}
