/*
 * Empty abstract class without members; usable only as a subclass base.
 */
package com.tortavik.lens.helpers;

public abstract class LensBaseB
{
}
