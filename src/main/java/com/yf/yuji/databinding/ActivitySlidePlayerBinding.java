/*
 * Binds activity_slide_player to its ConstraintLayout root and a single ViewPager2. The
 * one-argument inflate delegates to the three-argument one, which inflates the tree, attaches it
 * to a parent if asked, and passes it to bind for the id lookup.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.yf.yuji.R;

public final class ActivitySlidePlayerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ViewPager2 viewPager;

  public ActivitySlidePlayerBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull ViewPager2 viewPager) {
    this.rootLayout = rootLayout;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public static ActivitySlidePlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySlidePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: the parent only supplies layout parameters. Attaching
    // happens below so that the returned view is the new root and not the parent.
    View root = inflater.inflate(R.layout.activity_slide_player, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySlidePlayerBinding bind(@NonNull View rootView) {
    return new ActivitySlidePlayerBinding((ConstraintLayout) rootView,
        rootView.findViewById(R.id.viewPager));
  }
}
