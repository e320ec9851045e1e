/*
 * Accumulates running time across start/stop cycles: start records the start moment, stop adds the
 * time since then to the total, and repeated calls in the same state are ignored.
 */
package com.tortavik.lens.helpers;

public final class StopWatch
{
  private long   elapsedMillis;

  private long   lastStartMillis;

  private boolean running;

  /**
   * Covers only finished intervals: start at 1000 ms, stop at 1500, start at 2000, stop at 2300
   * gives 800; a running interval is not included.
   */
  public final long getElapsedTimeMillis()
  {
    return this.elapsedMillis;
  }

  public final void start()
  {
    if(this.running)
    {
      return;
    }

    if(this.lastStartMillis != 0L)
    {
      this.elapsedMillis += System.currentTimeMillis() - this.lastStartMillis;
    }

    this.lastStartMillis = System.currentTimeMillis();
    this.running = true;
  }

  public final void stop()
  {
    if(!this.running)
    {
      return;
    }

    if(this.lastStartMillis != 0L)
    {
      this.elapsedMillis += System.currentTimeMillis() - this.lastStartMillis;
    }

    this.lastStartMillis = 0L;
    this.running = false;
  }
}
