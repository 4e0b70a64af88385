/*
 * Local music player screen. It binds to JL_MediaPlayerService and, once bound, mirrors the
 * player's state, title, artist and album art, with the progress bar and times refreshed every
 * second while playing. Buttons and the seek bar reach the player only when it is bound. The
 * initial state at bind time and the player's play/pause callbacks both go through onPlay or
 * onMusicStop. These set bIsPlaying, start or stop the rotating cover, swap the button image and
 * redraw a blurred album-art background. onDestroy stops the refresh loop, unbinds the service and
 * unregisters the callback.
 */
package com.jieli.bluetooth.chest;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.Bundle;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.jieli.audio.media_player.JL_MediaPlayer;
import com.jieli.audio.media_player.JL_MediaPlayerCallback;
import com.jieli.audio.media_player.JL_MediaPlayerService;
import com.jieli.audio.media_player.JL_MediaServiceConnection;
import com.jieli.bluetooth.chest.framework.JL_MessageBox;
import com.jieli.bluetooth.chest.framework.JL_TimeTransform;
import com.jieli.bluetooth.chest.widgets.JL_CircleImageView;
import com.jieli.bluetooth.chest.widgets.JL_CustomSeekBar;

import java.io.IOException;

public class JL_PhoneMusicDetailActivity extends JL_BluetoothBoxActivity {

    private Button mMusicPrev;
    private Button mMusicPlay;
    private Button mMusicNext;
    RelativeLayout mRelativeLayout;
    TextView mMusicDetailsMusicName;
    TextView mMusicDetailsMusicerName;
    ImageView mMusicBackView;
    JL_CircleImageView mCircleImageView;
    private MediaMetadataRetriever mMediaMetadataRetriever;
    TextView mPlayTimeTextView;
    TextView mTotalTimeTextView;

    JL_CustomSeekBar mMusicProgressSeekBar;

    private String tag = getClass().getSimpleName();

    /**
     * Gates the refresh runnable. Clearing it ends the loop the next time the runnable runs.
     */
    boolean bIsPlaying = false;

