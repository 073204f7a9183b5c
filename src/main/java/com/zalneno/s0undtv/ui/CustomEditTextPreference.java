package com.zalneno.s0undtv.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.preference.EditTextPreference;

import com.zalneno.s0undtv.R;

public class CustomEditTextPreference extends EditTextPreference {

  public CustomEditTextPreference(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  /**
   * Returns V0() when it is non-empty and falls back to the superclass result otherwise.
   */
  @Override
  public CharSequence I() {
    if (TextUtils.isEmpty(V0())) {
      return super.I();
    } else {
      return V0();
    }
  }

  @Override
  public void W0(String text) {
    // After the superclass call, non-empty text goes to G0. Empty or null text uses a string
    // resource when x() is "pref_filter_users" or "pref_filter_words", and an empty string for any
    // other value.
    super.W0(text);

    if (!TextUtils.isEmpty(text)) {
      G0(text);
    } else {
      if (x().equals("pref_filter_users")) F0(R.string.pref_filter_users_summary);
      else if (x().equals("pref_filter_words")) F0(R.string.pref_filter_words_summary);
      else G0("");
    }
  }

  public CustomEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  public CustomEditTextPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomEditTextPreference(Context context) {
    super(context);
  }
}
