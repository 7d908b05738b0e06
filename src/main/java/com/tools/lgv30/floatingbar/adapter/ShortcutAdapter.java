/*
 * Backs a draggable grid of shortcut slots, all of one category, and binds each slot's label,
 * icon, background tint and badge from the Shortcut list it holds. Tapping a slot opens a picker
 * chosen by the category: an app list dialog, the system contact picker, a link entry dialog, or a
 * tool chooser. The chosen value is written to ShortcutCache under keys built from the category
 * and the slot's adapter position, copied into the list item, and announced with an ADD broadcast.
 * The badge clears those same keys, resets the item and sends a DEL broadcast. The category comes
 * from the first item at construction, so every slot and cache key in one adapter shares it.
 */
package com.tools.lgv30.floatingbar.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.AppListView;
import com.tools.lgv30.floatingbar.customview.ToolsView;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;
import com.tools.lgv30.floatingbar.util.FaviconFetcher;
import com.tools.lgv30.floatingbar.util.ColorPalette;
import com.woxthebox.draglistview.DragItemAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Items are Shortcut objects held in the base class's mItemList; each view holder edits its item
 * in place rather than replacing it, so the list the caller passed in sees the changes.
 */
public final class ShortcutAdapter extends DragItemAdapter<Shortcut, ShortcutAdapter.ShortcutViewHolder> {

    /**
     * Request code passed to startActivityForResult when opening the contact picker; the hosting
     * Activity sees it in its result callback.
     */
    public final int pickRequestCode = 2015;
    /**
     * Lives on the adapter, not the holder, so the one-second tap filter is shared by every slot:
     * a tap on any slot right after an accepted tap on another one is also ignored.
     */
    long lastClickTime = 0;
    /**
     * Stays null when the constructor gets a null or empty list; then no branch of onItemClicked
     * matches, taps do nothing, and cache keys would start with "null".
     */
    Shortcut.Category category;
    Context context;
    private int itemLayoutId;
    int dragHandleId;
    boolean dragEnabled;
    /**
     * At most one contact receiver is kept; each contact pick unregisters the previous one before
     * storing a new one here.
     */
    BroadcastReceiver contactReceiver;

    /**
     * Stable ids are switched on here, so getUniqueItemId must return a distinct value for every
     * item; dragging starts disabled and every cell uses the grid_item layout.
     */
    public ShortcutAdapter(ArrayList<Shortcut> list, Context ctx) {
        context = ctx;
        itemLayoutId = R.layout.grid_item;
        dragHandleId = R.id.icon_drag;
        dragEnabled = false;
        setHasStableIds(true);
        setItemList(list);
        // The first item's category is taken for the whole adapter; the list is expected to hold
        // one category only.
        if(list!=null && list.size()>0){
            category = list.get(0).category;
        }
    }

