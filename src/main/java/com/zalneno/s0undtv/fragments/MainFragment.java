/*
 * Builds the home browse screen as a stack of ListRows of streams, games, channels, broadcasts and
 * history, plus a row of action cards. loadContent reads preferences into AppState, fetches the
 * user, places each enabled row as a placeholder in a fixed order and starts one asynchronous
 * loader per row. Each loader fills a fresh RowAdapter, swaps it into its row on the main thread
 * and reports once to LoadTracker. Once the reports match the placed rows, LoadTracker drops the
 * rows that came back empty and clears the loading flag. Card clicks open activities through
 * result launchers whose results reload or refresh when stale, and EventBus events edit history or
 * reload single rows.
 */
package com.zalneno.s0undtv.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.text.TextUtilsCompat;
import androidx.core.view.ViewCompat;
import androidx.leanback.app.BackgroundManager;
import androidx.leanback.app.BrowseSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.ListRow;
import androidx.leanback.widget.ListRowPresenter;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.OnItemViewSelectedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.AboutActivity;
import com.zalneno.s0undtv.activities.AltLoginActivity;
import com.zalneno.s0undtv.activities.AltLoginV2Activity;
import com.zalneno.s0undtv.activities.ChangeLogActivity;
import com.zalneno.s0undtv.activities.ChannelDetailsActivity;
import com.zalneno.s0undtv.activities.LoginActivity;
import com.zalneno.s0undtv.activities.LoginTurboActivity;
import com.zalneno.s0undtv.activities.LogoutDialogActivity;
import com.zalneno.s0undtv.activities.OnboardingActivity;
import com.zalneno.s0undtv.activities.PlayerActivity;
import com.zalneno.s0undtv.activities.PrivacyPolicyActivity;
import com.zalneno.s0undtv.activities.SearchActivity;
import com.zalneno.s0undtv.activities.SettingsActivity;
import com.zalneno.s0undtv.activities.StreamCategoryActivity;
import com.zalneno.s0undtv.activities.VODPlayerActivity;
import com.zalneno.s0undtv.database.AppDatabase;
import com.zalneno.s0undtv.notification.NotificationService;

