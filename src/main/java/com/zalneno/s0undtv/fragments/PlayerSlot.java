package com.zalneno.s0undtv.fragments;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.app.SearchSupportFragment;
import androidx.leanback.widget.ObjectAdapter;

/**
 * Base of the search screen: leanback's SearchSupportFragment under the names SearchFragment
 * calls. Voice input started through startRecognition() goes through startVoiceInput(), so a
 * subclass can skip it.
 */
public class PlayerSlot extends SearchSupportFragment {

    /**
     * The search result provider; getRowsAdapter() is the adapter that holds the result rows.
     */
    public interface ResultProvider extends SearchSupportFragment.SearchResultProvider {
        ObjectAdapter getRowsAdapter();

        @Override
        default ObjectAdapter getResultsAdapter() {
            return getRowsAdapter();
        }
    }

    public RowsSupportFragment getRowsFragment() {
        return getRowsSupportFragment();
    }

    public void setResultProvider(ResultProvider provider) {
        setSearchResultProvider(provider);
    }

    @Override
    public void startRecognition() {
        startVoiceInput();
    }

    public void startVoiceInput() {
        super.startRecognition();
    }
}
