/*
 * Runs a leanback onboarding flow over the tutorial pages not yet marked seen. onCreate reloads
 * the onboarding items through AccountHelper and copies the unseen pages into unseenPages, whose
 * count becomes the page count. Each page change cross-fades two image views to that page's
 * images. Finishing writes those pages as seen, reloads the items and brings PlayerActivity back
 * with the stream read in onViewCreated.
 */
package com.zalneno.s0undtv.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.leanback.app.OnboardingSupportFragment;
import androidx.preference.PreferenceManager;

import app.core.AccountHelper;
import app.core.ErrorReporter;
import app.stream.Broadcast;
import app.stream.ChatState;

import com.zalneno.s0undtv.R;
import com.zalneno.s0undtv.activities.PlayerActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows only the tutorial pages not yet seen, then returns to PlayerActivity with the stream it
 * was opened for. For each ChatState, its key is the shared-preferences key, getImageRes() is the
 * image for the first view, and getSecondImageRes() is the image for the second. Pages appear in list
 * order, not in the order of the numbers in their names.
 */
public class OnboardingFragment extends OnboardingSupportFragment {

    //tutorial
    public final static List<ChatState> tutorialPages = new ArrayList<>(Arrays.asList(
            new ChatState("tut_1_bottom_bar", 1, R.drawable.tut_1_bottom_bar),
            new ChatState("tut_2_peekview", 1, R.drawable.tut_2_peekview),
            new ChatState("tut_3_multiview", 1, R.drawable.tut_3_multiview),
            new ChatState("tut_4_use_multiview", 1, R.drawable.tut_4_use_multiview),
            new ChatState("tut_6_stream_navigation", 1, R.drawable.tut_6_stream_navigation),
            new ChatState("tut_5_remote_shortcuts", 1, R.drawable.tut_5_remote_shortcuts)));

    /**
     * Both image views are faded and given new images together on each page change.
     */
    private ImageView tutorialImageView;
    private ImageView tutorialImageView2;
    private Broadcast stream;
    /**
     * Matches unseenPages.size() after collectUnseenPages, and getPageCount returns it.
     */
    private int unseenCount;
    private List<ChatState> unseenPages = new ArrayList<ChatState>();

    /**
     * Unseen pages are collected once, when the fragment is created and its activity is known.
     */
    public OnboardingFragment(){
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before collectUnseenPages, which reads isSeen() from each page.
        AccountHelper.loadOnboardingItems(getActivity());
        collectUnseenPages();
    }

