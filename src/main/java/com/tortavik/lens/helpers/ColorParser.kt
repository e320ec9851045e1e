package com.tortavik.lens.helpers

import android.graphics.Color

abstract class ColorParser {
  companion object {

    /**
     * Creates a Color from string. Adds missing `#` if needed
     * @param value String to convert
     * @return A Color instance or null if cannot parse
     */
    fun colorFromString(value: String?): Int? {
      // Null and "" return null without attempting a parse.
      if (value === null || value.isEmpty()) {
        return null
      }

      // For example, "FF0000" becomes "#FF0000" before parsing.
      val hashAdded = if (value.first() != '#') "#${value}" else value

      return try {
        Color.parseColor(hashAdded)
      } catch (e: Exception) {
        null
      }
    }
  }
}
