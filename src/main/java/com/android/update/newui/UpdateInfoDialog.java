/*
 * Shows a dialog with a RomInfo's release notes and cancel and confirm buttons. newInstance stores
 * the RomInfo under itemKey, and onCreateDialog reads it back into a scrollable text view. When
 * the notes are null or empty, a fixed string is shown instead. Confirm dismisses the dialog and
 * calls onConfirm(false) on the listener from setListener, if one is set; cancel only dismisses.
 */
package com.android.update.newui;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.cloud.weupdate.R;

import client.ota.data.model.rom.RomInfo;

public class UpdateInfoDialog extends DialogFragment {
    private static String itemKey = "extra_item";
    private RomInfo romInfo;

    public static UpdateInfoDialog newInstance(RomInfo item) {
        UpdateInfoDialog f = new UpdateInfoDialog();
        Bundle b = new Bundle();
        b.putParcelable(itemKey, item);
        f.setArguments(b);
        return f;
    }
    /**
     * Set through setListener rather than the arguments, so it is not kept in the Bundle. A dialog
     * that the system recreates has it null, and confirm then only dismisses.
     */
    private UpdateActionListener listener;
    public void setListener(UpdateActionListener listener){
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
       final View v = LayoutInflater.from(requireActivity().getApplicationContext()).inflate(R.layout.dialog_update_info,null);
       TextView labelInfo = v.findViewById(R.id.label_info);
       labelInfo.setMovementMethod(new ScrollingMovementMethod());
       // getReleaseNotes is called on this value directly, so a null RomInfo passed to newInstance
       // throws NullPointerException here.
       romInfo = (RomInfo) getArguments().get(itemKey);
        if(TextUtils.isEmpty(romInfo.getReleaseNotes())){
            labelInfo.setText(R.string.no_release_notes);
        }else {
            labelInfo.setText(romInfo.getReleaseNotes());
        }
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity(),R.style.Theme_AppCompat_Dialog_Alert);
       dialogBuilder.setView(v);
       final AlertDialog dialog = dialogBuilder.create();
       v.findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {
               dialog.dismiss();
           }
       });
        v.findViewById(R.id.btConfirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if(listener!=null){
                    listener.onConfirm(false);
                }
            }
        });
        // Focus starts on confirm, so pressing select without moving accepts the update.
        v.findViewById(R.id.btConfirm).requestFocus();
        return dialog;
    }
}
