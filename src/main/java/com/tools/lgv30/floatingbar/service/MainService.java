/*
 * Runs a started service that keeps overlay windows on screen: a small edge handle, a shortcut bar
 * that opens from it, and a hidden full-screen trash target. onStartCommand loads the theme and
 * holiday flag, registers one broadcast receiver and calls refreshBar, which tears down any
 * existing windows through removeViews and builds new ones through showBar, addBar and addTrash.
 * The handle's touch listener expands the bar on a tap, moves the handle or switches its side on a
 * drag, and stops the service when it is dropped on the trash. The bar's callbacks run the chosen
 * shortcut and swap visibility between bar and handle. barParams and expandParams are shared by
 * all these paths and cleared on teardown, so each rebuild starts again from saved preferences.
 */
package com.tools.lgv30.floatingbar.service;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.activity.ScreenCaptureActivity;
import com.tools.lgv30.floatingbar.c.BarStyle;
import com.tools.lgv30.floatingbar.control.ActionLauncher;
import com.tools.lgv30.floatingbar.control.CategoryListener;
import com.tools.lgv30.floatingbar.control.Shortcut;
import com.tools.lgv30.floatingbar.control.TrashView;
import com.tools.lgv30.floatingbar.customview.Lgv30BarView;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;
import com.tools.lgv30.floatingbar.util.SwipeDismissTouchListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Instance fields are shared by the handle's touch listener, the bar callbacks and the receiver;
 * camera and torchOn are static, so they belong to the class rather than to one service instance.
 */
public class MainService extends Service {

    /**
     * Window params of the bar. createLayoutParams hands this same object back while it is
     * non-null, so code that needs a new gravity sets it to null first. Its y follows the handle's
     * y, 20 dp higher while holidayDecor is on.
     */
    WindowManager.LayoutParams barParams;
    /**
     * Window params of the handle. Their x counts from the edge named in gravity, so on the right
     * side a larger x moves the handle left. addTrash copies its window type and flags from these.
     */
    WindowManager.LayoutParams expandParams;
    WindowManager windowManager;
    /**
     * Colours for the handle, set by onStartCommand and applyTheme and read again by
     * applyStrokeAndColor after every background swap.
     */
    BarStyle theme;
    TrashView trashView;
    /**
     * bar is the inflated root that is added as a window; barView is the Lgv30BarView inside it
     * that holds the shortcuts.
     */
    View bar;
    Lgv30BarView barView;
    View expandButton;
    /**
     * Scratch values the receiver overwrites on each add, page or pager broadcast; no other code
     * reads them between calls.
     */
    Shortcut shortcut;
    Shortcut.Category category;
    /**
     * Null until the pre-Marshmallow torch path opens the camera, and set back to null when the
     * torch turns off or opening fails.
     */
    private static Camera camera = null;
    private static boolean torchOn = false;
    /**
     * True while landscape hiding is active, so onCollapsed leaves the handle hidden instead of
     * showing it again.
     */
    private boolean expandHidden  = false;

    /**
     * Read from KEY_HOLIDAY_DECORATOR on every start and flipped by the holiday broadcasts; when
     * true the bar window sits 20 dp above the handle.
     */
    boolean holidayDecor = false;
    /**
     * Side the handle is on now. The drop logic compares the new position against it to decide
     * whether the bar has to be rebuilt for the other side.
     */
    boolean rightSide = true;
    /**
     * Builds the bar's window params: full width, content height, anchored to the top of the
     * chosen edge at yPosition. Both arguments are ignored when barParams already exists.
     */
    private WindowManager.LayoutParams createLayoutParams(boolean rightSide, int yPosition)
    {
        WindowManager.LayoutParams params = null;

        // The existing object is returned untouched, which keeps the bar's current y and gravity;
        // rebuildBar and removeViews null barParams when a fresh set is needed.
        if(barParams != null) {
            params = barParams;
            return params;
        }
        else
        {
            params = new WindowManager.LayoutParams();
        }

        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // The window type is overwritten in order: phone priority by default, the lock-screen type
        // when SHOW_ON_LOCK is "true", then the overlay type on Android O and later, which always
        // wins there while the lock flag stays set.
        params.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
        // FLAG_WATCH_OUTSIDE_TOUCH lets the bar's window hear touches outside its bounds, which
        // the outside-touch collapse in addBar depends on; FLAG_NOT_FOCUSABLE leaves key input
        // with the app below.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        if(ShortcutCache.getValue(getApplicationContext(), "SHOW_ON_LOCK", "true").equalsIgnoreCase("true")) {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            params.flags = params.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        // Translucent format lets the bar's alpha and rounded backgrounds show the screen behind
        // them.
        params.format = PixelFormat.TRANSLUCENT;

        if(rightSide)
            params.gravity = Gravity.END | Gravity.TOP;
        else
            params.gravity = Gravity.START | Gravity.TOP;

        // x of 0 puts the bar flush against the anchored edge.
        params.x = 0;
        params.y = yPosition;

        return params;
    }

