package com.zalneno.s0undtv.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;

import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.zalneno.s0undtv.R;

import app.core.ThemeHelper;

import t4.y_2;

import v1.b_2;
import v1.c_2;
import v1.d_2;

import v5.q_2;

/**
 * Screen with a player view, which passes one URL from a stream lookup to showResult.
 */
public class TutorialActivity extends Activity
{
    y_2 player;
    StyledPlayerView playerView;

    private void initPlayer() {
        player = new y_2.b_2(this,new q_2(this)).g();
        player.E(true);
        playerView.setPlayer(player);
    }

    interface StringCallback {
        void onResult(String result);
    }
    StringCallback callback;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so that the layout inflates with it.
        setTheme(ThemeHelper.getAppThemeResource());
        setContentView(R.layout.activity_tutorial);

        // Must come before initPlayer, which attaches the player to this view.
        playerView = findViewById(R.id.ExoPlayer);
        initPlayer();

        callback =new StringCallback() {
            @Override
            public void onResult(String result) {
                showResult(result);
            }
        };
        c_2 extractor = new c_2(this) {
            @Override
            protected void i(SparseArray<d_2> streams, b_2 info) {
                if (streams != null)
                    {
                    // Only the entry keyed 22 is used; its value is passed on through the
                    // callback.
                    String url = streams.get(22).a();

                    callback.onResult(url);
                    }
            }


        };

        extractor.g("https://www.youtube.com/watch?v=fXFFNGMv-I0",true,true);
    }

    @Override
    protected void onStop() {
        super.onStop();
            // The player is created in onCreate, so this relies on onCreate having run.
            player.a();
    }

    private void showResult(String result) {

    }
}
