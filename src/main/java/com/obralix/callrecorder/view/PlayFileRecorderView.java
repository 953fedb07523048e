/*
 * Small audio player for a recorded file, with a play/pause button and a seek bar.
 * setRecordPathFile builds a MediaPlayer for the path and replaces any earlier one, sizes the bar
 * to the file's duration and starts a 100 ms polling loop on the main-thread Handler that moves
 * the bar while audio plays. Playback starts only after audio focus is granted, and any loss of
 * focus pauses it. releaseMediaPlayer, also run when the view is detached, stops the loop, gives
 * up focus and frees the player, so setRecordPathFile must be called again before anything can
 * play.
 */
package com.obralix.callrecorder.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.obralix.callrecorder.R;
import com.obralix.callrecorder.utils.AppLogger;
import com.obralix.callrecorder.utils.ToastUtils;

import java.util.Locale;

public class PlayFileRecorderView extends RelativeLayout implements View.OnClickListener {
    private final String TAG = getClass().getSimpleName();

    private View mViewRoot;
    private LayoutInflater mInflater;

    private MediaPlayer mPlayer;
    private String mPathRecordFile;

    /**
     * Handler tied to the thread that builds the view, normally the main thread, so the polling
     * runnable can touch the seek bar directly.
     */
    private Handler handler = new Handler();
    private AudioManager mAudioManager;

    private SeekBar mSeekBar;
    private FrameLayout viewBannerAds;

    private ImageButton btnPlayPause;

    public PlayFileRecorderView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    public PlayFileRecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    public PlayFileRecorderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mInflater = LayoutInflater.from(context);
        initViews();
    }

    /**
     * Any earlier player is released first, so switching files never leaves two players holding
     * audio resources.
     */
    private void initPlayFile(String pathFile) {
        try {
            if (mPlayer != null) {
                mPlayer.release();
                mPlayer = null;
            }
            // MediaPlayer.create returns null when the file cannot be prepared; the next call then
            // throws, and the catch below resets the button to its play icon.
            mPlayer = MediaPlayer.create(getContext(), Uri.parse(pathFile));
            mPlayer.setLooping(false);
            // The bar works in milliseconds, the same unit as getCurrentPosition; a 90-second
            // recording gives a max of 90000.
            mSeekBar.setMax(mPlayer.getDuration());
            seekUpdation();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    btnPlayPause.setImageResource(R.drawable.ic_play_small_2);
                    // Polling stops moving the bar once playback ends, so the bar is set to its
                    // full length here.
                    mSeekBar.setProgress(mPlayer.getDuration());
                }
            });
            mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    btnPlayPause.setImageResource(R.drawable.ic_play_small_2);
                    ToastUtils.show(R.string.fail_to_load_file);
                    // Returning false tells MediaPlayer the error was not handled, so it also
                    // calls the completion listener after this.
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            btnPlayPause.setImageResource(R.drawable.ic_play_small_2);
            AppLogger.d("False_play: " + e.getMessage());
        }
    }

    private void play() {
        // Focus is requested on the music stream for indefinite playback, and the player starts
        // only if the request is granted.
        if (mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            //Focus granted
            mPlayer.start();
            btnPlayPause.setImageResource(R.drawable.ic_pause_small_2);
        } else {
            //Focus not granted
            btnPlayPause.setImageResource(R.drawable.ic_play_small_2);
        }
    }

    Runnable run = new Runnable() {
        @Override
        public void run() {
            seekUpdation();
        }
    };

    /**
     * Runs on each Handler tick and only reads the player while it is playing; a paused or missing
     * player leaves the bar as it is.
     */
    private void seekUpdation() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mSeekBar.setProgress(mPlayer.getCurrentPosition());
            // Worked example: a position of 3725000 ms gives 3725 s, which takes the first branch
            // with 1 hour, 2 minutes and 5 seconds; 125 s takes the second branch and reads 02:05.
            long positionSeconds = mPlayer.getCurrentPosition() / 1000;

            if (positionSeconds > 3600) {
                long hours = positionSeconds / 3600;
                long minute = (positionSeconds / 60) % 60;
                long second = positionSeconds % 60;
                String timerString = String.format(Locale.US, getContext().getString(R.string.timer_format_remain), hours, minute, second);
            } else {
                long minute = (positionSeconds / 60) % 60;
                long second = positionSeconds % 60;
                String timerString = String.format(Locale.US, "%02d:%02d", minute, second, Locale.US);
            }
        }
        // Reposts itself every 100 ms whether or not playback is running, so progress resumes
        // after a pause without a restart; releaseMediaPlayer removes it.
        handler.postDelayed(run, 100);
    }

    /**
     * A temporary loss only pauses, while a permanent loss also abandons focus. No case resumes
     * playback when focus returns, so the user must press play again.
     */
    private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Pause playback
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            btnPlayPause.setImageResource(R.drawable.ic_play_small_2);
                        }
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
                    // Pause playback
                    if (mPlayer != null) {
                        if (mPlayer.isPlaying()) {
                            mPlayer.pause();
                            btnPlayPause.setImageResource(R.drawable.ic_play_small_2);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Seeks are applied only while playing; a drag while paused leaves the player's position
     * unchanged.
     */
    private void updateSeekChange(int seekPos) {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.seekTo(seekPos);
        }
    }

    public void initViews() {
        mViewRoot = mInflater.inflate(R.layout.play_file_recorder_view, this, true);
        viewBannerAds = mViewRoot.findViewById(R.id.view_banner_ads);


        mSeekBar = mViewRoot.findViewById(R.id.progress_seekbar);
        btnPlayPause = mViewRoot.findViewById(R.id.btn_play_pause);
        btnPlayPause.setOnClickListener(this);

        mAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Both touch start and touch end seek; the end event carries the final drag
                // position, and the in-between onProgressChanged events are ignored.
                updateSeekChange(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updateSeekChange(seekBar.getProgress());
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_play_pause: {
                try {
                    // If no file has been set, mPlayer is null here; that exception is caught
                    // below and shows the load-failure toast.
                    if (mPlayer.isPlaying()) {
                        mPlayer.pause();
                        btnPlayPause.setImageResource(R.drawable.ic_play_small_2);
                    } else {
                        play();
                    }
                } catch (Exception e) {
                    ToastUtils.show(R.string.fail_to_load_file);
                    AppLogger.d("False_play: " + e.getMessage());
                }
                break;
            }
        }

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Freeing the player on detach keeps audio from playing on after the view is gone.
        releaseMediaPlayer();
    }

    public void releaseMediaPlayer() {
        // The loop is removed first; otherwise the runnable would keep reposting itself every 100
        // ms after the player is gone.
        handler.removeCallbacks(run);
        mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        try {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.stop();
                }
                mPlayer.release();
                // Nulling the field lets later polling and initPlayFile see that no player exists,
                // instead of using a released one.
                mPlayer = null;
            }
        } catch (Exception e) {
            AppLogger.d("releaseMediaPlayer: " + e.getMessage());
        }
    }

    /**
     * Each call rebuilds the player for the new path, so playback starts again from the beginning
     * of that file.
     */
    public void setRecordPathFile(String path) {
        mPathRecordFile = path;
        initPlayFile(path);
    }
}