    /**
     * Gathers the views of a tree so addBar can put one touch listener on each. A leaf returns
     * itself; a group returns itself once per child followed by that child's views, and a group
     * with no children returns an empty list.
     */
    private ArrayList<View> collectViews(View view) {
        if(view instanceof ViewGroup) {
            ArrayList<View> views = new ArrayList<View>();
            ViewGroup groupView = (ViewGroup) view;
            // Recurses into every child, so nested groups are walked to full depth; setting the
            // same listener on a repeated entry has no further effect.
            for (int i = 0; i < groupView.getChildCount(); i++) {
                View child = groupView.getChildAt(i);
                ArrayList<View> subViews = new ArrayList<View>();
                subViews.add(view);
                subViews.addAll(collectViews(child));
                views.addAll(subViews);
            }
            return views;
        }
        else {
            ArrayList<View> views = new ArrayList<View>();
            views.add(view);
            return views;
        }
    }
    /**
     * Builds the bar and the handle from saved settings and adds the trash. Any failure drops into
     * the outer catch, so a bad saved value leaves the service running with whatever windows were
     * already added.
     */
    private void showBar()
    {
        try
        {
            windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
            // Only the exact string "RIGHT" counts as right; any other saved value puts the handle
            // on the left.
            boolean rightScreenSide = "RIGHT".equals(ShortcutCache.getValue(MainService.this, "FLOAT_BTN_SIDE", "RIGHT"));
            rightSide = rightScreenSide;

            // -1 means no saved position, and the handle then starts 85 dp from the top. A
            // non-numeric saved value throws here and ends the whole build.
            int yPosition = Integer.valueOf(ShortcutCache.getValue(MainService.this, "FLOAT_BTN_Y", "-1"));
            if(yPosition == -1)
                yPosition = CommonUtils.dipToPx(getApplicationContext(), 85);

            // The bar is built first, since the drag logic below writes to barParams and bar.
            addBar(windowManager, rightScreenSide, yPosition);

            // A handle left from an earlier build is taken off first; removal fails if it is no
            // longer attached, and the catch lets the build go on.
            try{
                if(expandButton != null)
                {
                    expandButton.setVisibility(View.GONE);
                    windowManager.removeViewImmediate(expandButton);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            // now create the expand button
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Fixed size of 20 dp wide by 40 dp high; dragging widens it to 40 dp and a drop sets
            // it back to 20.
            params.height = CommonUtils.dipToPx(getApplicationContext(), 40);
            params.width = CommonUtils.dipToPx(getApplicationContext(), 20);
            // Same type override order as createLayoutParams, but without outside-touch watching,
            // because only touches on the handle itself matter.
            params.type = WindowManager.LayoutParams.TYPE_PHONE;
            params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

            if(ShortcutCache.getValue(getApplicationContext(), "SHOW_ON_LOCK", "true").equalsIgnoreCase("true")) {
                params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                params.flags = params.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }

            params.format = PixelFormat.TRANSLUCENT;

            if(rightScreenSide)
                params.gravity = Gravity.END | Gravity.TOP;
            else
                params.gravity = Gravity.START | Gravity.TOP;

            params.x = 0;
            params.y = yPosition;
            // expandParams and the params added below are the same object, so every later change
            // to expandParams moves the live window once updateViewLayout is called.
            expandParams = params;

            Context context = getApplicationContext();
            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            expandButton = li.inflate(R.layout.shortcut_expand_button, null);
            // Partly transparent so the handle stays visible without covering what is under it.
            expandButton.setAlpha(0.65f);
            if(rightScreenSide) {
                expandButton.setBackgroundResource(R.drawable.btnexpand_right_bg);
            }
            else {
                expandButton.setBackgroundResource(R.drawable.btnexpand_left_bg);
            }
            // Only the arrow for the current side is shown; the drop logic switches them when the
            // side changes.
            View rightButton = expandButton.findViewById(R.id.btn_right);
            rightButton.setVisibility(rightScreenSide ? View.VISIBLE : View.GONE);
            View leftButton = expandButton.findViewById(R.id.btn_left);
            leftButton.setVisibility(!rightScreenSide ? View.VISIBLE : View.GONE);

            // Runs after the background is set, because applyTheme colours the drawable the handle
            // has at that moment.
            applyTheme(context, ShortcutCache.getValue(context, "BAR_THEME", "LIGHT"));

            expandButton.setOnTouchListener(new View.OnTouchListener() {
                // Gesture state kept between events of one touch: press time, window position at
                // press, and raw finger position at press.
                private long downTime;
                private int startX;
                private int startY;
                private float downRawX, downRawY;
                @Override
                public boolean onTouch(View view, MotionEvent event) {

                    boolean consumed = true;
                    // Read on every event, so a change to LOCK_POSITION takes effect from the next
                    // event of the same gesture.
                    int lockPos = CommonUtils.getIntPref(MainService.this, "LOCK_POSITION", 0);
                    boolean lockPosition = lockPos == 1 ? true : false;

                    switch (event.getAction())
                    {
                        case MotionEvent.ACTION_DOWN:
                            // All later deltas are measured from this press, so each move sets the
                            // position outright instead of adding to it.
                            downTime = System.currentTimeMillis();

                            startX = expandParams.x;
                            startY = expandParams.y;
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();

                            break;
                        case MotionEvent.ACTION_UP:

                            // isOverTrash is checked before the trash is hidden, because it
                            // reports false once the trash is no longer visible.
                            if(trashView != null) {
                                if (isOverTrash()) {
                                    trashView.setVisibility(View.GONE);

                                    // Records that the user closed the bar, then stops the
                                    // service; onDestroy then removes every window.
                                    ShortcutCache.saveValue(getApplicationContext(), Constants.START_SERVICE_MANUALLY_KEY, "false");
                                    stopSelf();

                                    break;
                                }
                                else
                                    trashView.setVisibility(View.GONE);
                            }

                            // A release under 150 ms after the press is a tap and opens the bar,
                            // without moving the handle or touching saved settings.
                            if(System.currentTimeMillis() - downTime < 150 && barView != null)
                            {
                                barView.expand();
                                if(trashView != null) {
                                    trashView.setVisibility(View.GONE);
                                }
                                break;
                            }

                            DisplayMetrics displaymetrics = new DisplayMetrics();

                            windowManager.getDefaultDisplay().getMetrics(displaymetrics);

                            int screenWidth = displaymetrics.widthPixels;

                            // Restores the resting 20 dp width after the drag widened it to 40 dp.
                            expandButton.getLayoutParams().width = CommonUtils.dipToPx(getApplicationContext(), 20 );

                            // The handle always lands flush with an edge; only y keeps the drag
                            // result.
                            expandParams.x = 0;
                            // currentX is how far the finger travelled away from the anchored
                            // edge. On the right with startX 0, a finger going from raw x 1000 to
                            // 400 gives 600; on the left the sign flips, so moving right counts as
                            // positive.
                            int currentX = startX + (int)(event.getRawX() - downRawX);
                            if(rightSide)
                            {
                                currentX = startX + (int)(downRawX - event.getRawX());
                            }

                            // With position locked, y stays where it was, but the side is still
                            // chosen from the finger's horizontal travel.
                            if(!lockPosition)
                                expandParams.y = startY + (int)(event.getRawY() - downRawY);

                            // The bar follows the handle's new y, 20 dp higher in holiday mode,
                            // matching the offset addBar applies.
                            if(holidayDecor)
                                barParams.y = expandParams.y - CommonUtils.dipToPx(getApplicationContext(), 20);
                            else
                                barParams.y = expandParams.y;
                            // Saved so the next showBar restores this height.
                            ShortcutCache.saveValue(getApplicationContext(), "FLOAT_BTN_Y", String.valueOf(expandParams.y));

                            // Crossing half the screen width switches sides. On a 1080 px screen
                            // the half is 540: a right-side handle dropped with currentX 600 moves
                            // to the left, a left-side one with 600 moves to the right, and a
                            // right-side one with 540 stays right.
                            if((currentX <= screenWidth/2 && !rightSide) ||
                                    (currentX > screenWidth/2 && rightSide))
                            {
                                expandParams.gravity = Gravity.START | Gravity.TOP;
                                expandButton.setBackgroundResource(R.drawable.btnexpand_left_bg);
                                expandButton.findViewById(R.id.btn_right).setVisibility(View.GONE);
                                expandButton.findViewById(R.id.btn_left).setVisibility(View.VISIBLE);

                                // setBackgroundResource installs a fresh drawable, so the theme
                                // colours have to be applied again.
                                applyStrokeAndColor();
                                // The bar is rebuilt and the new side saved only when the side
                                // actually changes; a drop on the same side only updates
                                // positions.
                                if(rightSide)
                                {
                                    rebuildBar(false);
                                    ShortcutCache.saveValue(getApplicationContext(), "FLOAT_BTN_SIDE", "LEFT");

                                }

                                // Updated after rebuildBar so the comparison above used the side
                                // from before the drop.
                                rightSide = false;

                            }
                            else
                            {
                                expandParams.gravity = Gravity.END | Gravity.TOP;
                                expandButton.setBackgroundResource(R.drawable.btnexpand_right_bg);
                                applyStrokeAndColor();

                                expandButton.findViewById(R.id.btn_right).setVisibility(View.VISIBLE);
                                expandButton.findViewById(R.id.btn_left).setVisibility(View.GONE);

                                if(!rightSide)
                                {
                                    rebuildBar(true);
                                    ShortcutCache.saveValue(getApplicationContext(), "FLOAT_BTN_SIDE", "RIGHT");
                                }

                                rightSide = true;
                            }

                            // Pushes the new gravity, x and y to the handle's window.
                            windowManager.updateViewLayout(expandButton, expandParams);

                            try
                            {
                                // If bar is not attached, updateViewLayout throws
                                // IllegalArgumentException and the catch adds it with the same
                                // params instead.
                                windowManager.updateViewLayout(bar, barParams);
                            }
                            catch (Exception e)
                            {
                                windowManager.addView(bar, barParams);
                            }

                            break;
                        case MotionEvent.ACTION_MOVE:

                            // Move events are ignored until 150 ms after the press, or 15 seconds
                            // when position is locked, so small jitter during a tap does not start
                            // a drag.
                            if(lockPosition)
                            {
                                if(System.currentTimeMillis() - downTime < 15000)
                                    return true;
                            }
                            else
                            {
                                if(System.currentTimeMillis() - downTime < 150)
                                    return true;
                            }

                            // Same mirroring as on release: on the right side x grows as the
                            // finger moves left, because it counts from the right edge.
                            if(!lockPosition) {
                                if (rightSide) {
                                    expandParams.x = startX + (int) (downRawX - event.getRawX());
                                } else {
                                    expandParams.x = startX + (int) (event.getRawX() - downRawX);
                                }
                                expandParams.y = startY + (int) (event.getRawY() - downRawY);
                            }

                            // The trash appears as soon as a real drag starts and is hidden again
                            // on release.
                            if(trashView != null) {
                                trashView.setVisibility(View.VISIBLE);

                                if(isOverTrash()) {
                                    trashView.onFloatingButtonEntered();
                                    // While over the trash the handle sits at its centre, and the
                                    // break skips the widening below so the snapped position
                                    // stays.
                                    snapToTrashCenter();
                                    break;
                                }
                                else {
                                    trashView.onFloatingButtonExited();
                                }
                            }

                            // Doubled width and a neutral background while dragging, with colours
                            // applied again to the new drawable.
                            expandButton.getLayoutParams().width = CommonUtils.dipToPx(getApplicationContext(), 20 * 2);
                            expandButton.setBackgroundResource(R.drawable.btnexpand_bg);
                            applyStrokeAndColor();

                            windowManager.updateViewLayout(expandButton, expandParams);
                            break;
                        default:
                            // Other actions, cancel included, are reported as not consumed and
                            // leave positions unchanged.
                            consumed = false;
                            break;
                    }
                    return consumed;
                }
            });

            addTrash(windowManager);

            expandButton.setVisibility(View.VISIBLE);
            windowManager.addView(expandButton, params);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * The trash is a full-screen window at (0, 0), so the left and top of its child are screen
     * coordinates, as isOverTrash compares them with the handle's. The child is centred
     * horizontally, so the comparison also holds for a right-side handle, whose x counts from the
     * right edge. The window never takes touches and stays hidden until the handle is dragged.
     */
    void addTrash(WindowManager windowManager) {
        // A trash window from an earlier build is removed so only one exists.
        try {
            if (trashView != null)
                windowManager.removeViewImmediate(trashView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The handle's window type and flags, over the whole screen and never taking touches.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Needs expandParams already assigned, which showBar does just before calling this.
        params.copyFrom(expandParams);
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.flags = params.flags | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.gravity = Gravity.START | Gravity.TOP;
        params.x = 0;
        params.y = 0;

        // Created hidden; the handle's move events show it once a drag begins.
        trashView = new TrashView(getApplicationContext());
        trashView.setVisibility(View.GONE);
        windowManager.addView(trashView, params);
    }

    /**
     * Inflates the bar for one side, fills it with the shortcuts of every enabled page, wires its
     * listeners and adds it as a window that hides itself after the first layout. Every failure is
     * caught here, so a broken page or view leaves the service running.
     */
    void addBar(WindowManager windowManager, boolean rightScreenSide, int yPosition) {
        try {
            // In holiday mode the bar window starts 20 dp above the handle's y.
            if (holidayDecor) {
                barParams = createLayoutParams(rightScreenSide, yPosition - CommonUtils.dipToPx(getApplicationContext(), 20));
            } else {
                barParams = createLayoutParams(rightScreenSide, yPosition);
            }

            LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Each side has its own layout file.
            if (rightScreenSide)
                bar = li.inflate(R.layout.lg_shortcut_bar, null);
            else
                bar = li.inflate(R.layout.lg_shortcut_bar_left, null);

            // Opacity is stored as a string; the default is 95.
            int opacity = Integer.parseInt(ShortcutCache.getValue(getApplicationContext(), "KEY_OPACITY", "95"));

            // The window root stays fully opaque; transparency is applied by barView through
            // setOpacity.
            bar.setAlpha(1.0f);
            barView = (Lgv30BarView) bar.findViewById(R.id.lgv30_bar);

            barView.setOpacity(opacity);

            // Page slots PAGE_0 up to one less than the number of categories are read in order, so
            // the bar's pages follow the user's saved order.
            for (int i = 0; i < Shortcut.Category.values().length; i++) {
                String categoryName = CommonUtils.getStringPref(getApplicationContext(), "PAGE_" + i, "");
                // An empty slot is skipped without ending the loop.
                if (categoryName != null && !categoryName.equals("")) {
                    try {
                        // A saved name that matches no category throws here; the inner catch skips
                        // just that page.
                        Shortcut.Category cat = Shortcut.Category.valueOf(categoryName);
                        // APPLICATION pages count as enabled unless turned off; every other
                        // category counts as disabled unless turned on.
                        if (ShortcutCache.getValue(this, cat + "_ENABLE", cat.equals(Shortcut.Category.APPLICATION) ? "true" : "false").equals("true")) {
                            // Up to Constants.LIMIT slots per page are read.
                            for (int j = 0; j < Constants.LIMIT; j++) {
                                String title = ShortcutCache.getValue(getApplicationContext(), cat + "_" + j, "");
                                // if the placeholder title is empty, the page is not used
                                if (cat == Shortcut.Category.WEATHER || cat == Shortcut.Category.EVENT || cat == Shortcut.Category.MUSIC) {
                                    if (title.equalsIgnoreCase(""))
                                        break;
                                }
                                // A slot with no stored shortcut is skipped and the loop goes on,
                                // unlike the placeholder pages, which stop at their first empty
                                // title.
                                Shortcut pageShortcut = ShortcutCache.getShortcut(getApplicationContext(), cat, j);
                                if (pageShortcut != null) {
                                    barView.addShortcut(pageShortcut);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            barView.setLayoutExpanded(rightScreenSide);

            // here, we are listening for touches on the shortcut inside the bar view
            barView.setShortcutClickListener(new CategoryListener() {
                @Override
                public void onCategorySelected(Shortcut.Category category, String param) {

                    // The bar collapses before every action, and the whole dispatch sits in one
                    // try, so an action that throws leaves the service running.
                    try {
                        // now lets do actions in the services
                        if (barView != null)
                            barView.collapse();

                        // Categories without a case here do nothing when tapped, apart from the
                        // collapse.
                        switch (category) {
                            case APPLICATION:
                                CommonUtils.launchApp(getApplicationContext(), param);
                                break;
                            case CHROME:
                                CommonUtils.openChromeUrl(getApplicationContext(), param);
                                break;
                            case CONTACT:
                                // With CALL_DIRECT left at "false" the contact is opened; any
                                // other value dials the number.
                                String callDirect = ShortcutCache.getValue(getApplicationContext(), "CALL_DIRECT", "false");
                                if (callDirect.equalsIgnoreCase("false"))
                                    CommonUtils.openContactByPhone(getApplicationContext(), param);
                                else
                                    CommonUtils.dial(getApplicationContext(), param);
                                break;
                            case RECENT:
                                CommonUtils.launchApp(getApplicationContext(), param);
                                break;
                            case TOOL:
                                // param is the tool's key; keys not listed fall to default and do
                                // nothing.
                                switch (param) {
                                    default:
                                        break;
                                    case "silentmode":
                                        CommonUtils.toggleRingerMode(getApplicationContext());
                                        break;
                                    case "flashlight":
                                        try {
                                            // Devices without a flash do nothing on this key.
                                            if(getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
                                                // Before Marshmallow the torch is driven through the
                                                // old Camera API; from Marshmallow on CameraManager
                                                // switches it without opening a camera.
                                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                                    // The camera is opened only on first use and kept
                                                    // open while the torch is lit.
                                                    if (camera == null) {
                                                        // only applicable to versions < Marshmallow, we use camera settings
                                                        camera = Camera.open();
                                                        Camera.Parameters p = camera.getParameters();
                                                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                                        camera.setParameters(p);
                                                        try {
                                                            // A throwaway preview texture is attached because
                                                            // the preview is started to light the torch.
                                                            camera.setPreviewTexture(new SurfaceTexture(0));
                                                        } catch (IOException ex) {
                                                            // Ignore
                                                        }
                                                    }

                                                    // Turning off also releases the camera and clears
                                                    // the static, so the next tap opens it again.
                                                    if (torchOn) {
                                                        Camera.Parameters p = camera.getParameters();
                                                        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                                                        camera.setParameters(p);
                                                        camera.stopPreview();
                                                        camera.release();
                                                        camera = null;
                                                        torchOn = false;
                                                    } else {
                                                        Camera.Parameters p = camera.getParameters();
                                                        p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                                                        camera.setParameters(p);
                                                        camera.startPreview();
                                                        torchOn = true;
                                                    }
                                                } else {
                                                    // Marshmallow approach to turn on torch.
                                                    CameraManager camManager = (CameraManager) getSystemService(CAMERA_SERVICE);
                                                    String cameraId = null;
                                                    try {
                                                        // Uses the first camera id the manager lists;
                                                        // torchOn tracks the state this service last set.
                                                        cameraId = camManager.getCameraIdList()[0];
                                                        if (torchOn) {
                                                            camManager.setTorchMode(cameraId, false);
                                                            torchOn = false;
                                                        } else {
                                                            camManager.setTorchMode(cameraId, true);
                                                            torchOn = true;
                                                        }
                                                    } catch (CameraAccessException e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        } catch (Exception e) {
                                            // Any failure resets the torch state, so the next tap
                                            // starts from "off".
                                            torchOn = false;
                                            camera = null;
                                        }
                                        break;
                                    case "bluetooth":
                                        CommonUtils.toggleBluetooth();
                                        break;
                                    case "wifi":
                                        CommonUtils.toggleWifi(getApplicationContext());
                                        break;
                                    case "autobrightness":
                                        CommonUtils.toggleAutoBrightness(getApplicationContext());
                                        // The icon is refreshed right after the toggle, because it
                                        // shows the current system state.
                                        barView.refreshShortcutIcon(Shortcut.Category.TOOL, param);
                                        break;
                                    case "autorotate":
                                        CommonUtils.toggleAutoRotate(getApplicationContext());
                                        barView.refreshShortcutIcon(Shortcut.Category.TOOL, param);
                                        break;
                                    case "hotspot":
                                        CommonUtils.toggleHotspot(getApplicationContext());
                                        break;
                                    case "offscreen":
                                        CommonUtils.lockScreen(getApplicationContext());
                                        break;
                                    case "screenshot":
                                        // isReady gates this tool; when it returns false a toast
                                        // with the pro_request text is shown instead.
                                        if (CommonUtils.isReady(MainService.this)) {
                                            CommonUtils.captureScreenshot(getApplicationContext());
                                        } else {
                                            CommonUtils.showToast(MainService.this, getString(R.string.pro_request));
                                        }
                                        break;
                                    case "split_screen":
                                        ActionLauncher.toggleSplitScreen(getApplicationContext());
                                        break;
                                    case "show_volume":
                                        ActionLauncher.adjustVolume(getApplicationContext());
                                        break;
                                    case "power_menu":
                                        ActionLauncher.showPowerDialog(getApplicationContext());
                                        break;
                                    case "back":
                                        ActionLauncher.goBack(getApplicationContext());
                                        break;
                                    case "home":
                                        CommonUtils.goHome(getApplicationContext());
                                        break;
                                    case "recent":
                                        ActionLauncher.toggleRecents(getApplicationContext());
                                        break;
                                    case "google_assistant":
                                        ActionLauncher.startVoiceCommand(getApplicationContext());
                                        break;
                                    case "google_now":
                                        ActionLauncher.startAssistant(getApplicationContext());
                                        break;
                                    case "last_app_switch":
                                        if (CommonUtils.isReady(MainService.this)) {
                                            ActionLauncher.switchToLastApp(getApplicationContext());
                                        } else {
                                            CommonUtils.showToast(MainService.this, getString(R.string.pro_request));
                                        }
                                        break;
                                }
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            barView.setCollapseExpandListener(new Lgv30BarView.CollapseExpandListener() {
                @Override
                public void onCollapsed() {
                    // The handle comes back when the bar closes, unless landscape hiding has it
                    // hidden.
                    if (expandButton != null && !expandHidden)
                        expandButton.setVisibility(View.VISIBLE);

                    // The bar window stays attached while collapsed and is only hidden.
                    bar.setVisibility(View.GONE);
                }

                @Override
                public void onExpanded() {
                    // Vibration is off unless VIBRATION_ON_EXPAND is "true"; the strength defaults
                    // to 10.
                    String vibrateOnExpand = ShortcutCache.getValue(getApplicationContext(), "VIBRATION_ON_EXPAND", "false");
                    if (vibrateOnExpand.equalsIgnoreCase("true")) {
                        int vibrateStrength = CommonUtils.getIntPref(getApplicationContext(), Constants.STRENGTH_VALUE_KEY, 10);
                        CommonUtils.vibrate(getApplicationContext(), vibrateStrength);
                    }

                    // Handle and bar are never shown at the same time: opening hides the handle,
                    // closing shows it again.
                    if (expandButton != null)
                        expandButton.setVisibility(View.GONE);

                    bar.setVisibility(View.VISIBLE);
                    // some states might have changed while bar was collapsed, refresh certain shortcut icons here

                    barView.refreshShortcutIcon(Shortcut.Category.TOOL, "autobrightness");
                    // System settings may have changed while the bar was hidden, so these toggle
                    // icons are read again.
                    barView.refreshShortcutIcon(Shortcut.Category.TOOL, "autorotate");
                    barView.refreshShortcutIcon(Shortcut.Category.TOOL, "hotspot");

                    try {
                        // Asks receivers of UPDATE_MUSIC_VIEW_ACTION to refresh the music page
                        // whenever the bar opens.
                        Intent intent = new Intent();
                        intent.setAction(Constants.UPDATE_MUSIC_VIEW_ACTION);
                        sendBroadcast(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            // Added visible so the bar goes through one layout pass before the one-shot listener
            // below hides it.
            bar.setVisibility(View.VISIBLE);
            windowManager.addView(bar, barParams);

            // hide the bar immediately after that
            bar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the bar is hidden only after its first
                    // layout and not on every later one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        bar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        bar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // The bar then waits hidden until the handle is tapped.
                    bar.setVisibility(View.GONE);
                }
            });

            // to be able to collapse when touched on the background, get the top most container
            SwipeDismissTouchListener listener = new SwipeDismissTouchListener(
                    bar,
                    new SwipeDismissTouchListener.OutsideTouchListener() {
                        @Override
                        public void onOutsideTouch() {
                            // Outside touches close the bar unless KEY_COLLAPSE_CLICK_OUTSIDE is
                            // set to something other than "true".
                            String collapseClickOutside = ShortcutCache.getValue(getApplicationContext(), "KEY_COLLAPSE_CLICK_OUTSIDE", "true");
                            // Only an open bar reacts; touches outside a hidden bar are ignored.
                            if (bar.getVisibility() == View.VISIBLE && collapseClickOutside.equalsIgnoreCase("true")) {
                                String musicEnabled = ShortcutCache.getValue(getApplicationContext(), Shortcut.Category.MUSIC + "_ENABLE", "false");
                                // When music is enabled and playing, the bar stays open only if
                                // ALWAYS_EXPAND_MUSIC_PLAYING is "true"; every other case closes
                                // it.
                                if (musicEnabled.equalsIgnoreCase("true")) {
                                    String isMusicPlaying = ShortcutCache.getValue(getApplicationContext(), "MUSIC_PLAYING", "false");
                                    if (!isMusicPlaying.equalsIgnoreCase("true"))
                                        barView.collapse();
                                    else {
                                        // stay expanded while music plays if the user asked for it
                                        String alwaysExpand = CommonUtils.getStringPref(getApplicationContext(), "ALWAYS_EXPAND_MUSIC_PLAYING", "false");
                                        if (!alwaysExpand.equalsIgnoreCase("true"))
                                            barView.collapse();
                                    }
                                } else
                                    barView.collapse();
                            }
                        }
                    });

            // The same listener is put on every view of the bar's tree, so outside touches are
            // heard whichever view receives them.
            ArrayList<View> views = collectViews(bar);
            if (views.size() > 0) {
                for (View view : views) {
                    view.setOnTouchListener(listener);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the bar through barView, which fires onCollapsed and shows the handle again; when
     * barView is null the catch swallows the failure.
     */
    private void collapseBar() {
        try
        {

            barView.collapse();

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Replaces the stored style when a theme name is given, then colours the handle's background
     * and both arrows. A null name keeps the previous style but still recolours.
     */
    private void applyTheme(Context context, String theme)
    {
        if(theme != null)
            this.theme = new BarStyle(context, CommonUtils.getThemeStyle(theme));

        if(expandButton != null && this.theme != null)
        {
            // The cast assumes the handle's background is a GradientDrawable, which is what the
            // stroke and fill calls need.
            GradientDrawable gradientDrawable = (GradientDrawable) expandButton.getBackground();

            if (gradientDrawable != null)
            {
                // A 0.5 dp outline in the stroke colour around a fill in the background colour.
                gradientDrawable.setStroke(CommonUtils.dipToPx(context, 0.5f), this.theme.strokeColor);
                gradientDrawable.setColor(this.theme.backgroundColor);
            }

            // Both arrows are tinted, including the hidden one, so a later side switch shows the
            // right colour.
            ImageView imageView = (ImageView)expandButton.findViewById(R.id.btn_right);
            if (imageView != null)
            {
                imageView.setColorFilter(this.theme.primaryTextColor);
            }

            imageView = (ImageView)expandButton.findViewById(R.id.btn_left);
            if (imageView != null)
            {
                imageView.setColorFilter(this.theme.primaryTextColor);
            }

        }
    }

    /**
     * Recolours only the background, using the stored style; called after each
     * setBackgroundResource, because the new drawable carries none of the theme colours.
     */
    private void applyStrokeAndColor() {
        if (expandButton != null && theme != null) {
            GradientDrawable gradientDrawable = (GradientDrawable) expandButton.getBackground();

            if (gradientDrawable != null) {
                gradientDrawable.setStroke(CommonUtils.dipToPx(getApplicationContext(), 0.5f), theme.strokeColor);
                gradientDrawable.setColor(theme.backgroundColor);
            }
        }
    }

    /**
     * Reports whether the handle lies fully inside a box around the trash's child, grown by half
     * the child's size on each side. A 200 x 200 child at left 440, top 1600 gives 340..740 by
     * 1500..1900; a 40 x 80 handle at (500, 1700) fits, since 540 <= 740 and 1780 <= 1900.
     */
    private boolean isOverTrash() {
        if (trashView != null && trashView.getVisibility() == View.VISIBLE) {
            // The trash window's first child is the target; the full-screen window itself only
            // positions it.
            View trash = trashView.getChildAt(0);
            int dockWidth = trash.getMeasuredWidth();
            int dockHeight = trash.getMeasuredHeight();
            int xOffset = dockWidth / 2;
            int yOffset = dockHeight / 2;
            int x = trash.getLeft() - xOffset;
            int y = trash.getTop() - yOffset;
            int maxX = trash.getLeft() + dockWidth + xOffset;
            int maxY = trash.getTop() + dockHeight + yOffset;

            // Measured sizes, so the check matches the handle's current width, 40 dp while it is
            // being dragged.
            int bubbleWidth = expandButton.getMeasuredWidth();
            int bubbleHeight = expandButton.getMeasuredHeight();

            // Window x and y of the handle, compared against the child's layout position in the
            // full-screen trash window.
            int bubbleX = expandParams.x;
            int bubbleY = expandParams.y;

            return bubbleX >= x && bubbleX + bubbleWidth <= maxX &&
                    bubbleY >= y && bubbleY + bubbleHeight <= maxY;
        }

        return false;
    }
    /**
     * Moves the handle so its centre meets the trash child's centre: a 200 x 200 child at (440,
     * 1600) has its centre at (540, 1700), so a 40 x 80 handle goes to (520, 1660).
     */
    private void snapToTrashCenter() {
        if (trashView != null) {
            View trash = trashView.getChildAt(0);
            int snapX = (trash.getLeft() + (trash.getMeasuredWidth() / 2));
            snapX -= expandButton.getMeasuredWidth() / 2;
            int snapY = trash.getTop() + (trash.getMeasuredHeight() / 2) - expandButton.getMeasuredHeight() / 2;
            expandParams.x = snapX;
            expandParams.y = snapY;
            windowManager.updateViewLayout(expandButton, expandParams);
        }
    }

    /**
     * Recreates the bar for a new side at the handle's current y, keeping the handle window as it
     * is.
     */
    private void rebuildBar(boolean rightSide) {
        try {
            // Fails when the bar is not attached; the catch lets the rebuild go on.
            windowManager.removeView(bar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // new params, so the rebuilt bar takes the gravity of its new side
        barParams = null;
        // addBar applies the holiday offset itself, so the handle's raw y is passed.
        addBar(windowManager, rightSide, expandParams.y);

        // The same one-shot hide addBar registers, so the rebuilt bar stays collapsed once it has
        // been laid out.
        bar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    bar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    //noinspection deprecation
                    bar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

                bar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Start-only service: binding is not supported, so null is returned.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Hidden before removal so it disappears even if a removal below fails.
        if(expandButton != null) {
            expandButton.setVisibility(View.GONE);
        }

        try {
            // When no camera is open this throws and the empty catch skips it; the torch state
            // kept by CameraManager is not changed here.
            camera.release ();
            camera = null ;
        } catch (Exception e) {
        }

        // Removes all three windows and clears the params.
        removeViews();

        try {
            // Throws if the receiver was never registered, for example when onStartCommand failed
            // before registering it; the empty catch ignores that.
            unregisterReceiver(receiver);
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Full rebuild: removes every window, then builds new ones from saved settings. Used on every
     * start and on redraw, show and configuration broadcasts.
     */
    private synchronized void refreshBar()
    {
        removeViews();
        showBar();
    }

    /**
     * Removes the handle, the bar and the trash one at a time, each in its own try, so a window
     * that is already gone does not stop the rest.
     */
    private void removeViews() {
        try {
            expandButton.setVisibility(View.GONE);
            windowManager.removeViewImmediate(expandButton);
        }
        catch (Exception e)
        {
        }

        try{
            bar.setVisibility(View.GONE);
            windowManager.removeViewImmediate(bar);
        }
        catch (Exception e)
        {
        }

        try{
            windowManager.removeViewImmediate(trashView);
        }
        catch (Exception e)
        {
        }
        // Cleared so the next addTrash makes a fresh trash window.
        trashView = null;

        // Cleared so the next createLayoutParams call builds new params from the saved side and y
        // instead of reusing old ones.
        barParams = null;
        expandParams = null;
    }

    /**
     * Runs on every start. Reads theme and holiday settings, registers the receiver and rebuilds
     * all windows, so a second start replaces what is on screen.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // re-set the theme on every launch
            theme = new BarStyle(getApplicationContext(), CommonUtils.getThemeStyle(ShortcutCache.getValue(getApplicationContext(),
                    "BAR_THEME", "LIGHT")));


            // Only the exact string "true" turns holiday mode on; it is read before refreshBar
            // because addBar uses it to offset the bar.
            String holidayActive = ShortcutCache.getValue(getApplicationContext(), "KEY_HOLIDAY_DECORATOR", "false");
            if ("true".equals(holidayActive))
            {
                holidayDecor = true;
            }
            else {
                holidayDecor = false;
            }

            // System events that change toggle icons, plus the app's own broadcasts for shortcuts,
            // pages, themes, cache and visibility.
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

            filter.addAction("com.tools.lgv30.floatingbar.ADD");
            filter.addAction("com.tools.lgv30.floatingbar.CHANGE_CUSTOM_THEME");
            filter.addAction("com.tools.lgv30.floatingbar.DEL");
            filter.addAction("com.tools.lgv30.floatingbar.SWAP");
            filter.addAction("com.tools.lgv30.floatingbar.UPD");
            filter.addAction("com.tools.lgv30.floatingbar.ADD_PAGE");
            filter.addAction("com.tools.lgv30.floatingbar.DEL_PAGE");
            filter.addAction("com.tools.lgv30.floatingbar.UPD_PAGER");

            filter.addAction("com.tools.lgv30.floatingbar.REDRAW_BAR");
            filter.addAction("com.tools.lgv30.floatingbar.UPDATE_WEATHER");
            filter.addAction("com.tools.lgv30.floatingbar.CHANGE_THEME");
            filter.addAction("com.tools.lgv30.floatingbar.CHANGE_OPACITY");
            filter.addAction("com.tools.lgv30.floatingbar.CHANGE_CIRCULAR_SCROLL");

            filter.addAction("com.tools.lgv30.floatingbar.CHANGE_NOEL_ORNAMENT");
            filter.addAction("com.tools.lgv30.floatingbar.TOOGLE_HOLIDAY");
            filter.addAction("com.tools.lgv30.floatingbar.HIDE_BAR");

            filter.addAction("com.tools.lgv30.floatingbar.UPD_CACHE");
            filter.addAction("com.tools.lgv30.floatingbar.DEL_CACHE");
            filter.addAction("ACTION_DELETE_FILE");
            filter.addAction("com.tools.lgv30.floatingbar.DEL_CACHE_ICON_PACK");

            filter.addAction("com.tools.lgv30.floatingbar.TEMP_HIDE_BAR");
            filter.addAction("com.tools.lgv30.floatingbar.SHOW_BAR");

            // Registration happens on each start, inside the same try as the rebuild.
            registerReceiver(receiver, filter);

            // a second start replaces the bar that is shown
            refreshBar();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // START_STICKY asks the system to start the service again after it has killed it.
        return Service.START_STICKY;
    }

    /**
     * Keeps the bar in step with system state and with settings broadcasts; each branch matches
     * one action, and any exception from a missing extra or null view is caught at the bottom.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                // A broadcast without an action throws on the first comparison and lands in the
                // catch.
                String action = intent.getAction();
                if(action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION))
                {
                    int extraWifiState = WifiManager.WIFI_STATE_UNKNOWN;

                    try {
                        // Only the settled states refresh the wifi icon; the disabling and
                        // enabling steps are ignored.
                        extraWifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, extraWifiState);
                        switch (extraWifiState){
                            case WifiManager.WIFI_STATE_DISABLING:
                                break;
                            case WifiManager.WIFI_STATE_DISABLED:
                                CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "wifi");
                                break;
                            case WifiManager.WIFI_STATE_ENABLING:
                                break;
                            case WifiManager.WIFI_STATE_ENABLED:
                                CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "wifi");
                                break;
                            default:
                                break;
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else if(action.equalsIgnoreCase(AudioManager.RINGER_MODE_CHANGED_ACTION))
                {
                    // Every ringer change refreshes the silent mode icon.
                    CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "silentmode");
                }
                else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){

                    // As with wifi, only the settled on and off states refresh the bluetooth icon.
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "bluetooth");
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            break;
                        case BluetoothAdapter.STATE_ON:
                            CommonUtils.sendPageKeyBroadcast(getApplicationContext(), Shortcut.Category.TOOL, "bluetooth");
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            break;
                    }

                }
                else if("com.tools.lgv30.floatingbar.ADD".equals(action)) {
                    if(barView != null) {
                        // The category extra is read as a serialized Shortcut.Category.
                        category = (Shortcut.Category) intent.getExtras().get("category");

                        // Same enable rule as addBar: APPLICATION defaults to enabled, others to
                        // disabled.
                        String isEnabled = ShortcutCache.getValue(context, category + "_ENABLE", category.equals(Shortcut.Category.APPLICATION) ? "true" : "false");
                        if(isEnabled.equalsIgnoreCase("true")) {
                            // position is parsed from the extra's string form, so both int and
                            // string extras work.
                            shortcut = ShortcutCache.getShortcut(getApplicationContext(), category, Integer.parseInt(intent.getExtras().get("position").toString()));
                            if (shortcut != null)
                                barView.insertShortcut(category, shortcut);
                        }
                    }
                } else if("com.tools.lgv30.floatingbar.DEL".equals(action)) {
                    // DEL and SWAP also read positions through toString, and touch barView only
                    // when it exists.
                    if(barView != null)
                        barView.removeShortcut((Shortcut.Category) intent.getExtras().get("category"), Integer.parseInt(intent.getExtras().get("position").toString()));
                } else if("com.tools.lgv30.floatingbar.SWAP".equals(action)) {
                    if(barView != null)
                        barView.moveShortcut((Shortcut.Category) intent.getExtras().get("category"), Integer.parseInt(intent.getExtras().get("from_position").toString()), Integer.parseInt(intent.getExtras().get("to_position").toString()));
                } else if("com.tools.lgv30.floatingbar.ADD_PAGE".equals(action)) {
                    if(barView != null) {
                        category = (Shortcut.Category) intent.getExtras().get("category");

                        String isPageEnabled = ShortcutCache.getValue(context, category + "_ENABLE", category.equals(Shortcut.Category.APPLICATION) ? "true" : "false");
                        if(isPageEnabled.equalsIgnoreCase("true")) {
                            // A fresh list of the page's shortcuts, gathered with the same slot
                            // rules as addBar, replaces whatever the page held.
                            List<Shortcut> shortcuts = new ArrayList<Shortcut>();
                            for (int i = 0; i < Constants.LIMIT; i++) {
                                if(category == Shortcut.Category.WEATHER || category == Shortcut.Category.EVENT || category == Shortcut.Category.MUSIC){
                                    String title = ShortcutCache.getValue(getApplicationContext(), category + "_" + i, "");
                                    // if the placeholder title is empty, the page is not used
                                    if (title.equalsIgnoreCase(""))  {
                                        break;
                                    }
                                }

                                shortcut = ShortcutCache.getShortcut(getApplicationContext(), category, i);
                                if (shortcut != null) {
                                    shortcuts.add(shortcut);
                                }

                            }
                            // Reached only when the page is enabled; a disabled page is left
                            // unchanged.
                            barView.setCategoryShortcuts(category, shortcuts);
                        }
                    }
                } else if("com.tools.lgv30.floatingbar.DEL_PAGE".equals(action)) {
                    // Removes the named page from the bar.
                    barView.removeCategory((Shortcut.Category) intent.getExtras().get("category"));
                } else if(Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
                    // With HIDE_ON_LANDSCAPE on, a rotation only hides or shows the handle;
                    // otherwise every configuration change rebuilds all windows.
                    String hideLandscape = ShortcutCache.getValue(getApplicationContext(), "HIDE_ON_LANDSCAPE", "false");
                    if(hideLandscape.equalsIgnoreCase("true")) {
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        Display display = wm.getDefaultDisplay();
                        // Rotations of 90 and 270 degrees are landscape.
                        int rotation = display.getRotation();

                        // Check for screen rotation
                        if(rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)  //Landscape mode
                        {
                            // The flag is set before collapseBar, so onCollapsed sees it and keeps
                            // the handle hidden.
                            expandHidden = true;
                            collapseBar();
                            expandButton.setVisibility(View.GONE);
                        }
                        else
                        {
                            // Back in portrait the flag is cleared and the handle shown again.
                            expandHidden = false;
                            expandButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        refreshBar();
                    }
                } else if(intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.UPD")) {
                    // Reloads one icon, picked by category and key.
                    barView.refreshShortcutIcon((Shortcut.Category) intent.getExtras().get("category"), intent.getExtras().get("key").toString());
                } else if(intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.UPD_PAGER")) {

                    // page holds a category name; an unknown name throws and the catch drops the
                    // whole broadcast.
                    category = Shortcut.Category.valueOf(intent.getExtras().get("page").toString());

                    // Each stored slot replaces the bar's shortcut at the same index, with the
                    // same placeholder stop as addBar.
                    for (int i = 0; i < Constants.LIMIT; i++) {
                        if(category == Shortcut.Category.WEATHER || category == Shortcut.Category.EVENT || category == Shortcut.Category.MUSIC){
                            String title = ShortcutCache.getValue(getApplicationContext(), category + "_" + i, "");
                            // if the placeholder title is empty, the page is not used
                            if (title.equalsIgnoreCase(""))
                                break;
                        }

                        shortcut = ShortcutCache.getShortcut(getApplicationContext(), category, i);
                        if(shortcut != null)
                            barView.replaceShortcut(category, i, shortcut);

                    }

                    // Called after the replacements, once per broadcast.
                    barView.createPage(category, null);
                } else if(intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.REDRAW_BAR")) {
                    refreshBar();
                } else if(intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.UPDATE_WEATHER")) {
                    // weather updates need no action here
                } else if(intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.UPDATE_MUSIC")) {
                    CommonUtils.sendPageUpdateBroadcast(getApplicationContext(), Shortcut.Category.MUSIC);
                }
                else if(intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.CHANGE_THEME")) {
                    // The new theme name must be present; without it the handle and bar keep their
                    // colours.
                    String newTheme = intent.getExtras().get("new_theme").toString();
                    if(barView != null)
                        barView.refreshTheme();

                    applyTheme(context, newTheme);
                } else if(intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.CHANGE_OPACITY")) {

                    try
                    {
                        // The value is read again from storage rather than from the broadcast.
                        int finalOpacity = Integer.parseInt(ShortcutCache.getValue(getApplicationContext(), "KEY_OPACITY", "95"));
                        if(barView != null)
                            barView.setOpacity(finalOpacity);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                } else if("com.tools.lgv30.floatingbar.CHANGE_CIRCULAR_SCROLL".equals(action)) {

                    // The enable extra must be a Boolean; a missing one throws on unboxing and the
                    // catch drops the broadcast.
                    barView.setCircularScroll((Boolean)intent.getExtras().get("enable"));

                } else if("com.tools.lgv30.floatingbar.HIDE_BAR".equalsIgnoreCase(intent.getAction())) {

                    // Only closes the bar; all windows stay attached.
                    collapseBar();
                } else if("com.tools.lgv30.floatingbar.CHANGE_NOEL_ORNAMENT".equals(intent.getAction()) || "com.tools.lgv30.floatingbar.TOOGLE_HOLIDAY".equals(intent.getAction())) {
                    // Moves the bar only when the flag actually changes. If 20 dp is 60 px and
                    // barParams.y is 300, turning holiday mode on moves the bar to 240 and turning
                    // it off returns it to 300.
                    boolean nowHolidayDecor = (Boolean)intent.getExtras().get("enable");
                    if(holidayDecor == true && !nowHolidayDecor) {
                        holidayDecor = false;
                        barParams.y = barParams.y + CommonUtils.dipToPx(getApplicationContext(), 20);
                        windowManager.updateViewLayout(bar, barParams);
                    } else if (holidayDecor == false && nowHolidayDecor) {
                        holidayDecor = true;
                        barParams.y = barParams.y - CommonUtils.dipToPx(getApplicationContext(), 20);
                        windowManager.updateViewLayout(bar, barParams);
                    }

                } else if("com.tools.lgv30.floatingbar.UPD_CACHE".equalsIgnoreCase(intent.getAction())) {
                    // A missing valueCache is stored as an empty string.
                    ShortcutCache.putCached(intent.getExtras().get("key").toString(), intent.getExtras().get("valueCache") == null ? "" : intent.getExtras().get("valueCache").toString());
                } else if("com.tools.lgv30.floatingbar.DEL_CACHE".equalsIgnoreCase(intent.getAction())) {
                    // Drops one cached entry by key.
                    ShortcutCache.removeCached(intent.getExtras().get("key").toString());
                }else if("ACTION_DELETE_FILE".equalsIgnoreCase(intent.getAction())) {

                    try
                    {
                        // file_path must be present; without it the catch skips both the delete
                        // and the notification cancel.
                        String filePath = intent.getExtras().get("file_path").toString();
                        File file = new File(filePath);
                        // Only a screenshot in the folder ScreenCaptureActivity saves to is deleted
                        File dir = ScreenCaptureActivity.screenshotFolder(getApplicationContext());
                        // Canonical forms resolve symbolic links and "..", so the file is deleted
                        // only when its direct parent is that folder; files in subfolders are
                        // kept.
                        if (dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                            file.delete();

                        // The notification is cancelled whether or not the file was deleted.
                        int notificationId = Integer.parseInt(intent.getExtras().get("notificationId").toString());
                        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
                        mNotifyMgr.cancel(notificationId);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if("com.tools.lgv30.floatingbar.DEL_CACHE_ICON_PACK".equalsIgnoreCase(intent.getAction())) {

                    // Clears the icon cache; shortcuts already on the bar are not reloaded here.
                    CommonUtils.clearIconCache();
                }
                else if("com.tools.lgv30.floatingbar.TEMP_HIDE_BAR".equalsIgnoreCase(intent.getAction())) {
                    // Removes all windows without stopping the service; SHOW_BAR builds them
                    // again.
                    removeViews();
                }
                else if("com.tools.lgv30.floatingbar.SHOW_BAR".equalsIgnoreCase(intent.getAction())) {
                    // Full rebuild from saved settings.
                    refreshBar();
                } else if(intent.getAction().equalsIgnoreCase("com.tools.lgv30.floatingbar.CHANGE_CUSTOM_THEME")) {
                    // Starts barView's ThemeLoadTask with this service.
                    barView.new ThemeLoadTask(MainService.this).execute();
                }

            }
            catch (Exception e)
            {
                // One catch for every branch, so a malformed broadcast never stops the receiver or
                // the service.
                e.printStackTrace();
            }
        }
    };
}
