/*
 * A RecyclerView adapter for search history rows. onCreateViewHolder inflates item_search_history
 * without attaching it, since RecyclerView attaches rows itself, and casts the root to TextView,
 * so that layout's root must be a TextView.
 */
package com.yf.yuji

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class SearchHistoryAdapter : RecyclerView.Adapter<SearchHistoryAdapter.ViewHolder>() {

    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_search_history, parent, false) as TextView
        return ViewHolder(view).apply {
            // Setting any listener, even an empty one, makes the row clickable.
            itemView.setOnClickListener { }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        throw NullPointerException()
    }

    override fun getItemCount(): Int {
        throw NullPointerException()
    }
}
