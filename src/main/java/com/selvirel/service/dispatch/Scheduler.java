/*
 * Runs tasks one at a time, in the order they were enqueued, on a single background thread.
 * enqueue() and the worker share the queue through one lock using wait/notify. Call start() before
 * anything runs; once stop() has been called, the scheduler cannot be started again.
 */
package com.selvirel.service.dispatch;

import android.util.Log;

import com.selvirel.service.task.Task;

import java.util.LinkedList;

public final class Scheduler {
    /**
     * Set by stop(); the worker checks it at the top of each loop pass.
     */
    private volatile boolean stopped = false;
    private final Object lock = new Object();
    private final LinkedList<Task> queue = new LinkedList<Task>();

    // Single worker thread: waits for queued tasks and runs them one by one; a failing task ends only itself.
    private Thread thread = new Thread(new Runnable() {

        @Override
        public void run() {
            while (!stopped) {
                try {
                    Task task = null;
                    synchronized (lock) {
                        if (queue.size() < 1) {
                            // Releases the lock until notified or interrupted; the loop then comes
                            // round to recheck stopped and the queue.
                            lock.wait();
                        } else {
                            task = queue.poll();
                        }
                    }
                    // The task runs outside the lock, so enqueue() never waits for a request.
                    if (task != null) {
                        task.run();
                    }
                } catch (final Exception e) {
                   // The InterruptedException that stop() causes by interrupting the wait also
                   // lands here, and then the stopped flag ends the loop.
                   Log.e("Scheduler", "mSingleThread e:" + e);
                }
            }
        }
    });

    public void enqueue(final Task task) {
        if (task != null) {
            synchronized (lock) {
                queue.add(task);
                lock.notify();
            }
        }
    }

    public void start() {
        if (stopped) {
            throw new IllegalStateException("can not restart after scheduler stopped");
        }
        // Avoids a second Thread.start(), which would throw while the thread is alive.
        if (!thread.isAlive()) {
            thread.start();
        }
        Log.i("Scheduler", "Scheduler start");
    }

    public void stop() {
        stopped = true;
        thread.interrupt();
        Log.i("Scheduler", "Scheduler stop");
    }
}
