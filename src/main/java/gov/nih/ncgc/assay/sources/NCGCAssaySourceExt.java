/*
 * Configures the public NCGC assay source. The constructor gives it the name "NCGC-Public" and a
 * base web address, then installs a selection model deserialized from a bundled classpath
 * resource. A nested model subclass and the source itself both return the same Oracle thin-driver
 * JDBC URL from getDbURL. Run as a program, it builds a fresh nested model, calls getLatestUpdates
 * on it, and serializes the result to the file named as the first argument.
 */
package gov.nih.ncgc.assay.sources;

import gov.nih.ncgc.assay.AssaySelectionModel;
import gov.nih.ncgc.assay.AssaySelectionNode;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

public class NCGCAssaySourceExt extends NCGCAssaySource {
    private static final long serialVersionUID = 12242007L;

    static AssaySelectionModel createDefaultAssaySelectionModel () {
        return loadAssaySelectionModel ("/resources/default-assay-source-ncgc-ext.ser");
    }

    static class AssaySelectionModelNCGCExt extends AssaySelectionModelNCGC {
        private static final long serialVersionUID = 12242007L;
        
        public AssaySelectionModelNCGCExt () {
        }
        public AssaySelectionModelNCGCExt (AssaySelectionNode root) {
            super (root);
        }

        /**
         * Overrides the parent model's hook, so that database work done by the model itself uses
         * the same URL as getDbURL on the enclosing source.
         */
        protected String getDbURL () {
            return "jdbc:oracle:thin:username/password@pubdb.example:443:pubdb";
        }       
    }

    public String getDbURL () {
        return "jdbc:oracle:thin:username/password@pubdb.example:443:pubdb";
    }    

    public NCGCAssaySourceExt () {
        super ("NCGC-Public", "http://www.assaycenter.example");
        setSelectionModel (createDefaultAssaySelectionModel ());
    }
    
    public static void main (String[] argv) throws Exception {
        if (argv.length == 0) {
            System.err.println("usage: NCGCAssaySourceExt OUTFILE");
            System.exit(1);
        }

        // Uses the empty constructor rather than the bundled resource, so the file written
        // reflects only what getLatestUpdates fills in now.
        AssaySelectionModelNCGC model = new AssaySelectionModelNCGCExt ();
        System.out.println("getting latest assay updates...");
        model.getLatestUpdates();

        ObjectOutputStream oos =
            new ObjectOutputStream (new FileOutputStream (argv[0]));
        oos.writeObject(model);
        oos.close();
    }
}
