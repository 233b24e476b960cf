package com.garbetor.android_tv.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.Channel;

import java.util.ArrayList;

/**
 * Menu adapter that shows each channel's name. It reads the list passed in, so changes to that
 * list need notifyDataSetChanged.
 */
class SideMenuAdapter extends BaseAdapter {

    private final Context context;
    private final ArrayList<Channel> channels;

    public SideMenuAdapter(Context context, ArrayList<Channel> channels) {
        super();
        this.context = context;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.side_menu_item, parent, false);
        } else {
            view = convertView;
        }
        TextView nameView = view.findViewById(R.id.side_menu_name);
        nameView.setText(channels.get(position).name);
        return view;
    }
}
