/*
 * Lets a test thread drive Swing: edt runs code on the event thread and hands back its result or
 * exception, and waitFor polls a condition there until it holds or TIMEOUT passes. findAll walks a
 * component tree depth first, menu items included, and waitFind joins the two, searching every
 * showing window on each poll. click is posted with invokeLater so the test thread is not blocked
 * while a modal dialog it opens is up.
 */
package testutil;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.SwingUtilities;

/**
 * Drives Swing windows from a test thread: runs code on the event thread, waits for a state,
 * finds components in the windows that are showing.
 */
public final class Gui {
    /**
     * Milliseconds, so waitFor gives up after one minute.
     */
    public static final long TIMEOUT = 60000;

    private Gui () {}

    public static <T> T edt (Callable<T> c) throws Exception {
        // On the event thread the callable runs directly, since invokeAndWait called from that
        // thread throws an Error instead of running it.
        if (SwingUtilities.isEventDispatchThread())
            return c.call();
        AtomicReference<T> value = new AtomicReference<T>();
        AtomicReference<Exception> error = new AtomicReference<Exception>();
        // Exceptions are caught inside the runnable and rethrown on the calling thread, so the
        // test sees the callable's own exception rather than one wrapped by invokeAndWait.
        SwingUtilities.invokeAndWait(() -> {
                try {
                    value.set(c.call());
                }
                catch (Exception ex) {
                    error.set(ex);
                }
            });
        if (error.get() != null)
            throw error.get();
        return value.get();
    }

    public static void edt (Runnable r) throws Exception {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeAndWait(r);
    }

    /**
     * Clicks later on the event thread, as a click that may open a modal dialog must be.
     */
    public static void click (AbstractButton b) {
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    /**
     * Waits until the condition, checked on the event thread, holds.
     */
    public static void waitFor (String what, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (System.currentTimeMillis() < end) {
            Boolean ok = edt (cond);
            // A null result counts as not yet; each miss sleeps 200 ms, so there are at most about
            // 300 polls.
            if (ok != null && ok)
                return;
            Thread.sleep(200);
        }
        fail ("Timed out waiting for "+what);
    }

    public static <T extends Component> List<T> findAll
        (Container root, Class<T> cls, Predicate<T> p) {
        List<T> found = new ArrayList<T>();
        if (cls.isInstance(root) && p.test(cls.cast(root)))
            found.add(cls.cast(root));
        // A JMenu keeps its items in its popup, not among its own components, so getMenuComponents
        // is needed to reach menu items.
        Component[] children = root instanceof JMenu
            ? ((JMenu)root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            // A child container tests itself at the top of the recursive call, so it is not tested
            // twice here.
            if (c instanceof Container)
                found.addAll(findAll ((Container)c, cls, p));
            else if (cls.isInstance(c) && p.test(cls.cast(c)))
                found.add(cls.cast(c));
        }
        return found;
    }

    public static <T extends Component> T find (Container root, Class<T> cls, Predicate<T> p) {
        List<T> found = findAll (root, cls, p);
        // The first match in depth-first order, a parent before its children, or null.
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Waits for a showing component of the class that passes the test, in any window.
     */
    public static <T extends Component> T waitFind (Class<T> cls, Predicate<T> p)
        throws Exception {
        AtomicReference<T> found = new AtomicReference<T>();
        waitFor ("a "+cls.getSimpleName(), () -> {
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        for (T c : findAll (w, cls, p)) {
                            // Only a match that is itself showing counts, not merely one inside a
                            // showing window.
                            if (c.isShowing()) {
                                found.set(c);
                                return true;
                            }
                        }
                    }
                }
                return false;
            });
        return found.get();
    }

    public static AbstractButton button (Container root, String text) {
        // Comparing with text.equals lets buttons without text be skipped, but text itself must
        // not be null.
        return find (root, AbstractButton.class, b -> text.equals(b.getText()));
    }

    public static AbstractButton buttonWithTip (Container root, String tip) {
        return find (root, AbstractButton.class, b -> tip.equals(b.getToolTipText()));
    }
}
