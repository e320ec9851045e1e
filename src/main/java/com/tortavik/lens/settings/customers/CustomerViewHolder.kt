/*
 * Common base type for customer list row holders.
 */
package com.tortavik.lens.settings.customers

import android.view.View
import androidx.recyclerview.widget.RecyclerView

internal abstract class CustomerViewHolder(view: View): RecyclerView.ViewHolder(view)
