/*
 * Memberless abstract class; it exists only to be extended by subclasses.
 */
package com.tortavik.lens.helpers;

public abstract class LensBaseC
{
}
