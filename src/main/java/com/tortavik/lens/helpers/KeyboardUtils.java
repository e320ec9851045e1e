/*
 * Hides the on-screen keyboard for an Activity through the single INSTANCE created in the static
 * block; the call does nothing when the activity, its focused view or the input method service is
 * missing or not an InputMethodManager.
 */
package com.tortavik.lens.helpers;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils
{
  public static final KeyboardUtils INSTANCE;

  private KeyboardUtils()
  {
    // do nothing
  }

  public final void hideKeyboard(Activity activity)
  {
    if(activity != null)
    {
      View currentFocus = activity.getCurrentFocus();
      if(currentFocus != null)
      {
        Object obj = activity.getSystemService("input_method");
        InputMethodManager imm = obj instanceof InputMethodManager ? (InputMethodManager)obj : null;
        if(imm != null)
        {
          // The focused view's window token tells the input method which window's keyboard to
          // close.
          imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
          return;
        }
      }
    }

  }

  static
  {
    KeyboardUtils instance = new KeyboardUtils();
    INSTANCE = instance;
  }
}
