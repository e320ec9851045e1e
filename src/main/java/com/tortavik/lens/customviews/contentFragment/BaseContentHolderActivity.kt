package com.tortavik.lens.customviews.contentFragment

/**
 * The content fragments' name for the activity that hosts them.
 */
typealias BaseContentHolderActivity = BaseContentActivity