    /**
     * Fills a recycled cell from the item at position i: title, icon and badge, tint colour, tint
     * alpha by category, and icon size by category. Every property is set on every call, so a
     * recycled cell keeps nothing from the item it showed before.
     */
    private void bindShortcut(final ShortcutViewHolder shortcutViewHolder, int i) {
        super.onBindViewHolder(shortcutViewHolder, i);

        // title
        String label = mItemList.get(i).label;
        // A null, empty or whitespace-only label falls back to the item_name string; for example "
        // " trims to "" and shows the placeholder name.
        if (label == null || label.trim().equalsIgnoreCase("")) {
            label = shortcutViewHolder.itemView.getContext().getString(R.string.item_name);
        }
        shortcutViewHolder.titleView.setText(label);
        // The Shortcut itself is kept as the cell's tag, so code that only holds the view can
        // reach its item.
        shortcutViewHolder.itemView.setTag(mItemList.get(i));

        // icon
        if (TextUtils.isEmpty(mItemList.get(i).packageName)) {
            // empty, show default add icon.
            Glide.with(context).load(R.drawable.ic_add_shortcut_2).into(shortcutViewHolder.iconView);
            // deleteView doubles as a status badge: an add badge on an empty slot and a remove
            // badge on a filled one. Its click listener clears the slot in both cases.
            Glide.with(context).load(R.drawable.ic_add_shortcut).into(shortcutViewHolder.deleteView);
        } else {
            // not empty, show package icon and DELETE icon.
            Glide.with(context).load("").placeholder(mItemList.get(i).icon).into(shortcutViewHolder.iconView);
            // Glide is given an empty model, so what appears is the placeholder, which is the
            // drawable stored on the item.
            Glide.with(context).load(R.drawable.ic_rounded_remove).into(shortcutViewHolder.deleteView);
        }
        // bg color
        int bgColor = mItemList.get(i).bgColor;
        // Both -1 and 0 mean "no colour" and get shortcut_default_icon_bg. As a result,
        // transparent (0) and opaque white (0xFFFFFFFF, which is -1 as an int) can never be shown
        // as a chosen tint.
        if (bgColor == -1 || bgColor == 0) {
            ((GradientDrawable) shortcutViewHolder.iconLayout.getBackground()).setColor(shortcutViewHolder.iconLayout.getContext().getResources().getColor(R.color.shortcut_default_icon_bg));
        } else {
            ((GradientDrawable) shortcutViewHolder.iconLayout.getBackground()).setColor(bgColor);
        }
        // bg alpha
        if (category == Shortcut.Category.TOOL) {
            // TOOL slots get a fully opaque tint, matching the alpha set when a tool is picked.
            shortcutViewHolder.iconLayout.getBackground().setAlpha(255);
        } else {
            // Every other category uses alpha 100 of 255, roughly 39% opacity, matching what the
            // app and contact pickers set.
            shortcutViewHolder.iconLayout.getBackground().setAlpha(100);
        }

        // icon size (for contact)
        ViewGroup.LayoutParams params = shortcutViewHolder.iconView.getLayoutParams();
        // Contact slots use the setting_cicle_size dimension and all others setting_icon_size;
        // getDimension returns pixels as a float and the cast truncates any fraction.
        if (category == Shortcut.Category.CONTACT) {
            params.width = (int) shortcutViewHolder.iconView.getContext().getResources().getDimension(R.dimen.setting_cicle_size);
            params.height = (int) shortcutViewHolder.iconView.getContext().getResources().getDimension(R.dimen.setting_cicle_size);
        } else {
            params.width = (int) shortcutViewHolder.iconView.getContext().getResources().getDimension(R.dimen.setting_icon_size);
            params.height = (int) shortcutViewHolder.iconView.getContext().getResources().getDimension(R.dimen.setting_icon_size);
        }
        // Setting the params again makes the view request a new layout, so the new size takes
        // effect on a recycled cell.
        shortcutViewHolder.iconView.setLayoutParams(params);
    }

