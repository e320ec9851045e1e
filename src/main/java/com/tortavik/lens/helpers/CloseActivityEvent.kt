package com.tortavik.lens.helpers

/**
 * Posted on EventBus to finish the open SDK screens.
 */
class CloseActivityEvent
