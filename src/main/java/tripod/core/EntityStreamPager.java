/*
 * Reads serialized entities from an input stream on a background thread and groups them into pages
 * of pageSize. run fills the pages while holding a lock that it releases around each blocking
 * read. Readers take the same lock and wait on locksig until the page they need exists or reading
 * is done. Listeners get one "NewPage" event per page and a "StreamComplete" event at the end.
 * start must be called before any data appears.
 */
package tripod.core;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Corresponds to a streaming set of objects. This class implements a paged
 * version of a collection of elements obtained by serialization from the
 * input stream.
 */
public class EntityStreamPager<E extends Entity> implements Runnable {
    private static final Logger logger = 
        Logger.getLogger(EntityStreamPager.class.getName());

    private int pageSize = 1000;
    /**
     * size counts the elements read so far; pageptr is the index of the page last handed out by
     * nextPage, -1 before the first.
     */
    private int size = 0, pageptr = -1;
    private boolean done = false;

    // locks
    final Lock lock = new ReentrantLock();
    /**
     * Signalled whenever a full page is added and once more when reading ends.
     */
    final Condition locksig = lock.newCondition();
    final Condition donecond = lock.newCondition();

    private InputStream is; // source of the input
    private List<List<E>> pages = 
        Collections.synchronizedList(new ArrayList<List<E>>());
    private PropertyChangeSupport props = 
        new PropertyChangeSupport (this);
    /**
     * A single worker runs this pager, and run shuts it down when it finishes.
     */
    private final ExecutorService service = Executors.newSingleThreadExecutor();

    public EntityStreamPager (InputStream is) {
        this (1000, is);
    }

    public EntityStreamPager (int pageSize, InputStream is) {
        if (pageSize < 1)
            throw new IllegalArgumentException
                ("Invalid page size "+pageSize);

        this.is = is;
        this.pageSize = pageSize;
    }

    /**
     * Does nothing once the stream has been read to its end.
     */
    public void start () {
        if (!done)
            service.execute(this);
    }

    public void stop () {
        if (!done)
            service.shutdown();
    }

