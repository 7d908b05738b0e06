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
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.design.widget.TextInputEditText;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.e_2;
import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.customview.AppListView;
import com.tools.lgv30.floatingbar.customview.ToolsView;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;
import com.tools.lgv30.floatingbar.util.FaviconFetcher;
import com.tools.lgv30.floatingbar.util.ColorUtils;
import com.woxthebox.draglistview.c;

import java.io.File;
import java.util.ArrayList;

public final class ShortcutAdapter extends c<Shortcut, ShortcutAdapter.ShortcutViewHolder> {

    public final int pickRequestCode = 2015;
    long lastClickTime = 0;
    Shortcut.Category category;
    Context context;
    private int itemLayoutId;
    int dragHandleId;
    boolean dragEnabled;

    public ShortcutAdapter(ArrayList<Shortcut> list, Context ctx) {
        context = ctx;
        itemLayoutId = R.layout.grid_item;
        dragHandleId = R.id.icon_drag;
        dragEnabled = false;
        a();
        a(list);
        if(list!=null && list.size()>0){
            category = list.get(0).category;
        }
    }

    private void bindShortcut(final ShortcutViewHolder shortcutViewHolder, int i) {
        super.a(shortcutViewHolder, i);

        // title
        String label = l.get(i).label;
        if (label == null || label.trim().equalsIgnoreCase("")) {
            label = shortcutViewHolder.a.getContext().getString(R.string.item_name);
        }
        shortcutViewHolder.titleView.setText(label);
        shortcutViewHolder.a.setTag(l.get(i));

        // 2. DATA
        // icon
        if (l.get(i).icon == null) {
            // empty, show default add icon.
            e_2.b(context).a(R.drawable.ic_add_shortcut_2).a(shortcutViewHolder.iconView);
            e_2.b(context).a(R.drawable.ic_add_shortcut).a(shortcutViewHolder.deleteView);
        } else {
            // not empty, show package icon and DELETE icon.
            e_2.b(context).a("").a(l.get(i).icon).a(shortcutViewHolder.iconView);
            e_2.b(context).a(R.drawable.ic_rounded_remove).a(shortcutViewHolder.deleteView);
        }
        // bg color
        int bgColor = l.get(i).iconResId;
        if (bgColor == -1 || bgColor == 0) {
            ((GradientDrawable) shortcutViewHolder.iconLayout.getBackground()).setColor(shortcutViewHolder.iconLayout.getContext().getResources().getColor(R.color.shortcut_default_icon_bg));
        } else {
            ((GradientDrawable) shortcutViewHolder.iconLayout.getBackground()).setColor(bgColor);
        }
        // bg alpha
        if (category == Shortcut.Category.TOOL) {
            shortcutViewHolder.iconLayout.getBackground().setAlpha(255);
        } else {
            shortcutViewHolder.iconLayout.getBackground().setAlpha(100);
        }

        // icon size (for contact)
        ViewGroup.LayoutParams params = shortcutViewHolder.iconView.getLayoutParams();
        if (category == Shortcut.Category.CONTACT) {
            params.width = (int) shortcutViewHolder.iconView.getContext().getResources().getDimension(R.dimen.setting_cicle_size);
            params.height = (int) shortcutViewHolder.iconView.getContext().getResources().getDimension(R.dimen.setting_cicle_size);
        } else {
            params.width = (int) shortcutViewHolder.iconView.getContext().getResources().getDimension(R.dimen.setting_icon_size);
            params.height = (int) shortcutViewHolder.iconView.getContext().getResources().getDimension(R.dimen.setting_icon_size);
        }
        shortcutViewHolder.iconView.setLayoutParams(params);
    }

