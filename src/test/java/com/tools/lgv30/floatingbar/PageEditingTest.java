/*
 * Robolectric tests that edit one page of shortcut slots in MainActivity and check that each
 * change reaches the stored keys, the page's preview bar and the bar in the window MainService
 * adds. open builds a fresh activity and starts the service, then returns the page fragment for a
 * category. It also stores the activity in main, which pick and started read, so open must run
 * before them. Every shortcut is checked from three sides: store reads the saved keys, shown reads
 * the slot titles and both bars' labels, and started reads the intent a bar icon fired. A fake
 * contacts provider and local HTTP servers stand in for the contact picker's data and the favicon
 * hosts.
 */
package com.tools.lgv30.floatingbar;

import android.app.Activity;
import android.content.*;
import android.content.pm.*;
import android.database.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.Uri;
import android.os.*;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.*;
import android.widget.*;

import com.amulyakhare.textdrawable.TextDrawable;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.sun.net.httpserver.HttpServer;
import com.tools.lgv30.floatingbar.activity.MainActivity;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.control.Shortcut.Category;
import com.tools.lgv30.floatingbar.customview.Lgv30BarView;
import com.tools.lgv30.floatingbar.fragment.BaseBarFragment;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.service.MainService;
import com.woxthebox.draglistview.DragListView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.stream.IntStream;

