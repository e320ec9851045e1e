package com.tortavik.lens.settings.settings

/**
 * The screen that opened the settings sheet.
 */
interface SettingsChangeListener
