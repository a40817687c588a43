/*
 * Exposes an EntityStreamPager as a Glazed Lists event list. get and size are delegated to the
 * pager, and each "NewPage" event the pager fires becomes a batch of insert events at the end of
 * the list.
 */
package tripod.core;

import ca.odell.glazedlists.AbstractEventList;
import ca.odell.glazedlists.util.concurrent.LockFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.InputStream;
import java.util.List;

public class EntityStreamList<E extends Entity>
    extends AbstractEventList<E>
    implements PropertyChangeListener {

    private EntityStreamPager<E> pager;

    public EntityStreamList (InputStream is) {
        // AbstractEventList needs this lock; it is created before the pager starts.
        readWriteLock = LockFactory.DEFAULT.createReadWriteLock();
        pager = new EntityStreamPager<E>(is);
        pager.addPropertyChangeListener 
            ("NewPage", this);
        pager.start();
    }

    public E get (int index) {
        return pager.getElement(index);
    }

    public int size () {
        return pager.getSize();
    }

    public void dispose () {}
    
    /**
     * Runs on the pager's reading thread. The old value is the index of the page's first element,
     * so elements go in at consecutive positions from there; e.g. a second full page of 1000
     * starts at index 1000.
     */
    public void propertyChange (PropertyChangeEvent e) {
        List<E> page = (List<E>)e.getNewValue();
        updates.beginEvent();
        int size = (Integer)e.getOldValue();
        for (E x : page) {
            updates.elementInserted(size++, x);
        }
        updates.commitEvent();
    }
}
