/*
 * Backs a Spinner with plain text rows built in code. Each row is coloured by CommonUtils using
 * its position, so row i shows the bar background and text colours for index i. The closed view
 * centres 16sp text, while dropdown rows are 18sp and vertically centred. Each call makes a new
 * TextView and ignores convertView.
 */
package com.tools.lgv30.floatingbar.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.util.CommonUtils;

import java.util.ArrayList;

public final class TextSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private ArrayList<String> labels;
    private final Context context;
    
    public TextSpinnerAdapter(final Context ctx, final ArrayList<String> strings) {
        this.labels = strings;
        this.context = ctx;
    }

    @Override
    public int getCount() {
        return labels.size();
    }

    @Override
    public Object getItem(int i) {
        return labels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, while setTextSize reads its value as sp.
        view.setPadding(16, 16, 16, 16);
        view.setTextSize(16f);
        view.setText(labels.get(i));

        int bgColor,textColor;
        // The position is passed as the colour index, so the labels must appear in the same order
        // as the colour indexes they name.
        bgColor = CommonUtils.getBarBgColor(context,i);
        textColor = CommonUtils.getBarTextPrimaryColor(context,i);

        view.setBackgroundColor(bgColor);
        view.setTextColor(textColor);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView label = new TextView(context);
        label.setPadding(16, 16, 16, 16);
        label.setTextSize(18);
        label.setGravity(Gravity.CENTER_VERTICAL);
        label.setText(labels.get(position));

        int bgColor,textColor;
        // The dropdown uses the same index-to-colour lookup, so an open row matches the closed
        // view for the same choice.
        bgColor = CommonUtils.getBarBgColor(context,position);
        textColor = CommonUtils.getBarTextPrimaryColor(context,position);

        label.setBackgroundColor(bgColor);
        label.setTextColor(textColor);

        return label;
    }
}