import static com.tools.lgv30.floatingbar.control.Shortcut.Category.*;
import static java.util.stream.Collectors.joining;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PageEditingTest {
    /** Phone row or number ending in 1: Alice 555-0101 (contact 1), else Bob 555-0202 (contact 2). */
    public static class Contacts extends ContentProvider {
        /**
         * Only paths under data/phones or phone_lookup get a row. The path's last character picks
         * the person, so "/data/phones/1" gives Alice and "/data/phones/2" gives Bob. Any other
         * URI returns the cursor with its three columns and no rows.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "data1", "display_name"});
            if (uri.getPath().matches("/(data/phones|phone_lookup)/.*")) {
                c.addRow(uri.getPath().endsWith("1") ? new Object[]{1, "555-0101", "Alice"} : new Object[]{2, "555-0202", "Bob"});
            }
            return c;
        }
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private final Context context = Harness.context();
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Clears the stored slots before each test, so keys saved by one test cannot reach another
        // test's pages or bars.
        Harness.resetStore();
        Harness.installApp("ex.maps", "Maps", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        Harness.installApp("ex.notes", "Notes", Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
    }

    @Test
    public void appPickedForSlotReachesBothBarsAndLaunches() throws Exception {
        // An app whose label is styled text, not a plain String
        SpannableString styled = new SpannableString("Maps");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        // Installs "ex.maps" again over the entry from setUp, this time with a spanned label, so
        // the search and the slot label must handle a CharSequence that is not a String.
        Harness.installApp("ex.maps", styled, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        BaseBarFragment page = open(0, APPLICATION);
        tap(page, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((SearchView) dialog.findViewById(R.id.box_search)).setQuery("ma", false);
        RecyclerView apps = dialog.findViewById(R.id.recyclerView);
        Harness.settle();
        // The query "ma" must match Maps and not Notes, which leaves exactly one row to click.
        assertEquals(1, apps.getAdapter().getItemCount());
        apps.getChildAt(0).performClick();
        Harness.settle();

        // The slot title, the preview bar and the service's bar must all show Maps. Slot 1 is read
        // because the adapter holds a row past the filled slot 0.
        assertEquals("Maps | Maps | Maps", shown(page, 1));
        serviceBar().findViewWithTag("icon0").performClick();
        assertEquals("ex.maps", started().getComponent().getPackageName());
    }

    @Test
    public void dragKeepsSlotKeysTogetherThenDeleteAndPageSwitchReachBothBars() throws Exception {
        String[] apps = {"maps", "notes", "clock"};
        for (int i = 0; i < 3; i++) {
            // Seeds three filled slots, each with its package, name and colour key. The colours
            // are 100, 101 and 102, so the test can tell whether all three keys move together.
            ShortcutCache.saveValue(context, "APPLICATION_" + i, "ex." + apps[i]);
            ShortcutCache.saveValue(context, "APPLICATION_NAME_" + i, apps[i]);
            ShortcutCache.saveValue(context, "APPLICATION_BGCOLOR_" + i, String.valueOf(100 + i));
        }
        BaseBarFragment page = open(0, APPLICATION);
        Harness.drag(slot(page, 0).findViewById(R.id.icon_drag), slot(page, 2));
        // Dragging slot 0 onto slot 2 rotates the slots rather than swapping them. maps ends last
        // and notes and clock move up, and each keeps its own name and colour.
        assertEquals("ex.notes/notes/101 ex.clock/clock/102 ex.maps/maps/100", store(APPLICATION, 3));
        assertEquals("notes clock maps | notes clock maps | notes clock maps", shown(page, 3));

        slot(page, 0).findViewById(R.id.icon_delete).performClick();
        Harness.settle();
        // Deleting slot 0 leaves its title showing the placeholder "Item". Both bars drop the
        // empty slot, so they list only clock and maps.
        String left = "Item clock maps | clock maps | clock maps";
        // An empty slot reads as "//" because value returns "" for each of its three missing keys.
        assertEquals("// ex.clock/clock/102", store(APPLICATION, 2));
        assertEquals(left, shown(page, 3));

        CompoundButton enable = page.getView().findViewById(R.id.enable);
        enable.setChecked(false);
        Harness.settle();
        assertEquals("false", value("APPLICATION_ENABLE"));
        // While the page is disabled, the service's bar keeps no shortcut list for APPLICATION at
        // all.
        assertFalse(serviceBar().shortcutsByCategory.containsKey(APPLICATION));
        enable.setChecked(true);
        Harness.settle();
        assertEquals(left, shown(page, 3));
        // Forcing a redraw after re-enabling must rebuild the same labels from the store, not from
        // what the views held before.
        context.sendBroadcast(new Intent("com.tools.lgv30.floatingbar.REDRAW_BAR"));
        Harness.settle();
        assertEquals(left, shown(page, 3));
    }

    @Test
    public void pickedContactBecomesAvatarSlotThatOpensOrDials() throws Exception {
        // Registers the fake provider under the contacts authority, so the phone URI returned by
        // the picker resolves to Alice or Bob.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        BaseBarFragment page = open(4, CONTACT);
        CompoundButton enable = page.getView().findViewById(R.id.enable);
        enable.setChecked(true);
        // The switch stays off until the contacts permission is granted. Only the permission
        // result below turns CONTACT_ENABLE on.
        assertFalse(enable.isChecked());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(asked.requestedPermissions);
        // Answers the request with the codes and permissions the activity asked for, and supplies
        // two granted results.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Takes this entry off the queue, so that pick's next getNextStartedActivityForResult
        // returns the contact picker rather than the permission screen.
        shadowOf(main).getNextStartedActivityForResult(); // the permission screen
        assertEquals("true", value("CONTACT_ENABLE"));

        pick(page, 0, "1");
        // A cancelled pick leaves slot 1 empty. The store then shows "//" in the middle, while the
        // bars hold only Alice and Bob.
        pick(page, 1, null);
        pick(page, 2, "2");
        // The avatar colours are chosen by the app, so they are read back from the store rather
        // than written into the expected text.
        String alice = value("CONTACT_BGCOLOR_0");
        String bob = value("CONTACT_BGCOLOR_2");
        assertEquals("555-0101/Alice/" + alice + " // 555-0202/Bob/" + bob, store(CONTACT, 3));
        // Index 1 of the service bar's list is Bob in slot 2, because the bar skips the empty slot
        // 1.
        TextDrawable avatar = (TextDrawable) serviceBar().shortcutsByCategory.get(CONTACT).get(1).icon;
        assertEquals(Integer.parseInt(bob), avatar.getPaint().getColor());

        serviceBar().findViewWithTag("icon0").performClick();
        assertEquals("content://com.android.contacts/contacts/1", started().getDataString());
        ((CompoundButton) page.getView().findViewById(R.id.chkOpenContactDetail)).setChecked(true);
        serviceBar().findViewWithTag("icon2").performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL + " 555-0202", call.getAction() + " " + call.getData().getSchemeSpecificPart());

        Harness.drag(slot(page, 2).findViewById(R.id.icon_drag), slot(page, 0));
        // Dragging slot 2 to the top puts Bob first, with Alice at 1 and the empty slot at 2. Only
        // slot 0's keys are checked in the store.
        assertEquals("555-0202/Bob/" + bob, store(CONTACT, 1));
        assertEquals("Bob Alice Item | Bob Alice | Bob Alice", shown(page, 3));
    }

    @Test
    public void linkGetsFaviconFromItsOwnHostAndPort() throws Exception {
        Bitmap icon = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        icon.eraseColor(Color.MAGENTA);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        icon.compress(Bitmap.CompressFormat.PNG, 100, png);
        List<String> asked = new ArrayList<>();
        // Each server binds port 0, so the system picks a free port. The links then name two
        // distinct ports on the same host.
        HttpServer[] servers = new HttpServer[2]; // only the first has a favicon
        for (int i = 0; i < 2; i++) {
            boolean hasIcon = i == 0;
            servers[i] = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // Every request path is recorded in asked. Only server 0 answers /favicon.ico with the
            // PNG, and every other request gets 404 with no body.
            servers[i].createContext("/", exchange -> {
                asked.add(exchange.getRequestURI().getPath());
                boolean found = hasIcon && exchange.getRequestURI().getPath().equals("/favicon.ico");
                exchange.sendResponseHeaders(found ? 200 : 404, found ? png.size() : -1);
                if (found) png.writeTo(exchange.getResponseBody());
                exchange.close();
            });
            servers[i].start();
        }
        try {
            BaseBarFragment page = open(5, CHROME);
            ((CompoundButton) page.getView().findViewById(R.id.enable)).setChecked(true);
            String link = "http://127.0.0.1:" + servers[0].getAddress().getPort() + "/news";
            addLink(page, 0, link);
            // This link has no scheme, so the app must add one itself before it asks this host and
            // port for a favicon.
            addLink(page, 1, "127.0.0.1:" + servers[1].getAddress().getPort() + "/blog");

            // Exactly one favicon request reached each server. This shows each link is fetched
            // from its own host and port, and no other path was requested.
            assertEquals("[/favicon.ico, /favicon.ico]", asked.toString());
            // The downloaded icon is saved under the files directory at "/CHROME" followed by the
            // full link, and it decodes to the magenta test image.
            assertEquals(Color.MAGENTA, BitmapFactory.decodeFile(context.getFilesDir() + "/CHROME" + link).getPixel(8, 8));
            List<Shortcut> links = serviceBar().shortcutsByCategory.get(CHROME);
            assertEquals(Color.MAGENTA, ((BitmapDrawable) links.get(0).icon).getBitmap().getPixel(8, 8));
            // The link whose server returned 404 gets no icon in the bar.
            assertNull(links.get(1).icon);
            ((RecyclerView) slot(page, 0).getParent()).getAdapter().notifyDataSetChanged();
            Harness.settle();
            ImageView shown = slot(page, 0).findViewById(R.id.app_icon);
            assertEquals(Color.MAGENTA, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(8, 8));
            // The link without an icon still offers removal, not adding.
            Bitmap remove = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_rounded_remove);
            Bitmap action = ((GlideBitmapDrawable) ((ImageView) slot(page, 1).findViewById(R.id.icon_delete)).getDrawable().getCurrent()).getBitmap();
            // Compares the width and the centre pixel of the slot's delete image with the remove
            // drawable. This proves the slot that has no icon still shows the remove action.
            assertEquals(remove.getWidth() + " " + remove.getPixel(12, 12), action.getWidth() + " " + action.getPixel(action.getWidth() / 2, action.getHeight() / 2));

            serviceBar().findViewWithTag("icon0").performClick();
            Intent open = started();
            assertEquals(link + " com.android.chrome", open.getDataString() + " " + open.getPackage());
        } finally {
            // The servers stop in finally, so their ports and threads are released even when an
            // assertion fails.
            servers[0].stop(0);
            servers[1].stop(0);
        }
    }

    private BaseBarFragment open(int tab, Category category) throws Exception {
        // Builds a new activity each time and replaces main, so pick, tap and started act on the
        // latest one.
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Starts the service the same way for every test, so that serviceBar can find the bar
        // window it adds.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(tab, false);
        Harness.settle();
        // The fragment is found by its page category, not by the tab index, because the pager may
        // keep several pages alive at once.
        return (BaseBarFragment) main.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof BaseBarFragment && ((BaseBarFragment) f).page == category).findFirst().get();
    }

    private void pick(BaseBarFragment page, int slot, String phoneRow) throws Exception {
        tap(page, slot);
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        // The page must start the picker with request code 2015, because receiveResult sends the
        // answer back under that same code.
        assertEquals(2015, picker.requestCode);
        // When phoneRow is null the result is RESULT_CANCELED and the slot stays empty. Otherwise
        // the data URI ends in phoneRow, which the fake provider maps to Alice or Bob.
        shadowOf(main).receiveResult(picker.intent, phoneRow == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/" + phoneRow)));
        Harness.settle();
    }

    private void addLink(BaseBarFragment page, int slot, String link) throws Exception {
        tap(page, slot);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.txtLink)).setText(link);
        // Pressing the positive button saves the link. settle then lets the favicon fetch and the
        // bar update finish.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.settle();
    }

    private String value(String key) {
        // A missing key reads as "". This is what makes empty slots show as "//" in store.
        return ShortcutCache.getValue(context, key, "");
    }

    /** Each slot's three keys as "package/name/colour", slots apart by spaces. */
    private String store(Category category, int slots) {
        // For example, slot 0 holding ex.maps, maps and 100 gives "ex.maps/maps/100".
        return IntStream.range(0, slots).mapToObj(i -> value(category + "_" + i) + "/" + value(category + "_NAME_" + i)
                + "/" + value(category + "_BGCOLOR_" + i)).collect(joining(" "));
    }

    /** Slot titles, then the labels on the preview bar and on the service's bar. */
    private String shown(BaseBarFragment page, int slots) {
        // The three parts are joined by " | ". The first part has one title for each slot
        // including empty ones, while the bar parts list only the shortcuts the bars hold.
        return IntStream.range(0, slots).mapToObj(i -> ((TextView) slot(page, i).findViewById(R.id.text)).getText())
                .collect(joining(" ")) + " | " + labels(page.getView().findViewById(R.id.lgv30_bar), page.page)
                + " | " + labels(serviceBar(), page.page);
    }

    private static String labels(Lgv30BarView bar, Category category) {
        // Labels are joined in the bar's own order for the category, which lets the test check the
        // result of a drag.
        return bar.shortcutsByCategory.get(category).stream().map(shortcut -> shortcut.label).collect(joining(" "));
    }

    private static View slot(BaseBarFragment page, int position) {
        DragListView list = page.getView().findViewById(R.id.drag_list_view);
        // Only slots that have a view holder can be read, so position must be within the rows the
        // list has laid out.
        return list.getRecyclerView().findViewHolderForAdapterPosition(position).itemView;
    }

    private Lgv30BarView serviceBar() {
        WindowManager windows = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Takes the last window in the window manager that holds a bar. Windows without one, such
        // as activity windows, are filtered out.
        return (Lgv30BarView) ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews().stream()
                .map(window -> window.findViewById(R.id.lgv30_bar)).filter(Objects::nonNull).reduce((a, b) -> b).get();
    }

    private Intent started() {
        // Pops the next activity the application started, so each call in a test checks the intent
        // fired by the tap just before it.
        return shadowOf(main.getApplication()).getNextStartedActivity();
    }

    /** Slots ignore taps within 1 s of the last; Harness.drag lets 2 s pass first. */
    private void tap(BaseBarFragment page, int slot) {
        Harness.drag(slot(page, slot), slot(page, slot));
    }
}
