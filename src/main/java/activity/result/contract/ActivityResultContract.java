package activity.result.contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

/**
 * Contract describing how an input is turned into an intent to launch and how the launch
 * result is turned into an output.
 *
 * @param <I> the type of the input required to execute this contract.
 * @param <O> the result type produced by this contract.
 */
public abstract class ActivityResultContract<I, O> {

  /**
   * Creates the intent to launch for the given input.
   *
   * @param context the context to launch from.
   * @param input the input to this contract used to create the intent.
   */
  public abstract Intent createIntent(Context context, I input);

  /**
   * Converts the result code and the returned intent into the output of this contract.
   *
   * @param resultCode the result code of the launch.
   * @param intent the returned intent, may be null.
   */
  public abstract O parseResult(int resultCode, Intent intent);

  /** Holder for a result that is available without launching anything. */
  public static final class SynchronousResult<T> {
    /**
     * Fixed at construction; any value, including null, is kept as given.
     */
    private final T value;

    public SynchronousResult(T value) {
      this.value = value;
    }

    public final T getValue() {
      return value;
    }
  }

  /** Returns null by default: no result is available without launching. */
  public SynchronousResult<O> getSynchronousResult(Context context, I input) {
    Intrinsics.checkNotNullParameter(context, "context");
    return null;
  }
}
