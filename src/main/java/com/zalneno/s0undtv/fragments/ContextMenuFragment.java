/*
 * Builds a leanback side menu of actions for one stream, VOD, game or channel taken from the
 * activity's intent. The outer fragment stores that item in a static field and then starts
 * ContextMenuPrefs, which reads it back through getCurrentItem() and builds every row in code.
 * Clicks can open the follow or profile screens, change filters, toggle the favorite, or add to or
 * remove from the live-stream history. The follow and favorite rows update from asynchronous
 * checks. Static follow flags carry state from the follow screen's result into the rechecked
 * state, and onDestroy clears them.
 */
package com.zalneno.s0undtv.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import androidx.preference.DialogPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackPreferenceFragmentCompat;
import androidx.leanback.preference.LeanbackSettingsFragmentCompat;

import app.lorrerix.FavoriteChannels;
import app.lorrerix.FollowedGames;
import app.lorrerix.LiveStreamHistory;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import events.AppEvent;
import events.HistoryRemovedEvent;
import app.stream.Broadcast;
import app.twitch.GqlRequests;
import app.update.FilterPrefs;
import app.update.FollowChecker;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.ChannelDetailsActivity;
import com.zalneno.s0undtv.activities.FollowActivity;

import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;

/**
 * Host fragment that only resolves the item and starts the preference screen.
 */
public class ContextMenuFragment extends LeanbackSettingsFragmentCompat implements DialogPreference.TargetFragment {

    /**
     * True when the latest follow check found the item followed; both follow-state loaders write
     * it.
     */
    protected static boolean following;
    /**
     * Set once the follow screen returns, so that later follow checks may post a change event.
     */
    protected static boolean followChanged;
    /**
     * Follow state saved just before the recheck and compared with the new result to detect a
     * change.
     */
    protected static boolean wasFollowing;

    /**
     * Favorite state of the current channel, shared by all menu instances; toggleFavorite picks
     * remove or set from it.
     */
    public static boolean favorited;

    /**
     * Static so the nested ContextMenuPrefs can read it without a reference to this fragment; each
     * new menu overwrites it.
     */
    private static Broadcast currentItem;

    private PreferenceFragmentCompat prefsFragment;

    @Override
    public Preference findPreference(CharSequence charSequence) {
        return null;
    }