    /**
     * Example: if the first two pages are seen, the other four are added in list order and
     * unseenCount becomes 4.
     */
    private void collectUnseenPages(){
        for (ChatState state: tutorialPages){
            // Pages whose isSeen() is false are shown. markPagesSeen writes true under their
            // keys.
            if (!state.isSeen()){
                Log.d("OnboardingFragment", "AddNotSeenPages: "+state.getKey());
                unseenPages.add(state);
                unseenCount++;
            }
        }

        Log.d("OnboardingFragment", "count: "+unseenCount);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() != null){
            // Reads the stream under the R.string.movie key, the same key onFinishFragment passes back.
            stream = (Broadcast) getActivity().getIntent().getSerializableExtra(getResources().getString(R.string.movie));
        }
    }

    //tut draw pages
    @Override
    protected CharSequence getPageDescription(int position) {
        // Only pages of type 2 supply text; for other types the title and description are null.
        if (tutorialPages.get(position).getType()== 2){
            return tutorialPages.get(position).getDescription();
        }
        else return null;
    }

    @Override
    protected CharSequence getPageTitle(int position) {
        if (tutorialPages.get(position).getType()== 2){
            return tutorialPages.get(position).getTitle();
        }
        else return null;
    }

    @Override
    protected View onCreateBackgroundView(LayoutInflater inflater, ViewGroup container) {
        // An empty unseen list leaves the view without an image. The padding is 10 px above and 30
        // px below, and any failure ends the tutorial through onFinishFragment.
        tutorialImageView = new ImageView(getActivity());
        try {
            tutorialImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            if (unseenPages.size() > 0){
                tutorialImageView.setImageResource(unseenPages.get(0).getImageRes());
            }
            tutorialImageView.setPadding(0, 10, 0, 30);

        } catch (Exception e){
            e.printStackTrace();
            ErrorReporter.reportException(e);
            onFinishFragment();
        }

        return tutorialImageView;
    }


    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        // Starts empty; onPageChanged gives it each page's second image.
        tutorialImageView2 = new ImageView(getActivity());
        return tutorialImageView2;
    }

    @Override
    protected View onCreateForegroundView(LayoutInflater inflater, ViewGroup container) {
        return null;
    }



    @Override
    protected void onFinishFragment() {
        super.onFinishFragment();
        // Pages are written as seen before AccountHelper reloads the onboarding items.
        markPagesSeen();
        AccountHelper.loadOnboardingItems(getActivity());

        // back to player with channel
        Intent i = new Intent(getActivity(), PlayerActivity.class);
        i.putExtra(getString(R.string.movie), stream);
        // REORDER_TO_FRONT brings an existing PlayerActivity forward instead of stacking a new
        // one; this activity then finishes.
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivityForResult(i, 3);
        getActivity().finish();
    }

    @Override
    protected void onPageChanged(final int position, final int offset) {
        // The library passes the new page and the previous page, and only the new page indexes
        // unseenPages. Each view fades out over 300 ms, swaps its image when the fade-out ends,
        // then fades in over 300 ms, so a change takes 600 ms. Any exception ends the tutorial
        // through onFinishFragment.
        super.onPageChanged(position, offset);
        try {
        ObjectAnimator animOut = ObjectAnimator.ofFloat(tutorialImageView, View.ALPHA, 1f, 0f).setDuration(300);
    animOut.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            tutorialImageView.setImageResource(unseenPages.get(position).getImageRes());
        }
    });
    ObjectAnimator animIn = ObjectAnimator.ofFloat(tutorialImageView, View.ALPHA, 0f, 1f).setDuration(300);
    AnimatorSet set = new AnimatorSet();
    set.playSequentially(animOut, animIn);
    set.start();

    ObjectAnimator animOut2 = ObjectAnimator.ofFloat(tutorialImageView2, View.ALPHA, 1f, 0f).setDuration(300);
    animOut2.addListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            tutorialImageView2.setImageResource(unseenPages.get(position).getSecondImageRes());
        }
    });
    ObjectAnimator animIn2 = ObjectAnimator.ofFloat(tutorialImageView2, View.ALPHA, 0f, 1f).setDuration(300);
    AnimatorSet set2 = new AnimatorSet();
    set2.playSequentially(animOut2, animIn2);
    set2.start();
    } catch (Exception e){
        e.printStackTrace();
        ErrorReporter.reportException(e);
        onFinishFragment();
    }
    }
    //override page count
    @Override
    protected int getPageCount() {
        // Zero unseen pages gives a page count of zero.
        return unseenCount;
    }

    //override theme
    @Override
    public int onProvideTheme() {
        return R.style.CustomOnboardingTheme;
    }

    /* Save seen states to sp */
    private void markPagesSeen(){
        // Writes nothing when detached, since the default shared preferences need a context.
        if (getActivity() == null){
            return;
        }

        try{
            // Writes true under the key of each shown page that is still unseen; apply() updates
            // the in-memory values at once and saves to disk in the background.
            SharedPreferences.Editor sp =  PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();

            for (ChatState tutorial : unseenPages){
                if (!tutorial.isSeen()){
                    sp.putBoolean(tutorial.getKey(), true);
                }
            }

            sp.apply();

        } catch (Exception e){
            e.printStackTrace();
            ErrorReporter.reportException(e);
        }
    }
}
