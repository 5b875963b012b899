/*
 * Shows a confirmation dialog for a local update. It reads a file path from its arguments and
 * shows it next to a confirm button. If the path equals the no_local_update string, it instead
 * shows that string as the subtitle, hides the info line and turns confirm into a try-again
 * button. On click, the button's label decides which listener method runs, so setListener must be
 * called before the user presses it.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cloud.weupdate.R;

public class LocalUpdateDialog extends DialogFragment {
    /**
     * Bundle key under which newInstance stores the path and onCreateDialog reads it back.
     */
    private static String KEY_PATH = "extra_item";
    private String path;
    private UpdateActionListener listener;

    public static LocalUpdateDialog newInstance(String path) {
        LocalUpdateDialog frag = new LocalUpdateDialog();
        Bundle args = new Bundle();
        args.putString(KEY_PATH, path);
        frag.setArguments(args);
        return frag;
    }

    public void setListener(UpdateActionListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(requireActivity().getApplicationContext());

        View dialogView = inflater.inflate(R.layout.dialog_update_info, null);
        TextView title = dialogView.findViewById(R.id.title);

        title.setText(R.string.title_local_update);
        TextView subTitle = dialogView.findViewById(R.id.subTitle1);
        TextView info = dialogView.findViewById(R.id.label_info);

        // info's height becomes WRAP_CONTENT, and the same params object is then set on info's
        // parent LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) info.getLayoutParams();
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        LinearLayout ll = (LinearLayout) info.getParent();
        ll.setLayoutParams(params);

        final Button btConfirm = dialogView.findViewById(R.id.btConfirm);

        path = getArguments().getString(KEY_PATH);
        Log.i("TestT", "path = " + path);
        // The host passes the no_local_update text itself as the path when its scan finds no zip,
        // so a plain string comparison separates the two cases.
        if (path.equals(getString(R.string.no_local_update))) {
            subTitle.setText(path);
            info.setVisibility(View.GONE);
            btConfirm.setText(R.string.try_again_label);
        } else {
            subTitle.setText(R.string.subtitle_local_info);
            info.setText(path);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);

        builder.setView(dialogView);

        AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so a listener that opens a new
                // dialog does not stack it on this one.
                dialog.dismiss();
                if (listener != null) {
                    // The button text doubles as the mode: it reads try_again_label only in the
                    // no-update case. An empty scan therefore leads to onLocalUpdate and a fresh
                    // scan, while a found path leads to onConfirm(true) and a local install.
                    if (btConfirm.getText().equals(getString(R.string.try_again_label)))
                        listener.onLocalUpdate();
                    else
                        listener.onConfirm(true);
                }
            }
        });

        // Focus starts on confirm so key navigation lands there first.
        btConfirm.requestFocus();
        return dialog;
    }
}
