/*
 * Fills a draglistview drag list with ItemInfo rows, each showing a title, a subtitle and an icon.
 * Items go into the library's mItemList once, in the constructor. Stable ids are turned on, and
 * each row's id is its item's order field, which lets the library follow an item as it moves.
 */
package com.tools.lgv30.floatingbar.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.ItemInfo;

import java.util.ArrayList;

public final class DragListAdapter extends com.woxthebox.draglistview.DragItemAdapter<ItemInfo, DragListAdapter.ItemHolder> {

    private int itemLayout = R.layout.rearrange_item;
    /**
     * Both values are read when an ItemHolder is built, so changing them affects only holders
     * created afterwards.
     */
    int dragHandleId = R.id.icon_drag;
    boolean dragEnabled = false;
    private ListListener listener;

    /**
     * This is a non-static inner class so that its constructor can read dragHandleId and
     * dragEnabled from the adapter.
     */
    public final class ItemHolder extends com.woxthebox.draglistview.DragItemAdapter.ViewHolder {

        View rootView;
        TextView titleView;
        TextView summaryView;
        ImageView iconView;

        public ItemHolder(View rootView) {
            super(rootView, dragHandleId, dragEnabled);

            this.rootView = rootView;
            titleView = (TextView) rootView.findViewById(R.id.text);
            summaryView = (TextView) rootView.findViewById(R.id.text_summary);
            iconView = (ImageView) rootView.findViewById(R.id.app_icon);
        }
    }

    public DragListAdapter(final ArrayList<ItemInfo> itemInfo, final ListListener listener) {
        // Stable ids are switched on before the list is set, so ids come from getUniqueItemId from
        // the start.
        setHasStableIds(true);
        setItemList(itemInfo);
        this.listener = listener;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);

        return new ItemHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ItemHolder vHolder, int i) {
        bindDragHolder(vHolder, i);
    }

    private void bindDragHolder(ItemHolder holder, int position) {
        // The library's own binding runs first, and then the row views are filled from the item at
        // this position.
        super.onBindViewHolder(holder, position);

        holder.titleView.setText(mItemList.get(position).title);

        holder.iconView.setImageDrawable(mItemList.get(position).icon);

        holder.summaryView.setText(mItemList.get(position).subtitle);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View buttonView) {


            }
        });
    }

    public interface ListListener {
    }

    @Override
    public long getUniqueItemId(int position) {
        // The order value serves as the id, so it has to be unique across items; two items that
        // share an order would share an id.
        return mItemList.get(position).order;
    }

}
