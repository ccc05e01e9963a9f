/*
 * A dialog fragment lets the user pick a file name, target folder and optional title, artist and
 * album for an export, then hands the result to a callback as an OutFile. show stores the options
 * in the argument Bundle and keeps the callback on the instance. onCreate then resolves the
 * folder, suffix and default name, and onCreateView builds the form and picks a name not yet
 * taken. onViewCreated fills the fields and wires the buttons, and Done rebuilds the full path
 * before calling back. mTargetDir and INTERNAL_STORAGE end with "/", and mSuffix starts with ".",
 * so paths are made by plain string joining.
 */
package com.obdanex.savefiledialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdanex.directoryexplorer.ExplorerDialog;

import java.io.File;
import java.util.Date;
import java.util.Locale;

public class ExportFileDialog extends DialogFragment{
    /**
     * Bundle keys for the options that newInstance stores and onCreate reads back.
     */
    public static String ARG_SAVE_DIR_PATH = "ARG_SAVE_DIR_PATH";
    public static String ARG_DEFAULT_SUFFIX = "ARG_FORMAT";
    public static String ARG_DEFAULT_PREFIX = "ARG_DEFAULT_PREFIX";
    public static String ARG_SHOW_META_INFO = "ARG_META_INFO";

    /**
     * INTERNAL_STORAGE is first set when the class loads and is set again in onCreate with a
     * trailing slash, because fillTxtFields, saveDirChanged and donePressed strip or prepend it as
     * a path prefix.
     */
    public static File EXTERNAL_DIR = Environment.getExternalStorageDirectory();
    private static String INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();


    private EditText mFileName;
    private TextView mFormat;
    private TextView mDirectory;
    private TextView mChangeFolder;
    private TextView mCancel;
    private TextView mDone;
    private LinearLayout mMetaInfo;
    private EditText mEdTitle;
    private EditText mEdArtist;
    private EditText mEdAlbum;
    private TextView mMoreOptions;

    // backing fields
    private String mTargetDir;
    /**
     * Normalised in onCreate to lower case with a leading dot, for example "MP3" becomes ".mp3".
     */
    private String mSuffix;
    private String mPrefix;
    private boolean mWithMetaInfo;
    /**
     * Not stored in the Bundle, so it survives a configuration change only because newInstance
     * sets retain-instance; donePressed checks it for null.
     */
    private ExportCallBack mCallBack;

    public static ExportFileDialog show(FragmentManager fragmentManager,
                                        String saveDir,
                                        String defaultPrefix,
                                        @NonNull String format,
                                        int theme,
                                        boolean withMetaInfo,
                                        ExportCallBack callBack){
        ExportFileDialog frag = newInstance(saveDir,
                defaultPrefix,format,theme,withMetaInfo,callBack);
        frag.show(fragmentManager,"Export Dialog");
        return frag;
    }

    /**
     * Same as the full overload with the metadata option switched on.
     */
    public static ExportFileDialog show(FragmentManager fragmentManager,
                                        String saveDir,
                                        String defaultPrefix,
                                        @NonNull String format,
                                        int theme,
                                        ExportCallBack callBack){
        return show(fragmentManager, saveDir, defaultPrefix, format, theme,true, callBack);
    }

    private static ExportFileDialog newInstance(String saveDir,
                                       String defaultPrefix,
                                       @NonNull String format,
                                       int theme,
                                       boolean withMetaInfo,
                                       ExportCallBack callBack){
        ExportFileDialog dialog = new ExportFileDialog();
        Bundle  args = new Bundle();
        args.putString(ARG_SAVE_DIR_PATH, saveDir);
        args.putString(ARG_DEFAULT_PREFIX, defaultPrefix);
        args.putString(ARG_DEFAULT_SUFFIX, format);
        args.putBoolean(ARG_SHOW_META_INFO,withMetaInfo);
        dialog.setArguments(args);
        dialog.setCallBack(callBack);
        dialog.setRetainInstance(true);
        // A theme of 0 means the library's own FsdTheme.
        dialog.setStyle(STYLE_NO_TITLE,theme==0?R.style.FsdTheme:theme);
        return dialog;
    }


    public interface ExportCallBack{
        void onFileInfoSet(OutFile outFile);
    }

