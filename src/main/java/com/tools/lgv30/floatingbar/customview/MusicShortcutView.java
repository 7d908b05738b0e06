/*
 * A floating music panel that shows the current track's title, artist and circular album art, and
 * drives playback and music volume. The constructor inflates the layout, fills it from saved
 * preferences, wires the buttons and seek bar, and registers a broadcast receiver. The receiver
 * later updates the track info and play/pause icon, or forces a play/pause. All transport controls
 * go through sendMediaKey. It either sends media-button broadcasts to a configured default player
 * component or dispatches the keys through AudioManager. The receiver is unregistered only when
 * the view is detached from its window.
 */
package com.tools.lgv30.floatingbar.customview;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.session.PlaybackState;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import jp.wasabeef.glide.transformations.CropCircleTransformation;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.bumptech.glide.load.Transformation;
import com.ohoussein.playpause.PlayPauseView;
import com.tools.lgv30.floatingbar.R;
import com.tools.lgv30.floatingbar.c.BarStyle;
import com.tools.lgv30.floatingbar.c.QueueEntry;
import com.tools.lgv30.floatingbar.util.CommonUtils;
import com.tools.lgv30.floatingbar.util.Constants;

public final class MusicShortcutView extends RelativeLayout implements View.OnTouchListener {

    PlayPauseView playPauseView;
    ImageView previousButton;
    ImageView nextButton;
    TextView titleView;
    TextView artistView;
    ImageView iconView;
    RelativeLayout thumbnailLayout;
    ImageView shortcutIcon1;
    ImageView shortcutIcon2;
    SeekBar volumeSeekBar;

    Context context;
    private View rootView;
    private AudioManager audioManager;
    /**
     * Holds the metadata from the latest song-update broadcast; refreshInfo reads it, and it stays
     * null until the first such broadcast arrives.
     */
    QueueEntry trackInfo;

