/*
 * Signals the end of work through the volatile produced flag, not a marker item. Consumers poll
 * with a 100 ms timeout and stop once the flag is set and the queue is empty. Each consumer passes
 * batches of up to BATCH_SIZE items to consume(Deque), and an Exception from consume is logged
 * while the consumer carries on. An executor passed in is left running, and one created here is
 * shut down after the run.
 */
package tripod.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A producer and N consumers joined by a bounded queue. execute() runs preprocessing(), then
 * produce() in the calling thread while the consumers drain the queue, and returns once the
 * producer has ended, the queue is empty and every consumer is done; postprocessing() runs last.
 */
public abstract class MultiThreadedTask<T> {
    private static final Logger logger = 
        Logger.getLogger(MultiThreadedTask.class.getName());

    /**
     * One polled item plus up to 99 drained ones make a batch.
     */
    static final int BATCH_SIZE = 100;

    private ExecutorService pool;
    private int capacity;
    private int nthreads;
    private volatile boolean produced;

    public MultiThreadedTask (int nthreads) {
        // Uses its own fixed pool and a queue capacity of 1000.
        this (null, 1000, nthreads);
    }

    public MultiThreadedTask (ExecutorService pool, 
                              int capacity, int nthreads) {
        this.pool = pool;
        setQueueCapacity (capacity);
        setNumThreads (nthreads);
    }

    public void setNumThreads (int nthreads) {
        // Values below 1 are raised to 1; for example, 0 gives one consumer.
        this.nthreads = Math.max(1, nthreads);
    }
    public int getNumThreads () { return nthreads; }

    public void setQueueCapacity (int capacity) {
        this.capacity = Math.max(1, capacity);
    }
    public int getQueueCapacity () { return capacity; }

    /**
     * The queue is bounded by capacity, so queue.put blocks here whenever the consumers fall
     * behind.
     */
    protected abstract void produce (BlockingQueue<T> queue) throws Exception;

    /**
     * Called for each item unless consume(Deque) is overridden.
     */
    protected void consume (T item) {
    }

    /**
     * Called with the items a consumer took from the queue at once.
     */
    protected void consume (Deque<T> items) {
        while (!items.isEmpty()) {
            // pop takes items from the head, in the order they came off the queue.
            consume (items.pop());
        }
    }

    protected void preprocessing () {
    }

    protected void postprocessing () {
    }

    public void execute () throws Exception {
        // A new queue is made and produced is reset on each call, so the same task can be executed
        // again.
        final BlockingQueue<T> queue = new ArrayBlockingQueue<T>(capacity);
        ExecutorService threads = pool != null 
            ? pool : Executors.newFixedThreadPool(nthreads);
        produced = false;
        preprocessing ();
        try {
            List<Future<?>> consumers = new ArrayList<Future<?>>();
            // Consumers start before produce, so the bounded queue drains while it fills.
            for (int i = 0; i < nthreads; ++i) {
                consumers.add(threads.submit(new Runnable () {
                        public void run () {
                            consumeAll (queue);
                        }
                    }));
            }
            try {
                produce (queue);
            }
            finally {
                // Runs in finally, so the consumers stop and are waited for even when produce
                // throws.
                produced = true;
                for (Future<?> f : consumers) {
                    f.get();
                }
            }
        }
        finally {
            // Only the pool created above is shut down.
            if (pool == null) {
                threads.shutdown();
            }
            // Runs even when produce throws or the wait for consumers fails.
            postprocessing ();
        }
    }

    void consumeAll (BlockingQueue<T> queue) {
        Deque<T> items = new ArrayDeque<T>();
        try {
            // An empty poll just rechecks this test, so a consumer exits at most about 100 ms
            // after the producer ends and the queue empties.
            while (!produced || !queue.isEmpty()) {
                T item = queue.poll(100, TimeUnit.MILLISECONDS);
                if (item == null) {
                    continue;
                }
                items.add(item);
                // Takes up to 99 more items without waiting: with 250 queued, this batch holds
                // 100.
                queue.drainTo(items, BATCH_SIZE - 1);
                while (!items.isEmpty()) {
                    int size = items.size();
                    try {
                        consume (items);
                        // Cleared so that an override which leaves items in the deque does not get
                        // them again.
                        items.clear();
                    }
                    catch (Exception ex) {
                        logger.log(Level.SEVERE, "Consumer failed", ex);
                        // If consume removed nothing before failing, the batch is dropped. If it
                        // removed some, the rest are retried: after 40 of 100 are popped, the loop
                        // runs again on the remaining 60.
                        if (items.size() >= size) {
                            items.clear();
                        }
                    }
                }
            }
        }
        catch (InterruptedException ex) {
            // Restores the interrupt flag and ends this consumer.
            Thread.currentThread().interrupt();
        }
    }
}
