package com.zalneno.s0undtv.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.PreferenceViewHolder;
import androidx.preference.SwitchPreference;

public class CustomSwitchPreference extends SwitchPreference {

  public CustomSwitchPreference(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  public void W(PreferenceViewHolder holder) {
    super.W(holder);
  }

  /**
   * Passes X0() to G0 when P0() is true and W0() otherwise.
   */
  private void updateSummary() {
    if (P0()) {
      G0(X0());
    } else {
      G0(W0());
    }
  }

  /**
   * Refreshed after both X() and g0(...), so the state set by either call is reflected.
   */
  @Override
  protected void X() {
    super.X();
    updateSummary();
  }

  @Override
  protected void g0(Object defaultValue) {
    super.g0(defaultValue);
    updateSummary();
  }

  public CustomSwitchPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomSwitchPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomSwitchPreference(Context context) {
    super(context);
  }
}
