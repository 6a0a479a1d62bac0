/*
 * Stand-in for a small file-dialog library that no registry serves; MainActivity names it c.e.a.
 * The base of the open (h) and save (j) dialogs: reads the arguments "extension" and
 * "start_directory", and hands the chosen file to its activity.
 */
package c.e.a;

import androidx.fragment.app.DialogFragment;

import java.io.File;

public class b_2 extends DialogFragment {

    /** Implemented by the activity that shows the dialog. */
    public interface b_3 {
        void j(b_2 dialog, File file);
    }

    protected String extension() {
        return requireArguments().getString("extension");
    }

    protected File startDirectory() {
        return (File) requireArguments().getSerializable("start_directory");
    }

    /** Hands the chosen file to the activity and closes the dialog. */
    protected void choose(File file) {
        ((b_3) requireActivity()).j(this, file);
        dismiss();
    }
}
