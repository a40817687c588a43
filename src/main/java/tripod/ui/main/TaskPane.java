/*
 * Shows one AbstractTask in a titled panel: the task name in the title, a flag icon at the right
 * for running, finished or failed, and a read-only text area holding the stack trace of any
 * exception. setTask moves the property-change listener from the previous task to the new one, so
 * each property change of the current task runs checkStatus again.
 */
package tripod.ui.main;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.logging.Logger;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import org.jdesktop.swingx.JXTitledPanel;

import tripod.ui.util.UIUtil;

public class TaskPane extends JXTitledPanel 
    implements PropertyChangeListener {
    private static final Logger logger = Logger.getLogger
        (TaskPane.class.getName());
    
    static final Font TITLE_FONT = UIManager.getFont
        ("Label.font").deriveFont(Font.BOLD, 18f);
    static final Icon ERR_ICON =
        IconFactory.getInstance().getIcon("Icon.flag");
    static final Icon OK_ICON =
        IconFactory.getInstance().getIcon("Icon.flag_green");
    static final Icon RUN_ICON =
        IconFactory.getInstance().getIcon("Icon.flag_yellow");
    
    JTextArea area;
    JLabel status = new JLabel ();
    AbstractTask task;
    
    public TaskPane () {
        setBorder(null);
        setTitleFont(TITLE_FONT);

        Box box = Box.createHorizontalBox();
        box.add(status);
        box.add(Box.createHorizontalStrut(10));
        setRightDecoration(box);

        JPanel content = new JPanel (new BorderLayout ());
        area = new JTextArea ();
        area.setBackground(Color.white);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        content.add(UIUtil.iTunesScrollPane(area, false, false));
        
        setContentContainer(content);
    }

    /**
     * The task must be non-null, because its name is read for the title. The text area is cleared
     * before the new task's state is shown.
     */
    public void setTask (AbstractTask task) {
        if (this.task != null)
            this.task.removePropertyChangeListener(this);
        
        area.setText(null);
        setTitle("Task: "+task.getName());
        task.addPropertyChangeListener(this);
        this.task = task;
        checkStatus ();
    }

    /**
     * Any exception's stack trace is printed into a byte buffer and then read back into the area,
     * replacing its text. A finished or canceled task shows the red flag if it has an exception
     * and the green flag otherwise; any other state shows the yellow flag.
     */
    void checkStatus () {
        Throwable t = task.getException();
        if (t != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream ();
                t.printStackTrace(new PrintStream (out));
                area.read(new InputStreamReader
                          (new ByteArrayInputStream (out.toByteArray())), 
                          null);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        if (task.isDone() || task.isCanceled()) {
            status.setIcon(task.getException() != null ? ERR_ICON : OK_ICON);
        }
        else {
            status.setIcon(RUN_ICON);
        }        
    }
    
    public void propertyChange(PropertyChangeEvent e) {
        checkStatus ();
    }
}
