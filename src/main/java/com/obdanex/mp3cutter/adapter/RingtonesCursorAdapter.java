/*
 * Shows cursor rows of audio entries, each with a title, artist, album and a type icon. newView
 * inflates a row and attaches a ViewHolder whose views Butter Knife binds. bindView runs for every
 * row shown: it attaches new click, long-click and options listeners carrying the cursor's current
 * position, then fills the holder from the cursor. The options button reports to the
 * OnIconOptionClicked given to the constructor. Taps and long presses on the row go to an
 * OnItemClick set later. A null options listener leaves the options button unclickable.
 */
package com.obdanex.mp3cutter.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ipaulpro.afilechooser.utils.FileUtils;
import com.obdanex.fmpegmediaconverter.logger.Logger;
import com.obdanex.mp3cutter.R;

public class RingtonesCursorAdapter extends CursorAdapter {

    private OnItemClick mOnItemClickListener;

    public RingtonesCursorAdapter(Context ctx, Cursor c, OnIconOptionClicked listner) {
        // The true flag turns on auto-requery, so the adapter refreshes when the cursor's
        // underlying data changes.
        super(ctx, c, true);
        this.mListener = listner;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.ringtone_select_item,
                parent, false);
        RingtonesCursorAdapter.ViewHolder holder = new RingtonesCursorAdapter.ViewHolder(view);
        view.setTag(holder);
        return view;
    }


    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        RingtonesCursorAdapter.ViewHolder holder = (RingtonesCursorAdapter.ViewHolder) view.getTag();
        // Listeners are replaced on every bind because a recycled row would otherwise report the
        // position of the row it showed before.
        view.setOnClickListener(new OnItemClickListener(cursor.getPosition()));
        view.setOnLongClickListener(new OnLongItemClickListener(cursor.getPosition()));
        if (mListener != null) {
            holder.options.setOnClickListener(new IconOnClickListner(cursor.getPosition()));
        } else {
            holder.options.setClickable(false);
            holder.options.setBackgroundColor(Color.TRANSPARENT);
        }

        holder.bind(cursor);

    }

        public void setOnItemClickListener(OnItemClick onItemClickListener){
            this.mOnItemClickListener = onItemClickListener;
        }

        private class OnItemClickListener implements View.OnClickListener {
            private int position;

            private OnItemClickListener(int position) {
                this.position = position;
            }

            @Override
            public void onClick(View v) {
                // A tap with no listener set is ignored.
                if (mOnItemClickListener!=null){
                    mOnItemClickListener.onItemClick(v, position);
                }
            }
        }

    private class OnLongItemClickListener implements View.OnLongClickListener {
        private int position;

        private OnLongItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returns false when no listener is set, so the long press is not consumed.
            return mOnItemClickListener!=null && mOnItemClickListener.onLongClick(v, position);
        }
    }

        private OnIconOptionClicked mListener;
        class ViewHolder {
            @BindView(R.id.iv_type)
            ImageView ringtoneTypeIcon;
            @BindView(R.id.title)
            TextView txtTitle;
            @BindView(R.id.artist)
            TextView txtArtist;
            @BindView(R.id.album)
            TextView txtAlbum;
            @BindView(R.id.iv_options)
            RelativeLayout options;

            ViewHolder(View view) {
                ButterKnife.bind(this,view);
            }

            /**
             * Columns are read by index, so the cursor's projection must put the path at 1, title
             * at 2, artist at 3, album at 4 and the four type flags at 7 to 10. A null cursor
             * leaves the row unchanged.
             */
            void bind(Cursor cursor) {

                int type;

                if (cursor != null) {
                    String title = cursor.getString(2);
                    String artist = cursor.getString(3);
                    String album = cursor.getString(4);
                    String filePath = cursor.getString(1);
                    boolean isRingtone = cursor.getInt(7) != 0;
                    boolean isAlarm = cursor.getInt(8) != 0;
                    boolean isNotification = cursor.getInt(9) != 0;
                    boolean isMusic = cursor.getInt(10) != 0;

                    // An empty or missing title falls back to the name taken from the file path.
                    if (TextUtils.isEmpty(title))
                        title = FileUtils.getNameWithoutExtension(filePath);
                    txtTitle.setText(title);
                    txtArtist.setText(artist);
                    txtAlbum.setText(album);

                    // Flags are checked in priority order, so a row flagged as both ringtone and
                    // alarm shows the ringtone icon, and a row with no flag set shows the music
                    // icon.
                    if (isRingtone)
                        type = R.drawable.ic_ringtone;
                    else if (isAlarm)
                        type = R.drawable.ic_alarm;
                    else if (isNotification)
                        type = R.drawable.ic_notification;
                    else
                        type = R.drawable.ic_music;
                    ringtoneTypeIcon.setImageResource(type);
                }

            }
        }

    private class IconOnClickListner implements View.OnClickListener {
        private int position;

        private IconOnClickListner(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // getItem moves the shared cursor to this position. The title is read here only for
            // the log line.
            Cursor cursor = (Cursor) getItem(position);
            String title = cursor.getString(2);
            Logger.i("Postion::", title + ", "+position);
            if (mListener != null){
                mListener.onClick(v,position);
            }
        }
    }

    /**
     * Callback for the per-row options button; it receives the row's cursor position.
     */
    public interface OnIconOptionClicked {
        void onClick(View v, int pos);
    }

    /**
     * Row callbacks set through setOnItemClickListener; onLongClick's return value decides whether
     * the long press is consumed.
     */
    public interface OnItemClick {
        void onItemClick(View v, int pos);

        boolean onLongClick(View v, int pos);
    }
}
