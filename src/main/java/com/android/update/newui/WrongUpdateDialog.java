/*
 * Error dialog with a try-again button and a cancel button. The status passed to newInstance
 * decides what try-again does. Status 2, the download state, restarts the download through
 * onConfirm(false); any other value asks for a new check through dismissOptions. The host must
 * call setListener before the button is pressed.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cloud.weupdate.R;

public class WrongUpdateDialog extends DialogFragment {
    /**
     * Bundle key for the status; it has the same text as LocalUpdateDialog's key, but each dialog
     * reads only its own arguments.
     */
    private static String KEY_ITEM = "extra_item";
    /**
     * Defaults to 1, the check state, when arguments are missing.
     */
    private int currentStatus = 1;
    private UpdateActionListener listener;

    public static WrongUpdateDialog newInstance(int currentStatus) {
        WrongUpdateDialog frag = new WrongUpdateDialog();
        Bundle args = new Bundle();
        args.putInt(KEY_ITEM, currentStatus);
        frag.setArguments(args);
        return frag;
    }

    public void setListener(UpdateActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {

        if (getArguments() != null)
            currentStatus = getArguments().getInt(KEY_ITEM);

        LayoutInflater inflater = LayoutInflater.from(requireActivity().getApplicationContext());

        View dialogView = inflater.inflate(R.layout.dialog_update_info, null);
        TextView title = dialogView.findViewById(R.id.title);

        title.setText(R.string.title_wrong);
        ((TextView) dialogView.findViewById(R.id.subTitle1)).setText(R.string.subtitle_wrong);
        // The info line is hidden, leaving only the title and subtitle.
        dialogView.findViewById(R.id.label_info).setVisibility(View.GONE);
        Button btConfirm = dialogView.findViewById(R.id.btConfirm);
        btConfirm.setText(R.string.try_again_label);
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);

        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("TestW", "currentStatus: " + currentStatus);
                // Example: shown after a failed download, status is 2 and the download is retried;
                // shown after a failed check, status is 1 and dismissOptions starts a new check.
                if (currentStatus == 2) {
                    listener.onConfirm(false);
                } else
                    listener.dismissOptions();

                // Dismissed after the listener call, while cancel only dismisses.
                dialog.dismiss();
            }
        });

        dialogView.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btConfirm.requestFocus();
        return dialog;
    }
}
