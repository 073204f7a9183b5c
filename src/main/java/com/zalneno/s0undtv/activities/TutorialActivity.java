/*
 * Plays one fixed YouTube video in an ExoPlayer view. onCreate builds the player, then starts a
 * YouTubeExtractor. Its completion handler passes the URL of stream key 22 through the
 * StringCallback to showResult, which loads that URL into the player. Because playWhenReady is
 * already true, playback begins as soon as preparation finishes. If the extractor returns no
 * streams or no entry 22, nothing is loaded.
 */
package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalneno.s0undtv.R;

import app.core.ThemeHelper;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

public class TutorialActivity extends Activity
{
    ExoPlayer player;
    StyledPlayerView playerView;

    private void initPlayer() {
        // DefaultMediaSourceFactory lets setMediaItem take a plain URI and builds the matching
        // media source for it.
        player = new ExoPlayer.Builder(this,new DefaultMediaSourceFactory(this)).build();
        player.setPlayWhenReady(true);
        playerView.setPlayer(player);
    }

    interface StringCallback {
        void onResult(String result);
    }
    StringCallback callback;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout is inflated with it.
        setTheme(ThemeHelper.getAppThemeResource());
        setContentView(R.layout.activity_tutorial);

        playerView = findViewById(R.id.ExoPlayer);
        initPlayer();

        callback =new StringCallback() {
            @Override
            public void onResult(String result) {
                showResult(result);
            }
        };
        YouTubeExtractor extractor = new YouTubeExtractor(this) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> streams, VideoMeta info) {
                if (streams != null && streams.get(22) != null)
                    {
                    String url = streams.get(22).getUrl();

                    callback.onResult(url);
                    }
            }


        };

        extractor.extract("https://www.youtube.com/watch?v=fXFFNGMv-I0",true,true);
    }

    @Override
    protected void onStop() {
        super.onStop();
            player.release();
    }

    private void showResult(String result) {
        player.setMediaItem(MediaItem.fromUri(result));
        player.prepare();
    }
}
