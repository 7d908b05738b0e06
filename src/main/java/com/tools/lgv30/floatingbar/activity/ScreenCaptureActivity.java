/*
 * onCreate asks for the capture grant, and onActivityResult starts CaptureService with a
 * ResultReceiver. Only when the service answers does startCapture build the projection, the image
 * reader and the virtual display. The first frame that reaches the reader goes to saveImage, which
 * writes the PNG and posts its notification through showNotification and createChannel. Every path
 * ends in finishCapture: a refusal, a setup failure or a saved frame. finishCapture stops the
 * service, releases whatever the fields hold, sends the bar back and finishes the activity.
 */
package com.tools.lgv30.floatingbar.activity;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.provider.ShortcutCache;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes one screenshot: asks for screen capture, holds the foreground through CaptureService,
 * grabs a single frame of the screen through a virtual display, saves it as a PNG file and posts
 * a notification whose delete action removes the file again. The bar hidden for the capture is
 * shown again whether or not the capture was allowed.
 */
public class ScreenCaptureActivity extends Activity {

    /**
     * Request code of the capture grant; it is also the id of CaptureService's foreground
     * notification.
     */
    private static final int CAPTURE_REQUEST_CODE = 3001;
    /**
     * Channel shared by the service's foreground notification and the saved-screenshot
     * notification; createChannel registers it on O and later.
     */
    private static final String CHANNEL_ID = "screenshot";

