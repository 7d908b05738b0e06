/*
 * Checks the music page of the main screen, and the music card in the floating bar, against
 * simulated media sessions. setUp installs two player apps with media-button receivers and opens
 * the Music tab. enablePageWhilePlaying turns the page on, sets up a playing session and only then
 * creates the notification listener service. playing replaces the active session list, so a new
 * player takes over. card reads the song, artist and play button into one string for comparison,
 * and Harness.settle runs between steps so work from other threads reaches the main thread.
 */
package com.tools.lgv30.floatingbar;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.tools.lgv30.floatingbar.activity.SplashActivity;
import com.tools.lgv30.floatingbar.fragment.MusicFragment;
import com.tools.lgv30.floatingbar.service.MainService;
import com.tools.lgv30.floatingbar.service.RemoteControllerService;
import com.tools.lgv30.floatingbar.util.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The music page: the card follows the active media session, sends media keys, keeps the bar open. */
@RunWith(RobolectricTestRunner.class)
public class MusicTest {
    /**
     * Application rather than Context, because shadowOf(app) exposes the recorded services,
     * activities and broadcasts.
     */
    private final Application app = (Application) Harness.context();
    /**
     * The MusicFragment's root view, through which every page lookup goes.
     */
    private View page;
    /**
     * The first player's controller, kept so tests can fire its callbacks even after another
     * player takes over.
     */
    private MediaController player;