    /**
     * Returning false here and in onPreferenceStartScreen leaves nested fragments and screens
     * unhandled; the menu is one flat screen built in code.
     */
    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat f, Preference preference) {
        return false;
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat f, PreferenceScreen preferenceScreen) {
        return false;
    }

    /**
     * The leanback settings host calls this to show its first screen; currentItem must be set
     * before the prefs fragment starts, because onCreatePreferences reads it.
     */
    @Override
    public void onPreferenceStartInitialScreen() {

        // load & parse the stream
        if (isAdded()){
            Intent intent = this.getActivity().getIntent();
            // The "current_item" extra must hold a Broadcast, or the cast throws
            // ClassCastException. When detached, the item is cleared, so onCreatePreferences returns early and the
            // screen stays empty.
            currentItem = (Broadcast) intent.getSerializableExtra("current_item");
        } else {
            currentItem = null;
        }

        prefsFragment = createPrefsFragment(R.xml.context_menu, null);
        startPreferenceFragment(prefsFragment);

    }

    /**
     * Creates a new ContextMenuPrefs with the resource id and root key stored in its arguments
     * under "preferenceResource" and "root".
     */
    private PreferenceFragmentCompat createPrefsFragment(int prefsXmlRes, String rootKey) {
        ContextMenuPrefs prefsFragment = new ContextMenuPrefs();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", prefsXmlRes);
        bundle.putString("root", rootKey);
        prefsFragment.setArguments(bundle);

        return prefsFragment;
    }

    /**
     * Calls FilterPrefs.loadFilters only while an activity is reachable, after the filter rows may
     * have written new filter values.
     */
    @Override
    public void onDestroy() {
        if (getActivity() != null){
            FilterPrefs.loadFilters(getActivity());
        }

        // The follow state is reset here, so the next menu starts with no follow flow.
        following = false;
        followChanged = false;
        wasFollowing = false;
        super.onDestroy();
    }



    /**
     * Preference screen that lists the actions; everything it needs about the item comes from the
     * outer fragment's static fields.
     */
    public static class ContextMenuPrefs extends LeanbackPreferenceFragmentCompat {

        /**
         * Rows are kept as fields so that asynchronous callbacks can set their titles and icons
         * after creation; followersPreference stays null for games.
         */
        Preference followPreference;
        Preference favoritePreference;
        Preference followersPreference;

        /**
         * Screen passed to the follow-state reloads when the follow screen returns.
         */
        PreferenceScreen rootScreen;

        /**
         * Sets an empty screen first, then adds rows chosen by the item's type, built with a
         * context wrapped in the theme's preferenceTheme attribute. The user-info request starts
         * before any row exists, and its callback fills the followers row later. An exception
         * while adding rows is printed and keeps the rows added so far.
         */
        @Override
        public void onCreatePreferences(Bundle bundle, String string) {
            Context themedContext = getActivity();
            PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(themedContext);
            setPreferenceScreen(preferenceScreen);

            rootScreen = preferenceScreen;

            TypedValue typedValue = new TypedValue();
            themedContext.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
            int themeResId = typedValue.resourceId;
            ContextThemeWrapper modernThemeContext = new ContextThemeWrapper(themedContext, themeResId);

            if (getCurrentItem() == null){
                return;
            }

            // Started here so that the request runs while the rows are being built.
            loadUserInfo();

            try {
                // Example: a STREAM gets the channel rows plus the category and re-run switches, a
                // GAME gets only follow and filter rows, and a type not listed adds nothing.
                switch (getCurrentItem().getType()) {
                    case STREAM:
                    case VOD:
                        addChannelPreferences(preferenceScreen, modernThemeContext);

                        preferenceScreen.addPreference(createFilterCategoryPreference(modernThemeContext));
                        preferenceScreen.addPreference(createFilterReRunsPreference(modernThemeContext));
                        break;
                    case GAME:
                        addGamePreferences(preferenceScreen, modernThemeContext);

                        break;
                    case CHANNEL:
                        addChannelPreferences(preferenceScreen, modernThemeContext);

                        break;
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Adds the rows in this order: optional title, followers, follow, profile, favorite,
         * history add and remove, then filtering. The follow and favorite checks answer
         * asynchronously and set titles and icons on rows that already exist.
         */
        public void addChannelPreferences(PreferenceScreen preferenceScreen, ContextThemeWrapper modernThemeContext) {
            preferenceScreen.setTitle(getCurrentItem().getChannelName());

            // A title row appears only for a non-null, non-empty stream type.
            if (getCurrentItem().getStreamType() != null && getCurrentItem().getStreamType().length() > 0){
                preferenceScreen.addPreference(createTitlePreference(modernThemeContext));
            }

            // followers
            followersPreference = createFollowersPreference(modernThemeContext);
            preferenceScreen.addPreference(followersPreference);

            // follow / unfollow
            followPreference = createFollowPreference(modernThemeContext);
            preferenceScreen.addPreference(followPreference);

            preferenceScreen.addPreference(createChannelProfilePreference(modernThemeContext));

            // favoritePreference must be assigned before both state loads, because their callbacks
            // pass it to removePreference and updateFavoriteIcon.
            favoritePreference = createFavoritePreference(modernThemeContext);
            loadFollowState(preferenceScreen);
            loadFavoriteState();
            preferenceScreen.addPreference(favoritePreference);

            // history
            preferenceScreen.addPreference(createAddToHistoryPreference(modernThemeContext));
            preferenceScreen.addPreference(createRemoveFromHistoryPreference(modernThemeContext));

            // filtering
            preferenceScreen.addPreference(createUseFilteringPreference(modernThemeContext));
            preferenceScreen.addPreference(createFilterChannelPreference(modernThemeContext));
        }

        /**
         * Game menus have no followers or favorite row, so followersPreference stays null and
         * handleUserInfo skips it.
         */
        public void addGamePreferences(PreferenceScreen preferenceScreen, ContextThemeWrapper modernThemeContext) {
            preferenceScreen.setTitle(getCurrentItem().getGameName());

            // follow
            followPreference = createFollowPreference(modernThemeContext);
            preferenceScreen.addPreference(followPreference);
            loadGameFollowState(preferenceScreen);

            // filtering
            preferenceScreen.addPreference(createUseFilteringPreference(modernThemeContext));
            preferenceScreen.addPreference(createFilterCategoryPreference(modernThemeContext));
        }


        // PREFERENCES
        private Preference createFavoritePreference(ContextThemeWrapper theme) {
            Preference favoritePreference = new Preference(theme);
            // starOutline is for checked / default state
            favoritePreference.setIcon(getResources().getDrawable(R.drawable.star_outline));
            favoritePreference.setTitle(getResources().getString(R.string.text_favorite));
            // The "favorited" key sends clicks to toggleFavorite; setPersistent(false) keeps the
            // row from writing to shared preferences.
            favoritePreference.setKey("favorited");
            favoritePreference.setPersistent(false);
            return favoritePreference;
        }

        /**
         * The follow row has no title or icon here; loadFollowState or loadGameFollowState sets
         * both once its check returns.
         */
        public Preference createFollowPreference(ContextThemeWrapper theme) {
            Preference followPreference = new Preference(theme);
            followPreference.setKey("follow");
            followPreference.setPersistent(false);
            return followPreference;
        }

        /**
         * The switch starts checked when FilterPrefs already filters this game name; it is not
         * persisted, because onPreferenceTreeClick writes the change through FilterPrefs.
         */
        public SwitchPreference createFilterCategoryPreference(ContextThemeWrapper theme) {
            boolean bIsFiltered = FilterPrefs.isCategoryFiltered(getCurrentItem().getGameName());

            SwitchPreference preference = new SwitchPreference(theme);
            preference.setTitle(getResources().getString(R.string.pref_title_filter_category_singular));
            preference.setSummary(getCurrentItem().getGameName());
            preference.setChecked(bIsFiltered);
            preference.setPersistent(false);
            preference.setKey("filtercategory");
            return preference;
        }

        public SwitchPreference createFilterChannelPreference(ContextThemeWrapper theme) {
            // Channel filters use the game prefix, the same value onPreferenceTreeClick adds or removes.
            boolean bIsFiltered = FilterPrefs.isChannelFiltered(getCurrentItem().getChannelName());
            SwitchPreference preference = new SwitchPreference(theme);
            preference.setTitle(getResources().getString(R.string.pref_title_filter_channel_singular));
            preference.setSummary(getCurrentItem().getChannelName());
            preference.setChecked(bIsFiltered);
            preference.setPersistent(false);
            preference.setKey("filterchannel");
            return preference;
        }

        /**
         * Unlike the filter switches above, this switch and the use-filtering switch keep the
         * default persistent setting, so the preference manager stores their value under their
         * key.
         */
        public SwitchPreference createFilterReRunsPreference(ContextThemeWrapper theme) {
            SwitchPreference preference = new SwitchPreference(theme);
            preference.setTitle(getResources().getString(R.string.pref_title_filter_reruns));
            // This key is not matched in onPreferenceTreeClick.
            preference.setKey("pref_filtering_reruns");
            return preference;
        }

        /**
         * Stored under "pref_filtering_use_filtering"; clicks on it reach only the base handler.
         */
        public SwitchPreference createUseFilteringPreference(ContextThemeWrapper theme) {
            SwitchPreference filterPref = new SwitchPreference(theme);
            filterPref.setTitle(getResources().getString(R.string.pref_title_use_filtering));
            filterPref.setKey("pref_filtering_use_filtering");
            return filterPref;
        }

        public Preference createAddToHistoryPreference(ContextThemeWrapper theme) {
            Preference preference = new Preference(theme);
            preference.setIcon(getResources().getDrawable(R.drawable.bookmark_plus));
            preference.setTitle(getResources().getString(R.string.pref_title_lsh_add_to_history));
            preference.setKey("addtohistory");
            preference.setPersistent(false);
            return preference;
        }

        public Preference createChannelProfilePreference(ContextThemeWrapper theme){
            Preference preference = new Preference(theme);
            preference.setIcon(getResources().getDrawable(R.drawable.ic_baseline_person_24px));
            preference.setTitle(getResources().getString(R.string.title_channel_profile));
            preference.setKey("channelprofile");
            preference.setPersistent(false);
            return preference;
        }

        /**
         * Title and summary stay empty until handleUserInfo fills in the follower count and the
         * channel description; it is not selectable, so it works only as a label.
         */
        public Preference createFollowersPreference(ContextThemeWrapper theme) {
            Preference preference = new Preference(theme);
            preference.setPersistent(false);
            preference.setSelectable(false);
            return preference;
        }

        public Preference createRemoveFromHistoryPreference(ContextThemeWrapper theme){
            Preference removeFromHistoryPreference = new Preference(theme);
            removeFromHistoryPreference.setIcon(getResources().getDrawable(R.drawable.trashcan));
            removeFromHistoryPreference.setTitle(getResources().getString(R.string.pref_title_lsh_remove_from_history));
            removeFromHistoryPreference.setKey("removefromhistory");
            removeFromHistoryPreference.setPersistent(false);
            return removeFromHistoryPreference;
        }

        /**
         * Fixed "Title" label with getStreamType() as its summary; it is not selectable, so it
         * never reaches onPreferenceTreeClick.
         */
        public Preference createTitlePreference(ContextThemeWrapper theme) {
            Preference preference = new Preference(theme);
            preference.setTitle("Title");
            preference.setSelectable(false);
            preference.setSummary(getCurrentItem().getStreamType());
            return preference;
        }

        /**
         * Starts the user-info request; handleUserInfo runs when it completes.
         */
        private void loadUserInfo(){

            if (getCurrentItem() == null){
                return;
            }

            // getChannelId() is the user id here and the id for the history, follow and
            // favorite calls.
            GqlRequests.fetchUserInfoAsync(getActivity(), getCurrentItem().getChannelId(), this::handleUserInfo);

        }
        /**
         * Copies the description, follower count, profile image URL and banner URL into the shared
         * item, then labels the followers row. Example: "followers": {"totalCount": 1200} stores
         * 1200 and titles the row with the followers text plus " 1200". A missing field or a value
         * that is not an object makes a getter throw, and the catch reports it. A request error is
         * only printed, and parsing still runs if a body came back.
         */
        private void handleUserInfo(Exception e, JsonObject jsonObject){
            try {
                if (e != null){
                    e.printStackTrace();
                }

                if (jsonObject == null){
                    return;
                }
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                if (data == null){
                    return;
                }
                JsonObject user = data.get("user").getAsJsonObject();
                if (user == null){
                    return;
                }

                // When a field is JSON null, text and URLs fall back to "" and the follower
                // count to 0.
                getCurrentItem().setTitle(user.get("description").isJsonNull() ? "" : user.get("description").getAsString());
                getCurrentItem().setFollowers(user.get("followers").isJsonNull() ? 0 : user.get("followers").getAsJsonObject().get("totalCount").getAsInt());
                getCurrentItem().setProfileImageUrl(user.get("profileImageURL").isJsonNull() ? "" : user.get("profileImageURL").getAsString());
                getCurrentItem().setBannerUrl(user.get("bannerImageURL").isJsonNull() ? "" : user.get("bannerImageURL").getAsString());

                // Null for games, where no followers row is created.
                if (followersPreference != null){
                    followersPreference.setTitle(getResources().getString(R.string.context_menu_followers)+" "+ getCurrentItem().getFollowers());
                    followersPreference.setSummary(getCurrentItem().getTitle());
                }
            } catch (Exception ex){
                ErrorReporter.reportException(ex);
                ex.printStackTrace();
            }
        }

        // ON CLICK
        @Override
        public boolean onPreferenceTreeClick(Preference preference) {
            // The keys compared here are the strings given to setKey in the create methods. Each key
            // matches at most one branch.
            if (preference.getKey().equals("follow")){
                // Request code 36797 is matched in onActivityResult, which reloads the follow
                // state.
                Intent intent = new Intent(getActivity(), FollowActivity.class);
                intent.putExtra("Stream", getCurrentItem());
                startActivityForResult(intent, 36797);
            }

            if (preference.getKey().equals("filterchannel")){
                // The switch flips before this callback, so isChecked() already holds the new
                // state: checked adds the filter, unchecked removes it.
                SwitchPreference sp = (SwitchPreference) preference;
                if (sp.isChecked()){
                    FilterPrefs.addChannelFilter(getActivity(), getCurrentItem().getChannelName());
                } else {
                    FilterPrefs.removeChannelFilter(getActivity(), getCurrentItem().getChannelName());
                }
            }

            if (preference.getKey().equals("filtercategory")){
                SwitchPreference sp = (SwitchPreference) preference;
                if (sp.isChecked()){
                    FilterPrefs.addCategoryFilter(getActivity(), getCurrentItem().getGameName());
                } else {
                    FilterPrefs.removeCategoryFilter(getActivity(), getCurrentItem().getGameName());
                }
            }

            if (preference.getKey().equals("channelprofile")){
                Intent intent = new Intent(getActivity(), ChannelDetailsActivity.class);
                // ChannelDetailsActivity receives the item under the key named by R.string.movie.
                intent.putExtra(getString(R.string.movie), getCurrentItem());
                startActivity(intent);
            }

            if (preference.getKey().equals("favorited")){
                toggleFavorite();
            }

            if (preference.getKey().equals("addtohistory")){
                LiveStreamHistory.Companion.addToHistory(getActivity(), getCurrentItem().getChannelId());
            }

            if (preference.getKey().equals("removefromhistory")){
                // After the removal, a HistoryRemovedEvent carrying the channel id is posted on
                // the default EventBus.
                LiveStreamHistory.Companion.removeFromHistory(getActivity(), getCurrentItem().getChannelId());
                EventBus.getDefault().post(new HistoryRemovedEvent(getCurrentItem().getChannelId()));
            }

            // Every click, matched or not, also goes to the base handler.
            return super.onPreferenceTreeClick(preference);
        }

        /**
         * Any return from request 36797 counts as a possible change, whatever the result code. The
         * current state is saved in wasFollowing, and the matching check reruns so that its
         * callback can compare.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 36797) {
                // Example: following was true and the user unfollows; the recheck sets following
                // to false, so wasFollowing != following and a change event is posted.
                followChanged = true;
                wasFollowing = following;

                if (getCurrentItem().getType() == PlayerUtils.StreamSource.GAME){
                    loadGameFollowState(this.rootScreen);
                } else {
                    loadFollowState(this.rootScreen);
                }

            }
        }

        /**
         * Asks FollowChecker whether the channel id is followed. If it is, the row shows the
         * unfollow title with the icon the checker supplies; if not, it shows the follow title
         * with the outline icon.
         */
        private void loadFollowState(PreferenceScreen preferenceScreen) {

            // When not following, favoritePreference is also passed to removePreference, so the favorite row
            // depends on the follow result.
            FollowChecker.checkFollowState(getActivity(), "" + getCurrentItem().getChannelId(), (result, color) -> {

                if (result) {

                    following = true;
                    followPreference.setTitle(getResources().getString(R.string.context_menu_unfollow));
                    followPreference.setIcon(color);
                } else {
                    following = false;
                    followPreference.setTitle(getResources().getString(R.string.context_menu_follow));
                    followPreference.setIcon(getResources().getDrawable(R.drawable.ic_follow_outline));
                    preferenceScreen.removePreference(favoritePreference);
                }

                // Posted only after a return from the follow screen, and only when the state
                // differs; as a sticky event it is also delivered to subscribers that register
                // later.
                if (followChanged && wasFollowing != following) {
                    EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FOLLOW_CHANNEL_CHANGED));
                }
            });


        }
        /**
         * Same flow as loadFollowState, keyed by game id through FollowedGames, with filled or
         * outline follow icons and FOLLOW_GAME_CHANGED; it removes no row.
         */
        private void loadGameFollowState(PreferenceScreen preferenceScreen) {

            FollowedGames.Companion.isFollowed(getActivity(), getCurrentItem().getGameId(), result -> {
                if (result) {
                    following = true;
                    followPreference.setTitle(getResources().getString(R.string.context_menu_unfollow));
                    followPreference.setIcon(getResources().getDrawable(R.drawable.ic_follow_fill));
                } else {
                    following = false;
                    followPreference.setTitle(getResources().getString(R.string.context_menu_follow));
                    followPreference.setIcon(getResources().getDrawable(R.drawable.ic_follow_outline));
                }

                if (followChanged && wasFollowing != following) {
                    EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FOLLOW_GAME_CHANGED));
                }
            });
        }

        // favorite
        private void loadFavoriteState(){
            // Sets favorited and the star icon from the stored state of this channel id.
            FavoriteChannels.Companion.isFavorited(getActivity(), "" + getCurrentItem().getChannelId(), result -> {
                setFavorited(result);
            });
        }
        private void setFavorited(boolean val){
            favorited = val;
            updateFavoriteIcon();
        }
        /**
         * Calls remove or set based on the current flag, and that call's callback then flips
         * favorited and the icon. FAVORITE_CHANGED is posted as soon as the call is issued,
         * without waiting for the callback.
         */
        private void toggleFavorite(){
            if (favorited){
                FavoriteChannels.Companion.removeFavorite(getActivity(), "" + getCurrentItem().getChannelId(), this::clearFavorited);
            } else {
                FavoriteChannels.Companion.setFavorite(getActivity(), "" + getCurrentItem().getChannelId(), this::markFavorited);
            }

            EventBus.getDefault().postSticky(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));

        }
        private void clearFavorited(){
            favorited = false;
            updateFavoriteIcon();
        }
        private void markFavorited(){
            favorited = true;
            updateFavoriteIcon();
        }
        /**
         * Needs favoritePreference to be assigned, and only channel menus create it.
         */
        private void updateFavoriteIcon(){
            if (favorited){
                favoritePreference.setIcon(getResources().getDrawable(R.drawable.star));
            } else {
                favoritePreference.setIcon(getResources().getDrawable(R.drawable.star_outline));
            }
        }

    }

    /**
     * Null until onPreferenceStartInitialScreen runs, and null when the host was not attached at
     * that point.
     */
    static Broadcast getCurrentItem(){
        return currentItem;
    }
}
