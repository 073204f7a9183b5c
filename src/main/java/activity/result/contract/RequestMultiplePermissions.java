package activity.result.contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;


import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;

public final class RequestMultiplePermissions extends ActivityResultContract<String[],
    Map<String, Boolean>> {

  /**
   * Creates a request for all the permissions specified in the {@code input}.
   *
   * @param input permissions to be requested.
   */
  @Override
  public Intent createIntent(Context context, String[] input) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(input, "input");
    return Companion.createIntent(input);
  }

  /**
   * Returns an empty map if the result is not OK or the permissions or grant results are
   * missing.
   *
   * Otherwise returns a map of the permissions requested and whether each one was granted.
   */
  @Override
  public Map<String, Boolean> parseResult(int resultCode, Intent intent) {
    // A non-OK result, a null intent or a missing extra all yield the MapsKt.emptyMap() result rather than
    // partial data.
    if (resultCode != Activity.RESULT_OK) {
      return MapsKt.emptyMap();
    }
    if (intent == null) {
      return MapsKt.emptyMap();
    }
    String[] permissions = intent.getStringArrayExtra(
        "androidx.activity.result.contract.extra.PERMISSIONS");
    int[] grantResults = intent.getIntArrayExtra(
        "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
    if (grantResults == null || permissions == null) {
      return MapsKt.emptyMap();
    }
    // One boolean per grant result, in array order; only PERMISSION_GRANTED maps to true.
    int size = grantResults.length;
    Collection<Boolean> result = new ArrayList<>(size);
    for (int grantResult : grantResults) {
      result.add(grantResult == PackageManager.PERMISSION_GRANTED);
    }
    return MapsKt.toMap(CollectionsKt.zip(ArraysKt.filterNotNull(permissions), result));
  }

  @Override
  public SynchronousResult<Map<String, Boolean>> getSynchronousResult(
      Context context, String[] input) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(input, "input");
    // An empty request resolves at once, with no launch needed.
    boolean isEmpty = input.length == 0;
    if (isEmpty) {
      return new
          SynchronousResult(MapsKt.emptyMap());
    }
    // Stops at the first permission not yet granted; result then stays null.
    boolean allGranted = true;
    for (String permission : input) {
      if (!(ContextCompat.checkSelfPermission(context, permission)
          == PackageManager.PERMISSION_GRANTED)) {
        allGranted = false;
        break;
      }
    }
    // Null is returned unless every requested permission is already granted.
    SynchronousResult<Map<String, Boolean>> result = null;

    if (allGranted) {

      // Permission are granted
      Map resultMap =
          new LinkedHashMap<>(RangesKt.coerceAtLeast(MapsKt.mapCapacity(input.length),
              16));
      for (String permission : input) {
        Pair pair = TuplesKt.to(permission, true);
        resultMap.put(pair.getFirst(), pair.getSecond());
      }
      result = new
          SynchronousResult(resultMap);

    }

    return result;
  }

  /** Builds the input intent for this contract. */
  public static final class Companion {

    /**
     * Builds an intent requesting all the given permissions.
     *
     * @return intent representing the request.
     */
    public final Intent createIntent(String[] input) {
      Intrinsics.checkNotNullParameter(input, "input");

      // The permissions extra name here is the same one parseResult reads back.
      Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
          .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
      Intrinsics.checkNotNullExpressionValue(intent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
      return intent;
    }

    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Shared instance; the marker constructor only forwards to the private one.
   */
  public static final Companion Companion = new Companion(null);
}
