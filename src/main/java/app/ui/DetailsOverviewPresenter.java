/*
 * Wraps Leanback's full-width details row presenter so that, after each row bind, the overview
 * view is painted with the presenter's background color and its actions strip with the actions
 * background color. Unbind and overview frame layout are handed straight to the base class without
 * changes.
 */
package app.ui;

import android.view.View;

import androidx.leanback.widget.FullWidthDetailsOverviewRowPresenter;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.RowPresenter;

import com.zalneno.s0undtv.R;

public class DetailsOverviewPresenter extends FullWidthDetailsOverviewRowPresenter {

    public DetailsOverviewPresenter(Presenter detailsPresenter) {
        super(detailsPresenter);
    }


    @Override
    protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
        super.onBindRowViewHolder(vh, item);
        // The cast holds because the base class creates row view holders of its nested ViewHolder
        // type.
        View overviewView = ((
                FullWidthDetailsOverviewRowPresenter.ViewHolder) vh).getOverviewView();
        overviewView.setBackgroundColor(getBackgroundColor());
        overviewView.findViewById(R.id.details_overview_actions_background).setBackgroundColor(getActionsBackgroundColor());
    }

    @Override
    protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
        super.onUnbindRowViewHolder(vh);
    }

    @Override
    protected void onLayoutOverviewFrame(FullWidthDetailsOverviewRowPresenter.ViewHolder vh, int oldState, boolean logoChanged) {
        super.onLayoutOverviewFrame(vh, oldState, logoChanged);
    }
}
