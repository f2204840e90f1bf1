package com.yf.yuji.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

/**
 * Holds the ConstraintLayout root and the ViewPager2, both final and set once by the constructor.
 */
public final class ActivitySlidePlayerBinding implements ViewBinding {
  @NonNull
  public final ConstraintLayout rootLayout;

  @NonNull
  public final ViewPager2 slidePager;

  /**
   * rootLayout comes first and is the view getRoot returns.
   */
  public ActivitySlidePlayerBinding(@NonNull ConstraintLayout rootLayout,
      @NonNull ViewPager2 slidePager) {
    this.rootLayout = rootLayout;
    this.slidePager = slidePager;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }
}
