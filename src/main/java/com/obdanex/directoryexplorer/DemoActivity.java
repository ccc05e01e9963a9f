/*
 * Opens the folder explorer dialog from a button and toasts the path of the directory the dialog
 * reports back.
 */
package com.obdanex.directoryexplorer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import java.io.File;

public class DemoActivity extends AppCompatActivity implements ExplorerDialog.DirectorySelectionCallBack{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dsd_activity_main);
    }

    public void onSelectFolderClicked(View view) {
        if (view.getId() == R.id.select_folder) {
            // A null path and theme 0 select the default root and style; the dialog finds this
            // activity as its callback in onAttach.
            ExplorerDialog.show(getFragmentManager(), null, 0, null);
        }
    }

    @Override
    public void onSelectedDir(File directory) {
        Toast.makeText(getApplicationContext(), "Selected Dir: " + directory.getPath(), Toast.LENGTH_SHORT).show();
    }
}
