/*
 * A list that starts each thread as it is added, then can wait for or interrupt all of them.
 */
package com.valsalia.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ThreadList<E extends Thread>
  extends ArrayList<E>
{
  @Override
  public boolean add(E t)
  {
    // Starting before storing means an already-started thread throws here and is not added; the
    // inherited addAll bypasses this and starts nothing.
    t.start();
    return super.add(t);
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
    for (Iterator<E> iterator = iterator(); iterator.hasNext();)
    {
      Thread t = iterator.next();
      try
      {
        t.join();
      }
      catch (InterruptedException ex)
      {
        r = false;
        Logger.getLogger(ThreadList.class.getName()).log(Level.SEVERE, null, ex);
      }
    }
    return r;
  }
  
  public void interrupt()
  {
    for (Thread t : this) {
      t.interrupt();
    }
  }
}
