/*
 * A concurrent queue of threads that all share one semaphore, which limits how many may hold a
 * permit at once.
 */
package com.valsalia.util;

import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadListWithSemaphore<E extends ThreadWithSemaphore>
  extends ConcurrentLinkedQueue<E>
{
  private Semaphore semaphore = null;
  
  public ThreadListWithSemaphore(int permits)
  {
    // Non-fair, so waiting threads may get permits out of arrival order.
    this.semaphore = new Semaphore(permits, false);
  }
  
  @Override
  public boolean add(E thread)
  {
    if (this.semaphore != null) {
      thread.setSemaphore(this.semaphore);
    }
    thread.start();
    return super.add(thread);
  }
  
  /**
   * Never starts the thread; join returns at once for a thread that was never started.
   */
  public boolean addOnly(E thread)
  {
    if (this.semaphore != null) {
      thread.setSemaphore(this.semaphore);
    }
    return super.add(thread);
  }
  
  public void addAllThreads(List<E> threads)
  {
    for (E t : threads) {
      add(t);
    }
  }
  
  public boolean join()
  {
    boolean r = true;
    ThreadWithSemaphore t;
    // poll removes each thread as it is joined, so the queue ends empty; an interrupt makes the
    // result false but joining continues.
    while (null != (t = poll())) {
      try
      {
        t.join();
      }
      catch (InterruptedException ex)
      {
        r = false;
        Logger.getLogger(ThreadListWithSemaphore.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    return r;
  }
  
  public Semaphore getSemaphore()
  {
    return this.semaphore;
  }
  
  public void setSemaphore(Semaphore semaphore)
  {
    // Only threads added after this call get the new semaphore.
    this.semaphore = semaphore;
  }
}
