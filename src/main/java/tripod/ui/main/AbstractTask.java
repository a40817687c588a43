package tripod.ui.main;

import com.explodingpixels.macwidgets.SourceListItem;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.jdesktop.swingworker.SwingWorker;

/**
 * A background job shown as an item of the "Tasks" category. start() runs doWork off the event
 * thread; the item is busy while it runs. Every change of state ("state") and of the message
 * ("message") is a property change of the item.
 */
public abstract class AbstractTask extends SourceListItem {
    private static final Logger logger = 
        Logger.getLogger(AbstractTask.class.getName());

    private final String name;
    private volatile String message;
    private volatile Throwable exception;
    private volatile boolean stopped;
    private boolean removeOnSuccess;
    private SwingWorker<Void, Void> worker;

    public AbstractTask (String name) {
        super (name);
        this.name = name;
    }

    /**
     * The job itself; runs on a worker thread.
     */
    protected abstract void doWork () throws Exception;

    public synchronized void start () {
        if (worker != null)
            throw new IllegalStateException ("Task \""+name+"\" already started");

        worker = new SwingWorker<Void, Void>() {
            protected Void doInBackground () throws Exception {
                doWork ();
                return null;
            }
            protected void done () {
                try {
                    get ();
                }
                catch (java.util.concurrent.CancellationException ex) {
                }
                catch (Exception ex) {
                    exception = ex.getCause() != null ? ex.getCause() : ex;
                    logger.log(Level.SEVERE, "Task \""+name+"\" failed", 
                               exception);
                }
                setBusy (false);
                stopped = true;
                AbstractTask.this.firePropertyChange
                    ("state", SwingWorker.StateValue.STARTED, SwingWorker.StateValue.DONE);
            }
        };
        setBusy (true);
        worker.execute();
        firePropertyChange ("state", SwingWorker.StateValue.PENDING,
                            SwingWorker.StateValue.STARTED);
    }

    public boolean cancel () {
        return worker != null && worker.cancel(true);
    }

    public String getName () { return name; }

    /**
     * A progress message; may be set from the worker thread.
     */
    public void setMessage (final String message) {
        final String old = this.message;
        this.message = message;
        SwingUtilities.invokeLater(new Runnable () {
                public void run () {
                    setText (message != null ? name+": "+message : name);
                    firePropertyChange ("message", old, message);
                }
            });
    }
    public String getMessage () { return message; }

    public Throwable getException () { return exception; }

    /**
     * Removed from the task list when it ends without an exception.
     */
    public void setRemoveOnSuccess (boolean removeOnSuccess) {
        this.removeOnSuccess = removeOnSuccess;
    }
    public boolean getRemoveOnSuccess () { return removeOnSuccess; }

    public boolean isDone () { return worker != null && worker.isDone(); }
    public boolean isCanceled () { 
        return worker != null && worker.isCancelled(); 
    }

    /**
     * True once the task has ended (done or canceled) and its listeners were told.
     */
    public boolean stopped () { return stopped; }

}
