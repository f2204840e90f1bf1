/*
 * inflate leads to bind, which passes the cast root and fourteen looked-up children to the private
 * constructor in the order it declares them. Several parameters share a type: three TextViews,
 * three ImageViews, and two each of ChipGroup, RecyclerView and ScrollView. Swapping two
 * same-typed find calls therefore still compiles but wires views to the wrong fields.
 */
package com.yf.yuji.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.chip.ChipGroup;
import com.yf.yuji.R;

/**
 * Binding of activity_audio_book_search: one final reference per view that AudioBookSearchActivity
 * reads, set once by the constructor. rootLayout is the view getRoot returns.
 */
public final class ActivityAudioBookSearchBinding implements ViewBinding {
  @NonNull public final LinearLayout rootLayout;
  @NonNull public final ChipGroup cgHotSearch;
  @NonNull public final ChipGroup cgSearchHistory;
  @NonNull public final EditText etSearch;
  @NonNull public final ImageView ivBack;
  @NonNull public final ImageView ivClear;
  @NonNull public final ImageView ivSearch;
  @NonNull public final LinearLayout llSearchResult;
  @NonNull public final RecyclerView rvSearchResult;
  @NonNull public final RecyclerView rvSourceList;
  @NonNull public final ScrollView svHotSearch;
  @NonNull public final ScrollView svSearchHistory;
  @NonNull public final TextView tvHotSearch;
  @NonNull public final TextView tvSearchHistory;
  @NonNull public final TextView tvSearchResult;

  private ActivityAudioBookSearchBinding(@NonNull LinearLayout rootLayout,
      @NonNull ChipGroup cgHotSearch,
      @NonNull ChipGroup cgSearchHistory,
      @NonNull EditText etSearch,
      @NonNull ImageView ivBack,
      @NonNull ImageView ivClear,
      @NonNull ImageView ivSearch,
      @NonNull LinearLayout llSearchResult,
      @NonNull RecyclerView rvSearchResult,
      @NonNull RecyclerView rvSourceList,
      @NonNull ScrollView svHotSearch,
      @NonNull ScrollView svSearchHistory,
      @NonNull TextView tvHotSearch,
      @NonNull TextView tvSearchHistory,
      @NonNull TextView tvSearchResult) {
    this.rootLayout = rootLayout;
    this.cgHotSearch = cgHotSearch;
    this.cgSearchHistory = cgSearchHistory;
    this.etSearch = etSearch;
    this.ivBack = ivBack;
    this.ivClear = ivClear;
    this.ivSearch = ivSearch;
    this.llSearchResult = llSearchResult;
    this.rvSearchResult = rvSearchResult;
    this.rvSourceList = rvSourceList;
    this.svHotSearch = svHotSearch;
    this.svSearchHistory = svSearchHistory;
    this.tvHotSearch = tvHotSearch;
    this.tvSearchHistory = tvSearchHistory;
    this.tvSearchResult = tvSearchResult;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootLayout;
  }

  @NonNull
  public static ActivityAudioBookSearchBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes get no LayoutParams from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAudioBookSearchBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never told to attach, so it returns the layout root and not the parent; when
    // attaching is asked for, addView below does it.
    View root = inflater.inflate(R.layout.activity_audio_book_search, parent, false);
    if (attachToParent) {
      // parent must not be null when attachToParent is true, or this call throws.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up each view by its id; a missing one throws NullPointerException with the id's name.
   */
  @NonNull
  public static ActivityAudioBookSearchBinding bind(@NonNull View rootView) {
    // The root itself is cast first, so a layout whose top view isn't a LinearLayout throws
    // ClassCastException here.
    return new ActivityAudioBookSearchBinding((LinearLayout) rootView,
        find(rootView, R.id.cgHotSearch),
        find(rootView, R.id.cgSearchHistory),
        find(rootView, R.id.etSearch),
        find(rootView, R.id.ivBack),
        find(rootView, R.id.ivClear),
        find(rootView, R.id.ivSearch),
        find(rootView, R.id.llSearchResult),
        find(rootView, R.id.rvSearchResult),
        find(rootView, R.id.rvSourceList),
        find(rootView, R.id.svHotSearch),
        find(rootView, R.id.svSearchHistory),
        find(rootView, R.id.tvHotSearch),
        find(rootView, R.id.tvSearchHistory),
        find(rootView, R.id.tvSearchResult));
  }

  /**
   * T is inferred from the constructor parameter each call fills. A view of the wrong class under
   * an id therefore fails with ClassCastException in bind.
   */
  private static <T extends View> T find(View rootView, int id) {
    // Searches the root's children and their subtrees, but never the root itself.
    T view = ViewBindings.findChildViewById(rootView, id);
    if (view == null) {
      throw new NullPointerException("Missing required view with ID: "
          + rootView.getResources().getResourceName(id));
    }
    return view;
  }
}