    public void setCallBack(ExportCallBack callBack) {
        mCallBack = callBack;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trailing slash keeps the later prefix stripping clean: with "/sdcard/" as the root,
        // "/sdcard/Music/" becomes "Music/" rather than "/Music/" with a doubled slash risk.
        INTERNAL_STORAGE = EXTERNAL_DIR.getAbsolutePath();
        if (!INTERNAL_STORAGE.endsWith("/"))
            INTERNAL_STORAGE += "/";

        Bundle b = getArguments();
        String saveDir = b.getString(ARG_SAVE_DIR_PATH);
        // The given folder is used only if mkdirs creates it or it already exists as a directory
        // that File does not report as hidden; a blank path, a plain file, a hidden folder or a
        // failed creation all fall back to the storage root.
        if (!TextUtils.isEmpty(saveDir)){
            if(new File(saveDir).mkdirs()){
                mTargetDir = new File(saveDir).getAbsolutePath();
            } else if (new File(saveDir).exists()){
                if (new File(saveDir).isDirectory()){
                    if (!new File(saveDir).isHidden())
                        mTargetDir = new File(saveDir).getAbsolutePath();
                    else
                        mTargetDir = INTERNAL_STORAGE;
                } else {
                    mTargetDir = INTERNAL_STORAGE;
                }
            } else {
                mTargetDir = INTERNAL_STORAGE;
            }
        } else
            mTargetDir = INTERNAL_STORAGE;
        String format = b.getString(ARG_DEFAULT_SUFFIX);
        // A null or whitespace-only format throws, and so does any single character such as "m" or
        // "."; "mp3" passes and becomes ".mp3" below.
        if (format == null || TextUtils.isEmpty(format.trim()))
            throw new IllegalArgumentException("Format should not be null");
        else if (format.length() <= 1)
            throw new IllegalArgumentException("Invalid format");
        else
            mSuffix = format.toLowerCase();
        mPrefix = b.getString(ARG_DEFAULT_PREFIX);
        // With no prefix given, the current time in milliseconds becomes the default name.
        if (TextUtils.isEmpty(mPrefix))
            mPrefix = "" + new Date().getTime();
        if(!mTargetDir.endsWith("/"))
            mTargetDir += "/";
        if (!mSuffix.startsWith("."))
            mSuffix = "." + mSuffix;
        // Missing from the Bundle, this reads as false.
        mWithMetaInfo = b.getBoolean(ARG_SHOW_META_INFO);

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        Window window = d.getWindow();
        if (window != null){
            window.requestFeature(Window.FEATURE_NO_TITLE);
        }
        return d;
    }

    @Override
    public void onDestroyView() {
        // kept through a turn: the old dialog's dismiss must not remove it
        if (getDialog() != null)
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    /**
     * The keyboard starts hidden, and the window resizes when it does open so the buttons stay
     * reachable.
     */
    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        if (window != null)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fsd_export_file,
                container,
                false);
        mFileName = (EditText) view.findViewById(R.id.file_name);
        mFormat = (TextView) view.findViewById(R.id.format);
        mDirectory = (TextView) view.findViewById(R.id.directory);
        mChangeFolder = (TextView) view.findViewById(R.id.change_folder);
        mCancel = (TextView) view.findViewById(R.id.cancel_action);
        mDone = (TextView) view.findViewById(R.id.done_action);
        mMetaInfo = (LinearLayout) view.findViewById(R.id.meta_info);
        mMoreOptions = (TextView) view.findViewById(R.id.more_options);
        mEdAlbum = (EditText) view.findViewById(R.id.ed_album);
        mEdArtist = (EditText) view.findViewById(R.id.ed_artist);
        mEdTitle = (EditText) view.findViewById(R.id.ed_title);

