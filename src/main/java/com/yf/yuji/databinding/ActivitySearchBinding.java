/*
 * bind looks up six children through find, which throws on the first missing id, and passes them
 * with the cast root to the private constructor in declaration order. inflate only inflates and
 * optionally attaches before calling bind.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.yf.yuji.R;

/**
 * Binding of activity_search: one final reference per view that SearchActivity reads, set once by
 * the constructor. rootLayout is the view getRoot returns.
 */
public final class ActivitySearchBinding implements ViewBinding {
  @NonNull public final LinearLayout rootLayout;
  @NonNull public final ChipGroup cgHotSearch;
  @NonNull public final ChipGroup cgSearchHistory;
  @NonNull public final EditText etSearch;
  @NonNull public final ImageView ivBack;
  @NonNull public final ImageView ivClear;
  /**
   * tvHistoryTitle is the only TextView. The two ChipGroups and the two ImageViews share types, so
   * swapping their find calls in bind compiles but crosses the fields.
   */
  @NonNull public final TextView tvHistoryTitle;

  private ActivitySearchBinding(@NonNull LinearLayout rootLayout,
      @NonNull ChipGroup cgHotSearch,
      @NonNull ChipGroup cgSearchHistory,
      @NonNull EditText etSearch,
      @NonNull ImageView ivBack,
      @NonNull ImageView ivClear,
      @NonNull TextView tvHistoryTitle) {
    this.rootLayout = rootLayout;
    this.cgHotSearch = cgHotSearch;
    this.cgSearchHistory = cgSearchHistory;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.ivClear = ivClear;
    this.tvHistoryTitle = tvHistoryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes aren't applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Not attaching here keeps the return value the layout root that bind casts. addView attaches
    // it afterwards when asked, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_search, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each view by its id; a missing one throws NullPointerException with the id's name.
   */
  @NonNull
  public static ActivitySearchBinding bind(@NonNull View rootView) {
    return new ActivitySearchBinding((LinearLayout) rootView,
        find(rootView, R.id.cgHotSearch),
        find(rootView, R.id.cgSearchHistory),
        find(rootView, R.id.etSearch),
        find(rootView, R.id.ivBack),
        find(rootView, R.id.ivClear),
        find(rootView, R.id.tvHistoryTitle));
  }

  private static <T extends View> T find(View rootView, int id) {
    // Matches only among the root's descendants, never the root itself.
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
