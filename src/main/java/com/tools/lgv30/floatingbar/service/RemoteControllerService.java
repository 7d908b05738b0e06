/*
 * Runs as a notification listener so it can read the device's active media sessions, follows the
 * first session in the list, and passes its track details and playback state to the rest of the
 * app through broadcasts and stored preferences. onCreate registers a receiver for music-view
 * update requests, then either calls registerSessionListener, if listener access is granted, or
 * opens the listener settings screen. registerSessionListener fetches the current sessions and
 * adds a listener; the initial fetch and every later update store the list in mediaControllers and
 * call bindActiveController. bindActiveController saves the player's package and media-button
 * receiver, pushes metadata and state, and subscribes one shared callback for later changes.
 * sendMetadata saves the album art to a file on a background task before broadcasting, so the
 * broadcast carries that file's path; with no session, or when binding throws, a default-music
 * broadcast goes out instead.
 */
package com.tools.lgv30.floatingbar.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.tools.lgv30.floatingbar.c.QueueEntry;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class RemoteControllerService extends NotificationListenerService{
    private static final String TAG = RemoteControllerService.class.getSimpleName();
    /**
     * Application context, set in onCreate; it is null before then, and preferences, receivers and
     * package queries all go through it.
     */
    Context context;
    /**
     * Registered in onCreate for the update-music-view action and unregistered in onDestroy.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Rebinds only while no session listener was added yet (so no controller is bound),
            // and only once listener access is granted.
            if (intent != null && intent.getAction() != null && sessionsListener == null) {
                if (CommonUtils.isNotificationListenerEnabled(RemoteControllerService.this.context)) {
                    registerSessionListener();
                }
            }
        }
    };

    /**
     * Created once on the first successful bind and reused for every controller bound after it.
     * Its handlers read activeController when they fire, so after a rebind they report the new
     * controller.
     */
    private MediaController.Callback controllerCallback;
    private MediaController activeController;
    /**
     * Latest session list from the session manager; bindActiveController reads it, so it must be
     * set before that method runs.
     */
    private List<MediaController> mediaControllers;
    /**
     * Null until registerSessionListener runs; the receiver treats null as "no listener added
     * yet".
     */
    private MediaSessionManager.OnActiveSessionsChangedListener sessionsListener;

    /**
     * Does nothing below Lollipop. Needs mediaControllers to be non-null; an empty list sends the
     * default-music broadcast instead of binding.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void bindActiveController() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mediaControllers.size() != 0) {
                // Index 0 is the session that gets followed. Every other session in the list is
                // ignored, and the one followed before stops calling back.
                if (activeController != null && controllerCallback != null)
                    activeController.unregisterCallback(controllerCallback);
                activeController = mediaControllers.get(0);
                // Read before the try, so a later failure inside the try still leaves this value
                // unused, because the catch only broadcasts the default.
                final MediaMetadata metadata = activeController.getMetadata();


                try {
                    if (activeController.getQueue() != null) {
                        List<MediaSession.QueueItem> queue = activeController.getQueue();
                        QueueEntry item;
                        for (int i = 0; i < queue.size(); i++) {
                            item = new QueueEntry();
                            try {
                                item.title = queue.get(i).getDescription().getTitle().toString();
                                item.subtitle = queue.get(i).getDescription().getSubtitle().toString();
                                item.queueId = queue.get(i).getQueueId();

                            } catch (NullPointerException npe) {
                                npe.printStackTrace();
                            }
                        }
                    }
                    String pack = activeController.getPackageName();
                    // The player's package is stored so other parts of the app can target the
                    // followed player.
                    CommonUtils.putStringPref(context, Constants.ACTIVE_MEDIA_PACKET_KEY, pack);
                    Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
                    PackageManager pm = context.getPackageManager();
                    // Lists every receiver of ACTION_MEDIA_BUTTON; the first one in the player's
                    // package is stored as its component. If none matches, the previously stored
                    // component is left as it was.
                    List<ResolveInfo> resolveInfoList = pm.queryBroadcastReceivers(mediaButtonIntent,
                            PackageManager.GET_INTENT_FILTERS | PackageManager.GET_RESOLVED_FILTER);
                    for (int i = 0; i < resolveInfoList.size(); i++) {
                        if (resolveInfoList.get(i).activityInfo.packageName.equals(pack)) {
                            String pkgNamePlusReceiver = resolveInfoList.get(i).activityInfo.name;
                            CommonUtils.putStringPref(context, Constants.ACTIVE_MEDIA_COMPONENT_KEY, pkgNamePlusReceiver);
                            break;
                        }
                    }
                    // Pushes the current values at once, so the view updates without waiting for
                    // the first change callback.
                    sendMetadata(metadata);
                    sendPlaybackState(activeController);
                    if (controllerCallback == null) {
                        controllerCallback = new MediaController.Callback() {
                            @Override
                            public void onMetadataChanged(MediaMetadata metadata) {
                                sendMetadata(metadata);
                                // A track change also resends the state, since a new track can
                                // come with a new play or pause state.
                                sendPlaybackState(activeController);
                            }

                            @Override
                            public void onPlaybackStateChanged(PlaybackState state) {
                                sendPlaybackState(activeController);
                            }
                        };
                    }
                    // Registered only on the new controller; the one followed before was
                    // unregistered at the top of this method.
                    activeController.registerCallback(controllerCallback);
                } catch (Exception ex) {
                    Intent intent = new Intent();
                    intent.setAction(Constants.USE_MUSIC_DEFAULT_ACTION);
                    sendBroadcast(intent);
                }
            } else {
                Intent intent = new Intent();
                intent.setAction(Constants.USE_MUSIC_DEFAULT_ACTION);
                sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {

    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context outlives this service, and the receiver is registered and
        // unregistered on it.
        context = getApplicationContext();

        // Each expand of the bar asks for a music view update; until a controller is bound, that
        // retries the bind, so access granted later takes effect.
        IntentFilter intentFilter = new IntentFilter(Constants.UPDATE_MUSIC_VIEW_ACTION);

        context.registerReceiver(receiver, intentFilter);

        // Without access the settings screen opens; the receiver then retries the bind on later
        // update requests once access is granted.
        if (CommonUtils.isNotificationListenerEnabled(context)) {

            registerSessionListener();

        } else {
            openNotificationSettings();
        }

    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so no retry can start a new bind while the session listener is
        // being removed.
        context.unregisterReceiver(receiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Object object = context.getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (object instanceof MediaSessionManager) {
                MediaSessionManager manager = (MediaSessionManager) object;
                // Removed only if one was ever added.
                if (sessionsListener != null) {
                    manager.removeOnActiveSessionsChangedListener(sessionsListener);
                }

                synchronized (this) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && controllerCallback != null) {
                        // The shared callback is unregistered from every controller in the last
                        // list. The list is then replaced by an empty one, so a later
                        // bindActiveController call finds size 0.
                        for (MediaController controller : mediaControllers) {
                            controller.unregisterCallback(controllerCallback);
                        }
                    }
                    mediaControllers = new ArrayList<>();
                }
            }

        }

    }

    /**
     * Raw AsyncTask: doInBackground writes the bitmap through saveAlbumArt off the main thread,
     * and onPostExecute passes the returned path to deliverResult on the main thread.
     */
    class BitmapSaveTask extends AsyncTask {

        Bitmap bitmap;

        private BitmapSaveTask(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        /**
         * Hook for subclasses; calling super runs AsyncTask's own onPostExecute, which does
         * nothing.
         */
        protected void deliverResult(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveAlbumArt(bitmap);
        }

        @Override
        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }
    }

    /**
     * If no activity can handle the settings intent, the exception is only logged.
     */
    private void openNotificationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // Started from a service, so it needs its own task
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Each call builds a new listener and replaces sessionsListener. The field is set before the
     * add call, so after one run the receiver stops retrying, whatever the outcome. Without
     * listener access the manager calls throw, and the catch opens the settings screen.
     */
    public void registerSessionListener()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Object object = getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (object instanceof MediaSessionManager) {
                MediaSessionManager manager = (MediaSessionManager) object;
                // Names this listener service to the session manager, which checks that it holds
                // notification listener access.
                ComponentName listener = new ComponentName(this, RemoteControllerService.class);
                sessionsListener = new MediaSessionManager.OnActiveSessionsChangedListener() {
                    @Override
                    public void onActiveSessionsChanged(List<MediaController> controllers) {
                        synchronized (this) {
                            mediaControllers = controllers;
                            bindActiveController();
                        }
                    }
                };
                try {
                    manager.addOnActiveSessionsChangedListener(sessionsListener, listener);
                    synchronized (RemoteControllerService.this) {
                        // Fetched right away because the listener only fires on later changes.
                        mediaControllers = manager.getActiveSessions(listener);
                        bindActiveController();
                    }

                } catch (Exception ex) {
                    openNotificationSettings();
                }
            }
        }
    }

    /**
     * Null metadata is ignored, so nothing is broadcast for it.
     */
    public void sendMetadata(MediaMetadata metadata) {
        if (metadata != null) {

            final String title = metadata.getString(MediaMetadata.METADATA_KEY_TITLE);
            final String artist = metadata.getString(MediaMetadata.METADATA_KEY_ARTIST);
            final String album_artist = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST);
            final String album = metadata.getString(MediaMetadata.METADATA_KEY_ALBUM);
            Bitmap albumArt = null;
            try {
                // If artwork lookup throws FileNotFoundException, albumArt stays null and the task
                // still runs with it.
                albumArt = CommonUtils.getMediaArtwork(context, metadata);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
            new BitmapSaveTask(albumArt) {
                @Override
                protected void deliverResult(String art) {
                    super.deliverResult(art);
                    // Stored as a signature that changes on each delivery, while the art path
                    // always names the same file.
                    int randomNum = CommonUtils.randomUpTo(100000);
                    CommonUtils.putStringPref(context, Constants.STRING_SIGNATURE_KEY, String.valueOf(randomNum));

                    Intent mainIntent = new Intent();
                    mainIntent.setAction(Constants.UPDATE_SONG_NAME_ACTION);
                    mainIntent.putExtra(Constants.ARTIST_NAME_KEY, artist);
                    mainIntent.putExtra(Constants.TRACK_NAME_KEY, title);
                    mainIntent.putExtra(Constants.ALBUM_ARTIST_NAME_KEY, album_artist);
                    mainIntent.putExtra(Constants.ALBUM_NAME_KEY, album);
                    mainIntent.putExtra(Constants.ALBUM_ART_URI_KEY, art);
                    sendBroadcast(mainIntent);
                    // Keeps the last track, artist and art path in preferences after the
                    // broadcast.
                    CommonUtils.putStringPref(context, Constants.TRACK_NAME_KEY, title);
                    CommonUtils.putStringPref(context, Constants.ARTIST_NAME_KEY, artist);
                    CommonUtils.putStringPref(context, Constants.ALBUM_ART_URI_KEY, art);
                }
            }.execute();
        }
    }

    /**
     * The controller must be non-null; a null playback state sends nothing. The same constant
     * serves as both action and extra key.
     */
    public void sendPlaybackState(MediaController controller) {
        if (controller.getPlaybackState() != null) {
            Intent mainIntent = new Intent();
            mainIntent.setAction(Constants.MUSIC_PLAYBACK_STATE_KEY);
            mainIntent.putExtra(Constants.MUSIC_PLAYBACK_STATE_KEY, controller.getPlaybackState().getState());
            sendBroadcast(mainIntent);
            // MainService keeps the bar open on an outside touch while this reads "true".
            ShortcutCache.saveValue(context, "MUSIC_PLAYING", String.valueOf(controller.getPlaybackState().getState() == PlaybackState.STATE_PLAYING));
        }
    }

    /**
     * Always writes to album_art/media.jpg under external storage, deleting the previous file
     * first, so each call replaces the last image.
     */
    public static String saveAlbumArt(Bitmap bitmap) {
        FileOutputStream output = null;
        String sdCard = Environment.getExternalStorageDirectory().toString();
        File myDir = new File(sdCard + "/album_art");
        if (!myDir.isDirectory()) {
            myDir.mkdirs();
        }
        File file = new File(myDir, "media.jpg");
        if (file.exists()) {
            file.delete();
        }
        try {
            output = new FileOutputStream(file);
            // Compress as JPEG at quality 80
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (output != null)
                    output.close();
            } catch (Exception ignored) {
            }
        }
        return file.getPath();
    }
}
