package com.valsalia.util;

import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ThreadWithSemaphore
  extends Thread
{
  private Semaphore semaphore;
  private boolean acquired;
  
  public ThreadWithSemaphore()
  {
    this.semaphore = null;
  }
  
  public final void setSemaphore(Semaphore semaphore)
  {
    this.semaphore = semaphore;
  }
  
  /**
   * With no semaphore set this returns at once; an interrupt is logged and kept on the thread, and
   * the caller may proceed without a permit.
   */
  public final void acquireSemaphore()
  {
    try
    {
      if (this.semaphore != null) {
        this.semaphore.acquire();
        this.acquired = true;
      }
    }
    catch (InterruptedException ex)
    {
      Logger.getLogger(ThreadWithSemaphore.class.getName()).log(Level.SEVERE, null, ex);
      Thread.currentThread().interrupt();
    }
  }
  
  /**
   * Releases only a permit that acquire took, so the permit count never rises above its start.
   */
  public final void releaseSemaphore()
  {
    if (this.semaphore != null && this.acquired) {
      this.acquired = false;
      this.semaphore.release();
    }
  }
}
