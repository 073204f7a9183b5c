/*
 * Switch preference whose summary follows its state: after a click or after the initial value is
 * applied, updateSummary sets the summary to the switch's on text or off text. The constructors
 * only forward to SwitchPreference.
 */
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

  /**
   * Adds nothing to the superclass binding; the summary is kept current through updateSummary
   * instead.
   */
  @Override
  public void onBindViewHolder(PreferenceViewHolder holder) {
    super.onBindViewHolder(holder);
  }

  /**
   * Passes getSwitchTextOn() to setSummary when isChecked() is true and getSwitchTextOff()
   * otherwise.
   */
  private void updateSummary() {
    if (isChecked()) {
      setSummary(getSwitchTextOn());
    } else {
      setSummary(getSwitchTextOff());
    }
  }

  /**
   * Refreshed after both onClick() and onSetInitialValue(...), so the state set by either call is
   * reflected.
   */
  @Override
  protected void onClick() {
    super.onClick();
    updateSummary();
  }

  @Override
  protected void onSetInitialValue(Object defaultValue) {
    super.onSetInitialValue(defaultValue);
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
