/*
 * Float version of the same rounding: 10^dp scale, rint, divide; round(2.71828f, 3) gives about
 * 2.718.
 */
package com.tortavik.lens.helpers;

public abstract class FloatRounding
{
  public static final float round(float num, int dp)
  {
    float factor = 1.0F;

    for (int i = 0; i < dp; ++i)
    {
      factor *= 10;
    }

    float scale = factor;
    return (float)Math.rint(num * scale) / scale;
  }
}
