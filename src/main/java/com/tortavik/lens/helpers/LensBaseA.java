/*
 * Empty abstract class with no members; it can only be subclassed.
 */
package com.tortavik.lens.helpers;

public abstract class LensBaseA
{
}
