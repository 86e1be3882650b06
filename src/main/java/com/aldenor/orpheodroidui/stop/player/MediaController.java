package com.aldenor.orpheodroidui.stop.player;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.aldenor.orpheodroidui.R;

import java.util.Locale;

/**
 * Player bar laid over the bottom of a stop screen: play/pause, a seek bar with the elapsed and total
 * times, and a description button. Unlike android.widget.MediaController it lives inside the anchor
 * layout (not in its own window), so show/hide only change its visibility.
 */
public class MediaController extends FrameLayout {

    /**
     * What the bar drives; implemented by the audio and video stop screens.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        void resume();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        void finishActivity();

        boolean hasDescription();
    }

    /**
     * The seek bar runs from 0 to this value whatever the media duration.
     */
    private static final int SEEKBAR_MAX = 1000;
    /**
     * Milliseconds between two refreshes of the seek bar and times while the bar is shown.
     */
    private static final int PROGRESS_REFRESH = 500;

    private MediaPlayerControl mPlayer;
    private View.OnClickListener mDescriptionListener;

    private ImageButton mPlayButton;
    private ImageButton mDescriptionButton;
    private ProgressBar mProgressBar;
    private SeekBar mSeekBar;
    private TextView mCurrentTime;
    private TextView mEndTime;

    private boolean mShowing = false;
    private boolean mDragging = false;
    /**
     * Timeout of the last show(int), re-armed after each interaction with the bar. 0 = stays shown.
     */
    private int mTimeout = 0;

    private Handler mHandler = new Handler();

    private Runnable mFadeOut = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private Runnable mShowProgress = new Runnable() {
        @Override
        public void run() {
            setProgress();
            if (mShowing && !mDragging && mPlayer != null && mPlayer.isPlaying()) {
                mHandler.postDelayed(mShowProgress, PROGRESS_REFRESH);
            }
        }
    };

    public MediaController(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.mediacontroller, this, true);

        mPlayButton = (ImageButton) findViewById(R.id.mediacontroller_play_pause);
        mDescriptionButton = (ImageButton) findViewById(R.id.mediacontroller_description);
        mProgressBar = (ProgressBar) findViewById(R.id.mediacontroller_progressbar);
        mSeekBar = (SeekBar) findViewById(R.id.mediacontroller_seekbar);
        mCurrentTime = (TextView) findViewById(R.id.mediacontroller_time_current);
        mEndTime = (TextView) findViewById(R.id.mediacontroller_time_total);

