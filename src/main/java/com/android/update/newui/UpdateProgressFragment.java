/*
 * Shows update progress as a status line, a percentage and a progress bar, all driven from outside
 * through the ProgressCallback methods. setProgress switches the bar to determinate mode and
 * writes e.g. 42 as "42%". showPreparing and showIndeterminate put the bar into indeterminate
 * mode, and cancel clears the percentage. Each of these methods touches views found in
 * onCreateView, so they must be called after the view exists and on the main thread.
 */
package com.android.update.newui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.cloud.weupdate.R;

public class UpdateProgressFragment extends Fragment implements ProgressCallback {
    ProgressBar progressBar;
    TextView statusTitle;
    TextView percentText;

    public static UpdateProgressFragment newInstance() {
        return new UpdateProgressFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate your layout
        View view = inflater.inflate(R.layout.fragment_progress_update, container, false);
        statusTitle = view.findViewById(R.id.status_title);
        percentText = view.findViewById(R.id.tx_perc);
        progressBar = view.findViewById(R.id.progress_bar);
        return view;
    }

    @Override
    public void setProgress(int progress, String message) {
        statusTitle.setText(message);
        // Indeterminate mode is turned off first so the given value is drawn. The same number goes
        // to the bar and to the percent label.
        progressBar.setIndeterminate(false);
        progressBar.setProgress(progress);
        percentText.setText(progress + "%");
    }

    @Override
    public void showPreparing() {
        statusTitle.setText(R.string.preparing_update);
        progressBar.setIndeterminate(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast is kept only in a local variable, so its sole effect is to throw
        // ClassCastException when the host is not an UpdateActivity.
        UpdateActivity listener = (UpdateActivity) context;
    }

    @Override
    public void cancel() {
        // A paused update has no percentage to show.
        percentText.setText("");
    }

    @Override
    public void showIndeterminate(boolean show) {
        progressBar.setIndeterminate(show);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
