/*
 * getIconPacks asks the PackageManager for activities that answer the two theme actions in
 * ICON_PACK_ACTIONS and makes one IconPackLoader per package. A loader's load reads the pack's
 * appfilter into cache and keeps the pack's Resources. loadIcon then uses those Resources to look
 * up drawables by name. Loaders are inner instances that use the helper's context, so that field
 * must be set before either method runs.
 */
package com.tools.lgv30.floatingbar.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the installed launcher icon packs and reads their appfilter mapping. The context must be
 * set before any other call.
 */
public class IconPackHelper {

    private static final String[] ICON_PACK_ACTIONS = {"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme"};

    public Context context;

    /**
     * One loader per package that answers one of the icon pack actions, keyed by package name.
     * The loaders are not loaded yet.
     */
    public HashMap<String, IconPackLoader> getIconPacks() {
        HashMap<String, IconPackLoader> iconPacks = new HashMap<>();
        PackageManager pm = context.getPackageManager();
        for (String action : ICON_PACK_ACTIONS) {
            // Flags 0 returns every matching activity, including ones without CATEGORY_DEFAULT.
            List<ResolveInfo> infos = pm.queryIntentActivities(new Intent(action), 0);
            for (ResolveInfo info : infos) {
                String packageName = info.activityInfo.packageName;
                // A package that answers both actions, or has several matching activities, keeps
                // its first loader.
                if (!iconPacks.containsKey(packageName)) {
                    IconPackLoader loader = new IconPackLoader();
                    loader.packageName = packageName;
                    iconPacks.put(packageName, loader);
                }
            }
        }
        return iconPacks;
    }

    public class IconPackLoader {
        public String packageName;
        public boolean loaded = false;
        /**
         * ComponentName.toString() of an app, "ComponentInfo{pkg/cls}", to the pack's drawable name.
         */
        public Map<String, String> cache = new HashMap<>();
        public Resources resources;

        /**
         * Reads the pack's appfilter from res/xml, or else from its assets, into cache. loaded
         * stays false when the pack cannot be read.
         */
        public void load() {
            try {
                // This throws when the package is gone, and the catch then leaves loaded false.
                resources = context.getPackageManager().getResourcesForApplication(packageName);
                XmlPullParser parser;
                // getIdentifier gives 0 when res/xml has no appfilter, which sends the read to
                // assets/appfilter.xml; a missing asset throws and ends the load.
                int appfilterId = resources.getIdentifier("appfilter", "xml", packageName);
                if (appfilterId > 0) {
                    parser = resources.getXml(appfilterId);
                } else {
                    InputStream appfilterStream = resources.getAssets().open("appfilter.xml");
                    parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(appfilterStream, "utf-8");
                }

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Only item tags carrying both component and drawable are kept, and a later
                    // item with the same component replaces the earlier drawable. Example: <item
                    // component="ComponentInfo{com.a/com.a.Main}" drawable="a_main"/> maps that
                    // key to "a_main".
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                        String component = parser.getAttributeValue(null, "component");
                        String drawable = parser.getAttributeValue(null, "drawable");
                        if (component != null && drawable != null) {
                            cache.put(component, drawable);
                        }
                    }
                    eventType = parser.next();
                }
                // Set only after the whole file is parsed; an error midway leaves loaded false,
                // though cache keeps the entries read so far.
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The pack's drawable of that name, or null when the pack has none.
         */
        public Drawable loadIcon(String drawableName) {
            // resources is set by load, so call this only after load got past
            // getResourcesForApplication; a name the pack lacks gives id 0 and null.
            int id = resources.getIdentifier(drawableName, "drawable", packageName);
            if (id > 0) {
                return resources.getDrawable(id);
            }
            return null;
        }
    }
}
