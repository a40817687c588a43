// Stand-in for the licence check of the commercial JIDE component suite (jide-oss has no such
// class). The jide-oss components this project uses need no licence, so every key is refused.
package com.jidesoft.utils;

import java.util.logging.Logger;

public class Lm {
    private static final Logger logger = Logger.getLogger(Lm.class.getName());

    private Lm () {}

    /**
     * Records no licence: the key is refused and a warning is logged.
     */
    public static void verifyLicense (String company, String project, String key) {
        logger.warning("Licence key for \""+company+"\"/\""+project
                       +"\" refused; no licence is recorded");
    }
}
