/*
 * Demo screen with a save button that opens ExportFileDialog for an mp3 file and shows the chosen
 * full path in a toast.
 */
package com.obdanex.savefiledialog;

import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

public class DemoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fsd_activity_main);
    }

    public void onSaveClicked(View v){
        if (v.getId() == R.id.save_file){
            FragmentManager fm = getFragmentManager();
            // A null directory and prefix make the dialog fall back to external storage and a
            // millisecond timestamp name, theme 0 selects FsdTheme, and this six-argument overload
            // turns the metadata option on.
            ExportFileDialog.show(fm,
                    null,
                    null,
                    "mp3",
                    0,
                    new ExportFileDialog.ExportCallBack() {
                        @Override
                        public void onFileInfoSet(OutFile outFile) {
                            Toast.makeText(getApplicationContext(), "File Info: "
                                    +outFile.path, Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }
}
