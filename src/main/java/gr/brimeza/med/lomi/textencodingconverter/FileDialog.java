/*
 * Lets the user walk through folders in a chain of list dialogs and passes the chosen file to
 * every registered listener. showDialog calls loadFileList to rebuild fileList for currentPath,
 * then shows it. A click on a folder moves currentPath there and calls showDialog again, and a
 * click on a file fires each FileSelectedListener with that file. The endings and listeners are
 * read only when a dialog is built or clicked, so they should be set before showDialog.
 */
package gr.brimeza.med.lomi.textencodingconverter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File browser: a dialog titled with the current folder that lists its parent (".."), its
 * subfolders and the files whose names end with one of the given endings.
 ***/

public class FileDialog {

    private static final String PARENT_DIR = "..";
    private final Activity activity;
    private File currentPath;
    private String[] fileList;
    /**
     * Empty by default, so until setFileEndsWith is called only ".." and folders are listed.
     */
    private String[] fileEndsWith = new String[]{};
    private boolean selectDirectoryOption;
    /**
     * Every listener added here is called once for each file picked, in any dialog of the chain.
     */
    private ListenerList<FileSelectedListener> fileListenerList = new ListenerList<FileSelectedListener>();

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    public FileDialog(Activity activity, File path) {
        this.activity = activity;
        this.currentPath = path;
    }

    public void setFileEndsWith(String[] fileEndsWith) {
        this.fileEndsWith = fileEndsWith;
    }

    public void setSelectDirectoryOption(boolean selectDirectoryOption) {
        this.selectDirectoryOption = selectDirectoryOption;
    }

    public void addFileListener(FileSelectedListener listener) {
        fileListenerList.add(listener);
    }

    public void showDialog() {
        // The click handler indexes into fileList, so it must be loaded before the items are
        // handed to the builder.
        loadFileList();
        // The list dismisses the dialog on every click; a folder opens a new one.
        new AlertDialog.Builder(activity).setTitle(currentPath.getPath())
                .setItems(fileList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = fileList[which];
                        // ".." is only listed when getParentFile is not null (see loadFileList),
                        // so chosen is a real folder on that path.
                        final File chosen = name.equals(PARENT_DIR) ? currentPath.getParentFile() : new File(currentPath, name);
                        if (chosen.isDirectory()) {
                            // currentPath keeps the new folder, so a later showDialog on this
                            // object opens there, not at the start path.
                            currentPath = chosen;
                            showDialog();
                        } else {
                            fileListenerList.fireEvent(new ListenerList.FireHandler<FileSelectedListener>() {
                                public void fireEvent(FileSelectedListener listener) {
                                    listener.fileSelected(chosen);
                                }
                            });
                        }
                    }
                }).show();
    }

    private void loadFileList() {
        List<String> names = new ArrayList<String>();
        // At the root there is no parent, so no ".." entry is offered.
        if (currentPath.getParentFile() != null) {
            names.add(PARENT_DIR);
        }
        // list() gives null for a folder that does not exist yet: the list stays empty.
        String[] children = currentPath.list();
        if (children != null) {
            // Sorts by character code, so upper-case names come before lower-case ones; ".." is
            // added earlier and stays first.
            Arrays.sort(children);
            for (String name : children) {
                // Only the name is lower-cased, not the endings: with ".txt" given, "NOTES.TXT" is
                // listed, but an ending written as ".TXT" never matches. Folders are always listed
                // whatever their name.
                if (new File(currentPath, name).isDirectory() || endsWithOne(name.toLowerCase())) {
                    names.add(name);
                }
            }
        }
        // Replaces the whole list for each dialog, so positions in it match the items of the
        // dialog just built.
        fileList = names.toArray(new String[]{});
    }

    private boolean endsWithOne(String name) {
        for (String ending : fileEndsWith) {
            if (name.endsWith(ending)) {
                return true;
            }
        }
        return false;
    }
}
