/*
 * Binds the activity_main view tree to 36 typed, final fields so callers reach each view without
 * their own lookups. inflate builds the tree without a parent and hands its root to bind. bind
 * looks up 35 child views by id and passes them to the constructor, together with the cast root,
 * in the constructor's order. The constructor only stores the references, and getRoot returns the
 * root LinearLayout. The fields never change after construction, so a new tree needs a new inflate
 * or bind.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.tabs.TabLayout;
import com.yf.yuji.R;
import com.yf.yuji.view.SimpleBottomPlayerView;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * The same view getRoot returns; bind takes it from the cast root rather than from an id lookup.
   */
  @NonNull
  public final LinearLayout rootLayout;

  /**
   * Declared with a project view type, so the bottomPlayer id must resolve to a
   * SimpleBottomPlayerView, or bind fails with a ClassCastException.
   */
  @NonNull
  public final SimpleBottomPlayerView bottomPlayer;

  @NonNull
  public final LinearLayout headerContainer;

  @NonNull
  public final LinearLayout toolbarContainer;

  @NonNull
  public final FrameLayout searchContainer;

  @NonNull
  public final LinearLayout tabContainer;

  @NonNull
  public final LinearLayout contentContainer;

  /**
   * One of six ProgressBar fields; because they share a type, the compiler cannot catch two of
   * their ids being swapped in bind.
   */
  @NonNull
  public final ProgressBar topProgress;

  @NonNull
  public final FrameLayout overlayContainer;

  @NonNull
  public final ImageView leftIcon;

  @NonNull
  public final ImageView rightIcon;

  @NonNull
  public final FrameLayout playlistContainer;

  @NonNull
  public final FrameLayout historyContainer;

  @NonNull
  public final LinearLayout sourceContainer;

  @NonNull
  public final LinearLayout categoryContainer;

  @NonNull
  public final ProgressBar categoryProgress;

  @NonNull
  public final ProgressBar listProgress;

  @NonNull
  public final LinearLayout filterContainer;

  @NonNull
  public final HorizontalScrollView filterScroll;

  @NonNull
  public final FrameLayout emptyContainer;

  @NonNull
  public final LinearLayout bottomContainer;

  @NonNull
  public final LinearLayout controlContainer;

  @NonNull
  public final ProgressBar controlProgress;

  /**
   * primaryList, secondaryList, tertiaryList, episodeList and playlistRecycler are all
   * RecyclerViews, so only the id bind uses for each tells them apart.
   */
  @NonNull
  public final RecyclerView primaryList;

  @NonNull
  public final RecyclerView secondaryList;

  @NonNull
  public final RecyclerView tertiaryList;

  @NonNull
  public final RecyclerView episodeList;

  @NonNull
  public final RecyclerView playlistRecycler;

  @NonNull
  public final TabLayout categoryTabs;

  @NonNull
  public final Toolbar appToolbar;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final FrameLayout webContainer;

  @NonNull
  public final ProgressBar webProgress;

  @NonNull
  public final LinearLayout footerContainer;

  /**
   * Declared with the platform WebView type, so the webView id must resolve to a WebView or a
   * subclass of it.
   */
  @NonNull
  public final WebView webView;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * Stores each reference as given, with no lookups or null checks; being public, it also lets a
   * caller build a binding from views it already holds, provided the 36 parameters keep their
   * order.
   */
  public ActivityMainBinding(@NonNull LinearLayout rootLayout,
      @NonNull SimpleBottomPlayerView bottomPlayer, @NonNull LinearLayout headerContainer,
      @NonNull LinearLayout toolbarContainer, @NonNull FrameLayout searchContainer,
      @NonNull LinearLayout tabContainer, @NonNull LinearLayout contentContainer,
      @NonNull ProgressBar topProgress, @NonNull FrameLayout overlayContainer,
      @NonNull ImageView leftIcon, @NonNull ImageView rightIcon,
      @NonNull FrameLayout playlistContainer, @NonNull FrameLayout historyContainer,
      @NonNull LinearLayout sourceContainer, @NonNull LinearLayout categoryContainer,
      @NonNull ProgressBar categoryProgress, @NonNull ProgressBar listProgress,
      @NonNull LinearLayout filterContainer, @NonNull HorizontalScrollView filterScroll,
      @NonNull FrameLayout emptyContainer, @NonNull LinearLayout bottomContainer,
      @NonNull LinearLayout controlContainer, @NonNull ProgressBar controlProgress,
      @NonNull RecyclerView primaryList, @NonNull RecyclerView secondaryList,
      @NonNull RecyclerView tertiaryList, @NonNull RecyclerView episodeList,
      @NonNull RecyclerView playlistRecycler, @NonNull TabLayout categoryTabs,
      @NonNull Toolbar appToolbar, @NonNull TextView titleText, @NonNull FrameLayout webContainer,
      @NonNull ProgressBar webProgress, @NonNull LinearLayout footerContainer,
      @NonNull WebView webView, @NonNull ProgressBar progressBar) {
    // Each final field is assigned once here, so the views a binding refers to cannot be replaced
    // later.
    this.rootLayout = rootLayout;
    this.bottomPlayer = bottomPlayer;
    this.headerContainer = headerContainer;
    this.toolbarContainer = toolbarContainer;
    this.searchContainer = searchContainer;
    this.tabContainer = tabContainer;
    this.contentContainer = contentContainer;
    this.topProgress = topProgress;
    this.overlayContainer = overlayContainer;
    this.leftIcon = leftIcon;
    this.rightIcon = rightIcon;
    this.playlistContainer = playlistContainer;
    this.historyContainer = historyContainer;
    this.sourceContainer = sourceContainer;
    this.categoryContainer = categoryContainer;
    this.categoryProgress = categoryProgress;
    this.listProgress = listProgress;
    this.filterContainer = filterContainer;
    this.filterScroll = filterScroll;
    this.emptyContainer = emptyContainer;
    this.bottomContainer = bottomContainer;
    this.controlContainer = controlContainer;
    this.controlProgress = controlProgress;
    this.primaryList = primaryList;
    this.secondaryList = secondaryList;
    this.tertiaryList = tertiaryList;
    this.episodeList = episodeList;
    this.playlistRecycler = playlistRecycler;
    this.categoryTabs = categoryTabs;
    this.appToolbar = appToolbar;
    this.titleText = titleText;
    this.webContainer = webContainer;
    this.webProgress = webProgress;
    this.footerContainer = footerContainer;
    this.webView = webView;
    this.progressBar = progressBar;
  }

  @Override
  @NonNull
  public View getRoot() {
    // Returns the rootLayout field itself, which is the view inflate produced or the one passed to
    // bind.
    return rootLayout;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent with attachToRoot false leaves the tree detached; the caller must attach
    // getRoot() to a window or parent before anything shows.
    return bind(inflater.inflate(R.layout.activity_main, null, false));
  }

  /**
   * Looks each view up by its id in activity_main; the arguments follow the constructor's order.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each findViewById searches the tree under rootView and returns null for an id the layout
    // lacks; nothing here checks for that, so activity_main must contain all 35 ids. The cast to
    // LinearLayout throws ClassCastException if the layout's root is another type. For example,
    // categoryProgress and listProgress are adjacent ProgressBar arguments, so swapping their
    // lookups would still compile but would bind each field to the other view.
    return new ActivityMainBinding((LinearLayout) rootView,
        rootView.findViewById(R.id.bottomPlayer), rootView.findViewById(R.id.headerContainer),
        rootView.findViewById(R.id.toolbarContainer), rootView.findViewById(R.id.searchContainer),
        rootView.findViewById(R.id.tabContainer), rootView.findViewById(R.id.contentContainer),
        rootView.findViewById(R.id.topProgress), rootView.findViewById(R.id.overlayContainer),
        rootView.findViewById(R.id.leftIcon), rootView.findViewById(R.id.rightIcon),
        rootView.findViewById(R.id.playlistContainer), rootView.findViewById(R.id.historyContainer),
        rootView.findViewById(R.id.sourceContainer), rootView.findViewById(R.id.categoryContainer),
        rootView.findViewById(R.id.categoryProgress), rootView.findViewById(R.id.listProgress),
        rootView.findViewById(R.id.filterContainer), rootView.findViewById(R.id.filterScroll),
        rootView.findViewById(R.id.emptyContainer), rootView.findViewById(R.id.bottomContainer),
        rootView.findViewById(R.id.controlContainer), rootView.findViewById(R.id.controlProgress),
        rootView.findViewById(R.id.primaryList), rootView.findViewById(R.id.secondaryList),
        rootView.findViewById(R.id.tertiaryList), rootView.findViewById(R.id.episodeList),
        rootView.findViewById(R.id.playlistRecycler), rootView.findViewById(R.id.categoryTabs),
        rootView.findViewById(R.id.appToolbar), rootView.findViewById(R.id.titleText),
        rootView.findViewById(R.id.webContainer), rootView.findViewById(R.id.webProgress),
        rootView.findViewById(R.id.footerContainer), rootView.findViewById(R.id.webView),
        rootView.findViewById(R.id.progressBar));
  }
}
