// Stand-in for WhirlyGlobe-Maply's LayerThread: not the real library; runs added tasks in order on one background thread.
package com.mousebird.maply;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LayerThread {
  private final ExecutorService exec = Executors.newSingleThreadExecutor();

  public void addTask(Runnable task) { if (!exec.isShutdown()) exec.execute(task); }

  void shutdown() { exec.shutdown(); }
}
