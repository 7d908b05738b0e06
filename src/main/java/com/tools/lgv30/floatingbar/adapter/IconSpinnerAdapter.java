/*
 * Backs a Spinner with rows that each show a label and an optional icon, taken by index from two
 * parallel lists. getView and getDropDownView build the same row. Each call inflates
 * item_spinner_icon anew, ignoring convertView, gives the label black text, and sets the icon only
 * when one exists at that index. The label list alone sets the count, so the icon list may be
 * shorter or contain nulls.
 */
package com.tools.lgv30.floatingbar.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.R;

import java.util.ArrayList;

public final class IconSpinnerAdapter extends BaseAdapter implements SpinnerAdapter {

    private ArrayList<String> labels;
    private final Context context;
    private ArrayList<Drawable> icons;
    
    public IconSpinnerAdapter(final Context ctx, final ArrayList<String> labels,
                              final ArrayList<Drawable> icons) {
        this.labels = labels;
        this.context = ctx;
        this.icons = icons;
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
        // The position serves as the id, so ids are unique only while the label list keeps its
        // order.
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With a null parent, the root layout parameters from the XML are not applied to the row.
        View view = inflater.inflate(R.layout.item_spinner_icon, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon_spinner);
        TextView label = (TextView) view.findViewById(R.id.text_spinner);

        label.setText(labels.get(i));
        label.setTextColor(Color.BLACK);

        // An index past the end of the icon list throws, and the catch takes it. With 3 labels and
        // 2 icons, for example, row 2 keeps the image from the layout.
        try {
            if(icons.get(i)!=null) {
                icon.setImageDrawable(icons.get(i));
            }
        } catch (Exception e){

        }

        return view;

    }

    /**
     * Builds the same row as getView, because the dropdown and the closed spinner look alike.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context.
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.item_spinner_icon, null);

        ImageView icon = (ImageView) view.findViewById(R.id.icon_spinner);

        TextView label = (TextView) view.findViewById(R.id.text_spinner);

        label.setText(labels.get(position));
        label.setTextColor(Color.BLACK);

        try {
            if(icons.get(position)!=null) {
                icon.setImageDrawable(icons.get(position));
            }
        } catch (Exception e){

        }

        return view;

    }
}
