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
import androidx.preference.c_2;

import app.lorrerix.FavoriteChannels;
import app.lorrerix.FollowedGames;
import app.lorrerix.LiveStreamHistory;
import app.core.ErrorReporter;
import app.core.PlayerUtils;
import app.events.AppEvent;
import app.events.HistoryRemovedEvent;
import app.stream.Broadcast;
import app.twitch.GqlRequests;
import app.update.FilterPrefs;
import app.update.FollowChecker;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.ChannelDetailsActivity;
import com.zalneno.s0undtv.activities.FollowActivity;

import x9.m_2;

/**
 * Hosts the context menu for one Broadcast taken from the activity intent. The item and the follow
 * and favorite flags are static, so every instance and ContextMenuPrefs share them;
 * ContextMenuPrefs reads the item through getCurrentItem().
 */
public class ContextMenuFragment extends q0.f_2 implements DialogPreference.TargetFragment {

    /**
     * following holds the latest follow check result. wasFollowing is its value just before
     * FollowActivity returned. followChanged marks that a follow flow ran. Together they let the
     * check callbacks post an event only on a real change.
     */
    protected static boolean following;
    protected static boolean followChanged;
    protected static boolean wasFollowing;

    /**
     * Mirrors the last favorite check or add/remove callback; toggleFavorite picks add or remove
     * from it.
     */
    public static boolean favorited;

    private static Broadcast currentItem;

    private c_2 prefsFragment;

    @Override
    public Preference findPreference(CharSequence charSequence) {
        return null;
    }

    @Override
    public boolean b(c_2 f, Preference preference) {
        return false;
    }

    @Override
    public boolean c(c_2 f, PreferenceScreen preferenceScreen) {
        return false;
    }

    @Override
    public void e() {

        // load & parse the stream
        if (isAdded()){
            Intent intent = this.getActivity().getIntent();
            // The "current_item" extra must hold a Broadcast, or the cast throws
            // ClassCastException. When detached, the item is cleared, so m returns early and the
            // screen stays empty.
            currentItem = (Broadcast) intent.getSerializableExtra("current_item");
        } else {
            currentItem = null;
        }

        prefsFragment = createPrefsFragment(R.xml.context_menu, null);
        f(prefsFragment);

    }

    private c_2 createPrefsFragment(int prefsXmlRes, String rootKey) {
        ContextMenuPrefs prefsFragment = new ContextMenuPrefs();
        Bundle bundle = new Bundle();
        bundle.putInt("preferenceResource", prefsXmlRes);
        bundle.putString("root", rootKey);
        prefsFragment.setArguments(bundle);

        return prefsFragment;
    }

    @Override
    public void onDestroy() {
        if (getActivity() != null){
            // Reloads filters so switches changed in this menu take effect. This is skipped once
            // the fragment is no longer attached to an activity.
            FilterPrefs.loadFilters(getActivity());
        }

        // Only following is reset here; followChanged and wasFollowing keep their values into the
        // next menu.
        following = false;
        super.onDestroy();
    }



    /**
     * Builds the rows for the current item and handles their clicks by key.
     */
    public static class ContextMenuPrefs extends q0.d_2 {

        Preference followPreference;
        Preference favoritePreference;
        Preference followersPreference;

        PreferenceScreen rootScreen;