    public MusicShortcutView(final Context context) {
        super(context, null);
        this.context = context;
        // The whole setup runs inside one try, so any failure is only printed and leaves the view
        // partly wired.
        try {
            LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = mInflater.inflate(R.layout.shortcut_lgv30_music, null);
            addView(rootView);
            playPauseView = (PlayPauseView) rootView.findViewById(R.id.play);
            previousButton = (ImageView) rootView.findViewById(R.id.previous);
            nextButton = (ImageView) rootView.findViewById(R.id.next);
            titleView = (TextView) rootView.findViewById(R.id.txtSong);
            artistView = (TextView) rootView.findViewById(R.id.txtAuthor);
            iconView = (ImageView) rootView.findViewById(R.id.icon);
            thumbnailLayout = (RelativeLayout) rootView.findViewById(R.id.thumbnail);
            shortcutIcon1 = (ImageView) rootView.findViewById(R.id.im_1);
            shortcutIcon2 = (ImageView) rootView.findViewById(R.id.im_2);
            volumeSeekBar = (SeekBar) rootView.findViewById(R.id.volumeSeekbar);
            // A TextView only runs marquee scrolling while selected, so this is what lets a long
            // title scroll if the layout uses marquee ellipsizing.
            titleView.setSelected(true);

            IntentFilter filter = new IntentFilter();
            filter.addAction(Constants.UPDATE_SONG_NAME_ACTION);
            filter.addAction(Constants.MUSIC_PLAYBACK_STATE_KEY);
            filter.addAction(Constants.UPDATE_MUSIC_VIEW_ACTION);
            filter.addAction(Constants.FORCE_PLAY_ACTION);
            // Registration is tied to the context passed in and is undone only in
            // onDetachedFromWindow.
            context.registerReceiver(mediaReceiver, filter);

            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            try {
                // Music playing maps to change(false) and idle to change(true), the same mapping
                // both refreshPlayPauseButton overloads use.
                if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
                    playPauseView.change(false);
                } else {
                    playPauseView.change(true);
                }
            } catch (UnsupportedOperationException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

            playPauseView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The icon is flipped at once, before the key is sent; later playback-state
                    // broadcasts put it right if the player does not follow.
                    playPauseView.toggle(true);
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                }
            });
            previousButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
                }
            });
            nextButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
                }
            });
            // These touch listeners only start the bounce animation and return false, so the click
            // listeners above still fire.
            previousButton.setOnTouchListener(this);
            nextButton.setOnTouchListener(this);
            playPauseView.setOnTouchListener(this);
            iconView.setOnTouchListener(this);
            iconView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Launches whichever package was last saved as the active media sender; with
                    // nothing saved the empty default is passed, and any launch failure is printed
                    // and ignored.
                    String senderPackage = CommonUtils.getStringPref(context, Constants.ACTIVE_MEDIA_PACKET_KEY, "");
                    try {
                        CommonUtils.launchApp(context, senderPackage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            titleView.setText(CommonUtils.getStringPref(context, Constants.TRACK_NAME_KEY, context.getString(R.string.default_track)));
            artistView.setText(CommonUtils.getStringPref(context, Constants.ARTIST_NAME_KEY, context.getString(R.string.default_artist)));
            String albumArtUri = CommonUtils.getStringPref(context, Constants.ALBUM_ART_URI_KEY, "");
            // The signature comes from a saved preference string, so Glide fetches the same URI
            // again instead of serving it from cache once that string changes.
            Glide.with(context)
                    .load(albumArtUri)
                    .bitmapTransform(new Transformation[]{new CropCircleTransformation(context)})
                    .crossFade()
                    .signature(new StringSignature(CommonUtils.getStringPref(context, Constants.STRING_SIGNATURE_KEY, "")))
                    .into(iconView);
            // The thumbnail's background must be a GradientDrawable; any other type throws here
            // and is caught by the outer try, skipping the volume setup below.
            GradientDrawable bgShape = (GradientDrawable) thumbnailLayout.getBackground();
            bgShape.setColor(Color.WHITE);
            try {
                // The maximum is the stream's own volume range, so seek bar progress equals the
                // volume index one to one.
                volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
                // Progress is set before the listener is attached, so this initial sync does not
                // write the volume back.
                volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Flags 0 changes the music stream volume without showing the system
                        // volume UI.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one press (down then up) of the given media key. When the string preference
     * USING_MUSIC_DEFAULT_KEY is exactly "true", both events go as ordered broadcasts to the saved
     * default player component. Both the package and the class name must be non-empty, or only a
     * toast is shown. Otherwise the keys go through AudioManager to whatever media session
     * receives them.
     */
    private void sendMediaKey(int keyCode) {
        if (CommonUtils.getStringPref(getContext(), Constants.USING_MUSIC_DEFAULT_KEY, "false").equals("true")) {
            String packageName = CommonUtils.getStringPref(context, Constants.ACTIVE_MEDIA_PACKET_DEFAULT_KEY, "");
            String className = CommonUtils.getStringPref(context, Constants.ACTIVE_MEDIA_COMPONENT_DEFAULT_KEY, "");
            if (!packageName.equals("") && !className.equals("")) {
                Intent intentDown = new Intent(Intent.ACTION_MEDIA_BUTTON, null);
                Intent intentUp = new Intent(Intent.ACTION_MEDIA_BUTTON, null);

                KeyEvent keyDown = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
                KeyEvent keyUp = new KeyEvent(KeyEvent.ACTION_UP, keyCode);

                intentDown.putExtra(Intent.EXTRA_KEY_EVENT, keyDown);
                intentUp.putExtra(Intent.EXTRA_KEY_EVENT, keyUp);

                ComponentName componentName = new ComponentName(packageName, className);
                intentDown.setComponent(componentName);
                intentUp.setComponent(componentName);

                // Down is sent before up so the receiver sees a complete button press.
                context.sendOrderedBroadcast(intentDown, null);
                context.sendOrderedBroadcast(intentUp, null);
            } else {
                Toast.makeText(context, context.getString(R.string.music_player_default), Toast.LENGTH_SHORT).show();
            }
        } else {
            AudioManager aManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Sampled before dispatching, so the check below can tell whether this press was meant
            // to start playback.
            boolean wasPlaying = aManager.isMusicActive();
            aManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            aManager.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));

            // Check if we're really playing something, when the key was to start playing
            if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE && !wasPlaying) {
                // Handler() binds to the calling thread's looper; the click listeners and the
                // receiver both call this from the main thread. After 10000 ms music is checked
                // again, and a toast appears if it still is not playing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
                            Toast.makeText(context, context.getString(R.string.unable_play_music), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 10000);
            }
        }
    }

    /**
     * A null style leaves everything unchanged; the primary color tints all controls and the
     * title, and the secondary color is used only for the artist text.
     */
    public void applyTheme(BarStyle style) {
        if (style != null) {
            titleView.setTextColor(style.primaryTextColor);
            artistView.setTextColor(style.secondaryTextColor);
            playPauseView.setColorInternal(style.primaryTextColor);
            previousButton.setColorFilter(style.primaryTextColor);
            nextButton.setColorFilter(style.primaryTextColor);
            shortcutIcon1.setColorFilter(style.primaryTextColor);
            shortcutIcon2.setColorFilter(style.primaryTextColor);
            volumeSeekBar.getProgressDrawable().setColorFilter(style.primaryTextColor, PorterDuff.Mode.SRC_ATOP);
            volumeSeekBar.getThumb().setColorFilter(style.primaryTextColor, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * Handles the four actions registered in the constructor; the context argument here shadows
     * the field but refers to the same kind of receiver context.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action.equals(Constants.UPDATE_SONG_NAME_ACTION)) {
                    // A fresh entry per broadcast means any extra missing from the intent becomes
                    // null rather than keeping the previous track's value.
                    trackInfo = new QueueEntry();
                    trackInfo.trackName = intent.getStringExtra(Constants.TRACK_NAME_KEY);
                    trackInfo.artistName = intent.getStringExtra(Constants.ARTIST_NAME_KEY);
                    trackInfo.albumName = intent.getStringExtra(Constants.ALBUM_NAME_KEY);
                    trackInfo.albumArtistName = intent.getStringExtra(Constants.ALBUM_ARTIST_NAME_KEY);
                    trackInfo.albumArtUri = intent.getStringExtra(Constants.ALBUM_ART_URI_KEY);
                    refreshInfo();
                } else if (action.equals(Constants.MUSIC_PLAYBACK_STATE_KEY)) {
                    // A missing state extra defaults to 0, which does not equal STATE_PLAYING and
                    // so shows the idle icon.
                    refreshPlayPauseButton(intent.getIntExtra(Constants.MUSIC_PLAYBACK_STATE_KEY, 0) == PlaybackState.STATE_PLAYING);
                } else if (action.equals(Constants.UPDATE_MUSIC_VIEW_ACTION)) {
                    // Unlike the branch above, this recomputes the icon from AudioManager instead
                    // of trusting the intent.
                    refreshPlayPauseButton();
                } else if (action.equals(Constants.FORCE_PLAY_ACTION)) {
                    // Goes through the same path as the play button but without toggling the icon
                    // first.
                    sendMediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
                }
            }
        }
    };

    /**
     * Skips the update entirely when there is no entry or its track name is null. An empty name or
     * a null or empty artist falls back to the default strings. For example, a track named "Song"
     * with artist null shows "Song" over the default artist text.
     */
    private void refreshInfo() {
        if (trackInfo != null && trackInfo.trackName != null) {
            titleView.setText(trackInfo.trackName);
            if (TextUtils.isEmpty(trackInfo.trackName)) titleView.setText(context.getString(R.string.default_track));
            artistView.setText(trackInfo.artistName);
            if (TextUtils.isEmpty(trackInfo.artistName)) artistView.setText(context.getString(R.string.default_artist));
            Glide.with(context)
                    .load(trackInfo.albumArtUri)
                    .bitmapTransform(new Transformation[]{new CropCircleTransformation(context)})
                    .crossFade()
                    .signature(new StringSignature(CommonUtils.getStringPref(context, Constants.STRING_SIGNATURE_KEY, "")))
                    .into(iconView);
        }
    }

    /**
     * true means playing, which shows change(false); false shows change(true).
     */
    private void refreshPlayPauseButton(boolean setPlaying) {
        if (setPlaying) {
            playPauseView.change(false);
        } else {
            playPauseView.change(true);
        }
    }

    /**
     * Only UnsupportedOperationException is caught here; any other exception reaches the caller,
     * which is the receiver.
     */
    private void refreshPlayPauseButton() {
        try {
            if (((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).isMusicActive()) {
                playPauseView.change(false);
            } else {
                playPauseView.change(true);
            }
        } catch (UnsupportedOperationException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, for example after an earlier detach, and that case is ignored.
            context.unregisterReceiver(mediaReceiver);
        } catch (IllegalArgumentException ignored) {

        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returns false so the touched view still gets its click.
        CommonUtils.startBounceAnimation(view, context);
        return false;
    }
}
