/*
 * Binds the dialog_add_website root and its two EditText fields; inflate creates a detached tree
 * and bind looks up both fields by id.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

import com.yf.yuji.R;

/**
 * Views of dialog_add_website: the site's name and address fields.
 */
public final class DialogAddWebsiteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etUrl;

  /**
   * Private, so instances come only from inflate or bind.
   */
  private DialogAddWebsiteBinding(@NonNull LinearLayout rootView, @NonNull EditText etName,
      @NonNull EditText etUrl) {
    this.rootView = rootView;
    this.etName = etName;
    this.etUrl = etUrl;
  }

  @NonNull
  @Override
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddWebsiteBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the dialog or caller must attach the returned root.
    return bind(inflater.inflate(R.layout.dialog_add_website, null, false));
  }

  @NonNull
  public static DialogAddWebsiteBinding bind(@NonNull View rootView) {
    // Both lookups return null if the layout lacks etName or etUrl, and the root cast requires a
    // LinearLayout.
    return new DialogAddWebsiteBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.etName), rootView.findViewById(R.id.etUrl));
  }
}
