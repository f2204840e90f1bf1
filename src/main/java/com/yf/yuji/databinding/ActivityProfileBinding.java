/*
 * The private constructor does its own lookups with findViewById on the root. bind therefore only
 * casts the root, and inflate only inflates, optionally attaches and calls bind. Each field keeps
 * whatever findViewById returned at construction, and getRoot hands back the private root.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;

import com.yf.yuji.R;

/**
 * The profile screen: user info, VIP and points cells, the menu rows and the logout button.
 */
public final class ActivityProfileBinding implements ViewBinding {
  /**
   * Private, unlike the view fields; callers reach it through getRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final LinearLayout llUserInfo;

  @NonNull
  public final ImageView ivAvatar;

  @NonNull
  public final TextView tvUserName;

  @NonNull
  public final TextView tvUserInfo;

  @NonNull
  public final TextView tvSignIn;

  @NonNull
  public final LinearLayout llVip;

  @NonNull
  public final TextView tvVipStatus;

  @NonNull
  public final LinearLayout llPoints;

  @NonNull
  public final TextView tvPoints;

  /**
   * llOrder through llFaq are typed TextView, while llUserInfo, llVip and llPoints are
   * LinearLayouts. Each assignment casts its lookup to the field's type, so a view of another
   * class under one of these ids throws ClassCastException.
   */
  @NonNull
  public final TextView llOrder;

  @NonNull
  public final TextView llDownload;

  @NonNull
  public final TextView llHistory;

  @NonNull
  public final TextView llSettings;

  @NonNull
  public final TextView llFeedback;

  @NonNull
  public final TextView llAbout;

  @NonNull
  public final TextView llFaq;

  @NonNull
  public final Button btnLogout;

  /**
   * Private, so bind is the only way in, either directly or through inflate.
   */
  private ActivityProfileBinding(@NonNull LinearLayout rootView) {
    this.rootView = rootView;
    // View.findViewById also checks the root itself before its children, unlike the child-only
    // search in the find-based bindings.
    this.toolbar = rootView.findViewById(R.id.toolbar);
    this.llUserInfo = rootView.findViewById(R.id.llUserInfo);
    this.ivAvatar = rootView.findViewById(R.id.ivAvatar);
    this.tvUserName = rootView.findViewById(R.id.tvUserName);
    this.tvUserInfo = rootView.findViewById(R.id.tvUserInfo);
    this.tvSignIn = rootView.findViewById(R.id.tvSignIn);
    this.llVip = rootView.findViewById(R.id.llVip);
    this.tvVipStatus = rootView.findViewById(R.id.tvVipStatus);
    this.llPoints = rootView.findViewById(R.id.llPoints);
    this.tvPoints = rootView.findViewById(R.id.tvPoints);
    this.llOrder = rootView.findViewById(R.id.llOrder);
    this.llDownload = rootView.findViewById(R.id.llDownload);
    this.llHistory = rootView.findViewById(R.id.llHistory);
    this.llSettings = rootView.findViewById(R.id.llSettings);
    this.llFeedback = rootView.findViewById(R.id.llFeedback);
    this.llAbout = rootView.findViewById(R.id.llAbout);
    this.llFaq = rootView.findViewById(R.id.llFaq);
    this.btnLogout = rootView.findViewById(R.id.btnLogout);
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityProfileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the layout root that bind casts; addView attaches
    // it afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_profile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityProfileBinding bind(@NonNull View rootView) {
    // A root that isn't a LinearLayout throws ClassCastException here, before any lookup runs.
    return new ActivityProfileBinding((LinearLayout) rootView);
  }
}
