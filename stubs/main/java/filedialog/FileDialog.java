/*
 * Stand-in for a small file-dialog library that no registry serves.
 * The base of the open (OpenFileDialog) and save (SaveFileDialog) dialogs: reads the arguments
 * "extension" and "start_directory", and hands the chosen file to its activity.
 */
package filedialog;

import androidx.fragment.app.DialogFragment;

import java.io.File;

public class FileDialog extends DialogFragment {

    /** Implemented by the activity that shows the dialog. */
    public interface OnFileSelectedListener {
        void onFileSelected(FileDialog dialog, File file);
    }

    protected String extension() {
        return requireArguments().getString("extension");
    }

    protected File startDirectory() {
        return (File) requireArguments().getSerializable("start_directory");
    }

    /** Hands the chosen file to the activity and closes the dialog. */
    protected void choose(File file) {
        ((OnFileSelectedListener) requireActivity()).onFileSelected(this, file);
        dismiss();
    }
}
