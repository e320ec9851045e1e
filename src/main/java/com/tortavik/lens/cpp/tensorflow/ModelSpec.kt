/*
 * Base for model descriptions; name is the asset path the loader opens.
 */
package com.tortavik.lens.cpp.tensorflow

internal sealed class ModelSpec(
    val name: String
)
