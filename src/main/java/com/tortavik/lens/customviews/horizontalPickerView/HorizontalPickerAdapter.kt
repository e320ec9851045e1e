/*
 * Turns a list of strings into TextView labels, one per row, each as wide as its text and as tall
 * as the list. setData replaces the list and rebinds every row; taps go to the callback, which
 * receives the tapped view, not its position.
 */
package com.tortavik.lens.customviews.horizontalPickerView

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.tortavik.lens.R

/**
 * The labels of a horizontal picker, one per item, light over the dark camera screen; a tap on a label is passed to the callback.
 */
class HorizontalPickerAdapter : RecyclerView.Adapter<HorizontalPickerAdapter.ItemHolder>() {

    interface Callback {
        fun onItemClicked(view: View)
    }

    /**
     * Empty until setData, so the list shows no items before then.
     */
    private var data: List<String> = emptyList()
    private var callback: Callback? = null

    fun setData(data: List<String>) {
        this.data = data
        notifyDataSetChanged()
    }

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
        val label = TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(parent.context, R.color.tortavik_lens_capture_text))
            // Padding in raw pixels, not dp.
            setPadding(24, 0, 24, 0)
            // The callback is read at tap time, so one set after the views exist still receives
            // taps; taps before setCallback are ignored.
            setOnClickListener { callback?.onItemClicked(it) }
        }
        return ItemHolder(label)
    }

    override fun onBindViewHolder(holder: ItemHolder, position: Int) {
        holder.label.text = data[position]
    }

    override fun getItemCount(): Int = data.size

    class ItemHolder(val label: TextView) : RecyclerView.ViewHolder(label)
}
