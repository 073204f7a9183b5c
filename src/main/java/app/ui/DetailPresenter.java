/*
 * Leanback presenter that inflates the detail_view_content layout for each item; binding and
 * unbinding do nothing, so the item is never read.
 */
package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.Presenter;

import com.zalneno.s0undtv.R;

public class DetailPresenter extends Presenter {
    private Context context;

    public DetailPresenter(Context context) {
        this.context = context;
    }

    @Override
    public Presenter.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // Inflated without a parent, so the layout attributes on the XML root are not applied; the
        // list assigns params when it adds the view.
        View headerView = LayoutInflater.from(context).inflate(R.layout.detail_view_content, null);
        return new Presenter.ViewHolder(headerView);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {

    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {

    }
}
