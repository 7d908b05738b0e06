/*
 * Edits and previews one bar page's shortcut slots, up to Constants.LIMIT of them, read from and
 * written to ShortcutCache. A subclass sets `page` in onCreateView and then calls bindViews, which
 * registers a BarReceiver, builds the reorderable list, calls the subclass's setupToggle and fills
 * the bar preview from the cache. Dragging a row rewrites the slot keys in the cache and
 * broadcasts SWAP, which this fragment's own receiver also picks up to move the shortcut on
 * barView. Other broadcasts insert, remove, refresh or redraw the preview, or reapply theme and
 * opacity. onDestroyView unregisters the receiver.
 */
package com.tools.lgv30.floatingbar.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.adapter.ShortcutAdapter;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.CustomSwitch;
import com.tools.lgv30.floatingbar.customview.Lgv30BarView;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

public abstract class BaseBarFragment extends android.support.v4.app.Fragment {
    /**
     * The category this fragment edits; it prefixes every cache key and is compared with the
     * category carried by incoming broadcasts.
     */
    public Shortcut.Category page;
    protected CustomSwitch enableSwitch;
    protected DragListView dragList;
    protected Lgv30BarView barView;
    private BroadcastReceiver receiver;
    /**
     * One entry per slot, placeholders included; findItemAt searches it by each entry's `order`,
     * not by list index.
     */
    private ArrayList<Shortcut> items;
    /**
     * Cached at bind time and shared by the drag listener, the receiver's cache lookups,
     * refreshBar and the unregister call.
     */
    private Context context;

    /**
     * Precondition: `page` is set and the view contains enable, drag_list_view and lgv30_bar. Each
     * call registers a new receiver into the field that onDestroyView() later unregisters.
     */
    public final void bindViews(View view){
        context = getContext();
        enableSwitch = (CustomSwitch) view.findViewById(R.id.enable);
        dragList = (DragListView) view.findViewById(R.id.drag_list_view);
        barView = (Lgv30BarView) view.findViewById(R.id.lgv30_bar);

        receiver = new BarReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.tools.lgv30.floatingbar.ADD");
        filter.addAction("com.tools.lgv30.floatingbar.DEL");
        filter.addAction("com.tools.lgv30.floatingbar.SWAP");
        filter.addAction("com.tools.lgv30.floatingbar.UPD");
        filter.addAction("com.tools.lgv30.floatingbar.UPDATE_WEATHER");
        filter.addAction("com.tools.lgv30.floatingbar.REDRAW_BAR");
        filter.addAction("com.tools.lgv30.floatingbar.UPD_PAGER");
        filter.addAction("com.tools.lgv30.floatingbar.CHANGE_THEME");
        filter.addAction("com.tools.lgv30.floatingbar.CHANGE_OPACITY");
        context.registerReceiver(receiver, filter);

        // The list is built first; setupToggle is the subclass hook for enableSwitch, and
        // refreshBar then fills barView and applies opacity.
        setupDragList();
        setupToggle();
        refreshBar();
    }

    public abstract void setupToggle();

