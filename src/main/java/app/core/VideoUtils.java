/*
 * Copies stored download details onto broadcasts and converts density-independent pixels to whole
 * physical pixels.
 */
package app.core;

import android.content.Context;
import android.util.DisplayMetrics;

import app.data.local.VodInfo;
import app.stream.Broadcast;

import com.zalneno.s0undtv.database.AppDatabase;

import java.util.ArrayList;
import java.util.List;

public class VideoUtils {

    public static void applyDownloadInfo(Context context, ArrayList<Broadcast> broadcasts) {
        // Runs the database query on the calling thread and returns early if the query gives null.
        final List<VodInfo> vodInfoList = AppDatabase.getInstance(context).vodDao().getAll();
        if(vodInfoList == null)
            return;
        for(Broadcast broadcast : broadcasts){
            for(VodInfo vodInfo : vodInfoList){
                // Each broadcast is checked against every stored entry and each match writes, so
                // the formatDuration result of the last matching VodInfo is the one that remains.
                if(broadcast.getVideoId() == vodInfo.getBroadcastId()) {
                    broadcast.setShareUrl(vodInfo.formatDuration());
                }
            }
        }
    }

    public static int dpToPx(float dp, Context context){
        return dpToPx(dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp, Context context){
        return dpToPx(dp, context.getResources().getDisplayMetrics());
    }

    public static int dpToPx(int dp, DisplayMetrics displayMetrics){
        return dpToPx((float) dp, displayMetrics);
    }

    public static int dpToPx(float dp, DisplayMetrics displayMetrics){
        // Rounds to the nearest pixel. For example, 16 dp at density 2.75 gives 44, and 1.5 dp at
        // density 1.5 gives 2.25, which rounds to 2.
        return Math.round(dp * displayMetrics.density);
    }

}