        // Tapping "more options" reveals the metadata fields and hides itself, so the panel cannot
        // be collapsed again; if mWithMetaInfo is false the link never shows and the OutFile gets
        // empty metadata.
        mMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mMetaInfo.setVisibility(View.VISIBLE);
                mMoreOptions.setVisibility(View.GONE);
            }
        });

        mMetaInfo.setVisibility(View.GONE);

        mMoreOptions.setVisibility(mWithMetaInfo?View.VISIBLE:View.GONE);

        // Runs on every view creation, and it overwrites mPrefix with the name it finds.
        genUniqueFileName();
        return view;
    }

    /**
     * Appends 1, 2, 3 and so on to mPrefix until no file in mTargetDir matches. If "song.mp3" and
     * "song1.mp3" exist, i=0 hits, i becomes 1 and song1 also hits, i becomes 2 and song2.mp3 is
     * free, so mPrefix becomes "song2".
     */
    private void genUniqueFileName(){
        String curPrefix = mPrefix;
        int i = 0;
        while (new File(mTargetDir, mPrefix + (i == 0?"": String.format(Locale.ENGLISH, "%d", i)) + mSuffix).exists()){
            // create new name
            i++;
            curPrefix = mPrefix + (i == 0?"": String.format(Locale.ENGLISH, "%d", i));
        }
        mPrefix = curPrefix;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        fillTxtFields();
    }

    /**
     * Shows the folder relative to the storage root with a leading slash: "/sdcard/Music/"
     * displays as "/Music/", and the root itself displays as "/". Folders outside the root are
     * shown as their full path. The button listeners are wired here, once the views are bound.
     */
    private void fillTxtFields() {
        String path = mTargetDir;
        if (path.startsWith(INTERNAL_STORAGE)){
            path = path.substring(INTERNAL_STORAGE.length());
            if (!path.startsWith("/")){
                path = "/" + path;
            }
        }
        mDirectory.setText(path);
        mFormat.setText(mSuffix);
        mFileName.setText(mPrefix);
        initActionsListener();
    }

    /**
     * Called from the folder picker's callback. It updates mTargetDir with a trailing slash and
     * the displayed path using the same relative form as fillTxtFields.
     */
    private void saveDirChanged(File newDir){
        mTargetDir = newDir.getAbsolutePath();
        if (!mTargetDir.endsWith("/"))
            mTargetDir += "/";
        String path = mTargetDir;
        if (path.startsWith(INTERNAL_STORAGE)){
            path = path.substring(INTERNAL_STORAGE.length());
            if (!path.startsWith("/")){
                path = "/" + path;
            }
        }
        mDirectory.setText(path);
    }

    private void initActionsListener(){
        mChangeFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ExplorerDialog.show(getFragmentManager(), null,
                        0, new ExplorerDialog.DirectorySelectionCallBack() {
                            @Override
                            public void onSelectedDir(File dir) {
                                saveDirChanged(dir);
                            }
                        });
            }
        });

        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                donePressed();
            }
        });
    }

    /**
     * Rejects names containing any of the listed reserved characters. An empty or null name counts
     * as valid, but donePressed has already replaced a blank name with a timestamp.
     */
    private boolean isValidName(String name){
        if (!TextUtils.isEmpty(name)){
            String[] ReservedChars = {"|", "/", "\\", "?", "*", "<", "\"", ":", ">"};
            for (String s : ReservedChars) {
                if (name.contains(s))
                    return false;
            }
            return true;
        } else
            return true;
    }

    private void donePressed(){
        // The typed name is trimmed, and a blank entry falls back to a millisecond timestamp.
        mPrefix = mFileName.getText().toString().trim();
        if (TextUtils.isEmpty(mPrefix) ){
            mPrefix = "" + new Date().getTime();
        }
        if (!isValidName(mPrefix)){
            // On an invalid name a centred toast appears and the dialog stays open for correction.
            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                    R.string.sfd_invalid_file_name, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        } else {
            // The suffix is read back from its field, which fillTxtFields set to mSuffix.
            mSuffix = mFormat.getText().toString().toLowerCase().trim();
            // For folders under the root, the path is rebuilt from the displayed text without its
            // leading slash: "/Music/" becomes "Music/" and then "/sdcard/Music/".
            if (mTargetDir.startsWith(INTERNAL_STORAGE))
                mTargetDir = INTERNAL_STORAGE + mDirectory.getText().toString().substring(1);
            if(!mTargetDir.endsWith("/"))
                mTargetDir += "/";
            // For example "/sdcard/Music/song2.mp3". The OutFile also gets the three metadata
            // fields and the bare file name "song2.mp3".
            String fullPath = mTargetDir + mPrefix + mSuffix;
            OutFile outFile = new OutFile(fullPath,mEdTitle.getText().toString(),
                    mEdArtist.getText().toString(), mEdAlbum.getText().toString(), mPrefix + mSuffix);
            if (mCallBack != null)
                mCallBack.onFileInfoSet(outFile);
            // Dismisses even when no callback is set.
            dismiss();
        }
    }
}