    private void setupDragList() {
        dragList.getRecyclerView().setVerticalScrollBarEnabled(true);
        dragList.setDragListListener(new DragListView.DragListListenerAdapter() {
            @Override
            public final void onItemDragEnded(int fromPosition, int toPosition) {
                // A drop on the same slot writes nothing and sends no broadcast.
                if (fromPosition != toPosition) {
                    // Store the moved item at its new slot, then shift the items in between by one
                    Shortcut itemMoved = findItemAt(fromPosition);
                    // Each slot is stored under three keys, "<page>_<n>", "<page>_NAME_<n>" and
                    // "<page>_BGCOLOR_<n>", and the last holds bgColor as text.
                    ShortcutCache.saveValue(context, page + "_" + toPosition, itemMoved.packageName);
                    ShortcutCache.saveValue(context, page + "_NAME_" + toPosition, itemMoved.label);
                    ShortcutCache.saveValue(context, page + "_BGCOLOR_" + toPosition, String.valueOf(itemMoved.bgColor));

                    // Example: dragging from 4 to 1 finds the items with order 3, 2 and 1 and
                    // saves them under slots 4, 3 and 2. Walking downward means each lookup
                    // targets an order that has not been reassigned yet.
                    if (fromPosition > toPosition) {
                        for (int i = fromPosition - 1; i >= toPosition; i--) {
                            Shortcut item = findItemAt(i);
                            item.order = i + 1;

                            ShortcutCache.saveValue(context, page + "_" + item.order, item.packageName);
                            ShortcutCache.saveValue(context, page + "_NAME_" + item.order, item.label);
                            ShortcutCache.saveValue(context, page + "_BGCOLOR_" + item.order, String.valueOf(item.bgColor));
                        }
                    } else {
                        // Example: dragging from 1 to 4 moves the items with order 2, 3 and 4 to
                        // slots 1, 2 and 3.
                        for (int i = fromPosition + 1; i <= toPosition; i++) {
                            Shortcut item = findItemAt(i);
                            item.order = i - 1;

                            ShortcutCache.saveValue(context, page + "_" + item.order, item.packageName);
                            ShortcutCache.saveValue(context, page + "_NAME_" + item.order, item.label);
                            ShortcutCache.saveValue(context, page + "_BGCOLOR_" + item.order, String.valueOf(item.bgColor));
                        }
                    }

                    // This is set only after the shifting loops so that findItemAt(toPosition) in
                    // the last loop step cannot return the moved item.
                    itemMoved.order = toPosition;
                    // Sent through the same context this fragment registered on, so its
                    // BarReceiver handles this SWAP and moves the shortcut on barView.
                    Intent intent = new Intent();
                    intent.setAction("com.tools.lgv30.floatingbar.SWAP");
                    intent.putExtra("category", page);
                    intent.putExtra("from_position", fromPosition);
                    intent.putExtra("to_position", toPosition);
                    context.sendBroadcast(intent);
                }
            }
        });

        // Empty slots get a placeholder with the page icon, the label "Item", -1, an empty string
        // and order i, so the list always has Constants.LIMIT rows.
        items = new ArrayList<Shortcut>();
        for (int i = 0; i < Constants.LIMIT; i++) {
            Shortcut shortcut = ShortcutCache.getShortcut(context, page, i);
            if (shortcut == null) {
                shortcut = new Shortcut(CommonUtils.getPageIcon(context, page, i), "Item", -1, i, "", page);
            }
            items.add(shortcut);
        }

        // Only a left swipe removes the row, and only from the adapter; nothing here writes
        // ShortcutCache or broadcasts.
        dragList.setSwipeListener(new com.woxthebox.draglistview.swipe.ListSwipeHelper.OnSwipeListenerAdapter() {
            @Override
            public final void onItemSwipeEnded(com.woxthebox.draglistview.swipe.ListSwipeItem item, com.woxthebox.draglistview.swipe.ListSwipeItem.SwipeDirection result) {
                if (result == com.woxthebox.draglistview.swipe.ListSwipeItem.SwipeDirection.LEFT) {
                    dragList.getAdapter().removeItem(dragList.getAdapter().getPositionForItem(item.getTag()));
                }
            }
        });

        // A one-column vertical grid with horizontal dragging turned off, so rows move only up and
        // down.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
        dragList.setLayoutManager(layoutManager);
        ShortcutAdapter adapter = new ShortcutAdapter(items, context);
        dragList.setAdapter(adapter, false);
        dragList.setCanDragHorizontally(false);
    }

