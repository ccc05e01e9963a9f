/*
 * Shows a retained dialog fragment that browses non-hidden subdirectories, starting at the
 * external storage root or a given existing directory, and reports the chosen one to a callback.
 * mCurrentDirectory is the shared navigation state: item taps, the back row, the back key and
 * folder creation all change it and then call refreshList, which rebuilds the header and the list.
 * Each listing first checks storage permission; if it is missing, the dialog requests it and shows
 * nothing until onRequestPermissionsResult refreshes or dismisses. The callback comes from show or
 * from an attaching activity that implements the interface, and Select hands it the current
 * directory before dismissing.
 */
package com.obdanex.directoryexplorer;

import android.Manifest;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdanex.directoryexplorer.adapter.FileExplorerAdapter;
import com.obdanex.directoryexplorer.helper.PermissionUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExplorerDialog extends DialogFragment {

    /**
     * Request code matched in onRequestPermissionsResult to tell this dialog's storage request
     * apart from others, which go to super.
     */
    private static final int STORAGE_REQUEST = 1;

    private static final String READ_STORAGE_PERMISSION =
            Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE_STORAGE_PERMISSION =
            Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Both read and write must be held before any listing happens; folder creation also writes
     * under the current directory.
     */
    private static final String[] PERMISSIONS_STORAGE = {READ_STORAGE_PERMISSION, WRITE_STORAGE_PERMISSION};


    /**
     * Bundle key for the starting directory path; onCreate only uses it when it names an existing,
     * visible directory.
     */
    public static final String ARGS_INIT_DIRECTORY = "ARGS_INIT_DIRECTORY";
    /**
     * Root of navigation: back stops here, and a walk up that runs out of parents resets to it. It
     * is read once, when the class loads.
     */
    private static final String ROOT_INITIAL_DIRECTORY = Environment.getExternalStorageDirectory().getPath();
    private static final String DEFAULT_INITIAL_DIRECTORY = ROOT_INITIAL_DIRECTORY;

    LinearLayout mBack;
    ImageView mBackIcon;
    TextView mFolderName;
    ImageView mAddFolder;
    ListView mList;
    TextView mCancel;
    TextView mSelect;
    private DirectorySelectionCallBack mCallBack;

    /**
     * Single navigation state; each change must be followed by refreshList so the header and list
     * match it.
     */
    private File mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
    private FileExplorerAdapter mAdapter;
    /**
     * Descends into the tapped folder; the adapter items are File objects because refreshList
     * fills it only with directories.
     */
    private AdapterView.OnItemClickListener mOnFolderClicked = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            File folder = (File) mAdapter.getItem(position);
            mCurrentDirectory = folder;
            refreshList();
        }
    };

    /**
     * Throws on a null manager; the other arguments may be null or zero and fall back to defaults.
     * Returns the shown dialog so the caller can keep a handle.
     */
    public static ExplorerDialog show(FragmentManager fragmentManager, String initialDirectory, int theme, DirectorySelectionCallBack callBack) {
        if (fragmentManager == null) {
            throw new IllegalArgumentException("fragmentManager should not be null");
        }

        ExplorerDialog ed = newInstance(initialDirectory, theme, callBack);
        ed.show(fragmentManager, "Select Folder");

        return ed;
    }

    /**
     * The instance is retained across configuration changes, so the callback set here survives
     * activity recreation. Theme 0 maps to the library style, e.g. show(fm, null, 0, null) gives
     * DsdTheme with no title.
     */
    private static ExplorerDialog newInstance(String initialDirectory, int theme, DirectorySelectionCallBack callBack) {
        ExplorerDialog dialog = new ExplorerDialog();

        Bundle args = new Bundle();
        args.putString(ARGS_INIT_DIRECTORY, initialDirectory);
        dialog.setArguments(args);
        dialog.setCallBack(callBack);
        dialog.setRetainInstance(true);

        int th = theme == 0 ? R.style.DsdTheme : theme;
        dialog.setStyle(STYLE_NO_TITLE, th);

        return dialog;
    }


    public void setCallBack(DirectorySelectionCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context != null && context instanceof DirectorySelectionCallBack) {
            mCallBack = (DirectorySelectionCallBack) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // a retained dialog keeps the callback it was given, and drops only the activity
        if (mCallBack == getActivity()) {
            mCallBack = null;
        }
    }

    @Override
    public void onDestroyView() {
        // kept through a turn: the old dialog's dismiss must not remove it
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String dirInitialPath = args.getString(ARGS_INIT_DIRECTORY);
            if (!TextUtils.isEmpty(dirInitialPath)) {
                File defFile = new File(dirInitialPath);
                if (defFile.exists() && defFile.isDirectory() && !defFile.isHidden()) {
                    mCurrentDirectory = new File(dirInitialPath);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dsd_directory_explorer, container, false);
        mBack = view.findViewById(R.id.back);
        mBackIcon = view.findViewById(R.id.ic_back);
        mFolderName = view.findViewById(R.id.folder_name);
        mAddFolder = view.findViewById(R.id.add_folder);
        mList = view.findViewById(R.id.list);
        mCancel = view.findViewById(R.id.cancel);
        mSelect = view.findViewById(R.id.select);

        return view;
    }

    /**
     * Runs from onViewCreated once the view fields are bound; the adapter starts with no data, and
     * the refreshList at the end fills it.
     */
    private void init() {

        mAdapter = new FileExplorerAdapter(getActivity(), null);
        mList.setAdapter(mAdapter);
        mList.setDivider(new ColorDrawable(Color.parseColor("#d7d3d3")));
        mList.setDividerHeight(1);
        mList.setOverScrollMode(ListView.OVER_SCROLL_IF_CONTENT_SCROLLS);
        mList.setOnItemClickListener(mOnFolderClicked);

        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back row does nothing at the root or at a directory without a parent, so the
                // list is never refreshed for a move that cannot happen.
                if (!isRootReached()) {
                    File file = mCurrentDirectory.getParentFile();
                    if (file != null) {
                        mCurrentDirectory = file;
                        refreshList();
                    }
                }
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select with no callback still closes the dialog; the directory is reported only
                // when a callback is present.
                if (mCallBack != null) {
                    mCallBack.onSelectedDir(mCurrentDirectory);
                }
                dismiss();
            }
        });

        mAddFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddDirDilog();
            }
        });

        // The back key is handled on release only; returning true there keeps the dialog from its
        // default cancel, so onBackPressed can walk up one level instead.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dgInterface, int keyCode, KeyEvent event) {
                boolean hadled = false;
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
                    onBackPressed();
                    hadled = true;
                }
                return hadled;
            }
        });

        refreshList();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        init();
    }

    /**
     * Returns true only when both permissions are held; otherwise it fires a request and returns
     * false, leaving the outcome to onRequestPermissionsResult.
     */
    boolean checkAndGrantStoragePermission() {
        boolean granted = true;
        if (!PermissionUtils.hasSelfPermissions(getActivity(), PERMISSIONS_STORAGE)) {
            PermissionUtils.requestPermissions(this, PERMISSIONS_STORAGE, STORAGE_REQUEST);
            granted = false;
        }

        return granted;
    }

    /**
     * Uses the same guard as the back row: when a move is possible, the row's click handler is
     * reused; otherwise the dialog closes, so back at the root exits.
     */
    public void onBackPressed() {
        if (!isRootReached() && mCurrentDirectory.getParentFile() != null) {
            mBack.callOnClick();
        } else {
            dismiss();
        }
    }


    /**
     * Does nothing without permission. With it, the method updates the header and lists only
     * visible subdirectories. A directory that cannot be listed is replaced by its nearest
     * existing, visible ancestor and listed again; the recursion ends because each pass either
     * moves up toward the root or stops in place.
     */
    private void refreshList() {

        //refresh list, only if read/write storage permission is there
        if(checkAndGrantStoragePermission()) {
            List<File> files = new ArrayList<>();
            // At the root the back arrow is hidden and the back row makes no click sound, since
            // its click would do nothing there.
            if (isRootReached()) {
                mBackIcon.setVisibility(View.GONE);
                mBack.setSoundEffectsEnabled(false);
            } else {
                mBackIcon.setVisibility(View.VISIBLE);
                mBack.setSoundEffectsEnabled(true);
            }

            mFolderName.setText(mCurrentDirectory.getName());

            if (!mCurrentDirectory.exists() || !mCurrentDirectory.isDirectory()) {
                // A missing current directory is created before listing; if creation fails,
                // listFiles returns null and the walk below takes over.
                mCurrentDirectory.mkdirs();
            }

            File[] fileList = mCurrentDirectory.listFiles();
            if (fileList == null) {
                // Keeps the old reference because the walk replaces the field; a different
                // reference afterwards means the dialog moved and the new directory needs its own
                // pass.
                File unlisted = mCurrentDirectory;
                // walk up until an existing, visible directory or the root is reached
                while (true) {
                    if (!mCurrentDirectory.exists() || !mCurrentDirectory.isDirectory() || mCurrentDirectory.isHidden()) {
                        if (isRootReached()) {
                            break;
                        }
                        mCurrentDirectory = mCurrentDirectory.getParentFile();
                        // A path that runs out of parents before matching the root resets to the
                        // default root.
                        if (mCurrentDirectory == null) {
                            mCurrentDirectory = new File(DEFAULT_INITIAL_DIRECTORY);
                            break;
                        }
                    } else {
                        break;
                    }
                }

                if (mCurrentDirectory != unlisted) {
                    refreshList();
                } else {
                    // reached, but it can't be listed: show it empty
                    mAdapter.changeList(files);
                }
            } else {
                // Plain files and hidden folders are dropped, so each adapter item is a visible
                // directory the click listener can enter.
                for (File file : fileList) {
                    if (file.isDirectory() && !file.isHidden()) {
                        files.add(file);
                    }
                }

                mAdapter.changeList(files);
            }
        }
    }

    /**
     * Compares path strings, so only the root spelt exactly as the storage path counts; a path
     * that reaches it through '..' segments does not.
     */
    private boolean isRootReached() {
        return mCurrentDirectory.getPath().equals(new File(DEFAULT_INITIAL_DIRECTORY).getPath());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sized in onResume, once the dialog window exists: on each resume the width wraps the
        // content and the height fills the screen.
        Window window = getDialog().getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(window.getAttributes());
            params.width = WindowManager.LayoutParams.WRAP_CONTENT;
            params.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(params);

        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the window title on top of the STYLE_NO_TITLE set in newInstance; requestFeature
        // has to run before the content is set, which is why it sits here.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        if (window != null) {
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }

        return dialog;
    }

    /**
     * Folder name prompt: the Create button and the keyboard Done action both pass the trimmed
     * name to validateNewFolderCreation, and Done also closes the prompt itself.
     */
    private void showAddDirDilog() {
        final EditText editText = (EditText) getActivity().getLayoutInflater().inflate(R.layout.dsd_create_folder_edittext, null, false);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            editText.setBackgroundTintList(ContextCompat.getColorStateList(getActivity(), R.color.dsd_ColorAccent));
        }

        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.DsdTheme)
                .setView(editText)
                .setTitle(getActivity().getString(R.string.dsd_folder_name))
                .setPositiveButton(R.string.dsd_create, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String folderName = editText.getText().toString().trim();
                        validateNewFolderCreation(folderName);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    String folderName = editText.getText().toString().trim();
                    validateNewFolderCreation(folderName);
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    return true;
                }

                return false;
            }
        });

        Window dgWindow = dialog.getWindow();
        if (dgWindow != null) {
            // The keyboard is forced open so typing can start at once, and the layout is not
            // resized underneath it.
            dgWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        }

        dialog.show();
    }

    /**
     * Empty names are ignored without a message. A name with a reserved character shows an error
     * toast; an existing visible folder of that name is entered; otherwise the folder is created
     * with mkdirs and entered. If creation fails, for example because the name matches an existing
     * file, the not-created toast shows. One centred toast is reused for either message.
     */
    private void validateNewFolderCreation(String path) {

        Toast toastObj = Toast.makeText(getActivity().getApplicationContext(), null, Toast.LENGTH_SHORT);
        toastObj.setGravity(Gravity.CENTER, 0, 0);

        if (!TextUtils.isEmpty(path)) {
            if (!isFilenameValid(path)) {
                toastObj.setText(getActivity().getString(R.string.dsd_invalid_folder_name));
                toastObj.show();
            } else {
                File newFolder = new File(mCurrentDirectory, path);
                if (newFolder.exists() && newFolder.isDirectory() && !newFolder.isHidden()) {
                    mCurrentDirectory = newFolder;
                    refreshList();
                } else {
                    if (newFolder.mkdirs()) {
                        mCurrentDirectory = newFolder;
                        refreshList();
                    } else {
                        toastObj.setText(getActivity().getString(R.string.dsd_folder_not_created));
                        toastObj.show();
                    }
                }
            }
        }
    }

    /**
     * Rejects any name containing one of nine reserved characters, including the path separator,
     * so a name like 'a/b' cannot create nested folders. Empty input counts as valid because the
     * caller filters it out first.
     */
    private boolean isFilenameValid(String fileName) {
        if (TextUtils.isEmpty(fileName)) return true;
        String [] ReservedChars = {"|","\\","?","*","<","\"",":",">","/"};
        for (String Char : ReservedChars){
            if (fileName.contains(Char)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Answer to the storage request: if granted, the current directory is listed; if refused,
        // the dialog closes, since nothing can be shown without access.
        if (requestCode == STORAGE_REQUEST) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                refreshList();
            } else {
                dismiss();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Implemented by whatever receives the chosen directory; it gets the directory that is current
     * when Select is pressed.
     */
    public interface DirectorySelectionCallBack {
        public void onSelectedDir(File file);
    }

}
