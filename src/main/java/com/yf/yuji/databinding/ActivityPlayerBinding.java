/*
 * inflate leads to bind, which casts the root and looks up thirty-one children through find,
 * stopping at the first missing id. The private constructor stores them in the order bind passes
 * them, and nothing reassigns them later. Field types are the contract with the layout: each id
 * must hold a view of its field's class or a subclass.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.yf.yuji.R;

/**
 * Binding of activity_player: one final reference per view that PlayerActivity reads, set once by
 * the constructor. rootLayout is the view getRoot returns.
 */
public final class ActivityPlayerBinding implements ViewBinding {
  @NonNull public final LinearLayout rootLayout;
  /**
   * btnDownload through btnSpeed are typed LinearLayout, so the layout must keep LinearLayouts, or
   * subclasses, under these ids.
   */
  @NonNull public final LinearLayout btnDownload;
  @NonNull public final LinearLayout btnFavorite;
  @NonNull public final LinearLayout btnIntro;
  @NonNull public final LinearLayout btnOutro;
  @NonNull public final LinearLayout btnSpeed;
  /**
   * btnChangeSource, btnGain and btnTimer are TextViews, not LinearLayouts like the btn fields
   * above.
   */
  @NonNull public final TextView btnChangeSource;
  @NonNull public final TextView btnGain;
  @NonNull public final TextView btnTimer;
  /**
   * A Material FloatingActionButton; a plain ImageButton under this id fails the cast in bind.
   */
  @NonNull public final FloatingActionButton fabPlayPause;
  @NonNull public final ImageView ivCover;
  @NonNull public final ImageView ivDownloadIcon;
  @NonNull public final ImageView ivFavorite;
  @NonNull public final ImageView ivForward15;
  @NonNull public final ImageView ivNext;
  @NonNull public final ImageView ivPlaylist;
  @NonNull public final ImageView ivPrevious;
  @NonNull public final ImageView ivRefresh;
  @NonNull public final ImageView ivRewind15;
  /**
   * SeekBar extends ProgressBar. Passing the seekBar lookup into a ProgressBar slot compiles and
   * runs, but the reverse throws ClassCastException unless that view is a SeekBar.
   */
  @NonNull public final ProgressBar progressBar;
  @NonNull public final ProgressBar progressDownload;
  @NonNull public final SeekBar seekBar;
  /**
   * The AndroidX appcompat Toolbar, not android.widget.Toolbar; the framework class under this id
   * fails the cast.
   */
  @NonNull public final Toolbar toolbar;
  /**
   * Nine TextViews come in a row; swapping two of their find calls in bind compiles yet crosses
   * the fields.
   */
  @NonNull public final TextView tvBookTitle;
  @NonNull public final TextView tvCurrentTime;
  @NonNull public final TextView tvDownloadText;
  @NonNull public final TextView tvEpisodeTitle;
  @NonNull public final TextView tvIntroTime;
  @NonNull public final TextView tvOutroTime;
  @NonNull public final TextView tvSpeed;
  @NonNull public final TextView tvToolbarTitle;
  @NonNull public final TextView tvTotalTime;

