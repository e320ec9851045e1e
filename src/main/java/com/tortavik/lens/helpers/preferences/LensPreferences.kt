package com.tortavik.lens.helpers.preferences

typealias LensPreferences = AppPreferences