    public int getPageSize () { return pageSize; }
    public int getNumPages () { return pages.size(); }
    /**
     * Waits until reading ends or a page has been signalled, so before completion it can return a
     * partial count. E.g. with pageSize 1000 and 2500 entities it may return 1000 or more, and it
     * returns 2500 only once done.
     */
    public int getSize () {
        lock.lock();
        try {
            while (!done && size == 0)
                locksig.await();
        }
        catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Stream interrupted", ex);
        }
        finally {
            lock.unlock();
        }
        return size;
    }

    public void addPropertyChangeListener (PropertyChangeListener l) {
        props.addPropertyChangeListener(l);
    }

    public void addPropertyChangeListener
        (String name, PropertyChangeListener l) {
        props.addPropertyChangeListener(name, l);
    }

    public void removePropertyChangeListener (PropertyChangeListener l) {
        props.removePropertyChangeListener(l);
    }

    public void removePropertyChangeListener
        (String name, PropertyChangeListener l) {
        props.removePropertyChangeListener(name, l);
    }

    /**
     * Blocks until the page for index exists or reading ends; index 2345 with pageSize 1000 is
     * page 2, position 345. An index past the end, including one beyond the length of the last,
     * shorter page, ends in IllegalArgumentException.
     */
    public E getElement (int index) {
        if (done && index >= size)
            throw new IllegalArgumentException ("Bad index "+index);

        lock.lock();
        try {
            while (!done && index / pageSize >= pages.size())
                locksig.await();

            int page = index / pageSize;
            if (page < pages.size()) {
                List<E> pg = pages.get(page);
                return pg.get(index % pageSize);
            }
        }
        catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Stream interrupted", ex);
        }
        catch (IndexOutOfBoundsException ex) {
            System.err.println("Index requested: "+index+" page: "+(index/pageSize));
            System.err.println("size: "+size);
            for (int i = 0; i < pages.size(); ++i)
                System.err.println("page "+i+": "+pages.get(i).size());
            ex.printStackTrace();
        }
        finally {
            lock.unlock();
        }

        throw new IllegalArgumentException ("Bad index "+index);
    }

    /**
     * Copies only the pages read so far and does not wait for more.
     */
    public ListIterator<E> iterator () {
        Vector<E> list = new Vector<E>();
        for (List<E> pg : pages)
            list.addAll(pg);

        return list.listIterator();
    }

    public boolean nextPage (Collection<? super E> c) {
        return nextPage (c, true);
    }

    /**
     * Waits for the page after pageptr, moves pageptr onto it and copies it into c, clearing c
     * first when clear is true. Returns false once reading has ended with no further page, or when
     * the wait is interrupted.
     */
    public boolean nextPage (Collection<? super E> c, boolean clear) {
        lock.lock();
        try {
            while (!done && pageptr + 1 >= pages.size())
                locksig.await();

            if (pageptr + 1 >= pages.size()) {
                return false;
            }
            else {
                ++pageptr;
                // reset
                if (c != null) {
                    if (clear)
                        c.clear();
                    c.addAll(pages.get(pageptr));
                }
                return true;
            }
        }
        catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Stream interrupted", ex);
        }
        finally {
            lock.unlock();
        }
        return false;
    }

    public boolean prevPage (Collection<? super E> c) {
        return prevPage (c, true);
    }

    /**
     * Copies the page at pageptr, then steps back one. After nextPage has handed out pages 0 and
     * 1, two prevPage calls return pages 1 then 0, and a third returns false.
     */
    public boolean prevPage (Collection<? super E> c, boolean clear) {
        lock.lock();
        try {
            while (!done && pageptr >= pages.size())
                locksig.await();

            if (pageptr < 0) {
                return false;
            }
            else {
                if (c != null) {
                    if (clear)
                        c.clear();
                    c.addAll(pages.get(pageptr));
                }
                --pageptr;
                return true;
            }
        }
        catch (InterruptedException ex) {
            logger.log(Level.WARNING, "Stream interrupted", ex);
        }
        finally {
            lock.unlock();
        }
        
        return false;
    }

    public void run () {
        pageptr = -1;
        size = 0;
        done = false;
        pages.clear();

        lock.lock();
        try {
            List<E> page = new ArrayList<E>(pageSize);
            try {
                ObjectInputStream ois =
                    new ObjectInputStream (is);
                for (;;) {
                    E data;
                    // The lock is released around the blocking read so readers can check state and
                    // wait meanwhile, and it is retaken before the page is changed.
                    lock.unlock();
                    try {
                        data = (E)ois.readObject();
                    }
                    finally {
                        lock.lock();
                    }
                    page.add(data);
                    ++size;
                    if (page.size() >= pageSize) {
                        pages.add(page);
                        // The old value is the index of the page's first element and the new value
                        // is the page; EntityStreamList relies on this.
                        props.firePropertyChange
                            ("NewPage", size - page.size(), page);
                        page = new ArrayList<E>();
                        locksig.signalAll();
                    }
                }
            }
            catch (EOFException ex) {
                // Running into the end of the stream is the normal way out of the loop.
                try {
                    is.close();
                }
                catch (IOException x) {
                    logger.log(Level.SEVERE, "Failed to close stream", x);
                }
            }
            catch (Exception ex) {
                // Any other failure also ends reading, and the elements read before it are kept.
                logger.log(Level.SEVERE, "Unknown exception", ex);
                try {
                    is.close();
                }
                catch (IOException x) {
                    logger.log(Level.SEVERE, "Failed to close stream", x);
                }
            }

            // Set before the last partial page is published so that readers woken below see the
            // final state.
            done = true;
            if (!page.isEmpty()) {
                pages.add(page);
                props.firePropertyChange
                    ("NewPage", size - page.size(), page);
            }

            props.firePropertyChange("StreamComplete", null, done);
            locksig.signalAll();
        }
        finally {
            lock.unlock();
            // The executor takes no further tasks after this.
            service.shutdown();
        }
    }
}