    private MediaProjectionManager projectionManager;
    /**
     * These three are set in startCapture and read by finishCapture, which checks each for null
     * because a refusal or an early exception leaves them unset.
     */
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private ImageReader imageReader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The system dialog that asks the user to allow screen capture; its answer comes back in
        // onActivityResult.
        startActivityForResult(projectionManager.createScreenCaptureIntent(), CAPTURE_REQUEST_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of any other request are ignored.
        if (requestCode != CAPTURE_REQUEST_CODE) {
            return;
        }
        // Refused or cancelled: nothing was started, but finishCapture still sends the bar back
        // and closes the activity.
        if (resultCode != RESULT_OK) {
            finishCapture();
            return;
        }
        // From Android 10 on a projection may only start while a foreground service of type
        // mediaProjection runs, so the capture goes on once CaptureService is in the foreground.
        final int grantCode = resultCode;
        final Intent grant = data;
        // The receiver's Handler is created here on the main thread, so onReceiveResult, and with
        // it startCapture, runs on the main thread only after CaptureService has called
        // startForeground.
        Intent service = new Intent(this, CaptureService.class).putExtra("ready", new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int code, Bundle extras) {
                startCapture(grantCode, grant);
            }
        });
        // From O on, a service started this way must call startForeground within a short time;
        // CaptureService does so at once in onStartCommand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(service);
        } else {
            startService(service);
        }
    }

    private void startCapture(int resultCode, Intent data) {
        try {
            // The dialog's grant yields the projection; any exception in the setup below lands in
            // the catch, which cleans up through finishCapture.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            // Android 14 asks apps that target it for a callback before the capture starts.
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
            DisplayMetrics metrics = new DisplayMetrics();
            // getRealMetrics gives the full panel size including the system bars, so the capture
            // covers the whole screen and not only the app area.
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            final int width = metrics.widthPixels;
            final int height = metrics.heightPixels;
            // RGBA_8888 matches the 4-byte ARGB_8888 bitmap that saveImage fills; two buffers let
            // acquireLatestImage skip an older frame when a newer one is waiting.
            imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
            imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                @Override
                public void onImageAvailable(ImageReader reader) {
                    // The first frame is the screenshot; the capture then stops.
                    Image image = reader.acquireLatestImage();
                    // acquireLatestImage gives null when no frame is ready; the listener then
                    // waits for its next call.
                    if (image == null) {
                        return;
                    }
                    // A failed save is only logged; the capture ends either way, so at most one
                    // frame is handled.
                    try {
                        saveImage(image, width, height);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finishCapture();
                }
            }, new Handler());
            // The display mirrors the default display into the reader's surface at the same size
            // and density; frames can arrive as soon as it exists, which is why the listener is
            // set first.
            virtualDisplay = mediaProjection.createVirtualDisplay("screenshot", width, height, metrics.densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
        } catch (Exception e) {
            e.printStackTrace();
            finishCapture();
        }
    }

    private void saveImage(Image image, int width, int height) throws Exception {
        // An RGBA_8888 image has a single plane.
        Image.Plane plane = image.getPlanes()[0];
        int pixelStride = plane.getPixelStride();
        // Example: width 1080, pixelStride 4 and rowStride 4352 give rowPadding 4352 - 4320 = 32
        // bytes, so the bitmap is made 1080 + 32 / 4 = 1088 pixels wide to hold whole rows.
        int rowPadding = plane.getRowStride() - pixelStride * width;
        // A row may be longer than the screen width; the padding is cut off below.
        Bitmap bitmap = Bitmap.createBitmap(width + rowPadding / pixelStride, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(plane.getBuffer());
        // The image goes back to the reader as soon as its pixels are copied.
        image.close();
        // Cropping to width x height drops the padding columns.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);

        // Locale.US keeps the timestamp digits ASCII whatever the device language is.
        File file = new File(screenshotFolder(this), "Screenshot_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".png");
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            // The stream is closed even when compress throws, and the notification is posted only
            // after a completed write.
            out.close();
        }
        showNotification(file);
    }

    /**
     * The delete action goes to MainService, which deletes "file_path" and cancels
     * "notificationId".
     */
    private void showNotification(File file) {
        // Masking with 0x7fffffff keeps the low 31 bits of the clock, which is always a
        // non-negative int.
        int notificationId = (int) (System.currentTimeMillis() & 0x7fffffff);
        NotificationManager notificationManager = createChannel(this);

        Intent deleteIntent = new Intent("ACTION_DELETE_FILE");
        deleteIntent.putExtra("file_path", file.getAbsolutePath());
        deleteIntent.putExtra("notificationId", notificationId);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        // FLAG_IMMUTABLE exists only from M on; the extras are fixed when the notification is
        // built.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // notificationId is also the request code, so each screenshot gets its own PendingIntent.
        // With one shared code, FLAG_UPDATE_CURRENT would replace the extras behind earlier
        // notifications' delete actions.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(this, notificationId, deleteIntent, flags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_photo_camera_black_24dp)
                .setContentTitle(getString(R.string.screenshot))
                .setContentText(file.getAbsolutePath())
                .addAction(android.R.drawable.ic_menu_delete, getString(R.string.delete), deletePendingIntent)
                .build();
        notificationManager.notify(notificationId, notification);
    }

    /** Where screenshots are saved; MainService's delete action removes files from here only. */
    public static File screenshotFolder(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is not available, and the internal
        // files directory then takes its place.
        return dir != null ? dir : context.getFilesDir();
    }

    private static NotificationManager createChannel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on; below that, NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.screenshot), NotificationManager.IMPORTANCE_DEFAULT));
        }
        return notificationManager;
    }

    /** Keeps the app in the foreground while a capture runs; answers on "ready" once it is. */
    public static class CaptureService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // On O and later the channel must exist before the foreground notification is posted.
            createChannel(this);
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_photo_camera_black_24dp)
                    .setContentTitle(getString(R.string.screenshot))
                    .build();
            // From Q on, the service must declare the mediaProjection type when it goes to the
            // foreground, or the projection cannot start.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(CAPTURE_REQUEST_CODE, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            } else {
                startForeground(CAPTURE_REQUEST_CODE, notification);
            }
            ((ResultReceiver) intent.getParcelableExtra("ready")).send(0, null);
            // START_NOT_STICKY keeps the system from recreating the service by itself after it is
            // killed, when no receiver would be waiting.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    private void finishCapture() {
        // Stopping the service also removes its foreground notification; this is harmless on the
        // refusal path, where the service never ran.
        stopService(new Intent(this, CaptureService.class));
        // The virtual display is released before the reader it renders into is closed, and the
        // projection is stopped last.
        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
        if (imageReader != null) {
            // Clearing the listener first means no later frame can trigger another save.
            imageReader.setOnImageAvailableListener(null, null);
            imageReader.close();
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
        }
        // CommonUtils.captureScreenshot removes the bar (TEMP_HIDE_BAR) only under this setting, and
        // SHOW_BAR adds the bar again, so it is sent under the same setting.
        if (ShortcutCache.getValue(this, "HIDE_BAR_ON_SCREENSHOT", "false").equals("true")) {
            sendBroadcast(new Intent("com.tools.lgv30.floatingbar.SHOW_BAR"));
        }
        finish();
    }
}
