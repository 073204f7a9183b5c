/*
 * Robolectric tests that open PlayerActivity and drive its live chat through TestMainApp.service,
 * which records the app's requests and lets a test post chat lines, deletions, room state changes
 * and raids. logIn stores a token and fetches the user, watch opens the player and waits for its
 * chat JOIN, and rows binds every adapter position to read the text as the list renders it. row
 * and await poll until background work has landed. Each test ends by pausing, stopping and
 * destroying the player.
 */
package app.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.widget.EditText;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.TestMainApp;
import com.zalneno.s0undtv.activities.PlayerActivity;

import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.core.AccountHelper;
import app.core.AppState;
import app.core.PlayerUtils;
import app.stream.Broadcast;

/** Live chat in the player (ChatManager3) against the stand-in's chat server. */
@RunWith(RobolectricTestRunner.class)
public class LiveChatTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Checks up to 200 times with 50 ms sleeps, about 10 seconds, idling the main looper each
     * round so that posted callbacks run; it then fails with the message if the condition is still
     * false.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    /** The app's login from the stored token; no token logs out. */
    private void logIn(String login) throws InterruptedException {
        // A null login stores an empty token, and loadUserToken reads whichever value was stored
        // into AppState before the fetch.
        context.getSharedPreferences("User", Context.MODE_PRIVATE).edit()
                .putString("TOKEN", login == null ? "" : TestMainApp.service.tokenOf(login)).commit();
        AppState.loadUserToken(context);
        boolean[] done = {false};
        // Every outcome sets done, because the helper only waits for the fetch to finish, whatever
        // its result.
        AccountHelper.fetchUser(context, new AccountHelper.LoginCallback() {
            public void onSuccess() { done[0] = true; }
            public void onUnauthorized() { done[0] = true; }
            public void onFailure() { done[0] = true; }
            public void onMessage(String message) { done[0] = true; }
        });
        await(() -> done[0]);
    }

    /** The player as a stream card opens it, on bravo's live stream; returns once its chat joined. */
    private ActivityController<PlayerActivity> watch(String login, String nick) throws InterruptedException {
        Broadcast stream = new Broadcast();
        stream.setType(PlayerUtils.StreamSource.STREAM);
        stream.setSearchMode(PlayerUtils.BrowseSection.TOP_STREAMS);
        stream.setChannelId(1002);
        stream.setChannelLogin(login);
        stream.setChannelName("Bravo");
        stream.setTitle("Any% world record attempts");
        Intent intent = new Intent(context, PlayerActivity.class).putExtra(context.getString(R.string.movie), stream);
        ActivityController<PlayerActivity> player = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        // The JOIN request is matched as a regular expression, so the nick "justinfan\\d+" covers
        // any numbered anonymous name; the wait needs exactly two matching requests.
        await(() -> TestMainApp.service.requests().stream().filter(r -> r.matches("IRC " + nick + " JOIN #" + login)).count() == 2);
        return player;
    }

    /** The chat list's rows as the list binds them. */
    private static List<CharSequence> rows(PlayerActivity player) {
        androidx.recyclerview.widget.RecyclerView list = player.findViewById(R.id.chat_recycler);
        ChatAdapter adapter = (ChatAdapter) list.getAdapter();
        List<CharSequence> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is created and bound for each position, so the text is what the
            // adapter would render even for rows off screen.
            ChatAdapter.MessageViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            rows.add(((TextView) holder.itemView.findViewById(R.id.txtMessage)).getText());
        }
        return rows;
    }

    private static Spanned row(PlayerActivity player, String text) throws InterruptedException {
        Spanned[] found = {null};
        await(() -> {
            // endsWith allows badges and the name's prefix before the text; if several rows match,
            // the last one is kept.
            for (CharSequence row : rows(player)) if (row.toString().endsWith(text)) found[0] = (Spanned) row;
            return found[0] != null;
        });
        return found[0];
    }

    private static <T> T spanAt(Spanned text, int at, Class<T> type) {
        T[] spans = text.getSpans(at, at + 1, type);
        // With overlapping spans of one type, the last one getSpans returns is used; null means
        // the character has none.
        return spans.length == 0 ? null : spans[spans.length - 1];
    }

    @Test
    public void otherChattersMessageShowsWithNameColourAndEmotesAndATypedMessageReachesTheChannel() throws Exception {
        logIn("alpha");
        ActivityController<PlayerActivity> controller = watch("bravo", "alpha");
        PlayerActivity player = controller.get();

        TestMainApp.service.chatSend("bravo", "bravo", "hi Kappa bravoRun bravoFFZ bravo7 catJAM");

        // partner and broadcaster badges, the name, and the text with emotes of Twitch, BTTV, FFZ, 7TV
        Spanned line = row(player, "Bravo: hi Kappa bravoRun bravoFFZ bravo7 catJAM");
        int name = line.toString().indexOf("Bravo");
        // Four characters come before the name, and the two badge images sit at 0 and 2, so the
        // name starts at index 4.
        assertEquals("    ", line.toString().substring(0, name));
        assertNotNull(spanAt(line, 0, ImageSpan.class));
        assertNotNull(spanAt(line, 2, ImageSpan.class));
        assertEquals(Color.parseColor("#FF4500"), spanAt(line, name, ForegroundColorSpan.class).getForegroundColor());
        assertEquals(Typeface.BOLD, spanAt(line, name, StyleSpan.class).getStyle());
        for (String emote : new String[]{"Kappa", "bravoRun", "bravoFFZ", "bravo7", "catJAM"}) {
            ImageSpan image = spanAt(line, line.toString().indexOf(emote), ImageSpan.class);
            assertNotNull(emote, image);
            assertTrue(emote + " drawn", image.getDrawable().getBounds().width() > 0);
        }
        // catJAM must load as a GifDrawable; the other emotes only need a drawable with a positive
        // width.
        assertTrue(spanAt(line, line.toString().indexOf("catJAM"), ImageSpan.class).getDrawable() instanceof GifDrawable);

        // The send button opens a text dialog; the text typed there is posted once the positive
        // button is clicked, and the test waits for it in the channel's chat log.
        player.findViewById(R.id.btn_chat_send).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) Shadows.shadowOf(dialog).getView()).setText("hello from the tv");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> TestMainApp.service.chatLog("bravo").contains("alpha: hello from the tv"));

        // Destroying the player has to leave the channel with a PART request.
        controller.pause().stop().destroy();
        await(() -> TestMainApp.service.requests().contains("IRC alpha PART #bravo"));
    }

    @Test
    public void anEmoteItsProviderCannotServeLeavesThatProvidersOtherEmotesShown() throws Exception {
        // Adds a 7TV emote with an empty files list and an FFZ emote that carries only an id; the
        // test checks that the provider's earlier emotes still render.
        TestMainApp.service.edit(data -> {
            JsonObject emotes = data.getAsJsonObject("emotes");
            emotes.getAsJsonObject("7tv").getAsJsonArray("bravo").add(JsonParser.parseString("{\"id\": \"60ae00000000000000000000\", \"name\": \"bravoNew\", \"files\": []}"));
            emotes.getAsJsonObject("ffz").getAsJsonArray("bravo").add(JsonParser.parseString("{\"id\": \"700002\"}"));
        });
        logIn("alpha");
        ActivityController<PlayerActivity> controller = watch("bravo", "alpha");

        TestMainApp.service.chatSend("bravo", "bravo", "hi bravoFFZ bravo7");

        Spanned line = row(controller.get(), "Bravo: hi bravoFFZ bravo7");
        for (String emote : new String[]{"bravoFFZ", "bravo7"})
            assertNotNull(emote, spanAt(line, line.toString().indexOf(emote), ImageSpan.class));
        controller.pause().stop().destroy();
    }

    @Test
    public void filteredWordsAndIgnoredUsersAreDroppedAndADeletedMessageIsGreyedOut() throws Exception {
        // Both filters are comma-separated lists; "the boss SPOILER ahead" contains "boss", so it
        // is dropped by the word list.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("pref_filter_words", "spoiler, boss").putString("pref_filter_users", "Delta").commit();
        logIn(null); // logged out: the chat logs in anonymously
        // Logged out, the chat joins under a numbered anonymous nick, which is why watch gets a
        // pattern here.
        ActivityController<PlayerActivity> controller = watch("bravo", "justinfan\\d+");
        PlayerActivity player = controller.get();

        TestMainApp.service.chatSend("bravo", "delta", "hello there");
        TestMainApp.service.chatSend("bravo", "charlie", "the boss SPOILER ahead");
        String id = TestMainApp.service.chatSend("bravo", "charlie", "gg");
        // Waiting for the last line sent means the two earlier ones have already been handled,
        // whether shown or dropped.
        row(player, "Charlie: gg");
        List<String> shown = new ArrayList<>();
        for (CharSequence row : rows(player)) shown.add(row.toString());
        // A Charlie line that this test did not send must still be listed, so only Delta's line
        // and the filtered one are missing.
        assertTrue(shown.toString(), shown.toString().contains("Charlie: welcome back everyone"));
        assertFalse(shown.toString(), shown.toString().contains("Delta"));
        assertFalse(shown.toString(), shown.toString().contains("SPOILER"));

        TestMainApp.service.chatDelete("bravo", id);
        // A deleted message keeps its row, which stays last, but its final character must carry a
        // grey colour span and an italic span.
        await(() -> {
            Spanned row = (Spanned) rows(player).get(rows(player).size() - 1);
            ForegroundColorSpan grey = spanAt(row, row.length() - 1, ForegroundColorSpan.class);
            return row.toString().endsWith("Charlie: gg") && grey.getForegroundColor() == Color.GRAY
                    && spanAt(row, row.length() - 1, StyleSpan.class).getStyle() == Typeface.ITALIC;
        });

        // the list keeps the last 35 messages
        for (int i = 0; i < 40; i++) TestMainApp.service.chatSend("bravo", "charlie", "line " + i);
        row(player, "Charlie: line 39");
        List<CharSequence> rows = rows(player);
        assertEquals(35, rows.size());
        assertTrue(rows.get(0).toString().endsWith("Charlie: line 5"));
        controller.pause().stop().destroy();
    }

    @Test
    public void aRoomStateUpdateCarryingOneModeLeavesTheOtherModesShown() throws Exception {
        logIn("alpha");
        ActivityController<PlayerActivity> controller = watch("charlie", "alpha");
        TextView info = controller.get().findViewById(R.id.player_info_text);
        // The channel starts in followers-only and slow mode, both listed in the info text.
        await(() -> info.getText().toString().contains("Chat: followers only, slow mode"));

        // An update carrying only slow=0 must switch slow mode off without dropping
        // followers-only.
        TestMainApp.service.chatRoomState("charlie", "slow", 0);

        await(() -> !info.getText().toString().contains("slow mode"));
        assertTrue(info.getText().toString(), info.getText().toString().contains("Chat: followers only"));
        controller.pause().stop().destroy();
    }

    @Test
    public void raidOfTheWatchedChannelReachesThePlayerAsAChatEvent() throws Exception {
        logIn("alpha");
        ActivityController<PlayerActivity> controller = watch("bravo", "alpha");
        // The raid is sent only after the raid subscription for channel id 1002, set in watch, has
        // been requested, so the event has somewhere to arrive.
        await(() -> TestMainApp.service.requests().stream().anyMatch(r -> r.startsWith("POST https://api.twitch.tv/helix/eventsub/subscriptions")
                && r.contains("\"from_broadcaster_user_id\":\"1002\"")));

        TestMainApp.service.raid("bravo", "echo", 42);

        // The raid shows as a toast naming the raiding channel's display name through
        // R.string.player_raid.
        await(() -> ShadowToast.getLatestToast() != null && ((TextView) ShadowToast.getLatestToast().getView()
                .findViewById(R.id.notification_text)).getText().toString().contains(context.getString(R.string.player_raid, "Echo")));
        controller.pause().stop().destroy();
    }
}