    /**
     * Refreshes the seek bar and both time labels, then reposts itself 1000 ms later. If the flag
     * is false or the player is null, it returns without reposting, which ends the chain.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (bIsPlaying && jl_mediaPlayer != null) {
                int progress = jl_mediaPlayer.getPlayingProgress();
                mMusicProgressSeekBar.setProgress(progress);
                int playTime = jl_mediaPlayer.getCurrentPosition();
                mPlayTimeTextView.setText(JL_TimeTransform.formatMilliseconds(playTime));
                int totalTime = jl_mediaPlayer.getDuration();
                mTotalTimeTextView.setText(JL_TimeTransform.formatMilliseconds(totalTime));
                mHandler.postDelayed(runnable, 1000);
            }
        }
    };

    private JL_MediaServiceConnection mMediaServiceConnection;
    JL_MediaPlayer jl_mediaPlayer;//媒体播放器

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_music_detail);

        Intent intent = new Intent(this, JL_MediaPlayerService.class);
        mMediaServiceConnection = new JL_MediaServiceConnection(new JL_MediaServiceConnection.ConnectionListener() {
            @Override
            public void bind(JL_MediaPlayer mediaPlayer) {
                // The player is only set after binding; buttons pressed earlier do nothing.
                jl_mediaPlayer = mediaPlayer;
                if (jl_mediaPlayer != null) {
                    // Brings the screen in line with a player that may already be playing when the
                    // binding completes.
                    if (jl_mediaPlayer.isPlaying()) {
                        onPlay();
                    } else {
                        onMusicStop();
                    }
                    // Registered only after the initial sync, so later play and pause events keep
                    // the screen current.
                    jl_mediaPlayer.registerMusicPlayerCallback(jl_mediaPlayerCallback);
                }
            }

            @Override
            public void unbind() {

            }
        });

        // If binding fails, jl_mediaPlayer stays null, and the button handlers do nothing.
        boolean bRet = bindService(intent, mMediaServiceConnection, Context.BIND_AUTO_CREATE);
        if (!bRet) {
            JL_MessageBox.showConfirmation(getCurrentFocus(), "Failed to start music service.");
        }

        // Reused for each track's art in updateBackground and released in onDestroy.
        mMediaMetadataRetriever = new MediaMetadataRetriever();

        mRelativeLayout = (RelativeLayout) findViewById(R.id.music_details_layout);
        mMusicDetailsMusicName = (TextView) findViewById(R.id.music_details_music_name);
        mMusicDetailsMusicerName = (TextView) findViewById(R.id.music_details_musicer_name);
        mMusicBackView = (ImageView) findViewById(R.id.music_details_left_icon);
        mMusicBackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mMusicPrev = (Button) findViewById(R.id.music_details_previous);
        mMusicPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jl_mediaPlayer != null && !jl_mediaPlayer.playPrev()) {
                    JL_MessageBox.showToastShort(R.string.msg_no_more_music);
                }
            }
        });
        mMusicPlay = (Button) findViewById(R.id.music_details_play_stop);
        mMusicPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jl_mediaPlayer != null) {
                    jl_mediaPlayer.playOrPause();
                }
            }
        });
        mMusicNext = (Button) findViewById(R.id.music_details_next);
        mMusicNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (jl_mediaPlayer != null && !jl_mediaPlayer.playNext()) {
                    JL_MessageBox.showToastShort(R.string.msg_no_more_music);
                }
            }
        });
        mCircleImageView = (JL_CircleImageView) findViewById(R.id.musice_details_img);
        mMusicProgressSeekBar = (JL_CustomSeekBar) findViewById(R.id.music_playing_seekbar);
        mPlayTimeTextView = (TextView) findViewById(R.id.music_start_time);
        mTotalTimeTextView = (TextView) findViewById(R.id.music_end_time);
        mMusicProgressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The fromUser check keeps the runnable's own setProgress calls from seeking the
                // player back to the position it just read.
                if (fromUser && jl_mediaPlayer != null) {
                    jl_mediaPlayer.setPlayProgress(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onMusicStop clears the flag and resets the button and cover.
        // removeCallbacksAndMessages(null) then drops every pending post on mHandler, including a
        // queued refresh.
        onMusicStop();
        mHandler.removeCallbacksAndMessages(null);
        unbindService(mMediaServiceConnection);
        if (jl_mediaPlayer != null) {
            jl_mediaPlayer.unregisterMusicPlayerCallback(jl_mediaPlayerCallback);
            jl_mediaPlayer = null;
        }
        if (mMediaServiceConnection != null) {
            mMediaServiceConnection.clear();
        }
        // release is wrapped because it is declared to throw IOException in the library used here.
        try {
            mMediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void onPlay() {
        // The flag is set before posting so that the runnable's check passes on its first run.
        bIsPlaying = true;
        mHandler.post(runnable);
        // 播放音乐图片开始旋转
        mCircleImageView.startRotation();
        mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_pause_drawable);
        updateBackground();
    }

    void onMusicStop() {
        bIsPlaying = false;
        // 播放音乐图片停止旋转
        mCircleImageView.stopRotation();
        mMusicPlay.setBackgroundResource(R.drawable.device_music_detail_play_drawable);
        updateBackground();
    }

    private JL_MediaPlayerCallback jl_mediaPlayerCallback = new JL_MediaPlayerCallback() {
        @Override
        public void onMusicPlay() {
            super.onMusicPlay();
            onPlay();
        }

        @Override
        public void onMusicPause() {
            super.onMusicPause();
            onMusicStop();
        }
    };

    /**
     * Does nothing without a bound player. It sets the title and artist, then reads the embedded
     * picture of the current track URL. If the picture exists and decodes, it shows in the cover
     * view and as the layout background, and the next pre-draw replaces that background with a
     * blurred copy. With no art, the previous background stays.
     */
    private void updateBackground() {
        if (jl_mediaPlayer != null) {
            jl_mediaPlayer.getCurrentMusicName();
            jl_mediaPlayer.getCurrentMusicArtist();
            mMusicDetailsMusicName.setText(jl_mediaPlayer.getCurrentMusicName());
            mMusicDetailsMusicerName.setText(jl_mediaPlayer.getCurrentMusicArtist());
            mMediaMetadataRetriever.setDataSource(jl_mediaPlayer.getCurrentMusicUrl());
            byte[] albumArt = mMediaMetadataRetriever.getEmbeddedPicture();
            if (null != albumArt) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(albumArt, 0, albumArt.length);

                if (bitmap != null) {
                    mCircleImageView.setImageDrawable(new BitmapDrawable(getResources(), bitmap));
                    // API 15 and below lack setBackground, which appeared in API 16, so the older
                    // setBackgroundDrawable is used there.
                    if (Build.VERSION.SDK_INT <= 15) {
                        mRelativeLayout.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                    } else {
                        mRelativeLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
                    }

                    mRelativeLayout.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // The listener removes itself first, so the blur runs once per art
                            // change rather than on every frame. Returning true lets the current
                            // draw proceed.
                            mRelativeLayout.getViewTreeObserver().removeOnPreDrawListener(this);
                            mRelativeLayout.buildDrawingCache();

                            Bitmap bmp = mRelativeLayout.getDrawingCache();
                            blur(bmp, mRelativeLayout);
                            return true;
                        }
                    });
                }
            }

        }
    }

    /**
     * Draws the captured bitmap at 1/20 size, blurs it with radius 5 using the RenderScript
     * intrinsic, and sets the result as the view's background. For example, a 1080x1920 view gives
     * a 54x96 overlay, which is cheap to blur and looks softer when stretched back. A view under
     * 20 pixels in either dimension gives a size of 0, which createBitmap rejects.
     */
    private void blur(Bitmap bkg, View view) {
        float scaleFactor = 20f;
        int radius = 5;

        Bitmap overlay = Bitmap.createBitmap((int) (view.getMeasuredWidth() / scaleFactor), (int) (view.getMeasuredHeight() / scaleFactor), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        // Shifts by the view's left and top, scaled, so the drawing lines up with the view's own
        // origin before the 1/20 scale is applied.
        canvas.translate(-view.getLeft() / scaleFactor, -view.getTop() / scaleFactor);
        canvas.scale(1 / scaleFactor, 1 / scaleFactor);
        canvas.drawBitmap(bkg, 0, 0, null);

        // A fresh RenderScript context is created for each call and destroyed at the end.
        RenderScript rs = RenderScript.create(this);

        Allocation overlayAlloc = Allocation.createFromBitmap(rs, overlay);

        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, overlayAlloc.getElement());

        blur.setInput(overlayAlloc);

        blur.setRadius(radius);

        blur.forEach(overlayAlloc);

        // Copies the blurred pixels back into overlay, which then becomes the background drawable.
        overlayAlloc.copyTo(overlay);

        if (Build.VERSION.SDK_INT <= 15) {
            view.setBackgroundDrawable(new BitmapDrawable(getResources(), overlay));
        } else {
            view.setBackground(new BitmapDrawable(getResources(), overlay));
        }

        rs.destroy();

    }
}
