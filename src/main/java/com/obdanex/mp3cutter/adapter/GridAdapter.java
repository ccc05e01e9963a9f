/*
 * Supplies a grid of tiles, each an icon and a title from a GridItemModel, and reports taps as a
 * position to one OnItemClickListner. The constructor computes a square image size once: the
 * column width minus 20dp of padding on each side. getView inflates a tile, fills it, wires its
 * click handler and applies that size to the tile's image.
 */
package com.obdanex.mp3cutter.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdanex.mp3cutter.R;
import com.obdanex.mp3cutter.model.GridItemModel;

import java.util.ArrayList;

public class GridAdapter extends BaseAdapter {
    ArrayList<GridItemModel> items;
    Context context;
    int columnWidth;
    private Resources r;
    private float row_padding_left_right;
    private float imageWidth;
    private LayoutInflater inflater;

    public GridAdapter(ArrayList<GridItemModel> items, int columnWidth, Context context) {
        this.items = items;
        this.columnWidth = columnWidth;
        this.context = context;

        r = context.getResources();
        // Converts 20dp to pixels for the current screen density, so a density of 2.0 gives 40px.
        row_padding_left_right = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                20, r.getDisplayMetrics());

        // For example, a 300px column at density 2.0 gives 300 - 2 * 40 = 220px.
        imageWidth = columnWidth - (2 * row_padding_left_right);

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public GridItemModel getItem(int i) {
        // There is no bounds check, so an invalid index throws.
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself serves as the id.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = inflater.inflate(R.layout.grid_item, null, false);

        RelativeLayout grid_item_row = (RelativeLayout) v.findViewById(R.id.grid_item_row);
        ImageView iv_grid_item_row = (ImageView) v.findViewById(R.id.iv_grid_item_row);
        TextView tv_grid_item_row = (TextView) v.findViewById(R.id.tv_grid_item_row);
        GridItemModel item = getItem(position);
        tv_grid_item_row.setText(item.getTitle());

        iv_grid_item_row.setImageResource(item.getIcon());

        // The position is captured in the closure. The listener field is read only at tap time, so
        // a listener set after the tiles were built still receives taps, and taps are ignored
        // while it is null.
        grid_item_row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(position);
                }
            }
        });

        ViewGroup.LayoutParams layoutParams = iv_grid_item_row.getLayoutParams();
        // The float size is truncated to whole pixels, and width and height get the same value to
        // keep the image square.
        layoutParams.width = (int) imageWidth;
        layoutParams.height = (int) imageWidth;
        iv_grid_item_row.setLayoutParams(layoutParams);

        return v;
    }

    private OnItemClickListner mOnItemClickListener;

    public void setOnItemClickListener(OnItemClickListner onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListner {
        void onItemClick(int position);
    }
}
