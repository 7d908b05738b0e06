/*
 * Builds the drag-to-reorder list of bar pages from the PAGE_<n> preferences and writes the new
 * slots back after each drag. onCreate wires the drag listener, seeds a default order of eight
 * categories when PAGE_0 is empty, then makes one ItemInfo per filled slot with its icon, texts
 * and enabled flag. The same pages list is held by DragListAdapter and edited in place by the drag
 * handler, which then flags a redraw and notifies the adapter.
 */
package com.tools.lgv30.floatingbar.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.adapter.DragListAdapter;
import com.tools.lgv30.floatingbar.control.ItemInfo;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;

/**
 * Lets the user reorder bar pages by dragging. The order is kept in preferences "PAGE_<n>", which
 * map slot n to a category name. Each ItemInfo.order holds that page's current slot.
 */
public class RearrangePageActivity extends AppCompatActivity {

    /**
     * Rows shown by the adapter. The drag handler updates their order fields in place.
     */
    ArrayList<ItemInfo> pages;
    protected DragListView dragListView;
    DragListAdapter adapter;
    private DragListAdapter.ListListener listener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // All of onCreate sits in one try block, so an exception at any step is logged and the
        // rest of the setup is skipped.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.rearrange_page);

            android.support.v7.widget.Toolbar myToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(myToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            invalidateOptionsMenu();

            dragListView = (DragListView) findViewById(R.id.rearrange_list_view);
            dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);
            dragListView.setDragListListener(new DragListView.DragListListener() {

                @Override
                public void onItemDragStarted(int position) {
                }

                @Override
                public void onItemDragging(int itemPosition, float x, float y) {
                }

                @Override
                public void onItemDragEnded(int fromPosition, int toPosition) {
                    // Pages are found by their stored slot (order), not by list index.
                    if (fromPosition != toPosition) {

                        // Finds the dragged page before any slot changes, because once the other
                        // pages shift, another page may hold fromPosition.
                        ItemInfo movedPage = null;
                        for (int j = 0; j < pages.size(); j++) {
                            if (fromPosition == pages.get(j).order) {
                                movedPage = pages.get(j);
                                break;
                            }
                        }
                        // The moved page's category takes slot toPosition first. The loops below
                        // then rewrite each slot between the two positions.
                        CommonUtils.putStringPref(getApplicationContext(), "PAGE_" + toPosition, movedPage.category.toString());
                        // Dragging up moves each page in slots toPosition to fromPosition-1 to the
                        // next higher slot. Dragging down moves each page in slots fromPosition+1
                        // to toPosition to the next lower slot. For example, with slots 0 to 3 and
                        // a drag from 3 to 1: PAGE_1 gets the moved page, the slot-2 page becomes
                        // slot 3, the slot-1 page becomes slot 2, and finally the moved page's
                        // order becomes 1.
                        if (fromPosition > toPosition) {
                            // Walks from high to low, so each page is found by its old slot before
                            // a lower page is moved onto that value.
                            for (int k = fromPosition - 1; k >= toPosition; k--) {
                                ItemInfo page = null;
                                for (int j = 0; j < pages.size(); j++) {
                                    if (k == pages.get(j).order) {
                                        page = pages.get(j);
                                        break;
                                    }
                                }
                                page.order = k + 1;
                                CommonUtils.putStringPref(getApplicationContext(), "PAGE_" + page.order, page.category.toString());
                            }
                        } else {
                            // Walks from low to high for the same reason: a page moved to k - 1 is
                            // never searched for again.
                            for (int k = fromPosition + 1; k <= toPosition; k++) {
                                ItemInfo page = null;
                                for (int j = 0; j < pages.size(); j++) {
                                    if (k == pages.get(j).order) {
                                        page = pages.get(j);
                                        break;
                                    }
                                }
                                page.order = k - 1;
                                CommonUtils.putStringPref(getApplicationContext(), "PAGE_" + page.order, page.category.toString());
                            }
                        }
                        // Set last, so the moved page is never mistaken for one of the shifted
                        // pages during the searches above.
                        movedPage.order = toPosition;
                        // Flags a redraw in ShortcutCache and sends the redraw broadcast, then
                        // refreshes the list from the updated order values.
                        ShortcutCache.saveValue(getApplicationContext(), "REDRAW_SETTING", "true");
                        CommonUtils.sendRedrawBarBroadcast(getApplicationContext());
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            pages = new ArrayList<>();

            // Set init order of items
            final String value0 = CommonUtils.getStringPref(getApplicationContext(), "PAGE_0", "");
            // An empty PAGE_0 is taken to mean no saved order, and all eight default slots are
            // written in one go.
            if (value0.equalsIgnoreCase("") || value0 == null) {
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_0", Shortcut.Category.APPLICATION.toString());
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_1", Shortcut.Category.MUSIC.toString());
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_2", Shortcut.Category.TOOL.toString());
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_3", Shortcut.Category.WEATHER.toString());
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_4", Shortcut.Category.CONTACT.toString());
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_5", Shortcut.Category.CHROME.toString());
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_6", Shortcut.Category.EVENT.toString());
                CommonUtils.putStringPref(getApplicationContext(), "PAGE_7", Shortcut.Category.RECENT.toString());
            }

            // Reads one slot per Category value. order is the slot number i, so a slot with an
            // empty preference adds no row and leaves a gap in the numbering. The enabled state
            // comes from "<CATEGORY>_ENABLE" in ShortcutCache and defaults to "false".
            for (int i = 0; i < Shortcut.Category.values().length; i++) {
                // A fresh ItemInfo per slot. Its order starts as the slot number i, which is what
                // the drag handler matches positions against.
                ItemInfo temp = new ItemInfo();
                temp.order = i;
                String value = CommonUtils.getStringPref(getApplicationContext(), "PAGE_" + i, "");
                temp.checked = ShortcutCache.getValue(this, value + "_ENABLE", "false").equals("true");

                // Slots with no stored value are skipped, and names match categories regardless of
                // case. A value that matches no category still adds a row, with its category, icon
                // and text left unset.
                if (value != null && !value.equalsIgnoreCase("")) {
                    if (value.equalsIgnoreCase(Shortcut.Category.APPLICATION.toString())) {
                        temp.category = Shortcut.Category.APPLICATION;
                        temp.icon = ContextCompat.getDrawable(this, R.drawable.ic_apps_black_24dp);
                        temp.title = getResources().getString(R.string.section_apps);
                        temp.subtitle = getResources().getString(R.string.rearrange_apps_sum);
                    } else if (value.equalsIgnoreCase(Shortcut.Category.TOOL.toString())) {
                        temp.category = Shortcut.Category.TOOL;
                        temp.icon = ContextCompat.getDrawable(this, R.drawable.ic_settings_black_24dp);
                        temp.title = getResources().getString(R.string.section_tools);
                        temp.subtitle = getResources().getString(R.string.rearrange_tools_sum);

                    } else if (value.equalsIgnoreCase(Shortcut.Category.CONTACT.toString())) {
                        temp.category = Shortcut.Category.CONTACT;
                        temp.icon = ContextCompat.getDrawable(this, R.drawable.ic_contacts_black_24dp);
                        temp.title = getResources().getString(R.string.section_contacts);
                        temp.subtitle = getResources().getString(R.string.rearrange_contacts_sum);

                    } else if (value.equalsIgnoreCase(Shortcut.Category.CHROME.toString())) {
                        temp.category = Shortcut.Category.CHROME;
                        temp.icon = ContextCompat.getDrawable(this, R.drawable.ic_web_black_24dp);
                        temp.title = getResources().getString(R.string.section_chrome);
                        temp.subtitle = getResources().getString(R.string.rearrange_chromes_sum);

                    } else if (value.equalsIgnoreCase(Shortcut.Category.MUSIC.toString())) {
                        temp.category = Shortcut.Category.MUSIC;
                        temp.icon = ContextCompat.getDrawable(this, R.drawable.ic_music_note_black_24dp);
                        temp.title = getResources().getString(R.string.section_music);
                        temp.subtitle = getResources().getString(R.string.rearrange_music_sum);

                    } else if (value.equalsIgnoreCase(Shortcut.Category.WEATHER.toString())) {
                        temp.category = Shortcut.Category.WEATHER;
                        temp.icon = ContextCompat.getDrawable(this, R.drawable.ic_cloud_black_24dp);
                        temp.title = getResources().getString(R.string.section_weather);
                        temp.subtitle = getResources().getString(R.string.rearrange_weather_sum);

                    } else if (value.equalsIgnoreCase(Shortcut.Category.EVENT.toString())) {
                        temp.category = Shortcut.Category.EVENT;
                        temp.icon = ContextCompat.getDrawable(this, R.drawable.ic_lucky);
                        temp.title = getResources().getString(R.string.section_lucky);
                        temp.subtitle = getResources().getString(R.string.rearrange_lucky_sum);

                    } else if (value.equalsIgnoreCase(Shortcut.Category.RECENT.toString())) {
                        temp.category = Shortcut.Category.RECENT;
                        temp.icon = ContextCompat.getDrawable(this, R.drawable.ic_filter_5_black_24dp);
                        temp.title = getResources().getString(R.string.section_recent);
                        temp.subtitle = getResources().getString(R.string.rearrange_recent_sum);

                    }
                    pages.add(temp);
                }

            }
            // An empty listener. The adapter receives it, but this activity reacts to drags only
            // through the DragListListener above.
            listener = new DragListAdapter.ListListener() {
            };

            dragListView.setLayoutManager(new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.VERTICAL, false));
            // The adapter shares the pages list, so order changes made in the drag handler show up
            // after notifyDataSetChanged.
            adapter = new DragListAdapter(pages, listener);
            dragListView.setAdapter(adapter, false);
            // Rows can only be dragged vertically.
            dragListView.setCanDragHorizontally(false);
            dragListView.setCustomDragItem(null);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
