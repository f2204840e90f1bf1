/*
 * Wraps the activity_browser root LinearLayout as a ViewBinding: inflate builds the tree, bind
 * casts its root, and getRoot returns that same view.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.yf.yuji.R;

/**
 * Root of activity_browser; BrowserActivity looks its views up by id itself.
 */
public final class ActivityBrowserBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  private ActivityBrowserBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  @Override
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBrowserBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and attachToRoot false, the root stays detached, so the caller must
    // attach it itself.
    return bind(inflater.inflate(R.layout.activity_browser, null, false));
  }

  @NonNull
  public static ActivityBrowserBinding bind(@NonNull View rootView) {
    // Throws ClassCastException if the layout's root is not a LinearLayout.
    return new ActivityBrowserBinding((LinearLayout) rootView);
  }
}
