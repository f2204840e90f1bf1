/*
 * bind casts the page root to LinearLayout and passes twenty-seven findViewById results to the
 * public constructor in field order. getRoot returns playerBackground. ProgressUpdater sets
 * seekBar, tvCurrentTime and tvTotalTime on every poll, and SeekListener writes tvCurrentTime
 * during a drag.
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
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.yf.yuji.R;

/**
 * One page of the slide player: cover or lyrics, title, progress, controls and the tool row.
 * playerBackground is the root.
 */
public final class ItemSlidePlayerBinding implements ViewBinding {
  /**
   * The root: getRoot returns it, and it is the only field not found by id.
   */
  @NonNull
  public final LinearLayout playerBackground;

  @NonNull
  public final ImageView btnBack;

  @NonNull
  public final TextView tvCategory;

  @NonNull
  public final ImageView ivCover;

  @NonNull
  public final RecyclerView rvLyrics;

  @NonNull
  public final ProgressBar progressLyrics;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView tvArtist;

  /**
   * Written by ProgressUpdater on each poll and by SeekListener while the user drags, so both show
   * the same formatTime text.
   */
  @NonNull
  public final TextView tvCurrentTime;

  /**
   * ProgressUpdater sets its max and progress from the player's duration and position.
   * SeekListener sends its progress to PlayerManager.seekTo on release, so bar values and seek
   * positions share units.
   */
  @NonNull
  public final SeekBar seekBar;

  /**
   * Filled by ProgressUpdater with the clamped duration, so a negative or missing duration shows
   * as formatTime(0).
   */
  @NonNull
  public final TextView tvTotalTime;

  @NonNull
  public final ImageView btnRepeat;

  @NonNull
  public final ImageView btnPrevious;

  @NonNull
  public final CardView playPauseCard;

  @NonNull
  public final ImageView btnPlayPause;

  @NonNull
  public final ImageView btnNext;

  @NonNull
  public final ImageView btnPlaylist;

  /**
   * btnQuality is a TextView, while btnEqualizer, btnKeepScreenOn, btnLyrics and btnTimer are
   * ImageViews; the lookups in bind are cast to these types.
   */
  @NonNull
  public final TextView btnQuality;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final ImageView btnEqualizer;

  @NonNull
  public final TextView tvEqualizer;

  @NonNull
  public final ImageView btnKeepScreenOn;

  @NonNull
  public final TextView tvKeepScreenOn;

  @NonNull
  public final LinearLayout lyricsButtonContainer;

  @NonNull
  public final ImageView btnLyrics;

  @NonNull
  public final TextView tvLyricsBtn;

  @NonNull
  public final ImageView btnTimer;

  @NonNull
  public final TextView timerLabel;

  /**
   * bind calls this with the looked-up views, and each one lands in the field of the same
   * position.
   */
  public ItemSlidePlayerBinding(@NonNull LinearLayout playerBackground, @NonNull ImageView btnBack,
      @NonNull TextView tvCategory, @NonNull ImageView ivCover, @NonNull RecyclerView rvLyrics,
      @NonNull ProgressBar progressLyrics, @NonNull TextView tvTitle, @NonNull TextView tvArtist,
      @NonNull TextView tvCurrentTime, @NonNull SeekBar seekBar, @NonNull TextView tvTotalTime,
      @NonNull ImageView btnRepeat, @NonNull ImageView btnPrevious, @NonNull CardView playPauseCard,
      @NonNull ImageView btnPlayPause, @NonNull ImageView btnNext, @NonNull ImageView btnPlaylist,
      @NonNull TextView btnQuality, @NonNull TextView tvQuality, @NonNull ImageView btnEqualizer,
      @NonNull TextView tvEqualizer, @NonNull ImageView btnKeepScreenOn,
      @NonNull TextView tvKeepScreenOn, @NonNull LinearLayout lyricsButtonContainer,
      @NonNull ImageView btnLyrics, @NonNull TextView tvLyricsBtn, @NonNull ImageView btnTimer,
      @NonNull TextView timerLabel) {
    this.playerBackground = playerBackground;
    this.btnBack = btnBack;
    this.tvCategory = tvCategory;
    this.ivCover = ivCover;
    this.rvLyrics = rvLyrics;
    this.progressLyrics = progressLyrics;
    this.tvTitle = tvTitle;
    this.tvArtist = tvArtist;
    this.tvCurrentTime = tvCurrentTime;
    this.seekBar = seekBar;
    this.tvTotalTime = tvTotalTime;
    this.btnRepeat = btnRepeat;
    this.btnPrevious = btnPrevious;
    this.playPauseCard = playPauseCard;
    this.btnPlayPause = btnPlayPause;
    this.btnNext = btnNext;
    this.btnPlaylist = btnPlaylist;
    this.btnQuality = btnQuality;
    this.tvQuality = tvQuality;
    this.btnEqualizer = btnEqualizer;
    this.tvEqualizer = tvEqualizer;
    this.btnKeepScreenOn = btnKeepScreenOn;
    this.tvKeepScreenOn = tvKeepScreenOn;
    this.lyricsButtonContainer = lyricsButtonContainer;
    this.btnLyrics = btnLyrics;
    this.tvLyricsBtn = tvLyricsBtn;
    this.btnTimer = btnTimer;
    this.timerLabel = timerLabel;
  }

  @Override
  @NonNull
  public View getRoot() {
    return playerBackground;
  }

  @NonNull
  public static ItemSlidePlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false keeps the returned view the page root that bind casts; addView attaches
    // it afterwards when asked.
    View root = inflater.inflate(R.layout.item_slide_player, parent, false);
    if (attachToParent) {
      // With attachToParent true, parent must be non-null.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSlidePlayerBinding bind(@NonNull View rootView) {
    // The root cast throws ClassCastException unless the layout's top view is a LinearLayout. Each
    // findViewById result is then cast to its parameter's type, so a wrong-class view under an id
    // fails here too. Eleven arguments are TextViews and eleven are ImageViews, so swapping two
    // same-typed lines compiles but crosses the fields.
    return new ItemSlidePlayerBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.btnBack),
        rootView.findViewById(R.id.tvCategory),
        rootView.findViewById(R.id.ivCover),
        rootView.findViewById(R.id.rvLyrics),
        rootView.findViewById(R.id.progressLyrics),
        rootView.findViewById(R.id.tvTitle),
        rootView.findViewById(R.id.tvArtist),
        rootView.findViewById(R.id.tvCurrentTime),
        rootView.findViewById(R.id.seekBar),
        rootView.findViewById(R.id.tvTotalTime),
        rootView.findViewById(R.id.btnRepeat),
        rootView.findViewById(R.id.btnPrevious),
        rootView.findViewById(R.id.playPauseCard),
        rootView.findViewById(R.id.btnPlayPause),
        rootView.findViewById(R.id.btnNext),
        rootView.findViewById(R.id.btnPlaylist),
        rootView.findViewById(R.id.btnQuality),
        rootView.findViewById(R.id.tvQuality),
        rootView.findViewById(R.id.btnEqualizer),
        rootView.findViewById(R.id.tvEqualizer),
        rootView.findViewById(R.id.btnKeepScreenOn),
        rootView.findViewById(R.id.tvKeepScreenOn),
        rootView.findViewById(R.id.lyricsButtonContainer),
        rootView.findViewById(R.id.btnLyrics),
        rootView.findViewById(R.id.tvLyricsBtn),
        rootView.findViewById(R.id.btnTimer),
        rootView.findViewById(R.id.timerLabel));
  }
}
