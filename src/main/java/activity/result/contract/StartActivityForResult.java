package activity.result.contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Contract that launches the given intent unchanged and wraps the returned result code and
 * intent in an {@link ActivityResult}.
 */
public final class StartActivityForResult extends
    ActivityResultContract<Intent, ActivityResult
    > {

  @Override
  public Intent createIntent(Context context, Intent input) {
    Intrinsics.checkNotNullParameter(context, "context");
    Intrinsics.checkNotNullParameter(input, "input");
    // Returns the same intent object, so every extra and flag the caller set reaches the launch
    // unchanged.
    return input;
  }

  @Override
  public ActivityResult parseResult(int resultCode, Intent intent) {
    // Any result code is accepted, and a null intent is passed through into the ActivityResult.
    return new ActivityResult(resultCode, intent);

  }

  /**
   * Companion object.
   */
  public static final class Companion {

    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }
  }

  /**
   * Shared instance with no members beyond its forwarding constructor.
   */
  public static final Companion Companion = new Companion(null);
}
