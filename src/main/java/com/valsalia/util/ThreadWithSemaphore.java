package com.valsalia.util;

import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class ThreadWithSemaphore
  extends Thread
{
  private Semaphore semaphore;
  
  public ThreadWithSemaphore()
  {
    this.semaphore = null;
  }
  
  public final void setSemaphore(Semaphore semaphore)
  {
    this.semaphore = semaphore;
  }
  
  /**
   * With no semaphore set this returns at once; an interrupt is only logged, so the caller may
   * proceed without a permit.
   */
  public final void acquireSemaphore()
  {
    try
    {
      if (this.semaphore != null) {
        this.semaphore.acquire();
      }
    }
    catch (InterruptedException ex)
    {
      Logger.getLogger(ThreadWithSemaphore.class.getName()).log(Level.SEVERE, null, ex);
    }
    return;
  }
  
  /**
   * Releases even if acquire failed, which can raise the permit count above its start.
   */
  public final void releaseSemaphore()
  {
    if (this.semaphore != null) {
      this.semaphore.release();
    }
    return;
  }
}
