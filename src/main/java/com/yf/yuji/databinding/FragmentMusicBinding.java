/*
 * bind casts the root to FrameLayout and passes four findViewById results straight to the public
 * constructor. That constructor can also be called directly with views built elsewhere. Only the
 * three-argument inflate exists, so callers always give a parent and an attach flag.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.yf.yuji.R;

/**
 * The music page: its list and the loading, empty and error views laid over it.
 */
public final class FragmentMusicBinding implements ViewBinding {
  @NonNull
  public final FrameLayout rootLayout;

  @NonNull
  public final RecyclerView rvMusicList;

  @NonNull
  public final ProgressBar musicProgressBar;

  @NonNull
  public final TextView musicEmptyView;

  @NonNull
  public final TextView musicErrorView;

  public FragmentMusicBinding(@NonNull FrameLayout rootLayout, @NonNull RecyclerView rvMusicList,
      @NonNull ProgressBar musicProgressBar, @NonNull TextView musicEmptyView,
      @NonNull TextView musicErrorView) {
    this.rootLayout = rootLayout;
    this.rvMusicList = rvMusicList;
    this.musicProgressBar = musicProgressBar;
    this.musicEmptyView = musicEmptyView;
    this.musicErrorView = musicErrorView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootLayout;
  }

  @NonNull
  public static FragmentMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the FrameLayout root. addView attaches it when
    // asked, and then needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_music, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMusicBinding bind(@NonNull View rootView) {
    // The argument order must match the constructor. Two of the four are TextViews, so swapping
    // musicEmptyView and musicErrorView compiles but binds each to the other's field.
    return new FragmentMusicBinding((FrameLayout) rootView,
        rootView.findViewById(R.id.rvMusicList), rootView.findViewById(R.id.musicProgressBar),
        rootView.findViewById(R.id.musicEmptyView), rootView.findViewById(R.id.musicErrorView));
  }
}
