/*
 * Robolectric tests that drive the settings, page-order, appearance and icon-pack screens opened
 * from MainActivity and check the running bar in the service's window after each change. setUp
 * follows the intent the splash activity starts into MainActivity and keeps both the activity and
 * its controller. Each test starts MainService through startBar before it reads the bar, because
 * bar looks for the window that service added. Screens are opened by clicking a button on main and
 * following the activity it starts. The store's keys and preferences are read back to tie each
 * choice on screen to what it saved.
 */
package com.tools.lgv30.floatingbar;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;

import com.tools.lgv30.floatingbar.activity.MainActivity;
import com.tools.lgv30.floatingbar.activity.SplashActivity;
import com.tools.lgv30.floatingbar.adapter.DragListAdapter;
import com.tools.lgv30.floatingbar.control.ItemInfo;
import com.tools.lgv30.floatingbar.control.Shortcut.Category;
import com.tools.lgv30.floatingbar.customview.Lgv30BarView;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.MainService;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.woxthebox.draglistview.DragListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, page order, Appearance, icon packs and start at boot, each reaching the running bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreensTest {
    private Context context;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Harness.resetStore();
        context = Harness.context();
        // Grants the permissions before the splash screen runs, so it hands off to MainActivity
        // instead of stopping at a permission request.
        Harness.grantPermissions(true, true, true);
        // Uses the intent the splash activity actually started, so MainActivity receives the same
        // extras it gets on a real launch.
        Intent start = shadowOf(Robolectric.buildActivity(SplashActivity.class).setup().get()).getNextStartedActivity();
        mainController = Robolectric.buildActivity(MainActivity.class, start).setup();
        main = mainController.get();
    }

    @Test
    public void settingsReachTheRunningBar() throws Exception {
        startBar();
        Activity settings = open(R.id.button_settings);
        Spinner theme = settings.findViewById(R.id.spTheme);
        // Spinner position 0 is the dark theme and is saved as "DARK". Position 1 is the light
        // theme, which gives the card a different colour.
        theme.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertEquals("DARK", ShortcutCache.getValue(context, "BAR_THEME", ""));
        assertEquals(0xF2212121, card().getColor().getDefaultColor());
        theme.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(0xF2FAFAFA, card().getColor().getDefaultColor());

        SeekBar opacity = settings.findViewById(R.id.opacity);
        // setProgress alone does not run the touch callbacks, so the drag's start and stop are
        // called by hand around it. The card must then keep the light colour with a lower alpha
        // byte.
        SeekBar.OnSeekBarChangeListener finger = shadowOf(opacity).getOnSeekBarChangeListener();
        finger.onStartTrackingTouch(opacity);
        opacity.setProgress(40);
        finger.onStopTrackingTouch(opacity);
        ShadowLooper.idleMainLooper();
        assertEquals(0x66FAFAFA, card().getColor().getDefaultColor());

        // Turning the ornament off must hide what turning it on showed.
        View ornament = settings.findViewById(R.id.chkNoelOrnament);
        ornament.performClick();
        ShadowLooper.idleMainLooper();
        // The first click turns the ornament on, and the second turns it off and must hide it
        // again.
        assertEquals(View.VISIBLE, bar().findViewById(R.id.decorator_icon).getVisibility());
        ornament.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar().findViewById(R.id.decorator_icon).getVisibility());
    }

    @Test
    public void draggingPagesReordersListTabsAndBar() throws Exception {
        // Gives the Apps page a saved app and turns on Music before the bar starts, so the bar has
        // these pages at the start.
        ShortcutCache.saveValue(context, "APPLICATION_0", context.getPackageName());
        ShortcutCache.saveValue(context, "MUSIC_ENABLE", "true");
        startBar();
        assertEquals(Category.APPLICATION, shownPage());
        Activity rearrange = open(R.id.button_rearange_tab);
        // Stops the main activity while the rearrange screen is in front, so that restart later
        // runs the rebuild path.
        mainController.pause().stop();

        RecyclerView pages = ((DragListView) rearrange.findViewById(R.id.rearrange_list_view)).getRecyclerView();
        Harness.drag(row(pages, "Tools").findViewById(R.id.icon_drag), pages.findViewHolderForAdapterPosition(0).itemView);
        // Dragging Tools to the top pushes Apps and Music down one place each, which means the
        // drag crossed two rows.
        assertEquals(Arrays.asList("Tools", "Apps", "Music"), rows(pages).subList(0, 3)); // over two rows
        Harness.drag(row(pages, "Music").findViewById(R.id.icon_drag), pages.findViewHolderForAdapterPosition(0).itemView);
        Harness.settle();
        assertEquals(Arrays.asList("Music", "Tools", "Apps", "Weather"), rows(pages).subList(0, 4));
        // The new order is saved as PAGE_0, PAGE_1 and so on, each holding a category name. The
        // bar already opens on the new first page, MUSIC.
        assertEquals("MUSIC", CommonUtils.getStringPref(context, "PAGE_0", ""));
        assertEquals("TOOL", CommonUtils.getStringPref(context, "PAGE_1", ""));
        assertEquals("APPLICATION", CommonUtils.getStringPref(context, "PAGE_2", ""));
        assertEquals(Category.MUSIC, shownPage());

        rearrange.finish();
        mainController.restart().resume();
        MainActivity rebuilt = Harness.follow(main);
        assertEquals(Arrays.asList("Music", "Tools", "Apps", "Weather", "Contacts", "Links", "Dice", "Recent"), Harness.tabs(rebuilt));
        // The restart must rebuild the activity exactly once. A second started activity here would
        // mean a loop.
        assertNull(shadowOf(rebuilt).getNextStartedActivity()); // rebuilt once, not again

        CommonUtils.putStringPref(context, "PAGE_3", ""); // a page whose PAGE_n is empty is not shown
        MainActivity later = Harness.follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // With PAGE_3 cleared, Weather disappears from the tabs while the other pages keep their
        // order.
        assertEquals(Arrays.asList("Music", "Tools", "Apps", "Contacts", "Links", "Dice", "Recent"), Harness.tabs(later));
    }


    @Test
    public void theme3PickedInAppearanceDecoratesTheBar() throws Exception {
        // Turns on the holiday decorator before the bar starts, so the bar has a decorator image
        // for the theme to change.
        ShortcutCache.saveValue(context, "KEY_HOLIDAY_DECORATOR", "true");
        startBar();
        RecyclerView rows = open(R.id.button_appearance).findViewById(R.id.recycler_view);
        rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.checkTheme).performClick();
        // Clicking the third row saves CUSTOM_THEME as 2, because rows are numbered from zero.
        assertEquals(2, (int) CommonUtils.getIntPref(context, "CUSTOM_THEME", -1));

        ImageView decorator = bar().findViewById(R.id.decorator_icon);
        // Reads a reference pixel straight from the raw theme_3 image, so the bar's decorator can
        // be compared with it.
        int theme3 = BitmapFactory.decodeResource(context.getResources(), R.raw.theme_3).getPixel(48, 24);
        // The image loads in the background, and the earlier theme's load may come first.
        for (int i = 0; i < 30 && centre(decorator.getDrawable()) != theme3; i++) {
            Harness.settle();
        }
        assertEquals(theme3, centre(decorator.getDrawable()));
        // The card's stroke colour is read through reflection from its constant state and must
        // equal CUSTOM_COLOR.
        ColorStateList border = ReflectionHelpers.getField(card().getConstantState(), "mStrokeColors");
        assertEquals((int) CommonUtils.getIntPref(context, "CUSTOM_COLOR", 0), border.getDefaultColor());
    }

    @Test
    public void iconPackIconReplacesAnAppIcon() throws Exception {
        Drawable own = new ColorDrawable(Color.GREEN);
        Drawable packed = new ColorDrawable(Color.MAGENTA);
        Harness.installApp("com.example.clock", "Clock", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        shadowOf(context.getPackageManager()).setApplicationIcon("com.example.clock", own);
        // Registers an app for the launcher-themes action. Its resources below map the clock's
        // component to the drawable "clock", which returns packed.
        Harness.installApp("com.example.pack", "Icons", "org.adw.launcher.THEMES", null);
        ShadowPackageManager.resources.put("com.example.pack", packResources(packed,
                "<resources><item component=\"ComponentInfo{com.example.clock/com.example.clock.Main}\""
                        + " drawable=\"clock\"/></resources>"));
        ShortcutCache.saveValue(context, "APPLICATION_0", "com.example.clock");
        startBar();
        // Before any pack is chosen, the bar uses the very drawable the package manager returns
        // for the clock.
        assertSame(own, appIcon());
        Spinner packs = open(R.id.button_settings).findViewById(R.id.spIconPack);

        // Position 1 is the installed pack and position 0 turns packs off again. Both are checked
        // by identity with assertSame.
        packs.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals("com.example.pack", ShortcutCache.getValue(context, "BAR_ICON_PACK", ""));
        assertSame(packed, appIcon());
        packs.setSelection(0);
        ShadowLooper.idleMainLooper();
        assertSame(own, appIcon());
    }

    @Test
    public void startAtBootStartsTheBarOnlyWhenChecked() throws Exception {
        View atBoot = open(R.id.button_settings).findViewById(R.id.ckStartAtboot);
        ShadowApplication app = shadowOf((Application) context);
        // Clears services started earlier, so the only service read after this is one started by
        // the boot broadcast.
        app.clearStartedServices();
        atBoot.performClick();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // After one click, a boot broadcast starts nothing. After a second click the same
        // broadcast starts MainService, so the two clicks leave opposite states.
        assertNull(app.getNextStartedService());

        atBoot.performClick();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        assertEquals(MainService.class.getName(), app.getNextStartedService().getComponent().getClassName());
    }

    private Activity open(int button) throws Exception {
        main.findViewById(button).performClick();
        // Returns the activity that the click started, which the caller then drives.
        return Harness.follow(main);
    }

    private void startBar() {
        Robolectric.buildService(MainService.class).create().startCommand(0, 1); // as the toolbar switch does
    }

    /** The bar in the window MainService added (not an activity's), as WindowManager holds it now. */
    private Lgv30BarView bar() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        for (View window : ((ShadowWindowManagerImpl) shadowOf(windowManager)).getViews()) {
            // Windows with an android.R.id.content view belong to activities. Skipping them leaves
            // only the service's bar window.
            if (window.findViewById(android.R.id.content) == null && window.findViewById(R.id.lgv30_bar) != null) {
                return window.findViewById(R.id.lgv30_bar);
            }
        }
        // Returns null when no service bar window exists, for example when startBar has not run.
        return null;
    }

    /** The titles the page list shows, top to bottom. */
    private static List<String> rows(RecyclerView pages) {
        List<String> titles = new ArrayList<>();
        // Reads the adapter's items rather than the views, so rows that are off screen are still
        // listed.
        for (ItemInfo page : ((DragListAdapter) pages.getAdapter()).getItemList()) {
            titles.add(page.title);
        }
        return titles;
    }

    private static View row(RecyclerView pages, String title) {
        // The title must be present and its row laid out; otherwise indexOf gives -1 and no view
        // holder is found.
        return pages.findViewHolderForAdapterPosition(rows(pages).indexOf(title)).itemView;
    }

    private GradientDrawable card() {
        // The theme and opacity tests read the colour from this background of the bar's
        // view_shortcut.
        return (GradientDrawable) bar().findViewById(R.id.view_shortcut).getBackground();
    }

    /** The page the bar opens on: the one at the pager's left edge. */
    private Category shownPage() {
        ViewGroup pager = bar().pager;
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page counts as shown when its left edge, after the pager's scroll, sits on the
            // pager's left padding. The page's tag gives its Category.
            if (pager.getChildAt(i).getLeft() - pager.getScrollX() == pager.getPaddingLeft()) {
                return (Category) pager.getChildAt(i).getTag();
            }
        }
        return null;
    }

    private Drawable appIcon() {
        return bar().shortcutsByCategory.get(Category.APPLICATION).get(0).icon;
    }

    private static int centre(Drawable drawable) {
        // Draws the drawable into an 8 by 8 bitmap and samples pixel (4, 4). A null drawable
        // leaves the bitmap transparent, so the result is 0.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            drawable.setBounds(0, 0, 8, 8);
            drawable.draw(new Canvas(bitmap));
        }
        return bitmap.getPixel(4, 4);
    }


    /** An icon pack's resources, as Robolectric hands them out: res/xml/appfilter and its drawable. */
    private Resources packResources(Drawable icon, String appfilter) {
        Resources base = context.getResources();
        // Reuses the app's assets, metrics and configuration, and overrides only the lookups that
        // icon-pack loading makes.
        return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public int getIdentifier(String name, String type, String packageName) {
                // "appfilter" of type xml resolves to 1 and "clock" resolves to 2. Every other
                // name resolves to 0.
                return name.equals("appfilter") && type.equals("xml") ? 1 : name.equals("clock") ? 2 : 0;
            }

            @Override
            public XmlResourceParser getXml(int id) {
                // Ignores id and parses the appfilter text anew on each call, so each caller
                // starts reading from the beginning.
                try {
                    XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                    parser.setInput(new StringReader(appfilter));
                    // Each XmlResourceParser call is looked up on XmlPullParser by name and
                    // parameter types, then run on parser.
                    return (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                            new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> XmlPullParser.class
                                    .getMethod(method.getName(), method.getParameterTypes()).invoke(parser, args));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }

            @Override
            public Drawable getDrawable(int id) {
                // Returns the same icon object for every id, which lets the test check the bar's
                // icon with assertSame.
                return icon;
            }
        };
    }
}
