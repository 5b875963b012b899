/*
 * Shows the "system update available" screen: a status title, a subtitle stamped with the time the
 * view was built, an icon and a one-entry option list. newInstance stores a RomInfo in the
 * arguments and onCreate reads it back. A click on the update-now entry passes that RomInfo to
 * UpdateInfoDialog, together with the listener taken from the host activity in onAttach. The click
 * handler also checks for local-update and check-updates entries, though the list built here holds
 * only update-now.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cloud.weupdate.R;

import client.ota.data.model.rom.RomInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateAvailableFragment extends Fragment {
    TextView statusTitle;
    TextView subtitle;
    ImageView systemIcon;
    ProgressBar progressBar;
    ListView optionsList;
    UpdateActionListener listener;
    private RomInfo romInfo;

    /**
     * The key must match the one read in onCreate. A null romInfo is stored as null and read back
     * as null.
     */
    public static UpdateAvailableFragment newInstance(RomInfo romInfo) {
        UpdateAvailableFragment fragment = new UpdateAvailableFragment();
        Bundle args = new Bundle();
        // Put the data into the bundle using key-value pairs
        args.putParcelable("found_rom", romInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        statusTitle = view.findViewById(R.id.status_title);
        subtitle = view.findViewById(R.id.subtitle);
        systemIcon = view.findViewById(R.id.system_icon);
        progressBar = view.findViewById(R.id.progress);
        // The spinner starts hidden, and only the check-updates branch of the click handler shows
        // it again.
        progressBar.setVisibility(View.GONE);
        statusTitle.setAllCaps(false);
        statusTitle.setText(R.string.status_system_available);
        // Formats the current local time on a 24-hour clock, e.g. 14:05:09, for the refreshed_at
        // string. It is worked out anew each time the view is created, so a recreated view shows a
        // newer time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String time = sdf.format(new Date());
        subtitle.setText(getString(R.string.refreshed_at, time));
        systemIcon.setImageResource(R.drawable.ic_av);

        // Only update_now is added here, so the local_update and check_updates branches below run
        // only if this list gains those strings.
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.update_now));
        optionsList = view.findViewById(R.id.lv_options);
        UpdateItemArrayAdapter updateItemArrayAdapter = new UpdateItemArrayAdapter(requireActivity(),
                R.layout.custom_preference_item_info, options);

        optionsList.setAdapter(updateItemArrayAdapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String option = (String) parent.getAdapter().getItem(position);
                // Options are matched by their displayed text rather than by position, so the
                // three option strings must stay distinct.
                if (TextUtils.equals(option, getString(R.string.update_now))) {
                    // romInfo comes from the arguments in onCreate() and is null if none were given. The
                    // dialog gets the same listener, which may be null, and it checks for that
                    // itself.
                    UpdateInfoDialog infoDialog = UpdateInfoDialog.newInstance(romInfo);
                    infoDialog.setListener(listener);
                    infoDialog.show(getParentFragmentManager(), "TAG");
                } else if (TextUtils.equals(option, getString(R.string.local_update))) {
                    if (listener != null) {
                        listener.onLocalUpdate();
                    }
                } else if (TextUtils.equals(option, getString(R.string.check_updates))) {
                    progressBar.setVisibility(View.VISIBLE);
                    if (listener != null) {
                        listener.checkUpdates();
                    }
                }
            }
        });
        optionsList.requestFocus();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be an UpdateActivity, or this cast throws ClassCastException. The result
        // is kept as an UpdateActionListener.
        listener = (UpdateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so romInfo is already set when a click opens the dialog.
        if (getArguments() != null) {
            romInfo = getArguments().getParcelable("found_rom");
        }
    }
}
