package gov.nih.ncgc.util;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Objects written with Java serialization and then in Base64 text.
 */
public class Base64 {
    private static final Logger logger = 
        Logger.getLogger(Base64.class.getName());

    private Base64 () {}

    /**
     * The object held by the Base64 text, or null when the text doesn't hold one.
     */
    public static Object decodeToObject (String text) {
        try (ObjectInputStream ois = new ObjectInputStream 
             (new ByteArrayInputStream (java.util.Base64.getMimeDecoder().decode(text)))) {
            return ois.readObject();
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Can't decode object", ex);
            return null;
        }
    }
}
