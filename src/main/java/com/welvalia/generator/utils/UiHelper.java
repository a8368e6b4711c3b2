/*
 * Builds spinner ArrayAdapters that use the app's own closed-view and drop-down row layouts; the
 * two overloads differ only in taking a List or an array.
 */
package com.welvalia.generator.utils;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.welvalia.generator.R;

import java.util.List;

public class UiHelper {

    public static <T> ArrayAdapter<T> createSpinnerAdapter(Context context, List<T> items) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

    public static <T> ArrayAdapter<T> createSpinnerAdapter(Context context, T[] items) {
        ArrayAdapter<T> adapter = new ArrayAdapter<>(context, R.layout.spinner_item, items);
        adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        return adapter;
    }

}
