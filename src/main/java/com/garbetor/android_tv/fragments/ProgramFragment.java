/*
 * Shows one program as a banner image and a grid of its videos, which are paged in from the
 * activity-scoped DataViewModel. displayData binds the list to the grid. Selecting an item near
 * the end starts loadNextPage, which appends the next page in place. Clicking a video hides this
 * fragment and adds a PlayerFragment on the back stack.
 */
package com.garbetor.android_tv.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.garbetor.android_tv.R;
import com.garbetor.android_tv.models.Channel;
import com.garbetor.android_tv.models.DataViewModel;
import com.garbetor.android_tv.models.VideoList;

public class ProgramFragment extends Fragment {

    private static final String TAG = "ProgramFragment";
    private final Gson gson = new Gson();
    /**
     * The list shown in the grid; loadNextPage appends new pages to its list and updates its start
     * and loading keys.
     */
    private VideoList videoList;
    private Channel currentProgram;

    /**
     * After recreation, currentProgram is restored from the JSON saved in onSaveInstanceState.
     */
    @Deprecated
    public ProgramFragment() {
    }

    public ProgramFragment(Channel program) {
        currentProgram = program;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_program, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            currentProgram = gson.fromJson(savedInstanceState.getString("currentProgram"), Channel.class);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentProgram", gson.toJson(currentProgram));
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        // The banner height keeps a 320:1920 ratio to the screen width, for example 320 px on a
        // 1920 px screen and 213 px on a 1280 px one.
        int height = Resources.getSystem().getDisplayMetrics().widthPixels * 320 / 1920;
        ImageView image = view.findViewById(R.id.program_banner_image);
        if (currentProgram.poster_url == null || currentProgram.poster_url.isEmpty()) {
            image.setVisibility(View.INVISIBLE);
        } else {
            image.getLayoutParams().height = height;
            Glide.with(this).load(currentProgram.poster_url).into(image);
        }
        var model = new ViewModelProvider(requireActivity()).get(DataViewModel.class);
        // Videos of this program are already loaded, no need to reload
        VideoList list = model.getVideoList().getValue();
        // Reuses the list already held by the view model when it belongs to this program, which
        // avoids a reload on return.
        if (list != null && currentProgram.id.equals(list.internal_id)) {
            displayData(list);
        } else {
            var start = System.nanoTime();
            model.getVideoList().observe(getViewLifecycleOwner(), data -> {
                // The activity-scoped LiveData may still carry another program's list, and such a
                // list is ignored.
                if (data != null && !currentProgram.id.equals(data.internal_id)) return;
                var finish = System.nanoTime();
                // The nanoTime difference is divided by 1,000,000 to give milliseconds.
                var duration = (finish - start) / 1_000_000;
                if (data == null || data.list.isEmpty()) return;
                Log.i(TAG, "Videos loaded in " + duration + " ms");
                displayData(data);
            });
            model.loadVideosByChannel(currentProgram.id, "", null);
        }
    }

    /**
     * Builds a new adapter over data.list itself, so pages that loadNextPage appends to that list
     * show up after notifyDataSetChanged.
     */
    void displayData(VideoList data) {
        videoList = data;
        GridView gridView = requireView().findViewById(R.id.program_grid);
        VideosAdapter adapter = new VideosAdapter(requireContext(), gridView, videoList.list);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // Positions at or past the list size are ignored.
            if (position >= videoList.list.size()) return;
            var item = videoList.list.get(position);
            Log.i(TAG, "Video " + position + " selected: " + item.title);
            var transaction = getParentFragmentManager().beginTransaction();
            // The transaction hides this fragment instead of replacing it and goes on the back
            // stack, so popping it shows the grid again with its state intact.
            transaction.hide(this);
            transaction.add(R.id.fragment_container_view, new PlayerFragment(item));
            transaction.addToBackStack("player");
            transaction.commit();
        });
        gridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The last highlighted cell. It is null until the first selection, and then the first
            // child of the grid is reset as a guess.
            private View previousView = null;

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (previousView == null) {
                    previousView = gridView.getChildAt(0);
                }
                if (previousView != null) {
                    View previousInfoView = previousView.findViewById(R.id.program_length);
                    if (previousInfoView != null) {
                        previousInfoView.setVisibility(View.GONE);
                    }
                    previousInfoView = previousView.findViewById(R.id.program_date);
                    if (previousInfoView != null) {
                        previousInfoView.setVisibility(View.GONE);
                    }
                    TextView previousTitleView = previousView.findViewById(R.id.program_title);
                    if (previousTitleView != null) {
                        previousTitleView.setTextColor(getResources().getColor(R.color.text_black));
                    }
                }
                // The new cell shows its length and date only if they have text, and its title
                // turns white.
                previousView = view;
                TextView lengthView = previousView.findViewById(R.id.program_length);
                lengthView.setVisibility(lengthView.getText().length() > 0 ? View.VISIBLE : View.GONE);
                TextView dateTextView = previousView.findViewById(R.id.program_date);
                dateTextView.setVisibility(dateTextView.getText().length() > 0 ? View.VISIBLE : View.GONE);

                TextView titleView = previousView.findViewById(R.id.program_title);
                titleView.setTextColor(getResources().getColor(R.color.white));
                // Paging stops when start_key is empty. A non-null loading_key means a request is
                // already running.
                if (videoList.start_key.isEmpty()) return;
                if (videoList.loading_key != null) return;
                // Loads the next page once the selection is within the last 8 items. For example,
                // with 20 items, position 12 triggers a load and position 11 does not.
                if (position < videoList.list.size() - 8) return;
                loadNextPage(adapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        gridView.requestFocus();
    }

    /**
     * loading_key acts as the in-flight guard and is cleared in the callback, whether or not data
     * came back.
     */
    void loadNextPage(@NonNull VideosAdapter adapter) {
        videoList.loading_key = videoList.start_key;
        videoList.loading_page++;
        // The log shows the counter plus one.
        Log.i(TAG, "Load page " + (videoList.loading_page + 1) + " for program " + currentProgram.id);
        var dataModel = new ViewModelProvider(requireActivity()).get(DataViewModel.class);
        dataModel.loadVideosByChannel(currentProgram.id, videoList.start_key, data -> {
            videoList.loading_key = null;
            if (data == null) return;
            // start_key becomes the next page's key, which may be empty, and that empty value
            // stops further paging.
            videoList.start_key = data.start_key;
            videoList.list.addAll(data.list);
            adapter.notifyDataSetChanged();
        });
    }
}
