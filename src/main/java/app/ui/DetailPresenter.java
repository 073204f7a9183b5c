package app.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.leanback.widget.k1_2;

import com.zalneno.s0undtv.R;

public class DetailPresenter extends k1_2 {
    private Context context;

    public DetailPresenter(Context context) {
        this.context = context;
    }

    @Override
    public k1_2.a_2 e(ViewGroup parent) {
        // With a null parent the root's layout attributes from the XML are not applied.
        View headerView = LayoutInflater.from(context).inflate(R.layout.detail_view_content, null);
        return new k1_2.a_2(headerView);
    }

    @Override
    public void c(k1_2.a_2 viewHolder, Object item) {

    }

    @Override
    public void f(k1_2.a_2 viewHolder) {

    }
}