    @Override
    public final ShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the cell itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new ShortcutViewHolder(view);
    }

    @Override
    public final void onBindViewHolder(ShortcutViewHolder holder, int i) {
        bindShortcut(holder, i);
    }

    @Override
    public final long getUniqueItemId(int i) {
        // Each item's order value doubles as its stable id, so two items with the same order would
        // be treated as the same item.
        return mItemList.get(i).order;
    }

    /**
     * Each cell owns its click handling, and every edit it makes is keyed by getAdapterPosition(),
     * read again at the moment the edit runs.
     */
    final class ShortcutViewHolder extends DragItemAdapter.ViewHolder {
        /**
         * Only the application picker sets this field.
         */
        String selectedPackage;
        TextView titleView;
        ImageView iconView;
        ImageView deleteView;
        View iconLayout;

        ShortcutViewHolder(final View view) {
            // dragHandleId and dragEnabled are read from the adapter when the holder is built, so
            // changing them later affects only holders created afterwards.
            super(view, dragHandleId, dragEnabled);
            titleView = (TextView) view
                    .findViewById(R.id.text);
            deleteView = (ImageView) view
                    .findViewById(R.id.icon_delete);
            iconView = (ImageView) view.findViewById(R.id.app_icon);
            // iconLayout is assigned only after this listener is set, but the listener reads it
            // only when clicked, when the constructor has already finished.
            deleteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // All three cache keys for this slot are removed; at position 2 they are
                    // <category>_2, <category>_NAME_2 and <category>_BGCOLOR_2.
                    ShortcutCache.deleteValue(v.getContext(), category + "_" + getAdapterPosition());
                    ShortcutCache.deleteValue(v.getContext(), category + "_NAME_" + getAdapterPosition());
                    ShortcutCache.deleteValue(v.getContext(), category + "_BGCOLOR_" + getAdapterPosition());
                    Glide.with(context).load(R.drawable.ic_add_shortcut_2).into(iconView);
                    Glide.with(context).load(R.drawable.ic_add_shortcut).into(deleteView);
                    titleView.setText(view.getContext().getString(R.string.item_name));
                    ((GradientDrawable) iconLayout.getBackground()).setColor(iconLayout.getContext().getResources().getColor(R.color.shortcut_default_icon_bg));
                    // Update data
                    mItemList.get(getAdapterPosition()).packageName = null;
                    // The item is reset to match the cleared cache, so a later bind shows an empty
                    // slot; bgColor -1 makes bindShortcut use the default tint.
                    mItemList.get(getAdapterPosition()).icon = null;
                    mItemList.get(getAdapterPosition()).label = null;
                    mItemList.get(getAdapterPosition()).bgColor = -1;
                    // Send broadcast
                    Intent intent = new Intent();
                    // Listeners find the cleared slot from the category and position extras.
                    intent.setAction("com.tools.lgv30.floatingbar.DEL");
                    intent.putExtra("category", category);
                    intent.putExtra("position", getAdapterPosition());
                    v.getContext().sendBroadcast(intent);
                }
            });
            iconLayout = view.findViewById(R.id.layout_icon);
        }

        @Override
        public final boolean onItemLongClicked(View view) {
            return true;
        }

        @Override
        public final void onItemClicked(View view) {
            // ignore clicks within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            // The time is recorded only for accepted taps and uses the monotonic elapsedRealtime
            // clock. With a tap accepted at 5000 ms, one at 5600 is dropped (600 < 1000) and one
            // at 6100 is accepted (1100).
            lastClickTime = SystemClock.elapsedRealtime();
            // get Category
            if (category == Shortcut.Category.APPLICATION) {
                //APPLICATION
                final Context context = view.getContext();
                try {
                    // The picker is given the package now stored for this slot, or "" when none is
                    // stored.
                    final AppListView appList = new AppListView(context, ShortcutCache.getValue(context, category + "_" + getAdapterPosition(), ""));
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setView(appList);
                    // All slot updates happen in the dismiss listener and only when appList
                    // reports a change, so dismissing without a choice leaves the slot as it was.
                    builder.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (appList.changed) {
                                        selectedPackage = appList.selectedApp;
                                        PackageManager packageManager = context.getPackageManager();
                                        Drawable pageIcon;
                                        try {
                                            // This throws NameNotFoundException if the selected
                                            // package is not installed; the catch below then skips
                                            // every update and no broadcast is sent.
                                            pageIcon = packageManager.getApplicationIcon(appList.selectedApp);
                                            Glide.with(context).load("").placeholder(pageIcon).into(
                                                    iconView);
                                            ApplicationInfo applicationInfo = null;
                                            try {
                                                applicationInfo = packageManager.getApplicationInfo(appList.selectedApp, 0);
                                            } catch (final PackageManager.NameNotFoundException ignored) {
                                            }
                                            // If the application info lookup failed, the title
                                            // becomes "(unknown)".
                                            final String label = (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)").toString();
                                            // Get background color from package name
                                            int bgColor = CommonUtils.getPackageThemeColor(appList.selectedApp, context);
                                            // A theme colour of -1 or 0 is replaced with the
                                            // default tint, the same rule bindShortcut uses.
                                            if (bgColor == -1 || bgColor == 0) {
                                                bgColor = iconLayout.getContext().getResources().getColor(R.color.shortcut_default_icon_bg);
                                            }
                                            // Icon bg
                                            ((GradientDrawable) iconLayout.getBackground()).setColor(bgColor);
                                            ((GradientDrawable) iconLayout.getBackground()).setAlpha(100);
                                            titleView.setText(label);
                                            deleteView.setImageResource(R.drawable.ic_rounded_remove);
                                            // Update cache
                                            ShortcutCache.saveValue(context, category + "_" + getAdapterPosition(),
                                                    selectedPackage);
                                            ShortcutCache.saveValue(context, category + "_NAME_" + getAdapterPosition(),
                                                    label);
                                            // The cache gets the value getPackageThemeColor
                                            // returns, fetched again here, while the item gets
                                            // bgColor after the fallback. Both render the same,
                                            // because bindShortcut maps -1 and 0 to the default.
                                            ShortcutCache.saveValue(context, category + "_BGCOLOR_" + getAdapterPosition(),
                                                    String.valueOf(CommonUtils.getPackageThemeColor(selectedPackage, context)));
                                            // Update data
                                            mItemList.get(getAdapterPosition()).packageName = selectedPackage;
                                            mItemList.get(getAdapterPosition()).icon = pageIcon;
                                            mItemList.get(getAdapterPosition()).label = label;
                                            mItemList.get(getAdapterPosition()).bgColor = bgColor;
                                            // Send broadcast
                                            Intent intent = new Intent();
                                            // The broadcast goes out only after the cache and the
                                            // item are updated, so listeners that read the cache
                                            // see the new values.
                                            intent.setAction("com.tools.lgv30.floatingbar.ADD");
                                            intent.putExtra("category", category);
                                            intent.putExtra("position", getAdapterPosition());
                                            context.sendBroadcast(intent);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                    // The dialog is handed to appList before it is shown.
                    appList.dialog = builder.create();
                    appList.dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (category == Shortcut.Category.CONTACT) {
                // CONTACT
                final Context context = view.getContext();
                try {
                    // Without READ_CONTACTS the tap only asks for the permission, and the user
                    // must tap again after granting it. The cast requires the view's context to be
                    // an Activity; otherwise the ClassCastException is caught and printed below.
                    if (android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        android.support.v4.app.ActivityCompat.requestPermissions((Activity) context,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                1000);
                    } else {
                        // This picks a phone entry rather than a whole contact.
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        ((Activity) context).startActivityForResult(intent, pickRequestCode);
                        // the picked contact is delivered through this broadcast
                        try { context.unregisterReceiver(contactReceiver); } catch (Exception ex) { }
                        // Unregistering the old receiver first, and ignoring the error when none
                        // is registered, means repeated taps leave exactly one listener, bound to
                        // this holder.
                        contactReceiver = new ContactPickReceiver();
                        // The filter's action must match the broadcast that carries the picked
                        // contact's KEY and NAME extras.
                        itemView.getContext().registerReceiver(contactReceiver, new IntentFilter("com.tools.lgv30.floatingbar.intent.custom"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (category == Shortcut.Category.CHROME) {
                // CHROME LINK
                final Context context = view.getContext();
                // The link dialog works like the other pickers but saves when OK is pressed rather
                // than on dismiss.
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                // Get the layout inflater
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                // Pass null as the parent view because its going in the dialog layout
                View dialogView = inflater.inflate(R.layout.add_link_chrome, null);
                builder.setView(dialogView);
                final TextInputEditText linkInput = (TextInputEditText) dialogView.findViewById(R.id.txtLink);
                final TextInputEditText siteNameInput = (TextInputEditText) dialogView.findViewById(R.id.txtSiteName);
                // Both fields are filled from the cache, so editing a filled slot starts from its
                // saved link and name.
                linkInput.setText(ShortcutCache.getValue(context, category + "_" + getAdapterPosition(), ""));
                siteNameInput.setText(ShortcutCache.getValue(context, category + "_NAME_" + getAdapterPosition(), ""));
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The link is trimmed before it is saved and used, but the site name
                            // is saved exactly as typed.
                            final String link = linkInput.getText().toString().trim();
                            ShortcutCache.saveValue(context, category + "_" + getAdapterPosition(),
                                    link);
                            ShortcutCache.saveValue(context, category + "_NAME_" + getAdapterPosition(),
                                    siteNameInput.getText().toString());
                            // This icon is shown right away; it is replaced later only if a
                            // favicon is fetched and saved.
                            final Drawable pageIcon = CommonUtils.getShortcutIcon(context, category, link);
                            Glide.with(context).load("").placeholder(pageIcon).into(
                                    iconView);
                            titleView.setText(siteNameInput.getText().toString());
                            Glide.with(ShortcutAdapter.this.context).load(R.drawable.ic_rounded_remove).into(deleteView);
                            // Update data
                            mItemList.get(getAdapterPosition()).packageName = link;
                            mItemList.get(getAdapterPosition()).icon = pageIcon;
                            mItemList.get(getAdapterPosition()).label = siteNameInput.getText().toString();
                            // The link slot keeps the default tint, and its BGCOLOR cache key is
                            // left as it was.
                            mItemList.get(getAdapterPosition()).bgColor = -1;
                            // Fetch the site's favicon
                            FaviconFetcher.FetchCallback fetcherCallback = new FaviconFetcher.FetchCallback() {
                                @Override
                                public void onFetched(final Bitmap bitmap) {
                                    // The file name is the category's string form followed by the
                                    // link. For a link "example.com/a" the path is
                                    // <filesDir>/<category>example.com/a, which is why the parent
                                    // directory may have to be created below.
                                    File dst = new File(context.getFilesDir(), category + link);
                                    FaviconFetcher.SaveCallback saveCallback = new FaviconFetcher.SaveCallback() {
                                        @Override
                                        public void onSaved() {
                                            // This runs only after the bitmap is written. It swaps
                                            // in the favicon and announces the change separately
                                            // from the earlier ADD broadcast.
                                            iconView.setImageBitmap(bitmap);
                                            mItemList.get(getAdapterPosition()).icon = new BitmapDrawable(context.getResources(), bitmap);
                                            CommonUtils.sendPageKeyBroadcast(context, category, link);
                                        }
                                    };
                                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                                    try {
                                        // The save task starts only when the target is not a
                                        // directory, any old file is deleted, the parent directory
                                        // exists or can be made, and a new file is created. In
                                        // every other case nothing is saved and the slot keeps the
                                        // icon from getShortcutIcon.
                                        if (dst.isDirectory()) {
                                            new FaviconFetcher.FaviconError("the specified path points to a directory, should be a file").errorCode = 4;
                                        } else if (dst.exists() && !dst.delete()) {
                                            new FaviconFetcher.FaviconError("could not delete existing file, most likely the write permission was denied").errorCode = 3;
                                        } else {
                                            File parent = dst.getParentFile();
                                            if (!parent.exists() && !parent.mkdirs()) {
                                                new FaviconFetcher.FaviconError("could not create parent directory").errorCode = 3;
                                            } else {
                                                try {
                                                    if (dst.createNewFile()) {
                                                        FaviconFetcher.SaveTask saveTask = new FaviconFetcher.SaveTask(dst, bitmap, format, saveCallback);
                                                        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                                    } else {
                                                        new FaviconFetcher.FaviconError("could not create file").errorCode = 3;
                                                    }
                                                } catch (Throwable t) {
                                                    new FaviconFetcher.FaviconError(t).errorCode = -1;
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            };
                            final FaviconFetcher fetcher = new FaviconFetcher(fetcherCallback);
                            // For the link "example.com" this asks for normalizeUrl("example.com")
                            // followed by "/favicon.ico".
                            String faviconUrl = CommonUtils.normalizeUrl(link) + '/' + "favicon.ico";
                            if (!fetcher.fetchedUrls.contains(faviconUrl)) {
                                FaviconFetcher.FetchTask fetchTask = new FaviconFetcher.FetchTask(fetcher, faviconUrl);
                                // The fetch runs on the thread pool, so the ADD broadcast below
                                // goes out before any favicon arrives.
                                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            // Send broadcast
                            Intent intent = new Intent();
                            intent.setAction("com.tools.lgv30.floatingbar.ADD");
                            intent.putExtra("category", category);
                            intent.putExtra("position", getAdapterPosition());
                            context.sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The dialog is closed even if saving threw, because the exception is
                        // caught above.
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // create the dialog, then show it
                builder.create();
                builder.show();
            } else if (category == Shortcut.Category.TOOL) {
                // TOOL
                final Context context = view.getContext();
                try {
                    // The chooser is given the tool id now stored for this slot, or "" when none
                    // is stored.
                    final ToolsView tools = new ToolsView(context, ShortcutCache.getValue(context, category + "_" + getAdapterPosition(), ""));
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);
                    builder.setView(tools);
                    builder.setOnDismissListener(
                            new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    try {
                                        if (tools.changed) {
                                            String functionId = tools.selectedTool;
                                            String label = context.getString(R.string.item_name);
                                            Drawable pageIcon = android.support.v4.content.ContextCompat.getDrawable(context, android.R.drawable.ic_input_add);
                                            int bgColor = -1;
                                            // A null or empty tool id clears the slot: the title
                                            // becomes item_name, the icon ic_input_add and bgColor
                                            // -1. The cache still gets the empty id and "-1", so
                                            // clearing through this dialog overwrites the keys
                                            // instead of removing them.
                                            if (functionId == null || functionId.isEmpty()) {
                                                // Remove case
                                                // Update icon
                                                Glide.with(context).load("").placeholder(pageIcon).into(iconView);
                                                Glide.with(ShortcutAdapter.this.context).load(R.drawable.ic_add_shortcut).into(deleteView);
                                            } else {
                                                // Pick case
                                                label = context.getString(Constants.FUNCTION_LABELS.get(functionId));
                                                pageIcon = CommonUtils.getShortcutIcon(context, category, functionId);
                                                // The tool's tint comes from FUNCTION_COLORS, keyed
                                                // by the same id as its label and icon.
                                                bgColor = Constants.FUNCTION_COLORS.get(functionId);
                                                Glide.with(context).load("").placeholder(pageIcon).into(iconView);
                                                Glide.with(ShortcutAdapter.this.context).load(R.drawable.ic_rounded_remove).into(deleteView);
                                            }
                                            // The title, the tint (opaque, with -1 mapped to the
                                            // default) and the cache are set the same way for both
                                            // clearing and picking.
                                            titleView.setText(label);
                                            // Bg color
                                            ((GradientDrawable) iconLayout.getBackground()).setColor(bgColor == -1 ? iconLayout.getContext().getResources().getColor(R.color.shortcut_default_icon_bg) : bgColor);
                                            ((GradientDrawable) iconLayout.getBackground()).setAlpha(255);
                                            // Update cache
                                            ShortcutCache.saveValue(context, category + "_" + getAdapterPosition(),
                                                    functionId);
                                            ShortcutCache.saveValue(context, category + "_NAME_" + getAdapterPosition(),
                                                    label);
                                            ShortcutCache.saveValue(context, category + "_BGCOLOR_" + getAdapterPosition(),
                                                    String.valueOf(bgColor));
                                            // Update data
                                            mItemList.get(getAdapterPosition()).packageName = functionId;
                                            mItemList.get(getAdapterPosition()).icon = pageIcon;
                                            mItemList.get(getAdapterPosition()).label = label;
                                            mItemList.get(getAdapterPosition()).bgColor = bgColor;
                                            // Send broadcast
                                            Intent intent = new Intent();
                                            intent.setAction("com.tools.lgv30.floatingbar.ADD");
                                            intent.putExtra("category", category);
                                            intent.putExtra("position", getAdapterPosition());
                                            context.sendBroadcast(intent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    tools.dialog = builder.create();
                    tools.dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Because this is an inner class of the holder, the picked contact is written into the
         * slot that opened the picker, at that holder's current adapter position.
         */
        public final class ContactPickReceiver extends BroadcastReceiver {

            @Override
            public final void onReceive(Context context, Intent intent) {
                // This repeats the filter's action check, ignoring case.
                if (intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.intent.custom")) {
                    String key = intent.getExtras().getString("KEY");
                    String name = intent.getExtras().getString("NAME");
                    ShortcutCache.saveValue(context, Shortcut.Category.CONTACT
                            + "_" + getAdapterPosition(), key);
                    ShortcutCache.saveValue(context, Shortcut.Category.CONTACT
                            + "_NAME_" + getAdapterPosition(), name);
                    // The tint comes from the contact's name through ACCENT_PALETTE and is stored
                    // as a decimal string under the BGCOLOR key.
                    int bgColor = ColorPalette.ACCENT_PALETTE.colorFor(name);
                    ((GradientDrawable) iconLayout.getBackground()).setColor(bgColor);
                    ((GradientDrawable) iconLayout.getBackground()).setAlpha(100);
                    ShortcutCache.saveValue(context, Shortcut.Category.CONTACT
                            + "_BGCOLOR_" + getAdapterPosition(), String.valueOf(bgColor));
                    // getPageIcon takes only the category and position, not the key, so it is
                    // called after the saves above.
                    Drawable pageIcon = CommonUtils.getPageIcon(context, Shortcut.Category.CONTACT, getAdapterPosition());
                    titleView.setText(name);
                    Glide.with(ShortcutAdapter.this.context).load(R.drawable.ic_rounded_remove).into(deleteView);
                    // With no icon found, the cell keeps whatever image it already showed.
                    if (pageIcon != null) {
                        Glide.with(context).load("").placeholder(pageIcon).into(iconView);
                    }
                    try {
                        // The receiver removes itself after the first pick, so a later broadcast
                        // cannot overwrite this slot.
                        context.unregisterReceiver(contactReceiver);
                    } catch (Exception ex) {
                    }
                    // Update data
                    mItemList.get(getAdapterPosition()).packageName = key;
                    mItemList.get(getAdapterPosition()).icon = pageIcon;
                    mItemList.get(getAdapterPosition()).label = name;
                    mItemList.get(getAdapterPosition()).bgColor = bgColor;
                    // Send broadcast
                    Intent intent1 = new Intent();
                    intent1.setAction("com.tools.lgv30.floatingbar.ADD");
                    // In this path the category field is always CONTACT, because the receiver is
                    // registered only from the CONTACT branch.
                    intent1.putExtra("category", category);
                    intent1.putExtra("position", getAdapterPosition());
                    context.sendBroadcast(intent1);
                }
            }
        }
    }
}