    @Before
    public void setUp() throws Exception {
        Harness.resetStore();
        Harness.grantPermissions(true, true, true);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Both players use one library's media-button receiver class.
        installPlayer("com.example.player", "Player One", "android.support.v4.media.session.MediaButtonReceiver");
        installPlayer("com.example.tunes", "Tunes", "android.support.v4.media.session.MediaButtonReceiver");
        // Players are installed before the main screen opens, so the page can list them.
        AppCompatActivity screen = Harness.follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        // page stays null if no MusicFragment is attached.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MusicFragment) page = fragment.getView();
        }
    }

    /** A player app with a launcher activity and a media-button receiver. */
    private void installPlayer(String pkg, String label, String receiver) throws Exception {
        Harness.installApp(pkg, label, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // A ResolveInfo for ACTION_MEDIA_BUTTON that points at the receiver, so a search for
        // media-button receivers finds this player.
        ResolveInfo button = new ResolveInfo();
        button.activityInfo = new ActivityInfo();
        button.activityInfo.packageName = pkg;
        button.activityInfo.name = receiver;
        // The package must already be installed by installApp above, or getApplicationInfo throws
        // NameNotFoundException.
        button.activityInfo.applicationInfo = app.getPackageManager().getApplicationInfo(pkg, 0);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MEDIA_BUTTON), button);
    }

    /** The user turns the page on; a player session is playing; Android binds the listener started. */
    private void enablePageWhilePlaying(String title, String artist) throws Exception {
        page.findViewById(R.id.enable).performClick();
        // settle lets the enable click start the listener service.
        Harness.settle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RemoteControllerService.class.getName(), started.getComponent().getClassName());
        // The session is set up before the service is created, so it is already playing when the
        // listener comes up.
        player = playing("com.example.player", title, artist);
        // Robolectric only records the start; creating the service here brings the listener up.
        Robolectric.buildService(RemoteControllerService.class, started).create();
        Harness.settle();
    }

    /** A player's session that plays the given track and is now the active one. */
    private MediaController playing(String pkg, String title, String artist) {
        // A fresh session for the given package; the shadow then sets what its controller reports.
        MediaController controller = new MediaController(app, new MediaSession(app, pkg).getSessionToken());
        shadowOf(controller).setPackageName(pkg);
        shadowOf(controller).setMetadata(track(title, artist));
        shadowOf(controller).setPlaybackState(state(PlaybackState.STATE_PLAYING));
        MediaSessionManager sessions = (MediaSessionManager) app.getSystemService(Context.MEDIA_SESSION_SERVICE);
        // Clearing first leaves this controller as the only active session, which is how a new
        // player takes over.
        shadowOf(sessions).clearControllers();
        shadowOf(sessions).addController(controller);
        return controller;
    }

    private static MediaMetadata track(String title, String artist) {
        return new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, artist).build();
    }

    private static PlaybackState state(int state) {
        return new PlaybackState.Builder().setState(state, 0, 1f).build();
    }

    private String card(View root) {
        // Song, artist and the play button's description joined with " / ", for example "No music
        // playing / Unknown artist / play" before any session is seen.
        return ((TextView) root.findViewById(R.id.txtSong)).getText() + " / "
                + ((TextView) root.findViewById(R.id.txtAuthor)).getText() + " / "
                + root.findViewById(R.id.play).getContentDescription();
    }

    @Test
    public void cardFollowsTheActiveMediaSession() throws Exception {
        // Before the page is enabled the card shows its defaults.
        assertEquals("No music playing / Unknown artist / play", card(page));
        enablePageWhilePlaying("Blue Train", "John Coltrane");
        // While a session is playing, the button offers pause.
        assertEquals("Blue Train / John Coltrane / pause", card(page));

        // A paused state from the same controller turns the button back to play.
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED));
        Harness.settle();
        assertEquals("Blue Train / John Coltrane / play", card(page));

        shadowOf(player).executeOnMetadataChanged(track("Naima", "Coltrane Quartet"));
        Harness.settle();
        assertEquals("Naima / Coltrane Quartet / play", card(page));

        // The player icon opens the active player's launcher activity.
        page.findViewById(R.id.icon).performClick();
        assertEquals("com.example.player", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        // Another player takes over; the one before no longer reaches the card.
        playing("com.example.tunes", "Giant Steps", "John Coltrane");
        Harness.settle();
        assertEquals("Giant Steps / John Coltrane / pause", card(page));
        // The first controller's later metadata no longer reaches the card, so the page has let go
        // of it.
        shadowOf(player).executeOnMetadataChanged(track("Alabama", "Coltrane Quartet"));
        Harness.settle();
        assertEquals("Giant Steps / John Coltrane / pause", card(page));
    }

    @Test
    public void listenerAccessGrantedAfterTheStartBindsOnTheNextExpand() throws Exception {
        // Listener access is off when the page is enabled, so the playing session is not seen.
        Harness.grantPermissions(false, true, true);
        enablePageWhilePlaying("So What", "Miles Davis");
        assertEquals("No music playing / Unknown artist / play", card(page));

        Harness.grantPermissions(true, true, true);
        // After access is granted, UPDATE_MUSIC_VIEW_ACTION makes the page bind and show the
        // playing track.
        app.sendBroadcast(new Intent(Constants.UPDATE_MUSIC_VIEW_ACTION));
        Harness.settle();
        assertEquals("So What / Miles Davis / pause", card(page));
    }

    @Test
    public void mediaKeysGoToTheChosenDefaultPlayer() throws Exception {
        // Opens the dialog that lists players with media-button receivers.
        page.findViewById(R.id.tv_default_music_play_contain).performClick();
        Harness.settle();
        RecyclerView players = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
        // Both installed players are listed; item 1 is the second one, Tunes.
        assertEquals(2, players.getChildCount());
        players.getChildAt(1).performClick();
        Harness.settle();
        assertEquals("Tunes", ((TextView) page.findViewById(R.id.tv_default_music_play_name)).getText().toString());

        // Turns on sending keys to the chosen player.
        page.findViewById(R.id.using_default_music).performClick();
        Harness.settle();
        // Broadcasts sent so far, so that only the new ones are checked.
        int before = shadowOf(app).getBroadcastIntents().size();
        page.findViewById(R.id.next).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // One tap on next sends two explicit broadcasts to the chosen player's receiver: a key
        // DOWN, then a key UP.
        assertEquals(before + 2, sent.size());
        for (int i = 0; i < 2; i++) {
            Intent key = sent.get(before + i);
            assertEquals(Intent.ACTION_MEDIA_BUTTON, key.getAction());
            assertEquals(new ComponentName("com.example.tunes", "android.support.v4.media.session.MediaButtonReceiver"), key.getComponent());
            KeyEvent event = key.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, event.getKeyCode());
            assertEquals(i == 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP, event.getAction());
        }
    }

    @Test
    public void withoutDefaultPlayerKeysGoThroughAudioManager() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        page.findViewById(R.id.previous).performClick();
        List<KeyEvent> keys = shadowOf(audio).getDispatchedMediaKeyEvents();
        // Without a chosen player the key goes through AudioManager as DOWN and UP; the second
        // event is checked.
        assertEquals(2, keys.size());
        assertEquals(KeyEvent.KEYCODE_MEDIA_PREVIOUS, keys.get(1).getKeyCode());

        // Play that starts nothing is reported after 10 s; play that pauses the music is not.
        page.findViewById(R.id.play).performClick();
        // After 10 s with no music started, a toast reports it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(app.getString(R.string.unable_play_music), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // Music is active at the moment of the tap and inactive 10 s later. No toast follows, so
        // the check uses the state at the tap.
        shadowOf(audio).setIsMusicActive(true);
        page.findViewById(R.id.play).performClick();
        shadowOf(audio).setIsMusicActive(false);
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertNull(ShadowToast.getLatestToast());

        ((SeekBar) page.findViewById(R.id.volumeSeekbar)).setProgress(4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void barStaysOpenOnOutsideTouchWhileMusicPlaysAndBoxIsChecked() throws Exception {
        enablePageWhilePlaying("So What", "Miles Davis");
        // Checks the always-expand-on-music box while the session is playing.
        page.findViewById(R.id.chkAlwaysExpandOnMusic).performClick();
        // MainService starts after the box is set, from an intent with no extras.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        Harness.settle();
        View bar = null, handle = null;
        WindowManager windows = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The bar and handle windows are told apart by the view ids they contain.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (window.findViewById(R.id.lgv30_bar) != null) bar = window;
            if (window.findViewById(R.id.btn_right) != null) handle = window;
        }
        // The bar window carries the music card.
        assertNotNull(bar.findViewById(R.id.txtSong));

        // With the box checked and music playing, the outside touch leaves the bar open.
        assertEquals(View.VISIBLE, expandThenTouchOutside(handle, bar));
        page.findViewById(R.id.chkAlwaysExpandOnMusic).performClick();
        // With the box cleared, the same touch collapses the bar.
        assertEquals(View.GONE, expandThenTouchOutside(handle, bar));

        page.findViewById(R.id.chkAlwaysExpandOnMusic).performClick();
        // With the box checked again but the session paused, the bar still collapses, so both
        // conditions are needed to keep it open.
        shadowOf(player).executeOnPlaybackStateChanged(state(PlaybackState.STATE_PAUSED));
        Harness.settle();
        assertEquals(View.GONE, expandThenTouchOutside(handle, bar));
    }

    /** A tap on the handle opens the bar, then a touch lands outside it; returns the bar's visibility. */
    private static int expandThenTouchOutside(View handle, View bar) {
        Harness.tapHandle(handle);
        // The tap must have opened the bar before the outside touch is sent.
        assertEquals(View.VISIBLE, bar.getVisibility());
        Harness.touch(bar, MotionEvent.ACTION_OUTSIDE, 5, 5);
        // One second covers the collapse delay.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return bar.getVisibility();
    }
}
