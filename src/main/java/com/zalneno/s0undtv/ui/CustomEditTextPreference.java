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
   * Returns getText() when it is non-empty and falls back to the superclass result otherwise.
   */
  @Override
  public CharSequence getSummary() {
    if (TextUtils.isEmpty(getText())) {
      return super.getSummary();
    } else {
      return getText();
    }
  }

  @Override
  public void setText(String text) {
    // After the superclass call, non-empty text goes to setSummary. Empty or null text uses a
    // string resource when getKey() is "pref_filter_users" or "pref_filter_words", and an empty
    // string for any other value.
    super.setText(text);

    if (!TextUtils.isEmpty(text)) {
      setSummary(text);
    } else {
      if (getKey().equals("pref_filter_users")) setSummary(R.string.pref_filter_users_summary);
      else if (getKey().equals("pref_filter_words")) setSummary(R.string.pref_filter_words_summary);
      else setSummary("");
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
