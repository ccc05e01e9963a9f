/*
 * Keeps an ordered list of Music items for an adapter view and shows each one as a white title
 * plus album art loaded by Glide. Items arrive through addItem or addItems. They can be swapped
 * through the Swappable hook or removed by index. filter drops entries whose path is empty or
 * whose file no longer exists on disk. Each change to the list made through these methods calls
 * notifyDataSetChanged so the attached view redraws. getList returns the backing list itself, so
 * callers that change it directly skip that notification.
 */
package com.obdanex.mp3cutter.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.model.Music;
import com.nhaarman.listviewanimations.util.Swappable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class AudioMergerListAdapter extends BaseAdapter implements Swappable {
    private static final Uri ARTWORK_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");
    private List<Music> mList = new ArrayList<>();

    private LayoutInflater mInflater;

    public AudioMergerListAdapter(Context context) {
        super();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        // Out-of-range positions return null instead of throwing, and both getView and getItemId
        // rely on that.
        if (position >= 0 && position < mList.size())
            return mList.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {

        if (position >= 0 && position < mList.size()) {
            Object o = getItem(position);
            if (o != null) {
                // The id comes from the item's hashCode rather than its position, so with
                // hasStableIds true an item keeps its id when swapItems moves it.
                return o.hashCode();
            }
        }

        // -1 is returned only for positions outside the list.
        return -1;
    }

    public void addItem(Music item) {
        // A null item is ignored and triggers no redraw.
        if (item != null) {
            mList.add(item);
            notifyDataSetChanged();
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when no recycled view is offered, and its child views are
        // cached in a ViewHolder stored as the view's tag for later reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.audio_grid_item, parent, false);
            holder = new ViewHolder();
            holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.tv_audio_title = (TextView) convertView.findViewById(R.id.tv_audio_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Music item = (Music) getItem(position);
        if (item != null) {
            holder.tv_audio_title.setText(item.getName());
            holder.tv_audio_title.setTextColor(Color.parseColor("#ffffff"));

            final Uri albumArtUri = ContentUris.withAppendedId(ARTWORK_CONTENT_URI, item.getAlbumId());

            // Glide loads the artwork asynchronously and shows audio_icon while loading and when
            // the album has no artwork. With no disk cache, artwork is read again from the content
            // provider each time.
            Glide.with(parent.getContext())
                    .load(albumArtUri)
                    .placeholder(R.drawable.audio_icon)
                    .error(R.drawable.audio_icon)
                    .dontAnimate()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(holder.photo);
        }

        return convertView;
    }

    private class ViewHolder {
        RelativeLayout item;
        ImageView photo;
        TextView tv_audio_title;
    }

    @Override
    public void swapItems(int positionOne, int positionTwo) {
        // Unlike remove, invalid positions are not checked here, and Collections.swap throws
        // IndexOutOfBoundsException for them.
        Collections.swap(mList, positionOne, positionTwo);
        notifyDataSetChanged();
    }

    public void remove(int index) {
        // An index out of range is a silent no-op.
        if (index < mList.size() && index >= 0) {
            mList.remove(index);
            notifyDataSetChanged();
        }
    }

    public List<Music> getList() {
        return mList;
    }

    public void filter() {
        // Deleting through the iterator avoids a ConcurrentModificationException while walking the
        // list.
        Iterator<Music> iterator = mList.iterator();
        while (iterator.hasNext()) {
            Music item = iterator.next();
            String pth = item.getPath();
            if (TextUtils.isEmpty(pth) || !new File(pth).exists()) {
                iterator.remove();
            }
        }
        // The redraw happens even when nothing was removed.
        notifyDataSetChanged();
    }

    public void addItems(List<Music> items) {
        // A null or empty list changes nothing and triggers no redraw.
        if (items != null && !items.isEmpty()) {
            mList.addAll(items);
            notifyDataSetChanged();
        }
    }
}
