/*
 * Rounds num to dp decimals by scaling by 10^dp, applying rint and dividing back: round(3.14159,
 * 2) gives 3.14.
 */
package com.tortavik.lens.helpers;

public abstract class DoubleRounding
{
  public static final double round(double num, int dp)
  {
    float factor = 1.0F;

    for (int i = 0; i < dp; ++i)
    {
      factor *= 10;
    }

    double scale = factor;
    return (double)Math.rint(num * scale) / scale;
  }
}