  private ActivityPlayerBinding(@NonNull LinearLayout rootLayout,
      @NonNull LinearLayout btnDownload,
      @NonNull LinearLayout btnFavorite,
      @NonNull LinearLayout btnIntro,
      @NonNull LinearLayout btnOutro,
      @NonNull LinearLayout btnSpeed,
      @NonNull TextView btnChangeSource,
      @NonNull TextView btnGain,
      @NonNull TextView btnTimer,
      @NonNull FloatingActionButton fabPlayPause,
      @NonNull ImageView ivCover,
      @NonNull ImageView ivDownloadIcon,
      @NonNull ImageView ivFavorite,
      @NonNull ImageView ivForward15,
      @NonNull ImageView ivNext,
      @NonNull ImageView ivPlaylist,
      @NonNull ImageView ivPrevious,
      @NonNull ImageView ivRefresh,
      @NonNull ImageView ivRewind15,
      @NonNull ProgressBar progressBar,
      @NonNull ProgressBar progressDownload,
      @NonNull SeekBar seekBar,
      @NonNull Toolbar toolbar,
      @NonNull TextView tvBookTitle,
      @NonNull TextView tvCurrentTime,
      @NonNull TextView tvDownloadText,
      @NonNull TextView tvEpisodeTitle,
      @NonNull TextView tvIntroTime,
      @NonNull TextView tvOutroTime,
      @NonNull TextView tvSpeed,
      @NonNull TextView tvToolbarTitle,
      @NonNull TextView tvTotalTime) {
    // Each final field is assigned once and keeps its view, even if that view is later removed
    // from the hierarchy.
    this.rootLayout = rootLayout;
    this.btnDownload = btnDownload;
    this.btnFavorite = btnFavorite;
    this.btnIntro = btnIntro;
    this.btnOutro = btnOutro;
    this.btnSpeed = btnSpeed;
    this.btnChangeSource = btnChangeSource;
    this.btnGain = btnGain;
    this.btnTimer = btnTimer;
    this.fabPlayPause = fabPlayPause;
    this.ivCover = ivCover;
    this.ivDownloadIcon = ivDownloadIcon;
    this.ivFavorite = ivFavorite;
    this.ivForward15 = ivForward15;
    this.ivNext = ivNext;
    this.ivPlaylist = ivPlaylist;
    this.ivPrevious = ivPrevious;
    this.ivRefresh = ivRefresh;
    this.ivRewind15 = ivRewind15;
    this.progressBar = progressBar;
    this.progressDownload = progressDownload;
    this.seekBar = seekBar;
    this.toolbar = toolbar;
    this.tvBookTitle = tvBookTitle;
    this.tvCurrentTime = tvCurrentTime;
    this.tvDownloadText = tvDownloadText;
    this.tvEpisodeTitle = tvEpisodeTitle;
    this.tvIntroTime = tvIntroTime;
    this.tvOutroTime = tvOutroTime;
    this.tvSpeed = tvSpeed;
    this.tvToolbarTitle = tvToolbarTitle;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root's layout_ attributes get no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root that bind casts rather than
    // the parent; addView attaches it afterwards when asked.
    View root = inflater.inflate(R.layout.activity_player, parent, false);
    if (attachToParent) {
      // Needs a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each view by its id; a missing one throws NullPointerException with the id's name.
   */
  @NonNull
  public static ActivityPlayerBinding bind(@NonNull View rootView) {
    // The root is cast before any lookup, so a non-LinearLayout root throws ClassCastException and
    // no find call runs.
    return new ActivityPlayerBinding((LinearLayout) rootView,
        find(rootView, R.id.btnDownload),
        find(rootView, R.id.btnFavorite),
        find(rootView, R.id.btnIntro),
        find(rootView, R.id.btnOutro),
        find(rootView, R.id.btnSpeed),
        find(rootView, R.id.btnChangeSource),
        find(rootView, R.id.btnGain),
        find(rootView, R.id.btnTimer),
        find(rootView, R.id.fabPlayPause),
        find(rootView, R.id.ivCover),
        find(rootView, R.id.ivDownloadIcon),
        find(rootView, R.id.ivFavorite),
        find(rootView, R.id.ivForward15),
        find(rootView, R.id.ivNext),
        find(rootView, R.id.ivPlaylist),
        find(rootView, R.id.ivPrevious),
        find(rootView, R.id.ivRefresh),
        find(rootView, R.id.ivRewind15),
        find(rootView, R.id.progressBar),
        find(rootView, R.id.progressDownload),
        find(rootView, R.id.seekBar),
        find(rootView, R.id.toolbar),
        find(rootView, R.id.tvBookTitle),
        find(rootView, R.id.tvCurrentTime),
        find(rootView, R.id.tvDownloadText),
        find(rootView, R.id.tvEpisodeTitle),
        find(rootView, R.id.tvIntroTime),
        find(rootView, R.id.tvOutroTime),
        find(rootView, R.id.tvSpeed),
        find(rootView, R.id.tvToolbarTitle),
        find(rootView, R.id.tvTotalTime));
  }

  /**
   * T is inferred from the constructor parameter each call fills. A view of the wrong class
   * therefore throws ClassCastException in bind, while a missing view throws here.
   */
  private static <T extends View> T find(View rootView, int id) {
    // Searches the root's children and their subtrees, but never matches the root itself.
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