        @Override
        public void m(Bundle bundle, String string) {
            Context themedContext = getActivity();
            PreferenceScreen preferenceScreen = i().a(themedContext);
            t(preferenceScreen);

            // Kept so onActivityResult can refresh the follow row after FollowActivity returns.
            rootScreen = preferenceScreen;

            TypedValue typedValue = new TypedValue();
            themedContext.getTheme().resolveAttribute(R.attr.preferenceTheme, typedValue, true);
            int themeResId = typedValue.resourceId;
            ContextThemeWrapper modernThemeContext = new ContextThemeWrapper(themedContext, themeResId);

            // With no item, the screen stays empty and no user info is requested.
            if (getCurrentItem() == null){
                return;
            }

            // Requested for every source, GAME included. GAME has no followers row, so only the
            // item's fields get updated.
            loadUserInfo();

            try {
                // STREAM and VOD get the channel rows plus the category and rerun switches.
                // CHANNEL gets the channel rows only, and GAME the game rows. Any other source
                // adds nothing. Exceptions, including a null source, are only printed, and rows
                // added before the failure remain.
                switch (getCurrentItem().getSource()) {
                    case STREAM:
                    case VOD:
                        addChannelPreferences(preferenceScreen, modernThemeContext);

                        preferenceScreen.Q0(createFilterCategoryPreference(modernThemeContext));
                        preferenceScreen.Q0(createFilterReRunsPreference(modernThemeContext));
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

        public void addChannelPreferences(PreferenceScreen preferenceScreen, ContextThemeWrapper modernThemeContext) {
            // The game prefix titles the screen and is also the value used for the channel filter.
            preferenceScreen.I0(getCurrentItem().getGamePrefix());

            // A title row appears only for a non-null, non-empty title.
            if (getCurrentItem().getTitle() != null && getCurrentItem().getTitle().length() > 0){
                preferenceScreen.Q0(createTitlePreference(modernThemeContext));
            }

            // followers
            followersPreference = createFollowersPreference(modernThemeContext);
            preferenceScreen.Q0(followersPreference);

            // follow / unfollow
            followPreference = createFollowPreference(modernThemeContext);
            preferenceScreen.Q0(followPreference);

            preferenceScreen.Q0(createChannelProfilePreference(modernThemeContext));

            // favoritePreference must be assigned before both state loads, because their callbacks
            // pass it to Y0 and updateFavoriteIcon.
            favoritePreference = createFavoritePreference(modernThemeContext);
            loadFollowState(preferenceScreen);
            loadFavoriteState();
            preferenceScreen.Q0(favoritePreference);

            // history
            preferenceScreen.Q0(createAddToHistoryPreference(modernThemeContext));
            preferenceScreen.Q0(createRemoveFromHistoryPreference(modernThemeContext));

            // filtering
            preferenceScreen.Q0(createUseFilteringPreference(modernThemeContext));
            preferenceScreen.Q0(createFilterChannelPreference(modernThemeContext));
        }

        public void addGamePreferences(PreferenceScreen preferenceScreen, ContextThemeWrapper modernThemeContext) {
            // The category titles the game screen, while the follow state is checked by category
            // id.
            preferenceScreen.I0(getCurrentItem().getCategory());

            // follow
            followPreference = createFollowPreference(modernThemeContext);
            preferenceScreen.Q0(followPreference);
            loadGameFollowState(preferenceScreen);

            // filtering
            preferenceScreen.Q0(createUseFilteringPreference(modernThemeContext));
            preferenceScreen.Q0(createFilterCategoryPreference(modernThemeContext));
        }


        // PREFERENCES
        private Preference createFavoritePreference(ContextThemeWrapper theme) {
            Preference favoritePreference = new Preference(theme);
            // starOutline is for checked / default state
            favoritePreference.w0(getResources().getDrawable(R.drawable.star_outline));
            favoritePreference.I0(getResources().getString(R.string.text_favorite));
            favoritePreference.y0("favorited");
            favoritePreference.D0(false);
            return favoritePreference;
        }

        public Preference createFollowPreference(ContextThemeWrapper theme) {
            Preference followPreference = new Preference(theme);
            followPreference.y0("follow");
            followPreference.D0(false);
            return followPreference;
        }

        public SwitchPreference createFilterCategoryPreference(ContextThemeWrapper theme) {
            // The switch starts from the stored filters, so it opens showing the current filter
            // state.
            boolean bIsFiltered = FilterPrefs.isCategoryFiltered(getCurrentItem().getCategory());

            SwitchPreference preference = new SwitchPreference(theme);
            preference.I0(getResources().getString(R.string.pref_title_filter_category_singular));
            preference.G0(getCurrentItem().getCategory());
            preference.Q0(bIsFiltered);
            preference.D0(false);
            preference.y0("filtercategory");
            return preference;
        }

        public SwitchPreference createFilterChannelPreference(ContextThemeWrapper theme) {
            // Channel filters use the game prefix, the same value d() adds or removes.
            boolean bIsFiltered = FilterPrefs.isChannelFiltered(getCurrentItem().getGamePrefix());
            SwitchPreference preference = new SwitchPreference(theme);
            preference.I0(getResources().getString(R.string.pref_title_filter_channel_singular));
            preference.G0(getCurrentItem().getGamePrefix());
            preference.Q0(bIsFiltered);
            preference.D0(false);
            preference.y0("filterchannel");
            return preference;
        }

        public SwitchPreference createFilterReRunsPreference(ContextThemeWrapper theme) {
            SwitchPreference preference = new SwitchPreference(theme);
            preference.I0(getResources().getString(R.string.pref_title_filter_reruns));
            // This key is not matched in d().
            preference.y0("pref_filtering_reruns");
            return preference;
        }

        public SwitchPreference createUseFilteringPreference(ContextThemeWrapper theme) {
            SwitchPreference filterPref = new SwitchPreference(theme);
            filterPref.I0(getResources().getString(R.string.pref_title_use_filtering));
            filterPref.y0("pref_filtering_use_filtering");
            return filterPref;
        }

        public Preference createAddToHistoryPreference(ContextThemeWrapper theme) {
            Preference preference = new Preference(theme);
            preference.w0(getResources().getDrawable(R.drawable.bookmark_plus));
            preference.I0(getResources().getString(R.string.pref_title_lsh_add_to_history));
            preference.y0("addtohistory");
            preference.D0(false);
            return preference;
        }

        public Preference createChannelProfilePreference(ContextThemeWrapper theme){
            Preference preference = new Preference(theme);
            preference.w0(getResources().getDrawable(R.drawable.ic_baseline_person_24px));
            preference.I0(getResources().getString(R.string.title_channel_profile));
            preference.y0("channelprofile");
            preference.D0(false);
            return preference;
        }

        /**
         * Has no key. Its title and summary stay empty until handleUserInfo fills in the follower
         * count and description.
         */
        public Preference createFollowersPreference(ContextThemeWrapper theme) {
            Preference preference = new Preference(theme);
            preference.D0(false);
            preference.E0(false);
            return preference;
        }

        public Preference createRemoveFromHistoryPreference(ContextThemeWrapper theme){
            Preference removeFromHistoryPreference = new Preference(theme);
            removeFromHistoryPreference.w0(getResources().getDrawable(R.drawable.trashcan));
            removeFromHistoryPreference.I0(getResources().getString(R.string.pref_title_lsh_remove_from_history));
            removeFromHistoryPreference.y0("removefromhistory");
            removeFromHistoryPreference.D0(false);
            return removeFromHistoryPreference;
        }

        public Preference createTitlePreference(ContextThemeWrapper theme) {
            Preference preference = new Preference(theme);
            // A literal, not a string resource.
            preference.I0("Title");
            preference.E0(false);
            preference.G0(getCurrentItem().getTitle());
            return preference;
        }

        private void loadUserInfo(){

            if (getCurrentItem() == null){
                return;
            }

            // getFollowers() serves as the user id here and as the id for the history, follow and
            // favorite calls.
            GqlRequests.fetchUserInfoAsync(getActivity(), getCurrentItem().getFollowers(), this::handleUserInfo);

        }
        /**
         * An error is only printed, and the response is still inspected. A null response, or a
         * missing data or user object, leaves the item unchanged.
         */
        private void handleUserInfo(Exception e, m_2 jsonObject){
            try {
                if (e != null){
                    e.printStackTrace();
                }

                if (jsonObject == null){
                    return;
                }
                m_2 data = jsonObject.I("data").i();
                if (data == null){
                    return;
                }
                m_2 user = data.I("user").i();
                if (user == null){
                    return;
                }

                // When v() is true for a field, text and URLs fall back to "" and the follower
                // count to 0.
                getCurrentItem().setDescription(user.I("description").v() ? "" : user.I("description").s());
                getCurrentItem().setFollowerCount(user.I("followers").v() ? 0 : user.I("followers").i().I("totalCount").g());
                getCurrentItem().setProfileImageUrl(user.I("profileImageURL").v() ? "" : user.I("profileImageURL").s());
                getCurrentItem().setBannerImageUrl(user.I("bannerImageURL").v() ? "" : user.I("bannerImageURL").s());

                // Null for GAME items, where addChannelPreferences never ran.
                if (followersPreference != null){
                    followersPreference.I0(getResources().getString(R.string.context_menu_followers)+" "+ getCurrentItem().getFollowerCount());
                    followersPreference.G0(getCurrentItem().getDescription());
                }
            } catch (Exception ex){
                // Any parse failure is reported here instead of reaching the caller.
                ErrorReporter.reportException(ex);
                ex.printStackTrace();
            }
        }

        // ON CLICK
        @Override
        public boolean d(Preference preference) {
            // The keys compared here are the strings given to y0 in the create methods. Each key
            // matches at most one branch.
            if (preference.x().equals("follow")){
                Intent intent = new Intent(getActivity(), FollowActivity.class);
                intent.putExtra("Stream", getCurrentItem());
                // DialogMenuFragment.finishWithResult passes this same number as its result code.
                // onActivityResult here checks only the request code.
                startActivityForResult(intent, 36797);
            }

            if (preference.x().equals("filterchannel")){
                SwitchPreference sp = (SwitchPreference) preference;
                if (sp.P0()){
                    // Uses the game prefix, matching createFilterChannelPreference.
                    FilterPrefs.addChannelFilter(getActivity(), getCurrentItem().getGamePrefix());
                } else {
                    FilterPrefs.removeChannelFilter(getActivity(), getCurrentItem().getGamePrefix());
                }
            }

            if (preference.x().equals("filtercategory")){
                SwitchPreference sp = (SwitchPreference) preference;
                if (sp.P0()){
                    FilterPrefs.addCategoryFilter(getActivity(), getCurrentItem().getCategory());
                } else {
                    FilterPrefs.removeCategoryFilter(getActivity(), getCurrentItem().getCategory());
                }
            }

            if (preference.x().equals("channelprofile")){
                Intent intent = new Intent(getActivity(), ChannelDetailsActivity.class);
                intent.putExtra(getString(R.string.movie), getCurrentItem());
                startActivity(intent);
            }

            if (preference.x().equals("favorited")){
                toggleFavorite();
            }

            if (preference.x().equals("addtohistory")){
                LiveStreamHistory.HistoryService.addToHistory(getActivity(), getCurrentItem().getFollowers());
            }

            if (preference.x().equals("removefromhistory")){
                LiveStreamHistory.HistoryService.removeFromHistory(getActivity(), getCurrentItem().getFollowers());
                // Posted after the removal call, with the same id.
                ve.c_2.c().k(new HistoryRemovedEvent(getCurrentItem().getFollowers()));
            }

            return super.d(preference);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data)
        {
            super.onActivityResult(requestCode, resultCode, data);

            if (requestCode == 36797) {
                // Order matters: wasFollowing must capture the state before the reload callback
                // overwrites following. Example: following is true and the user unfollows; the
                // callback sets it to false, true != false, so FOLLOW_CHANNEL_CHANGED is posted.
                // An unchanged state posts nothing.
                followChanged = true;
                wasFollowing = following;

                // GAME items are re-checked by category id, all others by channel id.
                if (getCurrentItem().getSource() == PlayerUtils.StreamSource.GAME){
                    loadGameFollowState(this.rootScreen);
                } else {
                    loadFollowState(this.rootScreen);
                }

            }
        }

        private void loadFollowState(PreferenceScreen preferenceScreen) {

            // When not following, favoritePreference is also passed to Y0, so the favorite row
            // depends on the follow result.
            FollowChecker.checkFollowState(getActivity(), "" + getCurrentItem().getFollowers(), (result, color) -> {

                if (result) {

                    following = true;
                    followPreference.I0(getResources().getString(R.string.context_menu_unfollow));
                    followPreference.v0(color);
                } else {
                    following = false;
                    followPreference.I0(getResources().getString(R.string.context_menu_follow));
                    followPreference.w0(getResources().getDrawable(R.drawable.ic_follow_outline));
                    preferenceScreen.Y0(favoritePreference);
                }

                // Posts only after a follow flow, and only when the state flipped.
                if (followChanged && wasFollowing != following) {
                    ve.c_2.c().n(new AppEvent(AppEvent.EventType.FOLLOW_CHANNEL_CHANGED));
                }
            });


        }
        private void loadGameFollowState(PreferenceScreen preferenceScreen) {

            FollowedGames.Companion.checkFollowed(getActivity(), getCurrentItem().getCategoryId(), result -> {
                if (result) {
                    following = true;
                    followPreference.I0(getResources().getString(R.string.context_menu_unfollow));
                    followPreference.w0(getResources().getDrawable(R.drawable.ic_follow_fill));
                } else {
                    following = false;
                    followPreference.I0(getResources().getString(R.string.context_menu_follow));
                    followPreference.w0(getResources().getDrawable(R.drawable.ic_follow_outline));
                }

                if (followChanged && wasFollowing != following) {
                    ve.c_2.c().n(new AppEvent(AppEvent.EventType.FOLLOW_GAME_CHANGED));
                }
            });
        }

        // favorite
        private void loadFavoriteState(){
            FavoriteChannels.Companion.checkFavorite(getActivity(), "" + getCurrentItem().getFollowers(), result -> {
                setFavorited(result);
            });
        }
        private void setFavorited(boolean val){
            favorited = val;
            updateFavoriteIcon();
        }
        /**
         * FAVORITE_CHANGED is posted as soon as the add or remove is requested, not after
         * clearFavorited or markFavorited runs. favorited changes only in those callbacks.
         */
        private void toggleFavorite(){
            if (favorited){
                FavoriteChannels.Companion.removeFavorite(getActivity(), "" + getCurrentItem().getFollowers(), this::clearFavorited);
            } else {
                FavoriteChannels.Companion.addFavorite(getActivity(), "" + getCurrentItem().getFollowers(), this::markFavorited);
            }

            ve.c_2.c().n(new AppEvent(AppEvent.EventType.FAVORITE_CHANGED));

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
         * Requires favoritePreference to be non-null. Uses the filled star when favorited, the
         * outline otherwise.
         */
        private void updateFavoriteIcon(){
            if (favorited){
                favoritePreference.w0(getResources().getDrawable(R.drawable.star));
            } else {
                favoritePreference.w0(getResources().getDrawable(R.drawable.star_outline));
            }
        }

    }

    static Broadcast getCurrentItem(){
        return currentItem;
    }
}
