package com.tortavik.lens.helpers

import androidx.annotation.AnimRes

/**
 * The four animations of a fragment transaction (FragmentTransaction.setCustomAnimations).
 */
class AnimationTransition(
    @AnimRes val enter: Int,
    @AnimRes val exit: Int,
    @AnimRes val popEnter: Int,
    @AnimRes val popExit: Int,
)
