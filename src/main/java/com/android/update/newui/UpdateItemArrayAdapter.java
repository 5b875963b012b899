/*
 * Plain ArrayAdapter over option strings. It adds nothing to the base class, so rows are built
 * from the given resource exactly as ArrayAdapter does.
 */
package com.android.update.newui;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The option labels of a screen, one row each in a layout whose root is a TextView.
 */
public class UpdateItemArrayAdapter extends ArrayAdapter<String> {
    public UpdateItemArrayAdapter(Context context, int resource, List<String> options) {
        super(context, resource, options);
    }
}
