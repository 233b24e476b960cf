/*
 * Adapts a list of channels to grid cells, each showing the channel's tile image and name. Cells
 * are inflated only when no recycled view is given. Each call resizes the image to 480 by 480 and
 * loads the tile with Glide.
 */
package com.garbetor.android_tv.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.Channel;

import java.util.ArrayList;

class ProgramsAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Channel> channels;

    public ProgramsAdapter(Context context, ArrayList<Channel> channels) {
        super();
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int i) {
        return channels.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The item ID is just the position, so IDs are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        final var channel = channels.get(i);
        // A recycled convertView is reused and fully rebound below, so no stale image or name is
        // left from an earlier channel.
        final var view = convertView != null
                ? convertView
                : LayoutInflater.from(context).inflate(R.layout.grid_program, parent, false);
        ImageView imageView = view.findViewById(R.id.program_thumbnail_image);
        imageView.getLayoutParams().width = 480;
        imageView.getLayoutParams().height = 480;
        imageView.setPadding(25, 15, 25, 15);
        Glide.with(context).load(channel.icon_tile).into(imageView);
        TextView nameView = view.findViewById(R.id.program_name);
        nameView.setText(channel.name);
        nameView.setVisibility(View.VISIBLE);
        return view;
    }
}
