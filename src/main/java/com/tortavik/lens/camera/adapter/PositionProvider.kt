package com.tortavik.lens.camera.adapter

/**
 * Implemented by the adapter that hands its rows to ImageViewHolder.setItem.
 */
interface PositionProvider
