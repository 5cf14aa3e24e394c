/*
 * Stand-in for the NetBeans JSP parser module: what the JSP editor and its context ask of the JSP
 * parser, and the web module that the parser reads a page's surroundings from.
 */
package org.netbeans.modules.web.jsps.parserapi;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.Map;

import org.openide.filesystems.FileObject;

public interface JspParserAPI {
    ParseResult analyzePage(FileObject jspFile, WebModule wm, int errorReportingMode);
    
    JspOpenInfo getJspOpenInfo(FileObject jspFile, WebModule wm, boolean useEditor);
    
    URLClassLoader getModuleClassLoader(WebModule wm);
    
    /**
     * Maps each tag library uri of the web module to the location of its TLD.
     */
    Map getTaglibMap(WebModule wm) throws IOException;
    
    /**
     * The page info is there even when the parse failed.
     */
    final class ParseResult {
        private final PageInfo pageInfo;
        private final boolean parsingSuccess;
        
        public ParseResult(PageInfo pageInfo, boolean parsingSuccess) {
            this.pageInfo = pageInfo;
            this.parsingSuccess = parsingSuccess;
        }
        
        public PageInfo getPageInfo() {
            return pageInfo;
        }
        
        public boolean isParsingSuccess() {
            return parsingSuccess;
        }
    }
    
    final class JspOpenInfo {
        private final boolean xmlSyntax;
        private final String encoding;
        
        public JspOpenInfo(boolean xmlSyntax, String encoding) {
            this.xmlSyntax = xmlSyntax;
            this.encoding = encoding;
        }
        
        public boolean isXmlSyntax() {
            return xmlSyntax;
        }
        
        public String getEncoding() {
            return encoding;
        }
    }
    
    /**
     * A web module fires a property change when its package roots or libraries change.
     */
    abstract class WebModule {
        public WebModule() {
        }
        
        public abstract FileObject getDocumentBase();
        
        /**
         * The unsaved editor contents of fo, or null when it has none.
         */
        public abstract InputStream getEditorInputStream(FileObject fo);
        
        public abstract FileObject[] getPackageRoots();
        
        public abstract FileObject[] getLibraries();
        
        public abstract void addPropertyChangeListener(PropertyChangeListener l);
        
        public abstract void removePropertyChangeListener(PropertyChangeListener l);
    }
}
