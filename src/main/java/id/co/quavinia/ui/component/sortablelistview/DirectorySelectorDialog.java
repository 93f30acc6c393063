/*
 * Lets the user browse subdirectories of external storage, starting in the public Downloads
 * directory, and hands the chosen directory to a listener. The constructor inflates the layout,
 * fills the adapter with the starting directory's children and registers this dialog as the click
 * handler for the three buttons and the list. Tapping a row and pressing up both go through
 * navigateTo, which keeps currentDir, the adapter contents and the path label in step. Save passes
 * currentDir to the listener and dismisses; cancel only dismisses.
 */
package id.co.quavinia.ui.component.sortablelistview;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import id.co.quavinia.adapter.DirectoryAdapter;
import id.co.quavinia.ui.component.JButton;
import id.co.quavinia.ui.component.JTextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import technology.mainspring.babenews.R;

public class DirectorySelectorDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{
    private final File rootDir;
    private File currentDir;
    private final DirectoryAdapter adapter;
    private final JTextView pathView;
    private final DirectorySelectedListener listener;

    public interface DirectorySelectedListener{
        void onDirectorySelected(File directory);
    }
    public DirectorySelectorDialog(Context context, DirectorySelectedListener listener){
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.popup_directory_selector);
        JButton btnUp      = (JButton) this.findViewById(R.id.btnUp);
        JButton btnSave    = (JButton) this.findViewById(R.id.btnSave);
        JButton btnCancel  = (JButton) this.findViewById(R.id.btnCancel);
        this.pathView       = (JTextView) this.findViewById(R.id.txtPath);
        ListView listDirs   = (ListView) this.findViewById(R.id.listDirs);

        // When the external storage directory cannot be listed (listFiles returns null), the
        // up-button boundary moves one level higher to its parent.
        this.rootDir = (Environment.getExternalStorageDirectory().listFiles() == null) ? Environment.getExternalStorageDirectory().getParentFile() :
                Environment.getExternalStorageDirectory();
        this.currentDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        this.listener = listener;
        this.adapter = new DirectoryAdapter(context, R.layout.list_directory);
        this.pathView.setText(currentDir.getAbsolutePath());
        listDirs.setAdapter(adapter);

        List<File> files = listDirectories(currentDir);
        this.adapter.setFiles(files);

        btnUp.setOnClickListener(this);
        btnSave.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
        listDirs.setOnItemClickListener(this);
    }

    /**
     * Returns only the immediate subdirectories of dir, sorted by File.compareTo, which compares
     * abstract pathnames. When dir cannot be listed, listFiles returns null and an empty list
     * comes back, so the adapter simply shows nothing.
     */
    private List<File> listDirectories(File dir){
        // list directories
        File[] subdirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        List<File> subdirList;

        if (subdirs != null){
            subdirList = Arrays.asList(subdirs);
            Collections.sort(subdirList, new Comparator<File>() {
                @Override
                public int compare(File lhs, File rhs) {
                    return lhs.compareTo(rhs);
                }
            });
        } else{
            subdirList = new ArrayList<File>();
        }

        return subdirList;
    }

    /**
     * After construction, this is the only place currentDir changes, so the list and the path
     * label always show the same directory.
     */
    private void navigateTo(File dir){
        this.currentDir = dir;
        List<File> files = listDirectories(currentDir);
        this.adapter.setFiles(files);
        this.pathView.setText(currentDir.getAbsolutePath());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row's directory becomes the current one, and its own subdirectories replace
        // the list.
        File dir = this.adapter.getFileAt(position);
        this.navigateTo(dir);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Up does nothing once currentDir equals rootDir (File.equals compares paths);
            // otherwise it moves to the parent directory.
            case R.id.btnUp:  if (!this.currentDir.equals(this.rootDir)) this.navigateTo(this.currentDir.getParentFile()); break;
            case R.id.btnSave: this.listener.onDirectorySelected(this.currentDir); this.dismiss(); break;
            case R.id.btnCancel: this.dismiss(); break;
        }
    }
}
