/*
 * Stand-in for the file-dialog library's open dialog (see FileDialog): lists the files in the start
 * directory whose names end with the extension; choosing one hands it on.
 */
package filedialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OpenFileDialog extends FileDialog {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final List<File> files = new ArrayList<>();
        File[] all = startDirectory().listFiles();
        if (all != null) {
            for (File file : all) {
                if (file.isFile() && file.getName().endsWith(extension())) files.add(file);
            }
        }
        Collections.sort(files);
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        ListView list = new ListView(requireContext());
        list.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                choose(files.get(position));
            }
        });
        return list;
    }
}
