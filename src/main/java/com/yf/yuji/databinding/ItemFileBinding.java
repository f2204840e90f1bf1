/*
 * bind casts the row root to LinearLayout and hands four findViewById results to the public
 * constructor in field order. inflate inflates without attaching, adds the view to parent when
 * asked, and calls bind.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.yf.yuji.R;

/**
 * One row of the file list: icon, name, size line and the arrow/source icon.
 */
public final class ItemFileBinding implements ViewBinding {
  @NonNull
  public final LinearLayout rootLayout;

  @NonNull
  public final ImageView ivFileIcon;

  @NonNull
  public final TextView tvFileName;

  @NonNull
  public final TextView tvFileSize;

  /**
   * Typed ImageView like ivFileIcon, so the two are told apart only by their argument position in
   * bind.
   */
  @NonNull
  public final ImageView ivArrow;

  public ItemFileBinding(@NonNull LinearLayout rootLayout, @NonNull ImageView ivFileIcon,
      @NonNull TextView tvFileName, @NonNull TextView tvFileSize, @NonNull ImageView ivArrow) {
    this.rootLayout = rootLayout;
    this.ivFileIcon = ivFileIcon;
    this.tvFileName = tvFileName;
    this.tvFileSize = tvFileSize;
    this.ivArrow = ivArrow;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public static ItemFileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Returns the row root because attachToRoot is false; with attachToParent true, parent must be
    // non-null for addView.
    View root = inflater.inflate(R.layout.item_file, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFileBinding bind(@NonNull View rootView) {
    return new ItemFileBinding((LinearLayout) rootView, rootView.findViewById(R.id.ivFileIcon),
        rootView.findViewById(R.id.tvFileName), rootView.findViewById(R.id.tvFileSize),
        rootView.findViewById(R.id.ivArrow));
  }
}
