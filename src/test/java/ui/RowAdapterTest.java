package ui;

import static app.chat.LiveChatTest.await;

import android.content.Context;

import com.zalneno.s0undtv.TestMainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.core.AppState;
import app.core.GlideHelper;
import app.core.PlayerUtils;
import app.peek.PeekRowAdapter;
import app.peek.ViewSettings;
import app.stream.Broadcast;
import app.ui.ContentCardPresenter;

/** The paging of a browse row (RowAdapter) and of the player's peek row when a page request fails. */
@RunWith(RobolectricTestRunner.class)
public class RowAdapterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static long requests(String part) {
        return TestMainApp.service.requests().stream().filter(r -> r.contains(part)).count();
    }

    /** A row of two videos of bravo as the screens fill it: reading the second card asks for the next page. */
    private RowAdapter row(PlayerUtils.BrowseSection section) {
        RowAdapter row = new RowAdapter(new ContentCardPresenter(PlayerUtils.StreamSource.VOD), context);
        Broadcast[] videos = {new Broadcast(), new Broadcast()};
        for (Broadcast video : videos) {
            video.setType(PlayerUtils.StreamSource.VOD);
            video.setSearchMode(section);
            video.setChannelId(1002);
            video.setThumbnailUrl("");
        }
        row.addAllItems(0, List.of(videos));
        return row;
    }

    /** Asks for a page with the token first, lets its failure be handled, then asks again with the token then. */
    private static void askTwice(Runnable ask, String request, String first, String then) throws InterruptedException {
        AppState.authToken = first;
        ask.run();
        await(() -> requests(request) == 1);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        AppState.authToken = then;
        ask.run();
        await(() -> requests(request) == 2);
    }

    @Test
    public void aFailedPageLetsTheRowAskForItAgain() throws Exception {
        String token = TestMainApp.service.tokenOf("alpha");
        String expired = "0123456789abcdef0123456789abcd";

        // The followed-videos feed of the past broadcasts is gone (410).
        RowAdapter pastBroadcasts = row(PlayerUtils.BrowseSection.PAST_BROADCAST);
        askTwice(() -> pastBroadcasts.get(1), "/kraken/videos/followed", token, token);

        // A channel's archive page asked with an expired token, then again once logged in anew.
        RowAdapter archive = row(PlayerUtils.BrowseSection.VOD_CHANNEL_ARCHIVED);
        askTwice(() -> archive.get(1), "/helix/videos?user_id=1002", expired, token);
        await(() -> archive.size() > 2);

        // The player's peek row of top streams, the same way.
        ArrayList<Broadcast> streams = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            Broadcast stream = new Broadcast();
            stream.setType(PlayerUtils.StreamSource.STREAM);
            stream.setSearchMode(PlayerUtils.BrowseSection.TOP_STREAMS);
            stream.setCachedPreviewNow("https://example.invalid/preview.m3u8");
            streams.add(stream);
        }
        PeekRowAdapter peek = new PeekRowAdapter(context, streams, GlideHelper.imageLoader(context), "",
                new ViewSettings(false, false, false), item -> {}, item -> {}, direction -> {}, (item, holder, position) -> {});
        askTwice(() -> peek.getItemViewType(1), "/helix/streams?&first=100", expired, token);
    }
}
