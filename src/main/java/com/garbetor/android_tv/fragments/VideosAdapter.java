/*
 * Binds a list of video items to a grid, inflating a program card per cell or reusing a recycled
 * view. Each card gets a fixed-size thumbnail loaded by Glide and a title. Duration and creation
 * date appear only on the cell the grid reports as selected when getView runs, so a selection
 * change shows only after the cell is redrawn.
 */
package com.garbetor.android_tv.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.VideoItem;
import com.garbetor.android_tv.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

class VideosAdapter extends BaseAdapter {

    private final Context context;
    private final GridView gridView;

    private final ArrayList<VideoItem> videosList;

    public VideosAdapter(Context context, GridView gridView, ArrayList<VideoItem> videosList) {
        super();
        this.context = context;
        this.gridView = gridView;
        this.videosList = videosList;
    }

    @Override
    public int getCount() {
        return videosList.size();
    }

    @Override
    public Object getItem(int position) {
        return videosList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so an item's id changes when the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // Every field is set again below, because a recycled view still holds the previous card's
        // values.
        final VideoItem item = videosList.get(position);
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.grid_program, parent, false);
        } else {
            view = convertView;
        }

        final ImageView program_thumbnail = view.findViewById(R.id.program_thumbnail_image);
        // Fixed at 503 by 283 pixels, close to a 16:9 ratio (503 / 283 ≈ 1.78).
        program_thumbnail.getLayoutParams().width = 503;
        program_thumbnail.getLayoutParams().height = 283;
        program_thumbnail.setPadding(0, 15, 0, 6);
        Glide.with(context).load(item.poster_url).into(program_thumbnail);

        final boolean isSelected = gridView.getSelectedItemPosition() == position;

        // Show title
        final TextView program_title = view.findViewById(R.id.program_title);
        program_title.setText(item.title);
        program_title.setPadding(15, 0, 15, 8);
        program_title.setVisibility(View.VISIBLE);
        // The selected card gets a white title; the others use white_menu.
        int color = context.getResources().getColor(isSelected ? R.color.white : R.color.white_menu);
        program_title.setTextColor(color);

        final TextView program_length = view.findViewById(R.id.program_length);
        program_length.setText(Utils.formatDuration(item.duration));
        // Length shows only on the selected card and only for a positive duration.
        program_length.setVisibility((isSelected && item.duration > 0) ? View.VISIBLE : View.GONE);

        final TextView program_date = view.findViewById(R.id.program_date);
        // Date treats time_created as milliseconds since the epoch; zero or less leaves the text
        // empty, which also keeps the date hidden.
        if (item.time_created > 0) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM, Utils.getLocale());
            program_date.setText(df.format(new Date(item.time_created)));
        } else {
            program_date.setText("");
        }
        program_date.setVisibility((isSelected && program_date.getText().length() > 0) ? View.VISIBLE : View.GONE);

        return view;
    }
}
