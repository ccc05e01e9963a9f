/*
 * Shows the home screen: a two-column grid of four tiles. Tapping a tile either starts recording
 * in RingtoneEditActivity or opens RingtoneSelect with a CUTTER, MERGER or AMPLIFIER action type.
 * The tapped position is stored in mClickedTabId, so when storage permission has to be requested
 * first, onRequestPermissionsResult can call goToMusicList again and still know which screen to
 * open. checkAndGrantStoragePermission either returns true at once or starts an asynchronous
 * request, sometimes after a rationale dialog, and the answer comes back under STORAGE_REQUEST.
 * The native ad loads only when a network connection exists, and the lifecycle methods pass pause,
 * resume and destroy on to the ad view.
 */
package com.obdanex.mp3cutter.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.gms.ads.NativeExpressAdView;
import com.obdanex.directoryexplorer.helper.PermissionUtils;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.adapter.GridAdapter;
import com.obdanex.mp3cutter.model.GridItemModel;
import com.obdanex.mp3cutter.utils.AdHelper;
import com.obdanex.mp3cutter.utils.AppUtils;
import com.obdanex.videoplayer.player.ToolBarActivity;

import java.util.ArrayList;

public class MainActivity extends ToolBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Position of the last tapped tile, -1 until the first tap. It must be set before
     * goToMusicList runs, because that method reads it again after the permission callback.
     */
    private int mClickedTabId = -1;
    private static final int REQUEST_CODE_EDIT = 1;
    /**
     * Passed as grantRequestCode so onRequestPermissionsResult can recognise the storage answer;
     * any other code goes to the superclass.
     */
    private final static int STORAGE_REQUEST = 2;
    private static final String READ_STORAGE_PERMISSION =
            Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_STORAGE_PERMISSION =
            Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Storage permissions needed before browsing music files.
     */
    private static final String[] PERMISSIONS_STORAGE = {
            READ_STORAGE_PERMISSION,
            WRITE_STORAGE_PERMISSION
    };

    /**
     * Filled by ButterKnife.bind in onCreate.
     */
    @BindView(R.id.nativeAdView)
    NativeExpressAdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, because window features must be requested before content
        // is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        // Must follow setContentView so the bound view already exists in the layout.
        ButterKnife.bind(this);
        initializeGridLayout();
        // Without an active connection no ad is requested, but the view stays bound and still
        // receives the lifecycle calls below.
        if (isNetworkAvailable()) {
            AdHelper.loadBannerAd(mAdView, null);
        }
    }

    /**
     * checks whether network is available or not
     *
     * @return true if network is available otherwise false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnected.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void initializeGridLayout() {
        Resources r = getResources();
        // 16dp converted to pixels for this screen's density; it is used both as the side padding
        // and as the gap between cells.
        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
        final int columnWidth =
                (int) ((AppUtils.getScreenWidth(this) - (3 * padding)) / 2);
        GridView gridView = (GridView) findViewById(R.id.grid_view);
        // Exactly two columns with NO_STRETCH, so each cell keeps the computed width and the
        // spacing adds up to the screen width.
        gridView.setNumColumns(2);
        gridView.setColumnWidth(columnWidth);
        gridView.setStretchMode(GridView.NO_STRETCH);
        gridView.setPadding((int) padding, -1, (int) padding, -1);
        gridView.setHorizontalSpacing((int) padding);
        gridView.setVerticalSpacing((int) padding);
        // The same variable is reused for a 30dp bottom margin, for example 90 px at density 3.0.
        padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, r.getDisplayMetrics());
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        params.setMargins(-1, -1, -1, (int) padding);
        gridView.setLayoutParams(params);

        // Icons are in the same order as the titles in R.array.sections. Index i pairs title i
        // with icon i, and positions 0 to 3 are the values the click handler and goToMusicList
        // switch on.
        final Integer[] grid_row_icons = new Integer[]{
                R.drawable.cut, R.drawable.merge,
                R.drawable.ic_amplify,
                R.drawable.record
        };
        // The array needs at least four entries, otherwise the indexing below throws
        // ArrayIndexOutOfBoundsException.
        String[] grid_row_titles = getResources().getStringArray(R.array.sections);
        ArrayList<GridItemModel> grid_contents = new ArrayList<>();
        grid_contents.add(new GridItemModel(grid_row_titles[0], grid_row_icons[0]));
        grid_contents.add(new GridItemModel(grid_row_titles[1], grid_row_icons[1]));
        grid_contents.add(new GridItemModel(grid_row_titles[2], grid_row_icons[2]));
        grid_contents.add(new GridItemModel(grid_row_titles[3], grid_row_icons[3]));
        final GridAdapter gridAdapter = new GridAdapter(grid_contents, columnWidth, this);
        // Tile taps arrive through the adapter's own listener, which passes the position.
        gridAdapter.setOnItemClickListener(new GridAdapter.OnItemClickListner() {
            @Override
            public void onItemClick(int position) {
                mClickedTabId = position;
                // Position 3 starts recording with no storage check. Positions 0 to 2 go through
                // the permission check with the rationale dialog allowed.
                if (position == 3) {
                    onRecord();
                } else
                    goToMusicList(true);
            }
        });
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public boolean onCreateOpMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.privacy_policy_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        final int id = item.getItemId();
        // Only the policy item is handled here; every other item goes to the superclass, whose
        // return value is passed back.
        if (id == R.id.policy) {
            String url = "https://privacy-policy.example/";
            AppUtils.openUrl(MainActivity.this, url);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }


    /**
     * Go to music list where user will have to select a music file to proceed with
     * trimming, merging or volume change
     *
     * @param permissionDialogShown if true and permission is denied then permission dialog is
     *                              displayed otherwise only permission request is sent
     */
    private void goToMusicList(boolean permissionDialogShown) {
        // A false result means a permission request is under way; the flow then continues in
        // onRequestPermissionsResult, which calls this method again.
        if (checkAndGrantStoragePermission(permissionDialogShown, STORAGE_REQUEST)) {
            Intent intent = new Intent(this, RingtoneSelect.class);
            // Maps the tile position to the action extra for RingtoneSelect. Any other position,
            // including -1 and the record tile, returns without starting anything.
            switch (mClickedTabId) {
                case 0:
                    intent.putExtra(RingtoneSelect.ACTION_TYPE, RingtoneSelect.CUTTER);
                    break;
                case 1:
                    intent.putExtra(RingtoneSelect.ACTION_TYPE, RingtoneSelect.MERGER);
                    break;
                case 2:
                    intent.putExtra(RingtoneSelect.ACTION_TYPE, RingtoneSelect.AMPLIFIER);
                    break;
                default:
                    return;
            }

            startActivity(intent);
        }
    }

    private void onRecord() {
        Intent intent = new Intent(this, RingtoneEditActivity.class);
        intent.setAction(Intent.ACTION_EDIT);
        // Unlike the other tiles, this launch uses a literal "record" URI rather than a picked
        // file and is started for a result under REQUEST_CODE_EDIT.
        intent.setData(Uri.parse("record"));
        intent.putExtra("was_get_content_intent", false);
        startActivityForResult(intent, REQUEST_CODE_EDIT);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad view is paused, resumed and destroyed together with the activity.
        if (mAdView != null) {
            mAdView.resume();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Checks READ_STORAGE permissions and WRITE_STORAGE permissions
     * if they are not granted then shows ui to explain user why these permissions are needed.
     *
     * @param permissionDialogShown if true and permission is denied then permission dialog is
     *                              displayed otherwise only permission request is sent
     * @return true if the permissions have already been granted or false otherwise
     */
    boolean checkAndGrantStoragePermission(boolean permissionDialogShown, final int grantRequestCode) {
        boolean granted = true;
        // Both read and write must be held. If either is missing, the method returns false and
        // starts a request.
        if (!PermissionUtils.hasSelfPermissions(this, PERMISSIONS_STORAGE)) {
            granted = false;
            // The rationale dialog appears only when the caller allows it and the system reports
            // that a rationale should be shown; otherwise the request goes out directly. Pressing
            // Cancel in the dialog sends no request, so nothing happens until the next tap.
            if (permissionDialogShown &&
                    PermissionUtils.shouldShowRequestPermissionRationale(this,
                            PERMISSIONS_STORAGE)) {
                AppUtils.showAlertDialog(this, R.string.permission_storage_rationale,
                        R.string.grant, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                requestStoragePermission(grantRequestCode);
                            }
                        }, R.string.cancel, null);
            } else {
                // Storage permissions have not been granted yet. Request them directly.
                requestStoragePermission(grantRequestCode);
            }
        }
        return granted;
    }

    private void requestStoragePermission(int requestCode) {
        PermissionUtils.requestPermissions(this,
                PERMISSIONS_STORAGE, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        // On a grant, goToMusicList runs again and now passes the check, using the tile position
        // saved in mClickedTabId.
        if (requestCode == STORAGE_REQUEST) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                // Storage permissions have been granted, open the music list.
                goToMusicList(true);
            } else {

                // On a denial, Try again calls goToMusicList(false), which skips the rationale
                // dialog and requests directly, so the user does not see two explanations in a
                // row.
                AppUtils.showAlertDialog(this, R.string.storage_permission_not_granted,
                        R.string.try_again, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goToMusicList(false);
                            }
                        }, R.string.cancel, null);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
