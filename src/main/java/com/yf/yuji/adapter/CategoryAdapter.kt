/*
 * Shows a list of Category names in which only the row at selectedIndex is highlighted, using the
 * ThemeManager color, bold text and a visible indicator bar. Selection starts at 0. setSelected
 * redraws just the old and new rows, and submitList swaps the list and redraws everything without
 * resetting the index. A click does not move the highlight by itself. It only reports the category
 * and position to the listener, so any change of selection has to come through setSelected.
 */
package com.yf.yuji.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.yf.yuji.R
import com.yf.yuji.model.Category
import b3.ThemeManager

class CategoryAdapter(
    private var categories: List<Category>,
    private val listener: (Category, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var selectedIndex = 0

    /**
     * Both getters use getOrNull, so an index past the end, for example after submitList shrinks
     * the list, yields null or an empty name instead of throwing.
     */
    fun getSelected(): Category? = categories.getOrNull(selectedIndex)
    fun getSelectedName(): String = categories.getOrNull(selectedIndex)?.name ?: ""

    fun setSelected(index: Int) {
        val last = selectedIndex
        selectedIndex = index
        // Notifying both positions returns the previous row to normal style and draws the new one
        // as selected. Passing the current index just notifies the same row twice.
        notifyItemChanged(last)
        notifyItemChanged(selectedIndex)
    }

    override fun getItemCount(): Int = categories.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as ViewHolder
        val category = categories[position]
        val isSelected = position == selectedIndex

        holder.name.text = category.name

        // 选中项使用主题色并显示指示条
        if (isSelected) {
            holder.name.setTextColor(ThemeManager.currentTheme().color)
            holder.name.paint.isFakeBoldText = true  // 仅选中加粗
            holder.indicator.visibility = View.VISIBLE
            holder.indicator.setBackgroundColor(ThemeManager.currentTheme().color)
        } else {
            // Color, bold and indicator are reset in this branch because a recycled holder keeps
            // whatever styling its previous bind gave it.
            holder.name.setTextColor(ContextCompat.getColor(holder.itemView.context, R.color.text_primary))
            holder.name.paint.isFakeBoldText = false
            holder.indicator.visibility = View.GONE
        }

        holder.itemView.setOnClickListener {
            listener(category, position)
        }
    }

    fun submitList(list: List<Category>) {
        this.categories = list
        notifyDataSetChanged()
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvName)
        val indicator: View = view.findViewById(R.id.indicator)
    }
}