    /**
     * Action names are matched case-insensitively. Category-specific actions act only when the
     * category extra equals `page` and every position lies in range.
     */
    public final class BarReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle extras = intent.getExtras();
            if (action == null) {
                return;
            }
            if(action.equalsIgnoreCase("com.tools.lgv30.floatingbar.ADD")) {
                Shortcut.Category category = readCategory(extras);
                int order = readPosition(extras, "position");

                // The shortcut is reread from the cache by slot rather than taken from the intent,
                // so the sender has to save the slot before broadcasting.
                if (page.equals(category) && order >= 0) {
                    Shortcut shortcut = ShortcutCache.getShortcut(BaseBarFragment.this.context, page, order);
                    if (shortcut != null) {
                        barView.insertShortcut(category, shortcut);
                    }
                }
            } else if(action.equalsIgnoreCase("com.tools.lgv30.floatingbar.DEL")) {
                Shortcut.Category category = readCategory(extras);
                int position = readPosition(extras, "position");
                if (page.equals(category) && position >= 0) {
                    barView.removeShortcut(page, position);
                }
            } else if(action.equalsIgnoreCase("com.tools.lgv30.floatingbar.SWAP")) {
                Shortcut.Category category = readCategory(extras);
                int fromPosition = readPosition(extras, "from_position");
                int targetPosition = readPosition(extras, "to_position");

                if (page.equals(category) && fromPosition >= 0 && targetPosition >= 0) {
                    barView.moveShortcut(page, fromPosition, targetPosition);
                }
            } else if(action.equalsIgnoreCase("com.tools.lgv30.floatingbar.UPD")) {
                Shortcut.Category category = readCategory(extras);
                // The "key" extra is turned to text and used as the package name whose icon is
                // refreshed.
                Object key = extras == null ? null : extras.get("key");
                if (page.equals(category) && key != null) {
                    String packageName = key.toString();
                    barView.refreshShortcutIcon(page, packageName);
                }
            } else if(action.equalsIgnoreCase("com.tools.lgv30.floatingbar.REDRAW_BAR")) {
                // There is no category check here, so each fragment clears and re-adds only its
                // own page. refreshBar does not clear the bar, which is why removeCategory comes
                // first.
                barView.removeCategory(page);
                refreshBar();
            } else if(action.equalsIgnoreCase("com.tools.lgv30.floatingbar.UPD_PAGER")) {
                // This action carries the page as an enum name string rather than a Category
                // object; an unknown name gives null and nothing happens.
                Object pageName = extras == null ? null : extras.get("page");
                Shortcut.Category category = null;
                if (pageName != null) {
                    try {
                        category = Shortcut.Category.valueOf(pageName.toString());
                    } catch (IllegalArgumentException e) {
                        category = null;
                    }
                }
                if(category != null && category == page) {
                    for (int i = 0; i < Constants.LIMIT; i++) {
                        // Each cached slot replaces the shortcut at the same index, empty slots
                        // are skipped, and the page is then rebuilt with createPage.
                        Shortcut shortcut = ShortcutCache.getShortcut(getContext(), category, i);
                        if (shortcut != null) {
                            barView.replaceShortcut(category, i, shortcut);
                        }
                    }
                    barView.createPage(category, null);
                }
            } else if(action.equalsIgnoreCase("com.tools.lgv30.floatingbar.CHANGE_THEME")) {
                if(barView != null) {
                    if (extras != null) {
                        extras.get("new_theme");
                    }
                    barView.refreshTheme();
                }
            } else if(action.equalsIgnoreCase("com.tools.lgv30.floatingbar.CHANGE_OPACITY")) {
                // The opacity is reread from storage, not from the intent.
                applyOpacity();
            }
        }
    }

    /**
     * Yields null for missing extras or a value that is not a Category, and page.equals(null) is
     * false, so the action is ignored.
     */
    private static Shortcut.Category readCategory(Bundle extras) {
        Object value = extras == null ? null : extras.get("category");
        return value instanceof Shortcut.Category ? (Shortcut.Category) value : null;
    }

    /**
     * Accepts any extra whose text is an integer. Example: "2" gives 2 when Constants.LIMIT
     * exceeds 2, while "-1", "abc", a missing key or a value at or above Constants.LIMIT each give
     * -1, which callers treat as "skip".
     */
    private static int readPosition(Bundle extras, String key) {
        Object value = extras == null ? null : extras.get(key);
        if (value == null) {
            return -1;
        }
        try {
            int position = Integer.parseInt(value.toString());
            return (position >= 0 && position < Constants.LIMIT) ? position : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Adds the cached shortcuts in slot order and skips empty slots; unlike `items`, no
     * placeholders are added.
     */
    private void refreshBar() {
        for(int i=0; i< Constants.LIMIT; i++) {
            Shortcut shortcut = ShortcutCache.getShortcut(context, page, i);
            if (shortcut != null) {
                barView.addShortcut(shortcut);
            }
        }

        barView.setLayoutExpanded(true);
        applyOpacity();
    }

    /**
     * KEY_OPACITY is stored as text and defaults to "95". A value that does not parse is caught
     * and printed, leaving the bar's opacity as it was.
     */
    public final void applyOpacity() {
        try {
            int opacity = Integer.parseInt(ShortcutCache.getValue(context, "KEY_OPACITY", "95"));
            barView.setOpacity(opacity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first entry whose order matches, or null if none does.
     */
    private Shortcut findItemAt(int position) {
        for(int i=0; i<items.size(); i++) {
            if (position == items.get(i).order) {
                return items.get(i);
            }
        }
        return  null;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Only the receiver held in the field, the one from the latest bindViews call, is
        // unregistered.
        context.unregisterReceiver(receiver);
    }
}
