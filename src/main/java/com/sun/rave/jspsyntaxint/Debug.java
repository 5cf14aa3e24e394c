/*
 * Both methods fetch the ErrorManager instance named after the given class's full name; one asks
 * whether it logs informational messages and the other logs one there.
 */
package com.sun.rave.jspsyntaxint;

import org.openide.ErrorManager;

/**
 * The debug trace of this module, kept per class through ErrorManager. It is on for a class when
 * its name is loggable at informational level, which a java.util.logging level of FINE gives.
 */
final class Debug {
    public static boolean isLoggable(Class c) {
        return ErrorManager.getDefault().getInstance(c.getName()).isLoggable(ErrorManager.INFORMATIONAL);
    }
    
    public static void log(Class c, String message) {
        ErrorManager.getDefault().getInstance(c.getName()).log(ErrorManager.INFORMATIONAL, message);
    }
}
