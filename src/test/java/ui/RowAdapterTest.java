package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zalneno.s0undtv.TestMainApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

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
            video.setFollowers(1002);
            video.setThumbnailUrl("");
        }
        row.addAllItems(0, List.of(videos));
        return row;
    }

    @Test
    public void aFailedPageLetsTheRowAskForItAgain() throws Exception {
        String token = TestMainApp.service.tokenOf("alpha");

        // The followed-videos feed of the past broadcasts is gone (410).
        AppState.authToken = token;
        RowAdapter pastBroadcasts = row(PlayerUtils.BrowseSection.PAST_BROADCAST);
        pastBroadcasts.get(1);
        await(() -> requests("/kraken/videos/followed") == 1);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        pastBroadcasts.get(1);
        await(() -> requests("/kraken/videos/followed") == 2);

        // A channel's archive page asked with an expired token, then again once logged in anew.
        AppState.authToken = "0123456789abcdef0123456789abcd";
        RowAdapter archive = row(PlayerUtils.BrowseSection.VOD_CHANNEL_ARCHIVED);
        archive.get(1);
        await(() -> requests("/helix/videos?user_id=1002") == 1);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        AppState.authToken = token;
        archive.get(1);
        await(() -> requests("/helix/videos?user_id=1002") == 2);
        await(() -> archive.size() > 2);
        assertEquals(2, requests("/helix/videos?user_id=1002"));

        // The player's peek row of top streams: a page asked with an expired token, then again.
        AppState.authToken = "0123456789abcdef0123456789abcd";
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
        peek.getItemViewType(1);
        await(() -> requests("/helix/streams?&first=100") == 1);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        AppState.authToken = token;
        peek.getItemViewType(1);
        await(() -> requests("/helix/streams?&first=100") == 2);
    }
}
