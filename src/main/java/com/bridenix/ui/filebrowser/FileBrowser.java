/*
 * Keeps the folder shown and a list of File entries in step with the adapter's labels, so a tapped
 * position maps back to its File. The listener is read from FileBrowserManager once, when the view
 * is created. Its type decides both whether the select-folder button shows and whether files are
 * listed. Tapping a folder, including "..", lists it in place; a choice goes through choose, which
 * validates it, reports it and pops the parent navigation.
 */
package com.bridenix.ui.filebrowser;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bridenix.R;
import com.bridenix.ui.FragmentNavigationController;
import com.bridenix.ui.alertdialog.AlertDialogFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Browses the device's folders for the listener set in FileBrowserManager, from its default path
 * or the storage root. In FILE mode a tapped file is chosen, in FOLDER mode the folder shown; the
 * choice is checked with onFilePathValidate, handed to onFilePathSelected, and the browser goes
 * back to the screen that opened it.
 */
public class FileBrowser extends Fragment {

    /**
     * Null until onCreateView; the code below expects a listener to be registered before the
     * browser is opened.
     */
    private IFileBrowserListener listener = null;

    private TextView pathText = null;
    private ArrayAdapter<String> adapter = null;

    private File currentFolder = null;
    /**
     * Same order and length as the adapter's labels: index i in one is index i in the other.
     */
    private final List<File> entries = new ArrayList<File>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.shellsafe_file_browser, container, false);
        listener = FileBrowserManager.getInstance().getFileBrowserListener();

        pathText = (TextView) view.findViewById(R.id.fileBrowserPathTextView);

        Button selectFolderButton = (Button) view.findViewById(R.id.fileBrowserSelectFolderButton);
        boolean folderMode = listener.getFileBrowserType() == IFileBrowserListener.FILE_BROWSER_TYPE.FILE_BROWSER_TYPE_FOLDER;
        selectFolderButton.setVisibility(folderMode ? View.VISIBLE : View.GONE);
        selectFolderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In FOLDER mode the choice is whatever folder is shown at the moment of the tap.
                choose(currentFolder);
            }
        });

        ListView list = (ListView) view.findViewById(R.id.fileBrowserListView);
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                // The position indexes entries directly, which holds because showFolder fills
                // entries and the labels together.
                File entry = entries.get(position);
                if (entry.isDirectory()) {
                    showFolder(entry);
                } else {
                    choose(entry);
                }
            }
        });

        String defaultPath = listener.getDefaultPath();
        File folder = defaultPath == null ? null : new File(defaultPath);
        // A null default, a missing path, or a path that is not a folder all fall back to the
        // external storage root.
        if (folder == null || !folder.isDirectory()) {
            folder = Environment.getExternalStorageDirectory();
        }
        showFolder(folder);

        return view;
    }

    /**
     * Lists the parent ("..") if it can be read, then the sub folders, then (FILE mode) the files,
     * each by name; hidden entries are left out.
     */
    private void showFolder(File folder) {
        currentFolder = folder;
        pathText.setText(folder.getAbsolutePath());

        entries.clear();
        List<String> labels = new ArrayList<String>();

        File parent = folder.getParentFile();
        // At the filesystem root getParentFile is null, so no ".." row appears; an unreadable
        // parent is left out too.
        if (parent != null && parent.canRead()) {
            entries.add(parent);
            labels.add("..");
        }

        File[] children = folder.listFiles();
        // listFiles gives null for a folder it cannot list; that folder is shown as empty, with
        // only ".." if present.
        if (children == null) {
            children = new File[0];
        }
        Arrays.sort(children);
        boolean fileMode = listener.getFileBrowserType() == IFileBrowserListener.FILE_BROWSER_TYPE.FILE_BROWSER_TYPE_FILE;
        // Pass 0 adds folders and pass 1 adds files, so folders come first. Example: children
        // b.txt, a, .x, c (a and c folders) in FILE mode give "..", "a/", "c/", "b.txt"; in FOLDER
        // mode b.txt is dropped.
        for (int pass = 0; pass < 2; pass++) {
            for (File child : children) {
                if (child.getName().startsWith(".") || child.isDirectory() != (pass == 0)) {
                    continue;
                }
                if (pass == 1 && !fileMode) {
                    continue;
                }
                entries.add(child);
                // The trailing slash marks a folder only in its label; the entry keeps the plain
                // File.
                labels.add(child.isDirectory() ? child.getName() + "/" : child.getName());
            }
        }

        // The labels are replaced wholesale each time a folder is shown.
        adapter.clear();
        adapter.addAll(labels);
    }

    private void choose(File chosen) {
        String path = chosen.getAbsolutePath();
        String name = chosen.getName();

        // Boolean.TRUE.equals treats a null answer from the listener as a rejection.
        if (!Boolean.TRUE.equals(listener.onFilePathValidate(path, name))) {
            AlertDialogFactory.showErrorDialog(getActivity(), getString(R.string.fileBrowserInvalidSelectionTitle),
                    getString(R.string.fileBrowserInvalidSelectionMessage), null);
            return;
        }

        // The listener gets the path before the browser leaves, so the opening screen has the
        // result when it shows again.
        listener.onFilePathSelected(path, name);
        ((FragmentNavigationController) getParentFragment()).popBackStack();
    }
}
