package com.garbetor.android_tv.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.Channel;

import java.util.ArrayList;

/**
 * Menu adapter over channels, as ProgramsAdapter, that shows only each channel's name. It reads
 * the list passed in, so changes to that list need notifyDataSetChanged.
 */
class SideMenuAdapter extends ProgramsAdapter {

    public SideMenuAdapter(Context context, ArrayList<Channel> channels) {
        super(context, channels);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final var view = convertView != null
                ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.side_menu_item, parent, false);
        TextView nameView = view.findViewById(R.id.side_menu_name);
        nameView.setText(((Channel) getItem(position)).name);
        return view;
    }
}