import ui.RowAdapter;
import app.feed.ItemParser;
import app.feed.TwitchApi;
import app.lorrerix.FollowedChannels;
import app.lorrerix.FollowedGames;
import app.lorrerix.LiveStreamHistory;
import app.lorrerix.PastBroadcast;
import app.lorrerix.StreamRepository;
import app.chat.BotNames;
import app.core.AccountHelper;
import app.core.AppState;
import app.core.PlayerUtils.BrowseSection;
import app.core.PlayerUtils.EdgeRegion;
import app.core.PlayerUtils.StreamSource;
import app.core.ErrorReporter;
import app.core.FirebaseAnalyticsHelper;
import app.data.local.VodInfo;
import events.AppEvent;
import events.HistoryRemovedEvent;
import events.StreamLongPressEvent;
import tasks.ItemLoadTask;
import app.stream.Broadcast;
import app.ui.CardItem;
import app.ui.ContentCardPresenter;
import app.ui.StreamCardPresenter;
import app.ui.ThemedCardPresenter;
import tasks.BackgroundTasks;
import toast.ToastNotification;
import toast.ToastSettings;
import app.update.FilterPrefs;
import app.update.UpdateChecker;
import app.update.UpdateCheckerBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Minutes;
import org.joda.time.Period;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainFragment extends PreviewPlaybackFragment {
	/**
	 * Set to now by each card click that leaves for another activity; refreshIfStale measures the
	 * time since it and does nothing while it is still null.
	 */
	DateTime lastNavigationTime;
	private UpdateCheckerBase updateChecker;
	private CardItem accountItem;
	private RefreshCallback refreshCallback;

	/**
	 * Replaced by a new adapter on every rebuild and handed to setAdapter, so indexOf lookups in
	 * the update methods always search the row set of the latest build.
	 */
	private ArrayObjectAdapter rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());
	/**
	 * Set by loadContent and cleared only in LoadTracker.applyPendingChanges, so another load
	 * request is dropped until every row placed by the current load has reported.
	 */
	private boolean loading = false;
	/**
	 * These three are read from preferences in loadHomePreferences and used only by
	 * buildVodHistory on its background thread.
	 */
	private boolean vodAutoHide = false;
	private int vodAutoHideDays = 0;
	private boolean vodRemoveWatched = false;

	/**
	 * Number of rows placed in the current build. placeRow inserts at this position and then
	 * increments it, and LoadTracker treats a load as finished when its report count equals it.
	 */
	private int rowIndex = 0;
	/**
	 * Each per-row position is recorded by placeRow and reused as the HeaderItem id when that
	 * row's loader swaps in its filled ListRow.
	 */
	int liveHistoryRowIndex = 0;
	int followedRowIndex = 0;
	int followedGamesRowIndex = 0;
	int featuredRowIndex = 0;
	int languageRowIndex = 0;
	int topGamesRowIndex = 0;
	int topStreamsRowIndex = 0;
	int followedChannelsRowIndex = 0;
	int settingsRowIndex = 0;
	int pastBroadcastRowIndex = 0;
	int vodHistoryRowIndex = 0;
	/**
	 * Replaced at the start of each loadContent and sometimes by trackReload; loaders report to
	 * whichever instance the field holds when they finish.
	 */
	LoadTracker loadTracker;

	/**
	 * Placeholder rows that placeRow adds before data arrives. Each loader swaps in a new ListRow
	 * and stores it back in its field, so the field always names the object currently in
	 * rowsAdapter and indexOf can still find it.
	 */
	ListRow liveHistoryRow = new ListRow(BrowseSection.LIVE_CHANNEL_HISTORY.ordinal(), new HeaderItem("Live Stream History"),
		new ArrayObjectAdapter());
	ListRow followedRow = new ListRow(BrowseSection.FOLLOWED.ordinal(), new HeaderItem("Followed"),
		new ArrayObjectAdapter());
	ListRow followedGamesRow = new ListRow(BrowseSection.FOLLOWED_GAMES.ordinal(), new HeaderItem("Followed Games"),
		new ArrayObjectAdapter());
	ListRow featuredRow = new ListRow(BrowseSection.FEATURED.ordinal(), new HeaderItem("Featured Streams"),
		new ArrayObjectAdapter());
	ListRow languageRow = new ListRow(BrowseSection.LANGUAGE.ordinal(), new HeaderItem(""),
		new ArrayObjectAdapter());
	ListRow topGamesRow = new ListRow(BrowseSection.TOP_GAMES.ordinal(), new HeaderItem("Top Games"),
		new ArrayObjectAdapter());
	ListRow topStreamsRow = new ListRow(BrowseSection.TOP_STREAMS.ordinal(), new HeaderItem("Top Streams"),
		new ArrayObjectAdapter());
	ListRow followedChannelsRow = new ListRow(BrowseSection.FOLLOWED_CHANNELS.ordinal(), new HeaderItem("Followed Channels"),
		new ArrayObjectAdapter());
	ListRow settingsRow = new ListRow(BrowseSection.SETTINGS.ordinal(), new HeaderItem(""),
		new ArrayObjectAdapter());
	ListRow pastBroadcastRow = new ListRow(BrowseSection.PAST_BROADCAST.ordinal(), new HeaderItem("Past Broadcasts"),
		new ArrayObjectAdapter());
	ListRow vodHistoryRow = new ListRow(BrowseSection.VOD_HISTORY.ordinal(), new HeaderItem("VOD History"),
		new ArrayObjectAdapter());

	/**
	 * Registered in onCreate. loginResultLauncher is shared by login, logout, settings and the
	 * alternative login screens, so any of them returning triggers a full reload through
	 * onLoginResult.
	 */
	ActivityResultLauncher<Intent> loginResultLauncher;
	ActivityResultLauncher<Intent> gameResultLauncher;
	ActivityResultLauncher<Intent> streamResultLauncher;
	ActivityResultLauncher<Intent> changeLogResultLauncher;

	private void openLogin() {
		if (!isAdded()) return;
		Intent intent = new Intent(getActivity(), LoginActivity.class);
		this.loginResultLauncher.launch(intent);
	}

	/**
	 * Only "small" and "normal" change the card size; any other value leaves AppState.defaultWidth
	 * and defaultHeight as they were. Both sizes keep a 16:9 ratio, as 560 by 315 and 800 by 450.
	 */
	private void applyVideoCardSize(String value) {
		switch (value) {
			case "small":
				AppState.defaultWidth = 560;
				AppState.defaultHeight = 315;
				break;
			case "normal":
				AppState.defaultWidth = 800;
				AppState.defaultHeight = 450;
				break;
		}
	}

	private void openLogoutDialog() {
		if (!isAdded()) return;
		Intent intent = new Intent(getActivity(), LogoutDialogActivity.class);
		this.loginResultLauncher.launch(intent);
	}

	/**
	 * registerForActivityResult must be called before the fragment is created, which is why
	 * onCreate calls this; registering later throws IllegalStateException.
	 */
	private void registerActivityLaunchers() {
		this.loginResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> MainFragment.this.onLoginResult(result));

		this.gameResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> MainFragment.this.onStreamCategoryResult(result));

		this.streamResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> MainFragment.this.onPlayerResult(result));

		this.changeLogResultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
			result -> MainFragment.this.onChangeLogResult(result));
	}

	private void openPrivacyPolicy() {
		if (!isAdded()) return;
		startActivity(new Intent(getActivity(), PrivacyPolicyActivity.class),
			android.app.ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
	}

	/**
	 * onViewCreated calls this after loadContent has already started, so the listeners are in
	 * place before any asynchronous row data can arrive.
	 */
	private void setupAdapters() {
		setOnItemViewClickedListener(buildItemClickListener());
		setOnItemViewSelectedListener(buildItemListener());
		setBrowseTransitionListener(buildRowListener());
		setOnSearchClickedListener(this::onSearchClick);
	}

	private void openSettings() {
		if (!isAdded()) return;
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		updateSelectedRow();
		this.loginResultLauncher.launch(intent);
	}

	private void loadContent() {
		// A load started by a resume, a key event or an activity result is ignored while an
		// earlier one is still waiting on row reports.
		if (this.loading) return;

		if (!isAdded()) return;

		this.loading = true;

		// A fresh tracker and a zero rowIndex restart the count, so reports from this load are
		// compared only with rows placed by this load.
		this.loadTracker = new LoadTracker();

		this.rowIndex = 0;

		// Preferences are read before the user fetch, so the AppState row switches and preview
		// flags are current when the callback builds rows.
		loadHomePreferences();

		this.updateChecker = new UpdateChecker(context);

		AccountHelper.loadOnboardingItems(context);
		// Success and unauthorized results build every enabled row (logged out, that is VOD History
		// and the settings row). Message and failure results build only the settings row.
		AccountHelper.fetchUser(context, new AccountHelper.LoginCallback() {
			@Override
			public void onMessage(String message) {
				MainFragment.this.updateStatusMessage(message);
				MainFragment.this.rebuildRows();
			}

			@Override
			public void onUnauthorized() {
				MainFragment.this.updateStatusMessage("");
				MainFragment.this.rebuildAllRows();
			}

			@Override
			public void onSuccess() {
				MainFragment.this.updateStatusMessage("");
				MainFragment.this.rebuildAllRows();
			}

			@Override
			public void onFailure() {
				MainFragment.this.updateStatusMessage(getString(R.string.login_connection_error));

				MainFragment.this.rebuildRows();
			}
		});
	}

	private void applyThemeColors() {
		TypedValue typedValue = new TypedValue();
		// The brand color and the search button color come from theme attributes resolved on the
		// current activity theme, so this needs an attached activity.
		getActivity().getTheme().resolveAttribute(R.attr.theme_color, typedValue, true);
		setBrandColor(typedValue.data);
		typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.theme_color_bright, typedValue, true);
		setSearchAffordanceColor(typedValue.data);
		setHeadersTransitionOnBackEnabled(true);
		setHeadersState(1);
	}

	/**
	 * Stores the fixed version values that loadHomePreferences later reads into AppState.versionName
	 * and versionCode.
	 */
	private void saveVersionInfo() {
		if (this.context != null) {
			SharedPreferences.Editor editor = this.context.getSharedPreferences("User", Context.MODE_PRIVATE).edit();
			editor.putString("VersionName", "1.5.9");
			editor.putInt("VersionCode", 140);
			// apply() updates the in-memory preferences at once and writes to disk later, so a
			// loadHomePreferences call right after this already reads the new values.
			editor.apply();
		}
	}

	private void updateStatusMessage(String message) {
		if (!isAdded()) return;
		// A non-empty message is shown as is. Empty picks a fallback: the relogin text when
		// AppState.isLoggedIn is false, otherwise the new-version note if an update is pending.
		if (message.length() > 0) {
			setTitle(message);
		} else {
			if (!AppState.isLoggedIn) {
				setTitle(getString(R.string.login_relogin));
			} else if (AppState.needsUpdate()) {
				setTitle(getString(R.string.message_new_version));
			} else {
				setTitle("");
			}
		}
	}

	private void openAltLogin() {
		Intent intent = new Intent(getActivity(), AltLoginActivity.class);
		startActivity(intent);
	}

	private void loadAccountAvatar() {
		// Without a profile image URL the account card keeps its null image.
		if (AppState.userProfileImageUrl.isEmpty()) return;

		// The cache signature is the current day of the year, so the disk-cached avatar is reused
		// all day and fetched again once the day changes; the memory cache is skipped.
		Glide
			.with(this.context)
			.asDrawable()
			.load(AppState.userProfileImageUrl)
			.diskCacheStrategy(DiskCacheStrategy.RESOURCE)
			.skipMemoryCache(true)
			.apply(new RequestOptions()
			.signature(new ObjectKey((DateTime.now().getDayOfYear()))))
			.into(new CustomTarget<Drawable>() {
			@Override
			public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
				// The avatar can arrive before the card is added or after a rebuild, so the card's
				// position is looked up at delivery time and only that one item is redrawn.
				if ((MainFragment.this.accountItem != null) && (MainFragment.this.actionAdapter != null)) {
					MainFragment.this.accountItem.setImage(resource);
					int position = MainFragment.this.actionAdapter.indexOf(MainFragment.this.accountItem);
					MainFragment.this.actionAdapter.notifyArrayItemRangeChanged(position, 1);
				}
			}

			@Override
			public void onLoadCleared(Drawable placeholder) {
			}
		});
	}

	private void loadStreams() {
		if (!isAdded()) return;

		// Each call builds a fresh RowAdapter, so a reload never mixes in cards from the previous
		// load; the lambda carries this adapter to the response handler.
		RowAdapter adapter = new RowAdapter(
			new ContentCardPresenter(
			StreamSource.STREAM,
			this.previewEnabled,
			this.useTextureView
		), this.context

		);

		TwitchApi.getFollowedStreams(this.context, (exception, jsonObject) -> MainFragment.this.onStreamsResponse(adapter, exception, jsonObject));
	}

	private void loadChannels() {
		if (!isAdded()) return;

		// Stream rows pass useTextureView as the presenter's third argument, while channel, game
		// and VOD rows pass false.
		RowAdapter adapter = new RowAdapter(
			new ContentCardPresenter(
			StreamSource.CHANNEL,
			this.previewEnabled,
			false
		), this.context

		);

		FollowedChannels.Companion.getList(
			this.context,
			list -> MainFragment.this.onChannelsResponse(adapter, list)
		);
	}

	private void loadGames() {
		if (!isAdded()) return;

		RowAdapter adapter = new RowAdapter(
			new ContentCardPresenter(
			StreamSource.GAME,
			this.previewEnabled,
			false
		), this.context

		);

		FollowedGames.Companion.getList(
			this.context,
			list -> MainFragment.this.onGamesResponse(adapter, list)
		);
	}

	private void loadLanguageStreams() {
		if (!isAdded()) return;

		RowAdapter adapter = new RowAdapter(
			new ContentCardPresenter(
			StreamSource.STREAM,
			this.previewEnabled,
			this.useTextureView
		), this.context

		);

		TwitchApi.getStreamsByLanguageAsync(this.context, "", (exception, jsonObject) -> MainFragment.this.onLanguageStreamsResponse(adapter, exception, jsonObject));
	}

	private void loadLiveHistory() {
		if (!isAdded()) return;

		RowAdapter adapter = new RowAdapter(
			new ContentCardPresenter(
			StreamSource.STREAM,
			this.previewEnabled,
			this.useTextureView
		), this.context

		);

		// The callback goes straight to updateLiveHistoryRow with no response check, so an empty
		// list is the only way this row is reported as empty.
		LiveStreamHistory.Companion.getLiveChannels(this.context, list -> MainFragment.this.updateLiveHistoryRow(adapter, list));
	}

	private void loadVodStreams() {
		if (!isAdded()) return;

		RowAdapter adapter = new RowAdapter(
			new ContentCardPresenter(
			StreamSource.VOD,
			this.previewEnabled,
			false
		), this.context

		);

		PastBroadcast.Companion.getList(
			this.context,
			list -> MainFragment.this.updatePastBroadcastsRow(adapter, list),
			new ArrayList<>()
		);
	}

	private void loadTopGames() {
		if (!isAdded()) return;

		RowAdapter adapter = new RowAdapter(
			new ContentCardPresenter(
			StreamSource.GAME,
			this.previewEnabled,
			false
		), this.context

		);

		// Along with the list, the callback receives a paging cursor, which updateTopGamesRow
		// stores on the adapter.
		StreamRepository.Companion.load(this.context, "", (list, cursor) ->
			MainFragment.this.updateTopGamesRow(adapter, list, cursor)
		);
	}

	private void loadTopStreams() {
		if (!isAdded()) return;

		RowAdapter adapter = new RowAdapter(
			new ContentCardPresenter(
			StreamSource.STREAM,
			this.previewEnabled,
			this.useTextureView
		), this.context

		);

		TwitchApi.getStreamsAsync(
			this.context,
			"",
			(exception, jsonObject) -> MainFragment.this.onTopStreamsResponse(adapter, exception, jsonObject)
		);
	}

	private void loadVodHistory() {
		if (!isAdded()) return;

		// VOD history uses StreamCardPresenter instead of ContentCardPresenter and is built on a
		// background thread because buildVodHistory reads and writes the database.
		RowAdapter adapter = new RowAdapter(new StreamCardPresenter(), this.context);

		BackgroundTasks.runInBackground(
			() -> MainFragment.this.buildVodHistory(adapter)
		);
	}

	private void addEnabledRows() {
		// Rows are placed in this fixed order. Logged in with only Followed, VOD History and Top
		// Games enabled, Followed lands at 0, VOD History at 1, Top Games at 2 and Settings at 3,
		// leaving rowIndex at 4.
		if (AppState.isLoggedIn) {
			if (AppState.showLiveStreamHistory) {
				placeRow(BrowseSection.LIVE_CHANNEL_HISTORY);
			}

			if (AppState.showFollowed) {
				placeRow(BrowseSection.FOLLOWED);
			}

			if (AppState.showFollowedGames) {
				placeRow(BrowseSection.FOLLOWED_GAMES);
			}

			if (AppState.showPastBroadcasts) {
				placeRow(BrowseSection.PAST_BROADCAST);
			}

			if (AppState.showFollowedChannels) {
				placeRow(BrowseSection.FOLLOWED_CHANNELS);
			}
		}

		// When logged out, VOD History and Settings are the only rows this method places.
		if (AppState.showVodHistory) {
			placeRow(BrowseSection.VOD_HISTORY);
		}

		if (AppState.isLoggedIn) {
			if (AppState.showLanguageRow) {
				placeRow(BrowseSection.LANGUAGE);
			}

			if (AppState.showTopGames) {
				placeRow(BrowseSection.TOP_GAMES);
			}

			if (AppState.showTopStreams) {
				placeRow(BrowseSection.TOP_STREAMS);
			}
		}

		// Settings is always placed and always last, so rowIndex is at least 1 and
		// buildActionRow's report alone can finish a load that has no other rows.
		placeRow(BrowseSection.SETTINGS);
	}

	private void onVodRemoved(final AtomicBoolean result) {
		if (result.get()) {
			// The toast appears only when deleteHistoryEntry found and changed a record; the
			// reload below runs either way, unless a load is already in progress.
			new ToastNotification(this.context, "VOD removed from History", new ToastSettings(20.0f, 5, 4000L), 1);
		}

		loadContent();
	}

	private void deleteHistoryEntry(long vodId, final AtomicBoolean result) {
		// With no context the method returns before posting, so neither onVodRemoved nor its
		// reload runs.
		if (this.context == null) return;

		// Runs on a background thread through removeHistoryEntry, keeping the database calls off
		// the main thread. The record is kept and only its last access is cleared, the same change
		// buildVodHistory makes for finished VODs.
		VodInfo vodInfo = AppDatabase.getInstance(this.context).vodDao().getByBroadcastId(vodId);

		if (vodInfo != null) {
			vodInfo.setLastAccess(null);
			AppDatabase.getInstance(this.context).vodDao().update(vodInfo);
			result.set(true);
		}

		BackgroundTasks.runOnMainThread(
			() -> MainFragment.this.onVodRemoved(result)
		);
	}

	/**
	 * Sorts by viewer count, highest first: with 1200 and 500 viewers, compareByViewers(500-viewer
	 * stream, 1200-viewer stream) gives 700, so the 500 stream goes after.
	 */
	private static int compareByViewers(Broadcast arg1, Broadcast arg2) {
		return arg2.getViewerCount() - arg1.getViewerCount();
	}

	private void updateFollowedRow(RowAdapter adapter, ArrayList<Broadcast> list, JsonArray jsonArray) {
		// Runs on the main thread, posted from processFollowedStreams.
		adapter.addAllItems(0, list);

		int index = this.rowsAdapter.indexOf(this.followedRow);

		// A row missing from rowsAdapter still sends its one report, marked empty, so the tracker
		// count can reach rowIndex.
		if (index == -1) {
			this.loadTracker.setFollowedEmpty(true);
			this.loadTracker.complete();
			return;
		}

		// The header count is jsonArray.size(), the number of entries in the response, not the
		// parsed list; 12 entries give "Followed (12)".
		this.followedRow = new ListRow(
			BrowseSection.FOLLOWED.ordinal(),
			new HeaderItem(this.followedRowIndex, "Followed" + " (" + jsonArray.size() + ")"),
			adapter
		);

		this.rowsAdapter.replace(index, this.followedRow);
		this.loadTracker.complete();
	}

	private void processFollowedStreams(JsonArray jsonArray, RowAdapter adapter) {
		// Runs on a background thread: parsing and sorting happen here, and the row itself is
		// changed only on the main thread.
		ArrayList<Broadcast> broadcastList = ItemParser.parseStreams(
			this.context,
			BrowseSection.FOLLOWED,
			jsonArray
		);

		Collections.sort(broadcastList, (arg1, arg2) ->
			MainFragment.compareByViewers(arg1, arg2)
		);
		// moveSavedToTop runs after the viewer sort, so any order it sets wins over viewer count.
		AccountHelper.moveSavedToTop(broadcastList);

		BackgroundTasks.runOnMainThread(
			() -> MainFragment.this.updateFollowedRow(adapter, broadcastList, jsonArray)
		);
	}

	private void onStreamsResponse(RowAdapter adapter, Exception exception, JsonObject json) {
		// An exception is reported but not treated as failure, and a non-null json is still used.
		// Each branch either reports the row as empty or hands the data to processFollowedStreams,
		// whose updateFollowedRow sends the report.
		try {
			if (exception != null) {
				exception.printStackTrace();
				ErrorReporter.reportException(exception);
			}

			if (json != null) {
				JsonArray jsonArray = json.getAsJsonArray("data");

				// Gson returns null here when the response has no "data" member; a "data" value
				// that is not an array throws ClassCastException, which the catch below reports as
				// an empty row.
				if (jsonArray == null) {
					this.loadTracker.setFollowedEmpty(true);
					this.loadTracker.complete();
					return;
				}

				if (jsonArray.size() > 0) {
					BackgroundTasks.runInBackground(
						() -> MainFragment.this.processFollowedStreams(jsonArray, adapter)
					);
				} else {
					this.loadTracker.setFollowedEmpty(true);
					this.loadTracker.complete();
				}
			} else {
				this.loadTracker.setFollowedEmpty(true);
				this.loadTracker.complete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(e);
			this.loadTracker.setFollowedEmpty(true);
			this.loadTracker.complete();
		}
	}

	private void onChannelsResponse(RowAdapter adapter, List<Broadcast> list) {
		// Items are appended at adapter.size(), which is 0 for the fresh adapter. The header shows
		// the list size, so 8 channels give "Followed Channels (8)".
		if (list.size() > 0) {
			adapter.addAllItems(adapter.size(), list);

			int index = this.rowsAdapter.indexOf(this.followedChannelsRow);

			if (index == -1) {
				this.loadTracker.setFollowedChannelsEmpty(true);
				this.loadTracker.complete();
				return;
			}

			this.followedChannelsRow = new ListRow(
				BrowseSection.FOLLOWED_CHANNELS.ordinal(),
				new HeaderItem(
				this.followedChannelsRowIndex,
				"Followed Channels" + " (" + list.size() + ")"
			), adapter

			);

			this.rowsAdapter.replace(index, this.followedChannelsRow);
			this.loadTracker.complete();
		} else {
			this.loadTracker.setFollowedChannelsEmpty(true);
			this.loadTracker.complete();
		}
	}

	private void onGamesResponse(RowAdapter adapter, ArrayList<Broadcast> list) {
		if (list.size() > 0) {
			// The header count is the number of games in the list, so 5 games give "Followed Games
			// (5)".
			adapter.addAllItems(0, list);

			int index = this.rowsAdapter.indexOf(this.followedGamesRow);
			if (index == -1) {
				this.loadTracker.setFollowedGamesEmpty(true);
				this.loadTracker.complete();
				return;
			}

			this.followedGamesRow = new ListRow(
				BrowseSection.FOLLOWED_GAMES.ordinal(),
				new HeaderItem(
				this.followedGamesRowIndex,
				"Followed Games" + " (" + list.size() + ")"
			), adapter

			);

			this.rowsAdapter.replace(index, this.followedGamesRow);
			this.loadTracker.complete();
		} else {
			this.loadTracker.setFollowedGamesEmpty(true);
			this.loadTracker.complete();
		}
	}

	private void updateLanguageRow(RowAdapter adapter, ArrayList<Broadcast> list) {
		adapter.addAllItems(0, list);

		int index = this.rowsAdapter.indexOf(this.languageRow);
		if (index == -1) {
			this.loadTracker.setLanguageEmpty(true);
			this.loadTracker.complete();
			return;
		}

		// The header text is AppState.languageName, set from the prefs_languagerow code in
		// loadHomePreferences; the placeholder row had an empty header.
		this.languageRow = new ListRow(
			BrowseSection.LANGUAGE.ordinal(),
			new HeaderItem(this.languageRowIndex, AppState.languageName),
			adapter
		);

		this.rowsAdapter.replace(index, this.languageRow);
		this.loadTracker.complete();
	}

	private void onLanguageStreamsResponse(RowAdapter adapter, Exception exception, JsonObject json) {
		try {
			if (exception != null) {
				exception.printStackTrace();
				ErrorReporter.reportException(exception);
			}

			if (json != null) {
				JsonArray jsonArray = json.getAsJsonArray("data");
				if (jsonArray == null) {
					this.loadTracker.setLanguageEmpty(true);
					this.loadTracker.complete();
					return;
				}

				if (jsonArray.size() > 0) {
					// The next-page cursor is stored only when it is non-empty; an empty one
					// leaves adapter.cursor at its initial value.
					String cursor = ItemParser.getNextCursor(json);
					if (!cursor.isEmpty()) adapter.cursor = cursor;

					BackgroundTasks.runInBackground(
						() -> MainFragment.this.processLanguageResponse(jsonArray, adapter)
					);
				} else {
					this.loadTracker.setLanguageEmpty(true);
					this.loadTracker.complete();
				}
			} else {
				this.loadTracker.setLanguageEmpty(true);
				this.loadTracker.complete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(e);
			this.loadTracker.setLanguageEmpty(true);
			this.loadTracker.complete();
		}
	}

	private void processLanguageResponse(JsonArray jsonArray, RowAdapter adapter) {
		ArrayList<Broadcast> broadcastList = ItemParser.parseStreams(
			this.context,
			BrowseSection.LANGUAGE,
			jsonArray
		);
		BackgroundTasks.runOnMainThread(
			() -> MainFragment.this.updateLanguageRow(adapter, broadcastList)
		);
	}

	private void updateLiveHistoryRow(RowAdapter adapter, ArrayList<Broadcast> list) {
		// An empty list marks the row empty, and applyPendingChanges removes it at the end of the
		// load.
		if (list.size() > 0) {
			adapter.addAllItems(0, list);

			int index = this.rowsAdapter.indexOf(this.liveHistoryRow);

			// Only the header id is updated; the text stays "Live Stream History".
			this.liveHistoryRow = new ListRow(
				BrowseSection.LIVE_CHANNEL_HISTORY.ordinal(),
				new HeaderItem(
				this.liveHistoryRowIndex,
				"Live Stream History"
			), adapter

			);

			this.rowsAdapter.replace(index, this.liveHistoryRow);
			this.loadTracker.complete();
		} else {
			this.loadTracker.setLiveHistoryEmpty(true);
			this.loadTracker.complete();
		}
	}

	private void updatePastBroadcastsRow(RowAdapter adapter, List<Broadcast> list) {
		if (list.size() > 0) {
			adapter.addAllItems(0, list);

			int index = this.rowsAdapter.indexOf(this.pastBroadcastRow);
			if (index == -1) {
				this.loadTracker.setPastBroadcastsEmpty(true);
				this.loadTracker.complete();
				return;
			}

			this.pastBroadcastRow = new ListRow(
				BrowseSection.PAST_BROADCAST.ordinal(),
				new HeaderItem(this.pastBroadcastRowIndex, "Past Broadcasts"),
				adapter
			);

			this.rowsAdapter.replace(index, this.pastBroadcastRow);
			this.loadTracker.complete();
		} else {
			this.loadTracker.setPastBroadcastsEmpty(true);
			this.loadTracker.complete();
		}
	}

	private void updateTopGamesRow(RowAdapter adapter, ArrayList<Broadcast> list, String cursor) {
		if (list.size() > 0) {
			// Unlike the language and top streams rows, this row stores the cursor even when it is
			// empty.
			adapter.cursor = cursor;
			adapter.addAllItems(0, list);

			int index = this.rowsAdapter.indexOf(this.topGamesRow);
			if (index == -1) {
				this.loadTracker.setTopGamesEmpty(true);
				this.loadTracker.complete();
				return;
			}

			this.topGamesRow = new ListRow(
				BrowseSection.TOP_GAMES.ordinal(),
				new HeaderItem(this.topGamesRowIndex, "Top Games"),
				adapter
			);

			this.rowsAdapter.replace(index, this.topGamesRow);
			this.loadTracker.complete();
		} else {
			this.loadTracker.setTopGamesEmpty(true);
			this.loadTracker.complete();
		}
	}

	private void updateTopStreamsRow(RowAdapter adapter, ArrayList<Broadcast> list) {
		adapter.addAllItems(0, list);

		int index = this.rowsAdapter.indexOf(this.topStreamsRow);
		if (index == -1) {
			this.loadTracker.setTopStreamsEmpty(true);
			this.loadTracker.complete();
			return;
		}

		// After loading, the header reads "Top Streamers", while the placeholder placed by
		// placeRow reads "Top Streams".
		this.topStreamsRow = new ListRow(
			BrowseSection.TOP_STREAMS.ordinal(),
			new HeaderItem(this.topStreamsRowIndex, "Top Streamers"),
			adapter
		);

		this.rowsAdapter.replace(index, this.topStreamsRow);
		this.loadTracker.complete();
	}

	/**
	 * Runs on a background thread; the parsed list is posted to the main thread for the row swap.
	 */
	private void processTopStreams(JsonArray jsonArray, RowAdapter adapter) {
		ArrayList<Broadcast> broadcastList = ItemParser.parseStreams(
			this.context,
			BrowseSection.TOP_STREAMS,
			jsonArray
		);

		BackgroundTasks.runOnMainThread(
			() -> MainFragment.this.updateTopStreamsRow(adapter, broadcastList)
		);
	}

	private void onTopStreamsResponse(RowAdapter adapter, Exception exception, JsonObject json) {
		try {
			if (exception != null) {
				exception.printStackTrace();
				ErrorReporter.reportException(exception);
			}

			if (json != null) {
				JsonArray jsonArray = json.getAsJsonArray("data");
				if (jsonArray == null) {
					this.loadTracker.setTopStreamsEmpty(true);
					this.loadTracker.complete();
					return;
				}

				if (jsonArray.size() > 0) {

					String cursor = ItemParser.getNextCursor(json);
					if (!cursor.isEmpty()) adapter.cursor = cursor;

					BackgroundTasks.runInBackground(
						() -> MainFragment.this.processTopStreams(jsonArray, adapter)
					);
				} else {
					this.loadTracker.setTopStreamsEmpty(true);
					this.loadTracker.complete();
				}
			} else {
				this.loadTracker.setTopStreamsEmpty(true);
				this.loadTracker.complete();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(e);
			this.loadTracker.setTopStreamsEmpty(true);
			this.loadTracker.complete();
		}
	}

	/**
	 * Inserts at rowIndex, which equals rowsAdapter.size() while rows are placed one after another
	 * into a new adapter, so each row lands after the last. On a reload the field may still hold
	 * the previous load's filled ListRow, so its old cards show until the new loader swaps in a
	 * fresh one.
	 */
	private void placeRow(BrowseSection section) {
		try {
			switch (section) {
				case LIVE_CHANNEL_HISTORY:
					this.liveHistoryRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.liveHistoryRowIndex, this.liveHistoryRow);
					break;
				case FOLLOWED:
					this.followedRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.followedRowIndex, this.followedRow);
					break;
				case FOLLOWED_GAMES:
					this.followedGamesRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.followedGamesRowIndex, this.followedGamesRow);
					break;
				case FEATURED:
					this.featuredRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.featuredRowIndex, this.featuredRow);
					break;
				case LANGUAGE:
					this.languageRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.languageRowIndex, this.languageRow);
					break;
				case TOP_STREAMS:
					this.topStreamsRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.topStreamsRowIndex, this.topStreamsRow);
					break;
				case TOP_GAMES:
					this.topGamesRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.topGamesRowIndex, this.topGamesRow);
					break;
				case FOLLOWED_CHANNELS:
					this.followedChannelsRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.followedChannelsRowIndex, this.followedChannelsRow);
					break;
				case SETTINGS:
					this.settingsRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.settingsRowIndex, this.settingsRow);
					break;
				case PAST_BROADCAST:
					this.pastBroadcastRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.pastBroadcastRowIndex, this.pastBroadcastRow);
					break;
				case VOD_HISTORY:
					this.vodHistoryRowIndex = this.rowIndex;
					this.rowsAdapter.add(this.vodHistoryRowIndex, this.vodHistoryRow);
					break;
				default:
					break;
			}

			// rowIndex grows only after a successful add, since an exception skips this line.
			this.rowIndex++;
		} catch (Exception e) {
			ErrorReporter.reportException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the main thread, posted from buildVodHistory after the history list is ready.
	 */
	private void updateVodHistoryRow(RowAdapter adapter, List<Broadcast> list) {
		adapter.addAllItems(0, list);

		int index = this.rowsAdapter.indexOf(this.vodHistoryRow);
		if (index == -1) {
			this.loadTracker.setVodEmpty(true);
			this.loadTracker.complete();
			return;
		}

		this.vodHistoryRow = new ListRow(
			BrowseSection.VOD_HISTORY.ordinal(),
			new HeaderItem(this.vodHistoryRowIndex, "VOD History"),
			adapter
		);

		this.rowsAdapter.replace(index, this.vodHistoryRow);
		this.loadTracker.complete();
	}

	/**
	 * Newest last access first: an entry accessed today sorts before one accessed last week.
	 */
	private static int compareByUpdatedDate(VodInfo arg1, VodInfo arg2) {
		return arg2.getLastAccessDateTime().compareTo(arg1.getLastAccessDateTime());
	}

	private void refreshIfStale() {
		if (!AppState.autoRefresh) return;

		// Null until a card click records a navigation, so returning from search alone refreshes
		// nothing until a card has been clicked at least once.
		if (this.lastNavigationTime == null) return;
		try {
			// Whole minutes between that navigation and now, truncated, so 45 minutes 50 seconds
			// gives 45.
			int minutesAgo = Minutes
				.standardMinutesIn(new Period(this.lastNavigationTime, DateTime.now()))
				.getMinutes();
			// 0 auto-refresh minutes reloads on every return.
			// With the default 30, returning after 45 minutes reloads and returning after 10 does
			// not.
			Minutes refreshThreshold = Minutes.minutes(AppState.autoRefreshMinutes);
			if (AppState.autoRefreshMinutes == 0) loadContent();
			else if (minutesAgo >= refreshThreshold.getMinutes()) {
				loadContent();
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(e);
		}
	}

	/**
	 * Runs on a background thread. Each empty case reports directly, with complete() reposting
	 * itself to the main thread, and success posts updateVodHistoryRow, which sends the report.
	 */
	private void buildVodHistory(RowAdapter adapter) {
		try {
			// With vodRemoveWatched on, finished entries get their last access cleared before the
			// history is read, the same change deleteHistoryEntry makes for one VOD.
			if (this.vodRemoveWatched) {
				List<VodInfo> allHistory = AppDatabase.getInstance(this.context).vodDao().getAll();

				// A failure while clearing watched entries is reported, but the history is still
				// read and the row still built.
				try {
					for (VodInfo vodInfo : allHistory) {
						if (vodInfo.isFinished()) {
							vodInfo.setLastAccess(null);
							AppDatabase.getInstance(this.context).vodDao().update(vodInfo);
						}
					}
				} catch (Exception exception) {
					exception.printStackTrace();
					ErrorReporter.reportException(exception);
				}
			}

			List<VodInfo> vodHistory = AppDatabase.getInstance(this.context).vodDao().getLastAccessedVods();
			if (vodHistory.size() == 0) {
				this.loadTracker.setVodEmpty(true);
				this.loadTracker.complete();
				return;
			}

			Collections.sort(vodHistory, (first, second) ->
				MainFragment.compareByUpdatedDate(first, second)
			);
			List<Broadcast> historyItems = AccountHelper.toHistoryItems(vodHistory);

			// toHistoryItems can return an empty list even when the history was not empty, so this
			// is checked separately.
			if (historyItems.size() == 0) {
				this.loadTracker.setVodEmpty(true);
				this.loadTracker.complete();
				return;
			}

			// Auto-hide checks only the first item and hides the whole row. With vodAutoHideDays
			// at 7, a first item scheduled 10 days ago gives 10, which is at least 7, so the row
			// is dropped; at 3 days it stays. A zero day count skips the check.
			if (this.vodAutoHide && (this.vodAutoHideDays > 0)) {
				try {
					Broadcast firstItem = historyItems.get(0);
					if (firstItem.getScheduledAt() != null) {
						DateTime now = new DateTime(DateTimeZone.UTC);
						int days = Days.daysBetween(firstItem.getScheduledAt(), now).getDays();
						if (days >= this.vodAutoHideDays) {
							this.loadTracker.setVodEmpty(true);
							this.loadTracker.complete();
							return;
						}
					}
				} catch (Exception exception) {
					// A failure in the date check falls through, and the row is shown.
					exception.printStackTrace();
					ErrorReporter.reportException(exception);
				}
			}

			BackgroundTasks.runOnMainThread(
				() -> MainFragment.this.updateVodHistoryRow(adapter, historyItems)
			);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(e);
			this.loadTracker.setVodEmpty(true);
			this.loadTracker.complete();
		}
	}

	private void startNotificationServiceIfNeeded() {
		// The notification preference is checked on every resume, so turning it on or off in
		// settings takes effect on the next return to this screen.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		if (pref != null) {
			try {
				boolean notificationEnabled = pref.getBoolean("pref_notification_on", false);

				// The analytics event is logged on every call while notifications are on, not only
				// when the service starts.
				if (notificationEnabled) FirebaseAnalyticsHelper.logEvent(this.context, "notification_service");

				// A null running flag counts as not running, so the service is started.
				if (notificationEnabled && (NotificationService.running == null || !NotificationService.running.get())) {
					startNotificationService();
				} else if (!notificationEnabled && (NotificationService.running != null) && NotificationService.running.get()) {
					// A stop is requested by replacing stopRequested with a new AtomicBoolean set
					// to true, not by setting the existing one.
					NotificationService.stopRequested = new AtomicBoolean(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ErrorReporter.reportException(e);
			}
		}
	}

	private void removeHistoryEntry(long vodId) {
		try {
			// The flag is written on the background thread and read on the main thread in
			// onVodRemoved; AtomicBoolean makes that write visible across threads.
			final AtomicBoolean result = new AtomicBoolean(false);

			BackgroundTasks.runInBackground(
				() -> MainFragment.this.deleteHistoryEntry(vodId, result)
			);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorReporter.reportException(e);
		}
	}

	private void onLoginResult(ActivityResult result) {
		// Any screen launched through loginResultLauncher that returns, with any result code,
		// reloads the whole screen.
		loadContent();
	}

	private void onStreamCategoryResult(ActivityResult result) {
		// Preview audio state is restored before refreshIfStale can start a reload.
		restoreAudioAction();
		refreshIfStale();
	}

	private void onPlayerResult(ActivityResult result) {
		refreshIfStale();
	}

	private void onChangeLogResult(ActivityResult result) {
		// Reloading preferences picks up the version values saved by saveVersionInfo before the
		// changelog opened, then the title is recomputed with no explicit message.
		loadHomePreferences();
		updateStatusMessage("");
	}

	private void updateSelectedRow() {
		try {
			// Returns early unless rowsAdapter is null or AppState.isLoggedIn is set.
			if (!(this.rowsAdapter == null || AppState.isLoggedIn)) return;

			// Position 1 is chosen only when the live history row is enabled and its current
			// adapter holds cards; otherwise position 0.
			if (!AppState.showLiveStreamHistory) {
				selectPosition(0);
			} else {
				if (this.liveHistoryRow.getAdapter().size() > 0) {
					selectPosition(1);
				} else {
					selectPosition(0);
				}
			}
		} catch (Exception e) {
			// On any failure the selection falls back to the first row, as long as there is at
			// least one row.
			e.printStackTrace();
			ErrorReporter.reportException(e);

			if ((this.rowsAdapter != null) && (this.rowsAdapter.size() > 0)) {
				selectPosition(0);
			}
		}
	}

	@Subscribe
	public void onLiveStreamHistoryRemoveChannel(HistoryRemovedEvent changeEvent) {
		Broadcast broadcast = null;
		int index = -1;

		// Removes only the first card whose getChannelId() equals the event's channel id. With no
		// match nothing changes.
		for (int i = 0; i < this.liveHistoryRow.getAdapter().size(); i++) {
			Broadcast item = (Broadcast) this.liveHistoryRow.getAdapter().get(i);

			if (item.getChannelId() == changeEvent.getChannelId()) {
				broadcast = item;
				index = i;
				break;
			}
		}

		if ((broadcast == null) || (index == -1)) return;

		RowAdapter adapter = (RowAdapter)liveHistoryRow.getAdapter();
		adapter.removeItem(broadcast);
		adapter.notifyItemRangeChanged(index, 1);
	}

	@Subscribe
	public void onStreamLongPress(StreamLongPressEvent streamLongPressEvent) {
		// A long press carries a VOD id into the background history removal, which ends with a
		// toast and a full reload.
		removeHistoryEntry(streamLongPressEvent.getVodId());
	}

	@Subscribe(sticky = true)
	public void onKeyPress(AppEvent appEvent) {
		// Because the subscription is sticky, an event posted before this fragment subscribes is
		// still delivered once it does.
		handleKeyAction(appEvent);
	}

	private void handleKeyAction(AppEvent appEvent) {
		switch (appEvent.getType()) {
			case SETTINGS:
				openSettings();
				break;
			case REFRESH:
				loadContent();
				break;
			case FOLLOW_CHANNEL_CHANGED:
			case FAVORITE_CHANGED:
				// trackReload runs before the loaders start, so the count is lowered before any of
				// them can report. With all three rows shown, it is passed 3.
				trackReload((AppState.showFollowed ? 1 : 0) + (AppState.showFollowedChannels ? 1 : 0) + (AppState.showPastBroadcasts ? 1 : 0));

				if (AppState.showFollowed) loadStreams();

				if (AppState.showFollowedChannels) loadChannels();

				if (AppState.showPastBroadcasts) loadVodStreams();
				break;
			case FOLLOW_GAME_CHANGED:
				// Only one row reloads here, so the tracker waits for one report.
				if (AppState.showFollowedGames) {
					trackReload(1);
					loadGames();
				}
				break;
			case CONTEXT_MENU:
				openContextMenu();
				break;
			case TEST:
				openAltLogin();
				break;
		}
		
		// Every sticky event is cleared, not only the one handled, so none is delivered again on
		// the next subscription.
		EventBus.getDefault().removeAllStickyEvents();
	}

	/**
	 * Before rows reload on their own. A tracker still counting a load is kept, so the rows it
	 * waits for still report to it; a finished one is replaced by one that counts every placed row
	 * as done. The reloaded rows report again, so they are taken off its count.
	 */
	private void trackReload(int rows) {
		// After a finished load with rowIndex 5, pendingRound is 5, so a new tracker starts at 5
		// and three reloads lower it to 2. Their three reports bring it back to 5, and the row
		// changes apply. The new tracker starts with every empty flag false, so only rows reloaded
		// now can be removed.
		if (this.loadTracker == null || this.loadTracker.pendingRound >= this.rowIndex) {
			this.loadTracker = new LoadTracker();
			this.loadTracker.pendingRound = this.rowIndex;
		}
		this.loadTracker.pendingRound -= rows;
	}

	private void onRefreshComplete() {
		// Clearing refreshCallback means this selection reset runs only after the first load that
		// finishes following registerRefreshCallback.
		updateSelectedRow();
		this.refreshCallback = null;
	}

	private void loadHomePreferences() {
		// Language flags and bot names are rebuilt on every load, not just once.
		AppState.languageFlags = AppState.getLanguageFlags();
		BotNames.populate();
		this.userPreferences = this.context.getSharedPreferences("User", Context.MODE_PRIVATE);
		this.previewPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);

		if (this.userPreferences != null) {
			// The auth token and version values come from the "User" preferences;
			// loadHomePreferences writes the token into AppState on each load.
			AppState.authToken = this.userPreferences.getString("TOKEN", "");
			AppState.versionName = this.userPreferences.getString("VersionName", "");
			AppState.versionCode = this.userPreferences.getInt("VersionCode", 0);
		}

		if (this.previewPreferences != null) {
			applyVideoCardSize(this.previewPreferences.getString(
				"prefs_video_card_size",
				"normal"
			));
			AppState.showLanguageRow = this.previewPreferences.getBoolean("pref_show_language_row", false);
			AppState.showLanguageRowGames = this.previewPreferences.getBoolean("pref_show_language_row_games", false);
			AppState.languageRowAsPrimary = this.previewPreferences.getBoolean("pref_language_row_as_primary", false);
			AppState.showTopGames = this.previewPreferences.getBoolean("pref_show_top_games", true);
			AppState.showTopStreams = this.previewPreferences.getBoolean("pref_show_top_streamers", true);
			AppState.showFollowed = this.previewPreferences.getBoolean("pref_show_Followed", true);
			AppState.showLiveStreamHistory = this.previewPreferences.getBoolean("pref_show_LiveStreamHistory", true);
			AppState.showFollowedGames = this.previewPreferences.getBoolean("pref_show_FollowedGames", true);
			AppState.showFollowedChannels = this.previewPreferences.getBoolean("pref_show_FollowedChannels", true);
			AppState.showPastBroadcasts = this.previewPreferences.getBoolean("pref_show_PastBroadcasts", true);
			AppState.showVodHistory = this.previewPreferences.getBoolean("pref_show_VodHistory", false);
			AppState.autoRefresh = this.previewPreferences.getBoolean("pref_autorefresh_parent", false);
			// The minutes, days and proxy index are stored as strings; a value that is not a
			// number makes Integer.parseInt throw NumberFormatException out of this method.
			AppState.autoRefreshMinutes = Integer.parseInt(this.previewPreferences.getString("prefs_autorefresh_minutes", "30"));
			AppState.showErrors = this.previewPreferences.getBoolean("pref_dev_show_errors", false);
			// The stored number indexes EdgeRegion.values(), so the default "0" picks the first
			// declared region, and an index past the end throws ArrayIndexOutOfBoundsException.
			ItemLoadTask.setEdgeRegion(EdgeRegion.values()[Integer.parseInt(this.previewPreferences.getString("pref_proxy_server_name", "0"))]);

			this.previewEnabled = this.previewPreferences.getBoolean("pref_show_stream_preview", true);
			this.audioEnabled = this.previewPreferences.getBoolean("pref_preview_main_playaudio", true);

			this.vodAutoHide = this.previewPreferences.getBoolean("pref_vod_auto_hide", false);
			this.vodAutoHideDays = Integer.parseInt(this.previewPreferences.getString("pref_vod_auto_hide_days", "0"));

			this.vodRemoveWatched = this.previewPreferences.getBoolean("pref_vod_remove_watched", false);

			// Turning previews off stops and clears an existing player here, without waiting for
			// onStop to release it.
			if (!this.previewEnabled && (this.player != null)) {
				this.player.stop();
				this.player.clearMediaItems();
			}

			String languageCode = this.previewPreferences.getString("prefs_languagerow", "");
			// An empty code keeps the previous languageName and language.
			if (!languageCode.equals("")) {
				AppState.languageName = (String) AppState.getLanguageNames().get(languageCode);
				AppState.language = languageCode;
			}

			AppState.favoritesInFrontOfFollowed = this.previewPreferences.getBoolean("pref_favorites_in_front_of_followed", true);
		}
		
		// Filters are loaded last, after both preference files have been read.
		FilterPrefs.loadFilters(this.context);
	}

	private void onSearchClick(View view) {
		Intent intent = new Intent(getActivity(), SearchActivity.class);
		// Search returns through streamResultLauncher, so coming back runs onPlayerResult and its
		// staleness check.
		this.streamResultLauncher.launch(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		registerActivityLaunchers();
	}

	private void openAbout() {
		if (!isAdded()) return;
		startActivity(new Intent(getActivity(), AboutActivity.class),
			android.app.ActivityOptions.makeSceneTransitionAnimation(getActivity()).toBundle());
	}

	private void registerRefreshCallback() {
		// Set in onViewCreated before the first load; onRefreshComplete clears it, so it fires
		// once.
		this.refreshCallback = () ->
			MainFragment.this.onRefreshComplete();
	}

	private void openAltLoginV2() {
		if (!isAdded()) return;
		Intent intent = new Intent(getActivity(), AltLoginV2Activity.class);
		this.loginResultLauncher.launch(intent);
	}

	private void rebuildRows() {
		// Used when the user fetch fails or returns a message. Only Settings is placed, and since
		// loadContent reset rowIndex to 0 it is now 1, so buildActionRow's single report finishes
		// the load.
		this.rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

		placeRow(BrowseSection.SETTINGS);
		buildActionRow();
		setAdapter(this.rowsAdapter);
	}

	private void openChangeLog() {
		if (!isAdded()) return;

		// The version values are saved before launching, so onChangeLogResult can read them back
		// when the changelog closes.
		saveVersionInfo();

		Intent intent = new Intent(getActivity(), ChangeLogActivity.class);
		this.changeLogResultLauncher.launch(intent);
	}

	private void rebuildAllRows() {
		// Rows are placed before any loader starts, because each update method finds its row with
		// indexOf and treats a missing row as empty.
		this.rowsAdapter = new ArrayObjectAdapter(new ListRowPresenter());

		addEnabledRows();

		if (AppState.isLoggedIn) {
			if (AppState.showLiveStreamHistory) loadLiveHistory();
			if (AppState.showFollowed) loadStreams();
			if (AppState.showFollowedGames) loadGames();
		}

		if (AppState.showVodHistory) loadVodHistory();

		if (AppState.isLoggedIn) {
			if (AppState.showFollowedChannels) loadChannels();
			if (AppState.showPastBroadcasts) loadVodStreams();
			if (AppState.showLanguageRow) loadLanguageStreams();
			if (AppState.showTopGames) loadTopGames();
			if (AppState.showTopStreams) loadTopStreams();
		}

		// The settings row is filled last; its report is counted along with those of the loaders.
		buildActionRow();
		setAdapter(this.rowsAdapter);
	}

	private boolean checkUpdateAndChangelog() {
		boolean needsUpdate = AppState.needsUpdate();

		// When an update is pending the changelog opens instead, and the stream click that called
		// this stops there.
		if (needsUpdate) openChangeLog();

		return needsUpdate;
	}

	private void buildActionRow() {
		if (!isAdded()) return;

		this.actionAdapter = new ArrayObjectAdapter(new ThemedCardPresenter());

		// These titles are matched verbatim by the switch in buildItemClickListener. Renaming a
		// card here breaks its action unless that switch changes too.
		this.actionAdapter.add(new CardItem(
			"Refresh",
			ContextCompat.getDrawable(this.context, R.drawable.ic_baseline_refresh_24px)
		));
		this.actionAdapter.add(new CardItem(
			"Settings",
			ContextCompat.getDrawable(this.context, R.drawable.ic_settings_20px)
		));

		// The audio card exists only while previews are on; its icon follows audioEnabled at build
		// time, and toggling it changes nothing here until the next build.
		if (this.previewEnabled) {
			if (this.audioEnabled) {
				this.actionAdapter.add(new CardItem(
					"Preview audio",
					ContextCompat.getDrawable(this.context, R.drawable.ic_volume_up_24px)
				));
			} else {
				this.actionAdapter.add(new CardItem(
					"Preview audio",
					ContextCompat.getDrawable(this.context, R.drawable.ic_volume_low)
				));
			}
		}

		if (AppState.isLoggedIn) {
			// This card's title is the user's display name, which matches no case in the click
			// switch; the click listener reaches it through its isHighlighted check instead.
			this.accountItem = new CardItem(AppState.userDisplayName, null, true);

			loadAccountAvatar();

			this.actionAdapter.add(this.accountItem);

			this.actionAdapter.add(new CardItem(
				"Logout",
				ContextCompat.getDrawable(this.context, R.drawable.ic_baseline_account_circle_24px)
			));
		} else {
			this.actionAdapter.add(new CardItem(
				"Login (Preferred)",
				ContextCompat.getDrawable(this.context, R.drawable.ic_baseline_person_add_24px)
			));

			this.actionAdapter.add(new CardItem(
				"Login (Web)",
				ContextCompat.getDrawable(this.context, R.drawable.ic_baseline_person_add_24px)
			));
		}

		this.actionAdapter.add(new CardItem(
			"About",
			ContextCompat.getDrawable(this.context, R.drawable.ic_baseline_info_24px)
		));
		this.actionAdapter.add(new CardItem(
			"Changelog",
			ContextCompat.getDrawable(this.context, R.drawable.ic_baseline_description_24px)
		));
		this.actionAdapter.add(new CardItem(
			"Privacy policy",
			ContextCompat.getDrawable(this.context, R.drawable.ic_baseline_lock_open_24px)
		));

		// The settings row is found through its current object and replaced with one holding the
		// new action cards under the header "Settings".
		int position = this.rowsAdapter.indexOf(this.settingsRow);

		this.settingsRow = new ListRow(
			BrowseSection.SETTINGS.ordinal(),
			new HeaderItem(this.settingsRowIndex, "Settings"),
			this.actionAdapter
		);

		this.rowsAdapter.replace(position, this.settingsRow);

		// This report counts for the settings row placed by placeRow, so every build that calls
		// buildActionRow places Settings first.
		this.loadTracker.complete();
	}

	private void openLoginTurboPlaceholder() {
		if (!isAdded()) return;
		Intent intent = new Intent(getActivity(), LoginTurboActivity.class);
		updateSelectedRow();
		this.loginResultLauncher.launch(intent);
	}

	private void configureLeanback() {
		// Attaches the activity's BackgroundManager to its window; applyBackgroundColor later gets
		// the same instance for this activity to set its color.
		BackgroundManager.getInstance(getActivity()).attach(getActivity().getWindow());

		DisplayMetrics metrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
	}

	// Counts finished row loads and removes empty rows once every placed row has reported
	private class LoadTracker {
		boolean followedEmpty = false;
		boolean followedChannelsEmpty = false;
		boolean followedGamesEmpty = false;
		boolean languageEmpty = false;
		boolean liveHistoryEmpty = false;
		boolean pastBroadcastsEmpty = false;
		boolean topGamesEmpty = false;
		boolean topStreamsEmpty = false;
		boolean vodEmpty = false;
		/**
		 * Number of reports received. trackReload can start it above zero and lower it, and
		 * applyPendingChanges compares it with rowIndex.
		 */
		int pendingRound = 0;

		public LoadTracker() {
		}

		/**
		 * The empty flags only mark rows to drop; nothing happens to a row until the final report
		 * arrives.
		 */
		public void setFollowedEmpty(boolean empty) {
			this.followedEmpty = empty;
		}

		public void setFollowedChannelsEmpty(boolean empty) {
			this.followedChannelsEmpty = empty;
		}

		public void setFollowedGamesEmpty(boolean empty) {
			this.followedGamesEmpty = empty;
		}

		public void setLanguageEmpty(boolean empty) {
			this.languageEmpty = empty;
		}

		public void setLiveHistoryEmpty(boolean empty) {
			this.liveHistoryEmpty = empty;
		}

		public void setPastBroadcastsEmpty(boolean empty) {
			this.pastBroadcastsEmpty = empty;
		}

		public void setTopGamesEmpty(boolean empty) {
			this.topGamesEmpty = empty;
		}

		public void setTopStreamsEmpty(boolean empty) {
			this.topStreamsEmpty = empty;
		}

		public void setVodEmpty(boolean empty) {
			this.vodEmpty = empty;
		}

		public void complete() {
			// Loaders that fail on a background thread report there; counting and row changes run on the main thread.
			if (Looper.myLooper() != Looper.getMainLooper()) { BackgroundTasks.runOnMainThread(this::complete); return; }
			this.pendingRound++;

			applyPendingChanges();
		}

		private void applyPendingChanges() {
			// Runs only when the reports equal the placed rows: with rowIndex 4, the fourth report
			// triggers it and earlier ones return here.
			if (MainFragment.this.rowIndex != this.pendingRound) return;

			try {
				// Each empty row is removed and its field reset to a blank placeholder, so the
				// next placeRow adds a fresh empty row, not the removed one.
				if (this.liveHistoryEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.liveHistoryRow);
					MainFragment.this.liveHistoryRow = new ListRow(
						BrowseSection.LIVE_CHANNEL_HISTORY.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}

				if (this.followedEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.followedRow);
					MainFragment.this.followedRow = new ListRow(
						BrowseSection.FOLLOWED.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}

				if (this.followedGamesEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.followedGamesRow);
					MainFragment.this.followedGamesRow = new ListRow(
						BrowseSection.FOLLOWED_GAMES.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}

				if (this.followedChannelsEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.followedChannelsRow);
					MainFragment.this.followedChannelsRow = new ListRow(
						BrowseSection.FOLLOWED_CHANNELS.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}

				if (this.pastBroadcastsEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.pastBroadcastRow);
					MainFragment.this.pastBroadcastRow = new ListRow(
						BrowseSection.PAST_BROADCAST.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}

				if (this.vodEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.vodHistoryRow);
					MainFragment.this.vodHistoryRow = new ListRow(
						BrowseSection.VOD_HISTORY.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}

				if (this.topGamesEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.topGamesRow);
					MainFragment.this.topGamesRow = new ListRow(
						BrowseSection.TOP_GAMES.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}

				if (this.topStreamsEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.topStreamsRow);
					MainFragment.this.topStreamsRow = new ListRow(
						BrowseSection.TOP_STREAMS.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}

				if (this.languageEmpty) {
					MainFragment.this.rowsAdapter.remove(MainFragment.this.languageRow);
					MainFragment.this.languageRow = new ListRow(
						BrowseSection.LANGUAGE.ordinal(),
						new HeaderItem(""),
						new ArrayObjectAdapter()
					);
				}
			} catch (Exception exception) {
				exception.printStackTrace();
				ErrorReporter.reportException(exception);
			}

			// loading is cleared only after the removals, which lets loadContent run again.
			MainFragment.this.loading = false;
			// The preview for the selected card restarts only once the row set has settled.
			if (MainFragment.this.previewEnabled) MainFragment.this.playSelectedPreview();
			if (MainFragment.this.refreshCallback != null) MainFragment.this.refreshCallback.onComplete();
		}
	}

	public interface RefreshCallback {
		void onComplete();
	}

	protected BrowseSupportFragment.BrowseTransitionListener buildRowListener() {
		return new BrowseSupportFragment.BrowseTransitionListener() {
			@Override
			public void onHeadersTransitionStop(boolean newState) {
				super.onHeadersTransitionStop(newState);
				// Once the headers panel is showing after a transition, the preview stops.
				if (MainFragment.this.isShowingHeaders()) {
					MainFragment.this.stopPlayback();
				}
			}

			@Override
			public void onHeadersTransitionStart(boolean transitionEnded) {
				super.onHeadersTransitionStart(transitionEnded);
			}
		};
	}

	protected OnItemViewClickedListener buildItemClickListener() {
		return new OnItemViewClickedListener() {
			@Override
			public void onItemClicked(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
				if (!MainFragment.this.isAdded()) return;
				Intent intent;

				if (item instanceof Broadcast) {
					Broadcast broadcast = (Broadcast) item;

					switch (broadcast.getType()) {
						case STREAM:
							// The player is released before the update check, so it stays released
							// even when the click stops there.
							MainFragment.this.releasePlayer();
							if (MainFragment.this.checkUpdateAndChangelog()) return;
							MainFragment.this.lastNavigationTime = DateTime.now();

							// Onboarding is shown only when it is pending and the locale lays out
							// left to right; otherwise the player opens directly.
							boolean isOnboardingEnabled = TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault()) ==
									ViewCompat.LAYOUT_DIRECTION_LTR;

							if (AppState.onboardingPending && isOnboardingEnabled) {
								intent = new Intent(MainFragment.this.getActivity(), OnboardingActivity.class);
							} else {
								intent = new Intent(MainFragment.this.getActivity(), PlayerActivity.class);
							}

							intent.putExtra(MainFragment.this.getString(R.string.movie), broadcast);

							// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of that
							// activity in the task to the front instead of creating another.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

							MainFragment.this.streamResultLauncher.launch(intent);
							break;
						case GAME:
							MainFragment.this.lastNavigationTime = DateTime.now();
							intent = new Intent(MainFragment.this.getActivity(), StreamCategoryActivity.class);

							intent.putExtra("game", broadcast);

							try {
								// If the thumbnail URL is not a valid URI, the extra is left out
								// and the category screen still opens.
								intent.putExtra("background-url", new URI(broadcast.getLargeThumbnailUrl()));
							} catch (URISyntaxException exception) {
								exception.printStackTrace();
								ErrorReporter.reportException(exception);
							}

							// Example title: "Just Chatting (12k)", built from the title and
							// the formatted viewer count.
							intent.putExtra(
								"activity-title",
								broadcast.getTitle() + " ("
									+ broadcast.getFormattedViewerCount() + ")"
							);

							MainFragment.this.gameResultLauncher.launch(intent);
							break;
						case CHANNEL:
							MainFragment.this.lastNavigationTime = DateTime.now();
							intent = new Intent(MainFragment.this.getActivity(), ChannelDetailsActivity.class);
							intent.putExtra(MainFragment.this.getString(R.string.movie), broadcast);

							MainFragment.this.streamResultLauncher.launch(intent);
							break;
						case VOD:
							MainFragment.this.lastNavigationTime = DateTime.now();
							intent = new Intent(MainFragment.this.getActivity(), VODPlayerActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

							intent.putExtra(MainFragment.this.getString(R.string.movie), broadcast);
							MainFragment.this.streamResultLauncher.launch(intent);
							break;
					}
				} else if (item instanceof CardItem) {
					CardItem action = (CardItem) item;
					switch (action.getTitle()) {
						case "Settings":
							MainFragment.this.openSettings();
							break;
						case "Logout":
							MainFragment.this.openLogoutDialog();
							break;
						case "Preview audio":
							MainFragment.this.toggleAudio();
							break;
						case "Login (Preferred)":
							MainFragment.this.openAltLoginV2();
							break;
						case "Login (Web)":
							MainFragment.this.openLogin();
							break;
						case "Test":
							MainFragment.this.openLoginTurboPlaceholder();
							break;
						case "Login with Turbo":
							MainFragment.this.openLoginTurboPlaceholder();
							break;
						case "About":
							MainFragment.this.openAbout();
							break;
						case "Changelog":
							MainFragment.this.openChangeLog();
							break;
						case "Privacy policy":
							MainFragment.this.openPrivacyPolicy();
							break;
						// The selection is reset before the reload, so it does not depend on the
						// new rows.
						case "Refresh":
							MainFragment.this.updateSelectedRow();
							MainFragment.this.loadContent();
							break;
					}

					// This check runs after the title switch for any highlighted card and adds to
					// whatever that case already did.
					if (action.isHighlighted()) {
						TwitchApi.getUsersByIdAsync(MainFragment.this.context, AppState.userId, (exception, json) -> openOwnChannel(exception, json));
					}
				}
			}

			private void openOwnChannel(Exception exception, JsonObject json) {
				// The exception argument is ignored. The channel screen opens only with a non-null
				// response that parses to channel info while the fragment still has a context and
				// an activity.
				if (json != null) {
					Broadcast userInfo = ItemParser.parseChannelInfo(json);
					if ((userInfo != null) && (MainFragment.this.context != null) && (MainFragment.this.getActivity() != null)) {
						Intent intent = null;

						MainFragment.this.lastNavigationTime = DateTime.now();
						intent = new Intent(MainFragment.this.context, ChannelDetailsActivity.class);
						intent.putExtra(MainFragment.this.getString(R.string.movie), userInfo);

						MainFragment.this.streamResultLauncher.launch(intent);
					}
				}
			}
		};
	}

	protected OnItemViewSelectedListener buildItemListener() {
		return new OnItemViewSelectedListener() {
			@Override
			public void onItemSelected(Presenter.ViewHolder viewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
				if (!MainFragment.this.isAdded()) return;

				// Selecting a non-stream card or an action card stops the preview; stream cards
				// leave playback to the parent class.
				if (item instanceof Broadcast && (((Broadcast) item).getType() != StreamSource.STREAM)) {
					MainFragment.this.stopPlayback();
				}

				if (item instanceof CardItem) {
					MainFragment.this.stopPlayback();
				}
			}
		};
	}

	@Override
	public void onResume() {
		// The background color is reapplied on each resume, so a theme change made in settings
		// shows on return.
		applyBackgroundColor();

		// The player is created before either path below can start a preview.
		if (this.previewEnabled) initializePlayer();

		// The first resume after the app was in the background triggers a full load and clears the flag. Other resumes only restart
		// the preview for the selected card.
		if (AppState.wasInBackground) {
			AppState.wasInBackground = false;
			loadContent();
		} else if (this.previewEnabled) {
			playSelectedPreview();
		}

		startNotificationServiceIfNeeded();

		// Glide's memory cache is cleared on every resume; clearMemory must be called on the main
		// thread, which onResume runs on.
		Glide.get(this.context).clearMemory();

		// super.onResume is called last, after the reload or preview has been set off.
		super.onResume();
	}

	@Override
	public void onStop() {
		// The preview player is released whenever the screen stops, so onResume has to create it
		// again.
		releasePlayer();

		super.onStop();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Theme and background setup come first, and the refresh callback is registered before
		// loadContent so the first load's completion can reset the selection; listeners are
		// installed last.
		applyThemeColors();
		configureLeanback();
		registerRefreshCallback();
		loadContent();
		setupAdapters();
	}

	void applyBackgroundColor() {
		// Skipped while no activity is attached.
		if (getActivity() != null) {
			BackgroundManager detailsFragmentBackground = BackgroundManager.getInstance(getActivity());
			TypedValue backgroundColor = new TypedValue();

			getActivity().getTheme().resolveAttribute(R.attr.theme_color_main_background, backgroundColor, true);
			detailsFragmentBackground.setColor(backgroundColor.data);
		}
	}

	public void startNotificationService() {
		Intent intent = new Intent(getActivity(), com.zalneno.s0undtv.notification.NotificationService.class);
		// ContextCompat.startForegroundService uses startForegroundService on API 26 and later and
		// startService before that.
		ContextCompat.startForegroundService(this.context, intent);
	}
}
