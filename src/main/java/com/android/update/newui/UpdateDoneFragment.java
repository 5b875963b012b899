/*
 * Shows the "update done" screen, with reboot and reset options, in the same fragment_update
 * layout. Choosing reboot asks the system PowerManager, reached through Update.getContext(), to
 * restart the device. Any other option tells the host activity, held as listener between onAttach
 * and onDetach, to unregister its callbacks. Three seconds later the title and subtitle switch to
 * the undone text.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.os.PowerManager;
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

import com.android.update.Update;
import com.cloud.weupdate.R;

import java.util.ArrayList;
import java.util.List;

public class UpdateDoneFragment extends Fragment {

    TextView statusTitle;
    TextView subtitle;
    ImageView systemIcon;
    ProgressBar progressBar;
    ListView optionsList;
    UpdateActionListener listener;

    public static UpdateDoneFragment newInstance() {
        return new UpdateDoneFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout
        View view = inflater.inflate(R.layout.fragment_update, container, false);
        statusTitle = view.findViewById(R.id.status_title);
        subtitle = view.findViewById(R.id.subtitle);
        systemIcon = view.findViewById(R.id.system_icon);
        systemIcon.setImageResource(R.drawable.bitmap);
        progressBar = view.findViewById(R.id.progress);
        // The spinner is hidden, and nothing in this fragment shows it again.
        progressBar.setVisibility(View.GONE);

        statusTitle.setAllCaps(false);
        statusTitle.setText(R.string.update_done);
        subtitle.setText(R.string.update_done_info);

        List<String> options = new ArrayList<>();

        // The order of adding sets the list order: reboot first, reset second.
        options.add(getString(R.string.reboot));
        options.add(getString(R.string.reset));
        optionsList = view.findViewById(R.id.lv_options);
        UpdateItemArrayAdapter updateItemArrayAdapter = new UpdateItemArrayAdapter(requireActivity(),
                R.layout.custom_preference_item_info, options);

        optionsList.setAdapter(updateItemArrayAdapter);
        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String option = (String) parent.getAdapter().getItem(position);
                if(TextUtils.equals(option,getString(R.string.reboot))){
                    // PowerManager.reboot requires the REBOOT permission and throws
                    // SecurityException without it. An empty reason string is passed.
                    PowerManager manager = (PowerManager) Update.getContext().getSystemService(Context.POWER_SERVICE);
                    manager.reboot("");
                }else{
                    // Any option other than reboot is handled as reset. The listener is set in
                    // onAttach and nulled in onDetach, so this assumes the fragment is attached.
                    listener.unregisterCallbacks();
                    // The status text changes after a three-second pause, posted so that the
                    // thread delivering the click is not blocked.
                    statusTitle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            statusTitle.setText(R.string.update_undone);
                            subtitle.setText(R.string.update_reset_2);
                        }
                    }, 3000);
                }
            }
        });
        optionsList.requestFocus();
        return view;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // Same contract as the other screens: the host must be an UpdateActivity, or this cast
        // throws.
        listener = (UpdateActivity) context;
    }

    @Override
    public void onDetach(){
        super.onDetach();
        listener = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        // No arguments are read, because newInstance gives this fragment no state.
        super.onCreate(savedInstanceState);
    }
}
