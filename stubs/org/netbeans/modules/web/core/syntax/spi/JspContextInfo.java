/*
 * Stand-in for the NetBeans JSP editor support module: the context that the JSP editor asks of the
 * module found in Lookup.getDefault().
 */
package org.netbeans.modules.web.core.syntax.spi;

import java.awt.Image;
import java.net.URLClassLoader;
import java.util.Map;

import javax.swing.text.Document;

import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.openide.filesystems.FileObject;

public abstract class JspContextInfo {
    public JspContextInfo() {
    }
    
    public abstract JSPColoringData getJSPColoringData(Document doc, FileObject fo);
    
    public abstract JspParserAPI.ParseResult getCachedParseResult(Document doc, FileObject fo, boolean successfulOnly, boolean preferCurrent);
    
    public abstract JspParserAPI.JspOpenInfo getCachedOpenInfo(Document doc, FileObject fo, boolean preferCurrent);
    
    public abstract URLClassLoader getModuleClassLoader(Document doc, FileObject fo);
    
    public abstract FileObject guessWebModuleRoot(Document doc, FileObject fo);
    
    public abstract Map getTaglibMap(Document doc, FileObject fo);
    
    public abstract Image getIcon(Document doc, FileObject fo);
}
