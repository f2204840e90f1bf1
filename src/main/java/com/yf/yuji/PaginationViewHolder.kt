/*
 * Holds the page-number text view of a pagination row in a RecyclerView.
 */
package com.yf.yuji

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class PaginationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
	val pageText: TextView = itemView.findViewById(R.id.tvPage)
}