    @Override
    public final RecyclerView.v a(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutId, parent, false);
        return new ShortcutViewHolder(view);
    }

    @Override
    public final void a(RecyclerView.v holder, int position) {
        bindShortcut((ShortcutViewHolder) holder, position);
    }

    @Override
    public final void a(c.b holder, int i) {
        bindShortcut((ShortcutViewHolder) holder, i);
    }

    @Override
    public final long b(int i) {
        return l.get(i).order;
    }

    final class ShortcutViewHolder extends c.b {
        String selectedPackage;
        TextView titleView;
        ImageView iconView;
        ImageView deleteView;
        View iconLayout;
        BroadcastReceiver contactReceiver;

        ShortcutViewHolder(final View parent) {
            super(parent, dragHandleId, dragEnabled);
            titleView = (TextView) parent
                    .findViewById(R.id.text);
            deleteView = (ImageView) parent
                    .findViewById(R.id.icon_delete);
            iconView = (ImageView) parent.findViewById(R.id.app_icon);
            deleteView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View in) {
                    ShortcutCache.deleteValue(in.getContext(), category + "_" + c());
                    ShortcutCache.deleteValue(in.getContext(), category + "_NAME_" + c());
                    ShortcutCache.deleteValue(in.getContext(), category + "_BGCOLOR_" + c());
                    e_2.b(context).a(R.drawable.ic_add_shortcut_2).a(iconView);
                    e_2.b(context).a(R.drawable.ic_add_shortcut).a(deleteView);
                    titleView.setText(parent.getContext().getString(R.string.item_name));
                    ((GradientDrawable) iconLayout.getBackground()).setColor(iconLayout.getContext().getResources().getColor(R.color.shortcut_default_icon_bg));
                    // Update data
                    l.get(c()).packageName = null;
                    l.get(c()).icon = null;
                    l.get(c()).label = null;
                    l.get(c()).iconResId = -1;
                    // 5. Send broadcast
                    Intent intent = new Intent();
                    intent.setAction("com.tools.lgv30.floatingbar.DEL");
                    intent.putExtra("category", category);
                    intent.putExtra("position", c());
                    in.getContext().sendBroadcast(intent);
                }
            });
            iconLayout = parent.findViewById(R.id.layout_icon);
        }

        @Override
        public final boolean u() {
            return true;
        }

        @Override
        public final void a(View view) {
            // ignore clicks within a second of the previous one
            if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            // get Category
            if (category == Shortcut.Category.APPLICATION) {
                //APPLICATION
                final Context context = view.getContext();
                try {
                    final AppListView appList = new AppListView(context, ShortcutCache.getValue(context, category + "_" + c(), ""));
                    android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(context);
                    builder.a(appList);
                    builder.a(
                            new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    if (appList.changed) {
                                        selectedPackage = appList.selectedApp;
                                        PackageManager packageManager = context.getPackageManager();
                                        Drawable pageIcon;
                                        try {
                                            pageIcon = packageManager.getApplicationIcon(appList.selectedApp);
                                            e_2.b(context).a("").a(pageIcon).a(
                                                    iconView);
                                            ApplicationInfo applicationInfo = null;
                                            try {
                                                applicationInfo = packageManager.getApplicationInfo(appList.selectedApp, 0);
                                            } catch (final PackageManager.NameNotFoundException ignored) {
                                            }
                                            final String label = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
                                            // Get background color from package name
                                            int bgColor = CommonUtils.getPackageThemeColor(appList.selectedApp, context);
                                            if (bgColor == -1 || bgColor == 0) {
                                                bgColor = iconLayout.getContext().getResources().getColor(R.color.shortcut_default_icon_bg);
                                            }
                                            // Icon bg
                                            ((GradientDrawable) iconLayout.getBackground()).setColor(bgColor);
                                            ((GradientDrawable) iconLayout.getBackground()).setAlpha(100);
                                            titleView.setText(label);
                                            deleteView.setImageResource(R.drawable.ic_rounded_remove);
                                            // 3. Update cache
                                            ShortcutCache.saveValue(context, category + "_" + c(),
                                                    selectedPackage);
                                            ShortcutCache.saveValue(context, category + "_NAME_" + c(),
                                                    label);
                                            ShortcutCache.saveValue(context, category + "_BGCOLOR_" + c(),
                                                    String.valueOf(CommonUtils.getPackageThemeColor(selectedPackage, context)));
                                            // Update data
                                            l.get(c()).packageName = selectedPackage;
                                            l.get(c()).icon = pageIcon;
                                            l.get(c()).label = label;
                                            l.get(c()).iconResId = bgColor;
                                            // 5. Send broadcast
                                            Intent intent = new Intent();
                                            intent.setAction("com.tools.lgv30.floatingbar.ADD");
                                            intent.putExtra("category", category);
                                            intent.putExtra("position", c());
                                            context.sendBroadcast(intent);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                    appList.dialog = builder.b();
                    appList.dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (category == Shortcut.Category.CONTACT) {
                // CONTACT
                final Context context = view.getContext();
                try {
                    if (android.support.v4.b.a_2.a(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                        // Permission is not granted
                        android.support.v4.a.a_2.a((Activity) context,
                                new String[]{Manifest.permission.READ_CONTACTS},
                                1000);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
                        ((Activity) context).startActivityForResult(intent, pickRequestCode);
                        // the picked contact is delivered through this broadcast
                        contactReceiver = new ContactPickReceiver();
                        a.getContext().registerReceiver(contactReceiver, new IntentFilter("com.tools.lgv30.floatingbar.intent.custom"));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (category == Shortcut.Category.CHROME) {
                // CHROME LINK
                final Context context = view.getContext();
                android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(context);
                // Get the layout inflater
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                // Pass null as the parent view because its going in the dialog layout
                View dialogView = inflater.inflate(R.layout.add_link_chrome, null);
                builder.a(dialogView);
                final TextInputEditText linkInput = (TextInputEditText) dialogView.findViewById(R.id.txtLink);
                final TextInputEditText siteNameInput = (TextInputEditText) dialogView.findViewById(R.id.txtSiteName);
                linkInput.setText(ShortcutCache.getValue(context, category + "_" + c(), ""));
                siteNameInput.setText(ShortcutCache.getValue(context, category + "_NAME_" + c(), ""));
                builder.a(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            final String link = linkInput.getText().toString().trim();
                            ShortcutCache.saveValue(context, category + "_" + c(),
                                    link);
                            ShortcutCache.saveValue(context, category + "_NAME_" + c(),
                                    siteNameInput.getText().toString());
                            final Drawable pageIcon = CommonUtils.getShortcutIcon(context, category, link);
                            e_2.b(context).a("").a(pageIcon).a(
                                    iconView);
                            titleView.setText(siteNameInput.getText().toString());
                            e_2.b(ShortcutAdapter.this.context).a(R.drawable.ic_rounded_remove).a(deleteView);
                            // Update data
                            l.get(c()).packageName = link;
                            l.get(c()).icon = null;
                            l.get(c()).label = siteNameInput.getText().toString();
                            l.get(c()).iconResId = -1;
                            // Fetch the site's favicon
                            FaviconFetcher.FetchCallback fetcherCallback = new FaviconFetcher.FetchCallback() {
                                @Override
                                public void onFetched(final Bitmap bitmap) {
                                    File dst = new File(context.getFilesDir(), category + link);
                                    FaviconFetcher.SaveCallback saveCallback = new FaviconFetcher.SaveCallback() {
                                        @Override
                                        public void onSaved() {
                                            iconView.setImageBitmap(bitmap);
                                            CommonUtils.saveIconBitmap(context, category, link);
                                        }
                                    };
                                    Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
                                    try {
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
                            String faviconUrl = CommonUtils.normalizeUrl(link) + '/' + "favicon.ico";
                            if (!fetcher.fetchedUrls.contains(faviconUrl)) {
                                FaviconFetcher.FetchTask fetchTask = new FaviconFetcher.FetchTask(fetcher, faviconUrl);
                                fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }
                            // 5. Send broadcast
                            Intent intent = new Intent();
                            intent.setAction("com.tools.lgv30.floatingbar.ADD");
                            intent.putExtra("category", category);
                            intent.putExtra("position", c());
                            context.sendBroadcast(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });
                builder.b(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // create the dialog, then show it
                builder.b();
                builder.c();
            } else if (category == Shortcut.Category.TOOL) {
                // TOOL
                final Context context = view.getContext();
                try {
                    final ToolsView tools = new ToolsView(context, ShortcutCache.getValue(context, category + "_" + c(), ""));
                    android.support.v7.app.b.a_2 builder = new android.support.v7.app.b.a_2(context);
                    builder.a(tools);
                    builder.a(
                            new DialogInterface.OnDismissListener() {

                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    try {
                                        if (tools.changed) {
                                            String functionId = tools.selectedTool;
                                            String label = context.getString(R.string.item_name);
                                            Drawable pageIcon = android.support.v4.b.a_2.a(context, android.R.drawable.ic_input_add);
                                            int bgColor = -1;
                                            if (functionId == null || functionId.isEmpty()) {
                                                // Remove case
                                                // Update icon
                                                e_2.b(context).a("").a(pageIcon).a(iconView);
                                                e_2.b(ShortcutAdapter.this.context).a(R.drawable.ic_add_shortcut).a(deleteView);
                                            } else {
                                                // Pick case
                                                label = context.getString(Constants.FUNCTION_LABELS.get(functionId));
                                                pageIcon = CommonUtils.getShortcutIcon(context, category, functionId);
                                                bgColor = Constants.FUNCTION_COLORS.get(functionId);
                                                e_2.b(context).a("").a(pageIcon).a(iconView);
                                                e_2.b(ShortcutAdapter.this.context).a(R.drawable.ic_rounded_remove).a(deleteView);
                                            }
                                            titleView.setText(label);
                                            // Bg color
                                            ((GradientDrawable) iconLayout.getBackground()).setColor(bgColor);
                                            ((GradientDrawable) iconLayout.getBackground()).setAlpha(255);
                                            // 3. Update cache
                                            ShortcutCache.saveValue(context, category + "_" + c(),
                                                    functionId);
                                            ShortcutCache.saveValue(context, category + "_NAME_" + c(),
                                                    label);
                                            ShortcutCache.saveValue(context, category + "_BGCOLOR_" + c(),
                                                    String.valueOf(bgColor));
                                            // Update data
                                            l.get(c()).packageName = functionId;
                                            l.get(c()).icon = pageIcon;
                                            l.get(c()).label = label;
                                            l.get(c()).iconResId = bgColor;
                                            // 5. Send broadcast
                                            Intent intent = new Intent();
                                            intent.setAction("com.tools.lgv30.floatingbar.ADD");
                                            intent.putExtra("category", category);
                                            intent.putExtra("position", c());
                                            context.sendBroadcast(intent);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                    tools.dialog = builder.b();
                    tools.dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        public final class ContactPickReceiver extends BroadcastReceiver {

            @Override
            public final void onReceive(Context context, Intent intent) {
                if (intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.intent.custom")) {
                    String key = intent.getExtras().getString("KEY");
                    String name = intent.getExtras().getString("NAME");
                    ShortcutCache.saveValue(context, Shortcut.Category.CONTACT
                            + "_" + c(), key);
                    ShortcutCache.saveValue(context, Shortcut.Category.CONTACT
                            + "_NAME_" + c(), name);
                    int bgColor = ColorUtils.colorForName(name);
                    ((GradientDrawable) iconLayout.getBackground()).setColor(bgColor);
                    ((GradientDrawable) iconLayout.getBackground()).setAlpha(100);
                    ShortcutCache.saveValue(context, Shortcut.Category.CONTACT
                            + "_BGCOLOR_" + c(), String.valueOf(bgColor));
                    Drawable pageIcon = CommonUtils.getPageIcon(context, Shortcut.Category.CONTACT, c());
                    titleView.setText(name);
                    e_2.b(ShortcutAdapter.this.context).a(R.drawable.ic_rounded_remove).a(deleteView);
                    if (pageIcon != null) {
                        e_2.b(context).a("").a(pageIcon).a(iconView);
                    }
                    try {
                        context.unregisterReceiver(contactReceiver);
                    } catch (Exception ex) {
                    }
                    // Update data
                    l.get(c()).packageName = key;
                    l.get(c()).icon = pageIcon;
                    l.get(c()).label = name;
                    l.get(c()).iconResId = -1;
                    // 5. Send broadcast
                    Intent intent1 = new Intent();
                    intent1.setAction("com.tools.lgv30.floatingbar.ADD");
                    intent1.putExtra("category", category);
                    intent1.putExtra("position", c());
                    context.sendBroadcast(intent1);
                }
            }
        }
    }
}
