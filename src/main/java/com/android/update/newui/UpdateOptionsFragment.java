/*
 * Lists the actions available when no update is being shown. A check-for-updates entry is always
 * listed, and a local update entry is added when the arguments allow it. A click is forwarded to
 * the hosting UpdateActivity through UpdateActionListener; a check first switches the subtitle to
 * a loading text with a spinner. The fragment never clears the loading state itself. Instead, the
 * activity replaces it with a new instance built with isLoading false, which shows the refresh
 * time.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cloud.weupdate.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UpdateOptionsFragment extends Fragment implements OptionsView {

    TextView subtitle;
    TextView statusTitle;
    ImageView systemIcon;
    ListView optionsList;
    /**
     * Set in onAttach and cleared in onDetach, so calls made while detached reach nobody.
     */
    UpdateActionListener listener;
    boolean isLoading;
    boolean hasLocal;
    ProgressBar progressBar;

    public static UpdateOptionsFragment newInstance(boolean hasLocal, boolean isLoading) {
        UpdateOptionsFragment fragment = new UpdateOptionsFragment();
        Bundle args = new Bundle();
        args.putBoolean("has_local", hasLocal);
        args.putBoolean("is_loading", isLoading);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loading shows the spinner and loading text. Otherwise the spinner is hidden and the current
     * time is shown in 24-hour form, e.g. 14:05:09.
     */
    private void setLoading(boolean isLoading){
        if(isLoading){
            progressBar.setVisibility(View.VISIBLE);
            subtitle.setText(R.string.loading_info);
        }else{
            progressBar.setVisibility(View.GONE);
            String date = new SimpleDateFormat("HH:mm:ss").format(new Date());
            subtitle.setText(getString(R.string.refreshed_at, date));
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_update, container, false);
        statusTitle = v.findViewById(R.id.status_title);
        statusTitle.setText(R.string.status_system_updated);

        subtitle = v.findViewById(R.id.subtitle);
        systemIcon = v.findViewById(R.id.system_icon);
        systemIcon.setImageResource(R.drawable.bitmap);

        progressBar = v.findViewById(R.id.progress);

        // Check updates is always row 0; local update is row 1 when present.
        List<String> options = new ArrayList<>();
        options.add(getString(R.string.check_updates));

        // hasLocal was read in onCreate, which runs before onCreateView.
        if (hasLocal)
            options.add(getString(R.string.local_update));

        optionsList = v.findViewById(R.id.lv_options);
        UpdateItemArrayAdapter adapter = new UpdateItemArrayAdapter(requireActivity(), R.layout.custom_preference_item_info, options);
        optionsList.setAdapter(adapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String option = (String) parent.getAdapter().getItem(position);
                // Rows are matched by their text, so the two labels must differ.
                if (TextUtils.equals(option, getString(R.string.local_update))) {
                    if (listener != null)
                        listener.onLocalUpdate();
                } else if (TextUtils.equals(option, getString(R.string.check_updates))) {
                    checkUpdates();
                }
            }
        });
        // The arguments decide the initial state: a screen opened from onStart starts loading, and
        // one built after a result does not.
        setLoading(isLoading);
        optionsList.requestFocus();
        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast ties this fragment to UpdateActivity; any other host throws ClassCastException.
        listener = (UpdateActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments leave both flags false.
        if (getArguments() != null) {
            hasLocal = getArguments().getBoolean("has_local");
            isLoading = getArguments().getBoolean("is_loading");
        }
    }

    @Override
    public void checkUpdates(){
        // Loading is shown before the request, so the spinner appears even when no listener is
        // attached.
        setLoading(true);
        if (listener != null)
            listener.checkUpdates();
    }
}
