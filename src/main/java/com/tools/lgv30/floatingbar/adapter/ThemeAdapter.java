/*
 * Shows theme cards from a list of Counts. Each card has a preview image, a border in the theme's
 * colour, a "Theme n" name, and a checkbox marking selectedIndex. The selection starts from the
 * CUSTOM_THEME_KEY preference and moves when a checkbox is tapped. When CommonUtils.isReady
 * passes, the index and that theme's colour are saved and a CHANGE_CUSTOM_THEME broadcast is sent;
 * otherwise a toast appears. Every tap then rebinds all rows, so only the selected row stays
 * checked.
 */
package com.tools.lgv30.floatingbar.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.c.Counts;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

import java.util.ArrayList;
import java.util.List;

public final class ThemeAdapter extends RecyclerView.Adapter {

    List<Counts> themes = new ArrayList<>();
    Context context;
    /**
     * This is a zero-based position; the default of 1 marks the second card, "Theme 2".
     */
    int selectedIndex = 1;

    public ThemeAdapter(final Context context, final List<Counts> themes) {
        this.themes = themes;
        this.context = context;
        // The same default of 1 applies when the preference has never been written.
        this.selectedIndex = CommonUtils.getIntPref(context, Constants.CUSTOM_THEME_KEY,1);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int viewType) {
        View viewCard = LayoutInflater.from(viewGroup.getContext()).
                inflate(R.layout.item_custom_theme, viewGroup, false);
        return new ThemeHolder(viewCard);
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder vHolder, final int i) {
        final ThemeHolder holder = (ThemeHolder) vHolder;

        final Counts theme = themes.get(i);

        // theme.previewRes is boxed and handed to Glide as the preview source.
        Glide.with(context)
                .load(Integer.valueOf(theme.previewRes))
                .into(holder.preview);

        ((GradientDrawable) holder.themeLayout.getBackground())
                .setStroke(CommonUtils.dipToPx(context,1.0F), theme.color);

        // Names are one-based, so position 0 shows "Theme 1".
        holder.nameView.setText("Theme " + (i + 1));
        // Set on every bind so that a recycled card does not keep an old check.
        holder.checkBox.setChecked(i == selectedIndex);
    }

    @Override
    public final int getItemCount() {
        return themes.size();
    }

    /**
     * This is an inner class so that the click handler can update selectedIndex and read themes
     * and context.
     */
    public final class ThemeHolder extends RecyclerView.ViewHolder {

        CardView card;
        RelativeLayout themeLayout;
        AppCompatImageView preview;
        TextView nameView;
        AppCompatCheckBox checkBox;

        public ThemeHolder(View itemView) {

            super(itemView);

            card = (CardView) itemView.findViewById(R.id.line_item);
            themeLayout = (RelativeLayout) itemView.findViewById(R.id.img_theme);
            preview = (AppCompatImageView) itemView.findViewById(R.id.imageView);
            nameView = (TextView) itemView.findViewById(R.id.tv_theme_name);
            checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.checkTheme);

            checkBox.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The position is read at tap time from the holder, not captured at bind, and
                    // selectedIndex changes before the isReady check, so the rebind marks the
                    // tapped row either way.
                    selectedIndex = getAdapterPosition();

                    if (CommonUtils.isReady(context)) {

                        // Both the index and that theme's colour are written before the
                        // broadcast is sent.
                        CommonUtils.putIntPref(context, Constants.CUSTOM_THEME_KEY, selectedIndex);

                        // The colour is taken from the Counts at the tapped index, so the saved
                        // colour and the saved index always describe the same theme.
                        CommonUtils.putIntPref(context, Constants.CUSTOM_COLOR_KEY,
                                themes.get(selectedIndex).color);

                        Intent intent = new Intent();
                        intent.setAction("com.tools.lgv30.floatingbar.CHANGE_CUSTOM_THEME");
                        intent.putExtra("enable", true);
                        context.sendBroadcast(intent);

                    } else {
                        // Nothing is saved or broadcast here; only a message is shown.
                        CommonUtils.showToast(context, context.getString(R.string.pro_request));
                    }

                    // refresh all rows
                    notifyDataSetChanged();
                }
            });
        }
    }
}
