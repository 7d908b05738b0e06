/*
 * Lists tool keys as rows, looking up each key's label resource and icon in
 * Constants.FUNCTION_LABELS and FUNCTION_ICONS. The row whose key equals selectedKey is checked. A
 * tap reports the row's position, not its key, to ToolSelectListener, so the receiver needs the
 * same key list to find out which tool was picked.
 */
package com.tools.lgv30.floatingbar.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.util.Constants;

import java.util.List;

public final class ToolListAdapter extends RecyclerView.Adapter {

    private List<String> toolKeys;
    /**
     * Compared with each key by equals; a key absent from toolKeys leaves every row unchecked.
     */
    private String selectedKey;
    private Context context;
    ToolSelectListener listener;

    public ToolListAdapter(final Context context,final List<String> keys, final String selectKey,
                           final ToolSelectListener selectListener) {
        this.context = context;
        toolKeys = keys;
        selectedKey = selectKey;
        // An empty string replaces null so that the equals call in onBindViewHolder always has an
        // object to run on.
        if(selectedKey==null)
            selectedKey = "";
        listener = selectListener;
    }

    public static final class ToolHolder extends RecyclerView.ViewHolder {

        public View rowView;
        public ImageView iconView;
        public TextView nameView;
        public TextView packageView;
        public AppCompatCheckBox checkBox;

        public ToolHolder(View view) {
            super(view);
            rowView = view;
            iconView = (ImageView) view.findViewById(R.id.app_icon);
            nameView = (TextView) view.findViewById(R.id.app_name);
            packageView = (TextView) view.findViewById(R.id.app_pack);
            checkBox = (AppCompatCheckBox) view.findViewById(R.id.check);
        }
    }

    /**
     * Gets the index into the key list that was passed to the constructor.
     */
    public interface ToolSelectListener {
        void onToolSelected(int position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        final View view = LayoutInflater.from(context).inflate(R.layout.list_tool_row, viewGroup, false);
        return new ToolHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder vHolder, final int position) {
        ToolHolder holder = (ToolHolder) vHolder;
        // Every key needs an entry in FUNCTION_LABELS; a missing one yields null, and intValue
        // then throws.
        holder.nameView.setText(context.getString(Constants.FUNCTION_LABELS.get(toolKeys.get(position)).intValue()));

        // Glide loads the value mapped to this key in FUNCTION_ICONS into the row's icon.
        Glide.with(context).load(Constants.FUNCTION_ICONS.get(toolKeys.get(position)))
                .into(holder.iconView);

        // Both states are set because rows are recycled and could otherwise keep an old check.
        if (selectedKey.equals(toolKeys.get(position))) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // The listener captures the position of this bind and is replaced whenever the row is
        // bound again.
        holder.rowView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // With no listener, a tap has no effect.
                if (listener != null) {
                    listener.onToolSelected(position);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return toolKeys.size();
    }
}
