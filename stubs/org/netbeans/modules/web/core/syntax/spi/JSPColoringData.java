/*
 * Stand-in for the NetBeans JSP editor support module: the data that the JSP editor colors a file
 * by, as the last parse of that file left it.
 */
package org.netbeans.modules.web.core.syntax.spi;

import java.util.Collections;
import java.util.Map;

import org.openide.filesystems.FileObject;

public class JSPColoringData {
    private Map tagLibraries = Collections.EMPTY_MAP;
    private Map prefixMapper = Collections.EMPTY_MAP;
    private boolean elIgnored;
    
    public JSPColoringData(FileObject fo) {
    }
    
    /**
     * The parseSuccessful argument is ignored here, while the NetBeans class reports the parse
     * outcome to its property change listeners.
     */
    public synchronized void applyParsedData(Map tagLibraries, Map prefixMapper, boolean isELIgnored, boolean parseSuccessful) {
        this.tagLibraries = tagLibraries;
        this.prefixMapper = prefixMapper;
        this.elIgnored = isELIgnored;
    }
    
    public synchronized boolean isELIgnored() {
        return elIgnored;
    }
    
    /**
     * True when the prefix maps to a uri whose tag library is known.
     */
    public synchronized boolean isTagLibRegistered(String prefix) {
        Object uri = prefixMapper.get(prefix);
        return uri != null && tagLibraries.containsKey(uri);
    }
}