        // Round thumb filled with the thumb colour and ringed with the stroke colour
        GradientDrawable thumb = new GradientDrawable();
        thumb.setShape(GradientDrawable.OVAL);
        int thumbSize = (int) (16 * getResources().getDisplayMetrics().density);
        thumb.setSize(thumbSize, thumbSize);
        thumb.setColor(getResources().getColor(R.color.mediacontroller_thumb));
        thumb.setStroke((int) (2 * getResources().getDisplayMetrics().density), getResources().getColor(R.color.mediacontroller_thumb_stroke));
        mSeekBar.setThumb(thumb);
        mSeekBar.setMax(SEEKBAR_MAX);

        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                show(mTimeout);
            }
        });

        mDescriptionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDescriptionListener != null) {
                    mDescriptionListener.onClick(v);
                }
                show(mTimeout);
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stay visible and stop the periodic refresh while the user drags the thumb.
                mDragging = true;
                mHandler.removeCallbacks(mFadeOut);
                mHandler.removeCallbacks(mShowProgress);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || mPlayer == null) {
                    return;
                }
                // Progress 250 of a 200000 ms media seeks to 50000 ms.
                int position = (int) ((long) mPlayer.getDuration() * progress / SEEKBAR_MAX);
                mPlayer.seekTo(position);
                mCurrentTime.setText(stringForTime(position));
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDragging = false;
                show(mTimeout);
            }
        });

        // Hidden until the first show(), and disabled until the screen enables it once its media is
        // prepared: the position and duration of a player without media are not read.
        setVisibility(View.GONE);
        setEnabled(false);
    }

    /**
     * Adds the bar along the bottom of the anchor (the stop screen's root layout), above its other
     * children.
     */
    public void setAnchorView(ViewGroup view) {
        if (view instanceof RelativeLayout) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            view.addView(this, params);
        } else {
            view.addView(this, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        mPlayer = player;
        updateStates();
    }

    /**
     * Shows the bar until hide() is called.
     */
    public void show() {
        show(0);
    }

    /**
     * Shows the bar and hides it after timeout ms (0: no automatic hide).
     */
    public void show(int timeout) {
        mTimeout = timeout;
        if (!mShowing) {
            setVisibility(View.VISIBLE);
            mShowing = true;
        }
        updateStates();

        mHandler.removeCallbacks(mShowProgress);
        mHandler.post(mShowProgress);

        mHandler.removeCallbacks(mFadeOut);
        if (timeout != 0) {
            mHandler.postDelayed(mFadeOut, timeout);
        }
    }

    public void hide() {
        mHandler.removeCallbacks(mFadeOut);
        mHandler.removeCallbacks(mShowProgress);
        if (mShowing) {
            setVisibility(View.GONE);
            mShowing = false;
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Refreshes the play/pause icon, the description button, the seek bar and the times from the
     * player.
     */
    public void updateStates() {
        updatePausePlay();
        updateDescriptionButton();
        setProgress();
    }

    public void setDescriptionListener(View.OnClickListener listener) {
        mDescriptionListener = listener;
        updateDescriptionButton();
    }

    /**
     * Changes the icon of the description button (description or gallery).
     */
    public void setDescriptionResource(int resId) {
        mDescriptionButton.setImageResource(resId);
    }

    public View getPlayButton() {
        return mPlayButton;
    }

    /**
     * The loading spinner drawn over the play button while the media is not ready.
     */
    public View getProgressBar() {
        return mProgressBar;
    }

    /**
     * Enables the playback controls (play/pause, seek bar). The description button stays usable.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mPlayButton.setEnabled(enabled);
        mSeekBar.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * The stop screens call it from onDestroy once their player is released: no refresh may run
     * after that.
     */
    @Override
    public void removeAllViews() {
        mHandler.removeCallbacks(mFadeOut);
        mHandler.removeCallbacks(mShowProgress);
        mPlayer = null;
        super.removeAllViews();
    }

    /**
     * Keys reach the bar when it holds the focus (keypad devices): play/pause keys toggle the
     * playback, back leaves the stop.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean uniqueDown = event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN;
        if (mPlayer != null && isEnabled() && (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_HEADSETHOOK)) {
            if (uniqueDown) {
                doPauseResume();
                show(mTimeout);
            }
            return true;
        } else if (mPlayer != null && keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                mPlayer.finishActivity();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void doPauseResume() {
        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        updateStates();
    }

    private void updatePausePlay() {
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayButton.setImageResource(R.drawable.mediacontroller_pause_selector);
        } else {
            mPlayButton.setImageResource(R.drawable.mediacontroller_play_selector);
        }
    }

    /**
     * The description button shows only when a listener is set and the player has a description.
     */
    private void updateDescriptionButton() {
        if (mDescriptionListener != null && mPlayer != null && mPlayer.hasDescription()) {
            mDescriptionButton.setVisibility(View.VISIBLE);
        } else {
            mDescriptionButton.setVisibility(View.GONE);
        }
    }

    private void setProgress() {
        if (mPlayer == null || mDragging || !isEnabled()) {
            return;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        if (duration > 0) {
            mSeekBar.setProgress((int) ((long) SEEKBAR_MAX * position / duration));
        } else {
            mSeekBar.setProgress(0);
        }
        mSeekBar.setSecondaryProgress(mPlayer.getBufferPercentage() * SEEKBAR_MAX / 100);
        mCurrentTime.setText(stringForTime(position));
        mEndTime.setText(stringForTime(duration));
    }

    /**
     * 75000 ms gives "01:15", 3723000 ms gives "1:02:03".
     */
    private String stringForTime(int timeMs) {
        int totalSeconds = Math.max(timeMs, 0) / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
