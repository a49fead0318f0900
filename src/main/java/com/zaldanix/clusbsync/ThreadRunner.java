/*
 * Runs a batch of runnables in parallel, one new thread each, and tells a listener when the last
 * one finishes. Runnables are queued with addRunnable and launched by start. Each thread reports
 * its start and end to the listener, then removes itself from the shared running list under that
 * list's lock. The removal that empties the list triggers onCompleted, posted to the handler's
 * thread when a handler was given.
 */
package com.zaldanix.clusbsync;

import android.os.Handler;

import java.util.ArrayList;

public class ThreadRunner {
    /** Log tag string */
    public static final String TAG = "ThreadRunner";

    /** Used to handle complete event */
    protected Handler                   m_cHandler              = null;

    /** List of runnables to run */
    protected ArrayList<Runnable>       m_arrayRunnables        = new ArrayList<Runnable>();

    /** List of currently running threads */
    protected ArrayList<Thread>         m_arrayRunningThreads   = new ArrayList<Thread>();

    /**
     * Optional; onStartRunnable and onEndRunnable run on the worker threads. onCompleted runs on
     * the handler's thread or, without a handler, on the last worker.
     */
    protected ThreadRunnerListener      m_cThreadRunnerListener = null;

    public ThreadRunner() {
    }

    public ThreadRunner(Handler cHandler) {
        m_cHandler = cHandler;
    }

    public void addRunnable(Runnable runnable) {
        m_arrayRunnables.add(runnable);
    }

    /** Starts all runnables, each on its own thread */
    public void start() {
        // Threads start while the lock is held, so an early removeRunningThread blocks until every
        // thread is in the list. Otherwise the first to finish could see a short list and report
        // completion too soon.
        synchronized(m_arrayRunningThreads) {
            for(Runnable runnable : m_arrayRunnables) {
                m_arrayRunningThreads.add(createRunnableThread(runnable));
            }
            for(Thread thread : m_arrayRunningThreads) {
                thread.start();
            }
        }
        // With nothing queued no thread would ever remove itself, so a null removal on the empty
        // list reports completion at once.
        if(m_arrayRunnables.isEmpty()) {
            removeRunningThread(null);
        }
    }

    /** Return true if all running threads are complete */
    public boolean isComplete() {
        synchronized(m_arrayRunningThreads) {
            // Also true before start is called, since the list is empty then.
            return (m_arrayRunningThreads.size() == 0);
        }
    }

    protected Thread createRunnableThread(final Runnable runnable) {
        Thread thread;

        thread = new Thread() {
            @Override
            public void run() {
                if(m_cThreadRunnerListener != null) {
                    m_cThreadRunnerListener.onStartRunnable(ThreadRunner.this, runnable);
                }
                if(runnable != null) {
                    runnable.run();
                }
                if(m_cThreadRunnerListener != null) {
                    m_cThreadRunnerListener.onEndRunnable(ThreadRunner.this, runnable);
                }

                removeRunningThread(this);
            }
        };

        return(thread);
    }

    protected void removeRunningThread(Runnable thread) {
        final boolean bComplete;

        synchronized(m_arrayRunningThreads) {
            m_arrayRunningThreads.remove(thread);

            if(m_arrayRunningThreads.size() == 0) {
                bComplete = true;
            } else {
                bComplete = false;
            }
        }

        // The handler is posted to after every removal, but the posted code acts only when this
        // removal left the list empty.
        if(m_cHandler != null) {
            m_cHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(bComplete && m_cThreadRunnerListener != null) {
                        m_cThreadRunnerListener.onCompleted(ThreadRunner.this);
                    }
                }
            });
        } else {
            if(bComplete && m_cThreadRunnerListener != null) {
                m_cThreadRunnerListener.onCompleted(ThreadRunner.this);
            }
        }
    }

    public void waitForCompletion() {
    }

    /** Used for posting to UI thread we are all done. Can also be notified
     * of Runnable starting and ending.
     */
    public interface ThreadRunnerListener {
        public void onCompleted(ThreadRunner threadRunner);
        public void onStartRunnable(ThreadRunner threadRunner, Runnable runnable);
        public void onEndRunnable(ThreadRunner threadRunner, Runnable runnable);
    }

    public void setThreadRunnerListener(ThreadRunnerListener listener) {
        m_cThreadRunnerListener = listener;
    }
}
