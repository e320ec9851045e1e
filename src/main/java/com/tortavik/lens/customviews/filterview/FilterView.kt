package com.tortavik.lens.customviews.filterview

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import com.tortavik.lens.R
import com.tortavik.lens.databinding.FilterViewBinding
import unnamed.FontHelper

/**
 * Custom view for filter (search) areas. This is a small search bar with a search / clear icon.
 */
open class FilterView : FrameLayout {

    // The view binding for the inflated view
    private lateinit var binding: FilterViewBinding

    /**
     * Call backs from this view
     */
    interface FilterListener {
        /**
         * Fired by the FilterView each time its search filter changes
         * @param filterText the CURRENT search filter.
         */
        fun onFilterChanged(filterText: CharSequence)
    }

    // The one and only listener for this view
    private var listener: FilterListener? = null

    constructor(context: Context) : super(context) {
        init()
    }

    /**
     * Click event handler for the icon
     */
    private fun handleClick() {
        // The icon does two jobs: it clears the field when there is text, and otherwise focuses
        // the field and asks for the keyboard.
        if (!TextUtils.isEmpty(binding.filterInput.text)) {
            // Text EXISTS in search filter field. Clear it.
            binding.filterInput.setText(null)
        } else {
            // Throw control into the search field and activate the keyboard
            binding.filterInput.requestFocus()

            // Show the soft-keyboard
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // SHOW_IMPLICIT is only a request, so the keyboard may not open. The field is focused
            // first so it can receive the input.
            imm.showSoftInput(binding.filterInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Applies the custom font to the inflated layout.
     */
    private fun applyFont() {
        FontHelper.applyCustomFont(binding.root, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs
    ) {
        init()
    }

    /**
     * Initializes internal state, inflates the layout, and applies the font.
     */
    protected fun init() {
        // Perform initialization
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        binding = FilterViewBinding.inflate(inflater, this, true)

        // When the icon is clicked, we handle it.
        binding.filterIcon.setOnClickListener { handleClick() }

        // Update the icon when the text changes
        binding.filterInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // No action
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // A null sequence is passed on as "", so onTextChanged and the listener never get
                // null. This also runs for programmatic changes such as the clear in handleClick.
                this@FilterView.onTextChanged(s ?: "")
            }

            override fun afterTextChanged(s: Editable?) {
                // No action
            }
        })

        // Apply the custom font.
        applyFont()
    }

    /**
     * Detaching drops the listener. A view attached again stays silent until setListener is called
     * again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // Remove listener on detach.
        listener = null
    }

    /**
     * Callback for when the text field changes
     *
     * @param text the current text
     */
    fun onTextChanged(text: CharSequence) {
        // The icon tracks the text: search while empty, close while not. Clearing the field runs
        // this with "" and restores the search icon.
        if (TextUtils.isEmpty(text)) {
            // Text is EMPTY
            binding.filterIcon.setImageResource(R.drawable.ic_tortavik_lens_search)
        } else {
            // Text is NOT EMPTY.
            // Set clear (X) icon
            binding.filterIcon.setImageResource(R.drawable.ic_tortavik_lens_close_black)
        }

        // Notify listener
        if (listener != null) {
            listener!!.onFilterChanged(text)
        }
    }

    /**
     * Set the hint of the edit text view
     *
     * @param textHint the hint
     */
    fun setHint(textHint: String) {
        binding.filterInput.hint = textHint
    }

    /**
     * Sets the view's listener.
     *
     * @param listener the new listener
     */
    fun setListener(listener: FilterListener) {
        // Only one listener is held, so a second call replaces the first.
        this.listener = listener
    }
}
