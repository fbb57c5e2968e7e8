/*
 * Keeps a separate counter for each thread: increment and decrement change only the calling
 * thread's count, and getDepth reads it. Calls must be paired on the same thread.
 */
package com.apptimize;

public class ThreadDepthCounter {

  private ThreadLocal<CounterHolder> depthHolder = new CounterThreadLocal(this);

  public void increment() {
    CounterHolder holder = depthHolder.get();
    holder.count++;
  }

  public void decrement() {
    CounterHolder holder = depthHolder.get();
    holder.count--;
  }

  public int getDepth() {
    return depthHolder.get().count;
  }

}
