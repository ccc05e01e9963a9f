/*
 * Feeds a list view with File entries, showing each one's name in a row built from the folder item
 * layout. changeList swaps in a whole new list and refreshes the view. A null list is replaced by
 * an empty one, so getCount and getView never see null.
 */
package com.obdanex.directoryexplorer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdanex.directoryexplorer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the folders of the current directory by name.
 */
public class FileExplorerAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<File> mList;

    public FileExplorerAdapter(Context context, List<File> list) {
        mInflater = LayoutInflater.from(context);
        mList = list == null ? new ArrayList<File>() : list;
    }

    public void changeList(List<File> list) {
        mList = list == null ? new ArrayList<File>() : list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id, so ids follow positions and change when changeList swaps
        // the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are. The layout's root must be a TextView, because the
        // row is cast to one before its text is set.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.dsd_folder_item, parent, false);
        }
        ((TextView) convertView).setText(mList.get(position).getName());
        return convertView;
    }
}
