// Stand-in for the Java Web Start (JNLP) API, which JDK 17 lacks. lookup hands out the file
// services, which ask the user for a file with a JFileChooser, and FileContents over that file.
// Only the members the project calls.
package javax.jnlp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public final class ServiceManager {
    private ServiceManager () {}

    public static Object lookup (String name) {
        if ("javax.jnlp.FileOpenService".equals(name))
            return (FileOpenService)(path, ext) -> {
                JFileChooser chooser = chooser (path, ext);
                return chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION
                    ? new Contents (chooser.getSelectedFile()) : null;
            };
        if ("javax.jnlp.FileSaveService".equals(name))
            return (FileSaveService)(path, ext, stream, file) -> {
                JFileChooser chooser = chooser (path, ext);
                if (file != null)
                    chooser.setSelectedFile(new File (file));
                if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
                    return null;
                Contents contents = new Contents (chooser.getSelectedFile());
                try (OutputStream os = contents.getOutputStream(true)) {
                    stream.transferTo(os);
                }
                return contents;
            };
        throw new IllegalArgumentException ("No such service: "+name);
    }

    static JFileChooser chooser (String path, String[] ext) {
        JFileChooser chooser = new JFileChooser (path);
        if (ext != null)
            chooser.setFileFilter(new FileNameExtensionFilter
                                  (String.join(", ", ext), ext));
        return chooser;
    }

    /**
     * A file on the desktop. Its maximum length is its length until one is set; nothing beyond
     * the desktop's own limits is enforced.
     */
    static class Contents implements FileContents {
        final File file;
        long max = -1;

        Contents (File file) { this.file = file; }
        public String getName () { return file.getName(); }
        public boolean canRead () { return file.canRead(); }
        public boolean canWrite () {
            return file.exists() ? file.canWrite() : file.getAbsoluteFile().getParentFile().canWrite();
        }
        public InputStream getInputStream () throws IOException {
            return new FileInputStream (file);
        }
        public OutputStream getOutputStream (boolean overwrite) throws IOException {
            return new FileOutputStream (file, !overwrite);
        }
        public long getMaxLength () { return max < 0 ? file.length() : max; }
        public long setMaxLength (long max) { return this.max = max; }
    }
}
