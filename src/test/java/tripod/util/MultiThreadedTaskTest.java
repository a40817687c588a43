/*
 * Unit tests of MultiThreadedTask's producer and consumer contract. A subclass fills a
 * BlockingQueue in produce, and consume receives single items, or a Deque batch when the task is
 * built with a pool and two numbers. The assertions read totals right after execute, so execute
 * must return only once every produced item has been consumed. The tests check the order of the
 * preprocessing and postprocessing hooks, totals across several consumers, and that an exception
 * on one item does not lose the others.
 */
package tripod.util;

import static org.junit.Assert.assertEquals;

import java.util.Deque;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import org.junit.Test;

public class MultiThreadedTaskTest {
    @Test
    public void executeReturnsOnceEveryItemIsConsumed () throws Exception {
        final AtomicLong sum = new AtomicLong ();
        final List<String> events = new CopyOnWriteArrayList<String>();
        MultiThreadedTask<Integer> task = new MultiThreadedTask<Integer>(3) {
            protected void preprocessing () { events.add("pre"); }
            protected void produce (BlockingQueue<Integer> queue) throws Exception {
                for (int i = 1; i <= 5000; ++i) {
                    queue.put(i);
                }
            }
            protected void consume (Integer i) {
                sum.addAndGet(i);
            }
            protected void postprocessing () { events.add("post:"+sum.get()); }
        };
        // With the queue capped at 10 and 5000 items produced, the producer's put has to wait on
        // the consumers.
        task.setQueueCapacity(10);
        task.execute();
        // 1+2+…+5000 = 5000·5001/2 = 12502500, and the post event carrying that same sum shows
        // postprocessing ran after every consume, with pre first.
        assertEquals(5000L * 5001 / 2, sum.get());
        assertEquals("[pre, post:12502500]", events.toString());
    }

    @Test
    public void batchConsumersSeeEveryItemOnAGivenPool () throws Exception {
        final AtomicLong count = new AtomicLong ();
        MultiThreadedTask<Integer> task = new MultiThreadedTask<Integer>
            (Executors.newCachedThreadPool(), 100, 4) {
            protected void produce (BlockingQueue<Integer> queue) throws Exception {
                for (int i = 0; i < 1000; ++i) {
                    queue.put(i);
                }
            }
            protected void consume (Deque<Integer> items) {
                while (!items.isEmpty()) {
                    items.pop();
                    count.incrementAndGet();
                }
            }
        };
        task.execute();
        assertEquals(1000, count.get());
    }

    @Test
    public void oneFailingItemDoesNotDropTheRestOfItsBatch () throws Exception {
        final AtomicLong count = new AtomicLong ();
        MultiThreadedTask<Integer> task = new MultiThreadedTask<Integer>(1) {
            protected void produce (BlockingQueue<Integer> queue) throws Exception {
                for (int i = 1; i <= 50; ++i) {
                    queue.put(i);
                }
            }
            protected void consume (Integer i) {
                // Item 1 throws, yet the other 49 of the 50 must still be counted, so the failure
                // has to stay confined to that one item.
                if (i == 1) {
                    throw new IllegalStateException ("bad item");
                }
                count.incrementAndGet();
            }
        };
        task.setQueueCapacity(100);
        task.execute();
        assertEquals(49, count.get());
    }
}
