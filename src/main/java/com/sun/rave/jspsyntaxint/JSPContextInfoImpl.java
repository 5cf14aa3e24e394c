/*
 * Provides JSP editor support with per-file coloring data, parse results, web modules, taglib
 * maps, class loaders and icons, each cached in weak-keyed maps so entries can go once their file,
 * root or document is no longer referenced elsewhere. A parse-result request first attaches a
 * shared listener to the document, and that listener flags the document dirty on every edit. The
 * next request sees the flag, clears it and reparses the file on a RequestProcessor thread while
 * the caller waits. The parse stores its result in the cache and pushes the page's taglibs,
 * prefixes and EL setting into the file's coloring data.
 */
package com.sun.rave.jspsyntaxint;

import java.awt.Image;
import java.beans.BeanInfo;
import java.io.IOException;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.netbeans.modules.web.core.syntax.spi.JSPColoringData;
import org.netbeans.modules.web.core.syntax.spi.JspContextInfo;
import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.netbeans.modules.web.jsps.parserapi.JspParserFactory;
import org.netbeans.modules.web.jsps.parserapi.PageInfo;
import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;
import org.openide.util.WeakSet;

/**
 * A JspContextInfo implementation that caches web modules, coloring data and parse results per file.
 */
public class JSPContextInfoImpl extends JspContextInfo {
    /**
     * Read once when the class loads, so changing the log level later has no effect on this class.
     */
    private static final boolean DEBUG = Debug.isLoggable(JSPContextInfoImpl.class);
    
    /**
     * One web module per document base, shared by every file found under that base.
     */
    private final Map root2webModule = new WeakHashMap(5);
    private final Map fo2coloringData = new WeakHashMap(20);
    /**
     * Holds the latest result per file, whether or not that parse succeeded; each reparse replaces
     * it.
     */
    private final Map fo2parseResult = new WeakHashMap(20);
    /**
     * Documents edited since their last parse request; the listener adds to this set and
     * getParseResult removes from it.
     */
    private final Set dirtyDocs = new WeakSet(20);
    /**
     * Documents that already carry the listener, so each document gets it at most once.
     */
    private final Set observedDocuments = new WeakSet(20);
    private final DocumentListener documentListener = new DocumentListenerImpl();
    
    public JSPContextInfoImpl() {
    }
    
    /**
     * The document is not consulted; coloring data is kept per file only, and a null file yields
     * null.
     */
    public JSPColoringData getJSPColoringData(Document doc, FileObject fo) {
        if (fo == null) {
            return null;
        }
        
        return getJSPColoringData(fo);
    }
    
    /**
     * The listener is attached before the lookup, so edits made after this call make the following
     * request reparse.
     */
    public JspParserAPI.ParseResult getCachedParseResult(Document doc, FileObject fo, boolean successfulOnly, boolean preferCurrent) {
        setObservedDocument(doc);
        return getParseResult(doc, fo, successfulOnly, preferCurrent);
    }
    
    public JspParserAPI.JspOpenInfo getCachedOpenInfo(Document doc, FileObject fo, boolean preferCurrent) {
        // The web module comes from the root cache, so files under one document base share a
        // single module instance.
        return JspParserFactory.getJspParser().getJspOpenInfo(fo, getWebModuleForFile(fo), false);
    }
    
    public URLClassLoader getModuleClassLoader(Document doc, FileObject fo) {        
        return JspParserFactory.getJspParser().getModuleClassLoader(getWebModuleForFile(fo));
    }
    
    public FileObject guessWebModuleRoot(Document doc, FileObject fo) {
        return Utils.findDocumentBase(fo);
    }
    
    /**
     * An I/O failure while building the map is logged at informational level, and the caller gets
     * null instead of an exception.
     */
    public Map getTaglibMap(Document doc, FileObject fo) {
        try {
            JspParserAPI parser = JspParserFactory.getJspParser();
            return parser.getTaglibMap(getWebModuleForFile(fo));
        } catch(IOException ioe) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, ioe);
            return null;
        }
    }
    
    public Image getIcon(final Document doc, final FileObject fo) {
        try {
            // The icon is the 16x16 color icon of the file's node; if no data object exists for
            // the file, the failure is logged and null is returned.
            return DataObject.find(fo).getNodeDelegate().getIcon(BeanInfo.ICON_COLOR_16x16);
        } catch (DataObjectNotFoundException dnfe) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, dnfe);
            return null;
        }
    }
    
    private JSPColoringData getJSPColoringData(final FileObject fo) {
        JSPColoringData jcd;
        
        // The lookup and the insert each hold the lock, but construction happens outside it.
        synchronized(fo2coloringData) {
            jcd = (JSPColoringData)fo2coloringData.get(fo);
        }
        
        if (jcd != null) {
            return jcd;
        }
        
        jcd = new JSPColoringData(fo);
        
        // The map is checked again because another thread may have stored an entry during
        // construction; that entry wins and the new one is dropped, so all callers share one
        // instance per file.
        synchronized(fo2coloringData) {
            JSPColoringData d = (JSPColoringData)fo2coloringData.get(fo);
            
            if (d != null) {
                return d;
            }
            fo2coloringData.put(fo, jcd);
            
            return jcd;
        }
    }
    
    private JspParserAPI.WebModule getWebModuleForFile(final FileObject fo) {
        final FileObject root = Utils.findDocumentBase(fo);
        
        if (root == null) {
            return null;
        }
        
        JspParserAPI.WebModule webModule;
        
        synchronized(root2webModule) {
            webModule = (JspParserAPI.WebModule)root2webModule.get(root);
        }
        
        if (webModule != null) {
            return webModule;
        }
        
        // Built outside the lock; if two threads race, the second one to reach the lock gets the
        // first thread's module, and its own instance is dropped.
        webModule = new WebModuleImpl(root);
        
        synchronized(root2webModule) {
            JspParserAPI.WebModule wm = (JspParserAPI.WebModule)root2webModule.get(root);
            
            if (wm != null) {
                return wm;
            }
            root2webModule.put(root, webModule);
            
            return webModule;
        }
    }
    
    private JspParserAPI.ParseResult getParseResult(Document doc, FileObject fo, boolean successfulOnly, boolean preferredCurrent) {
        if (DEBUG) {
            debugLog("");
            debugLog("Requesting to parse");
            debugLog("\tfo=" + fo);
            debugLog("\tsuccessfulOnly=" + successfulOnly);
            debugLog("\tpreferredCurrent=" + preferredCurrent);
        }
        
        // A parse happens when the caller asks for a fresh result, when the document was edited
        // since the last request, or when the file has no cached result yet; otherwise the cached
        // result is returned as it is.
        if (preferredCurrent || isDocumentDirty(doc) || getParseResultFromCache(fo) == null) {
            // The dirty flag is cleared before the parse starts, so an edit made while parsing runs
            // marks the document dirty again and the next request reparses.
            removeDirtyDocument(doc);
            parseFile(fo);
        }
        JspParserAPI.ParseResult result = getParseResultFromCache(fo);
        
        // With successfulOnly set, both a missing result and a failed parse yield null, so a
        // caller never sees a failed parse in this mode.
        if (successfulOnly) {
            if (result != null && result.isParsingSuccess()) {
                return result;
            }
            return null;
        }
        return result;
    }
    
    private void parseFile(final FileObject fo) {
        RequestProcessor.Task task = createParseTask(fo);
        long time = 0l;
        
        if (DEBUG) {
            debugLog("");
            debugLog("Parsing fo=" + fo + " in " + Thread.currentThread());
            time = System.currentTimeMillis();
        }
        // Blocks the calling thread until the posted task has run, so the cache read that follows
        // sees the new result.
        task.waitFinished();
        
        if (DEBUG) {
            debugLog("parsing took " + (System.currentTimeMillis() - time)  + " ms");
        }
    }
    
    private RequestProcessor.Task createParseTask(final FileObject fo) {
        // Posted to the shared default processor with no delay.
        return RequestProcessor.getDefault().post(new ParsingRunnable(fo), 0, 9);
    }
    
    private JspParserAPI.ParseResult getParseResultFromCache(FileObject fo) {
        JspParserAPI.ParseResult result;
        synchronized(fo2parseResult) {
            result = (JspParserAPI.ParseResult)fo2parseResult.get(fo);
        }
        return result;
    }
    
    private void putParseResultIntoCache(FileObject fo, JspParserAPI.ParseResult result) {
        synchronized(fo2parseResult) {
            // Removing first means the stored entry is replaced outright rather than updated in
            // place.
            fo2parseResult.remove(fo);
            fo2parseResult.put(fo, result);
        }
    }
    
    private boolean isDocumentDirty(Document doc) {
        synchronized(dirtyDocs) {
            return dirtyDocs.contains(doc);
        }
    }
    
    private void addDirtyDocument(Document doc) {
        synchronized(dirtyDocs) {
            if (!dirtyDocs.contains(doc)) {
                dirtyDocs.add(doc);
            }
        }
    }
    
    private void removeDirtyDocument(Document doc) {
        synchronized(dirtyDocs) {
            dirtyDocs.remove(doc);
        }
    }
    
    private void setObservedDocument(final Document doc) {
        synchronized(observedDocuments) {
            if (observedDocuments.contains(doc)) {
                return;
            }
            observedDocuments.add(doc);
        }
        
        // The weak wrapper keeps the document from holding the listener strongly.
        doc.addDocumentListener(WeakListeners.document(documentListener, doc));
    }
    
    private static void debugLog(String debugMessage) {
        Debug.log(JSPContextInfoImpl.class, debugMessage);        
    }    
    
    private final class DocumentListenerImpl implements DocumentListener {
        public DocumentListenerImpl() {
        }
        
        public void removeUpdate(DocumentEvent evt) {
            documentChanged(evt.getDocument());
        }
        
        public void insertUpdate(DocumentEvent evt) {
            documentChanged(evt.getDocument());
        }
        
        public void changedUpdate(DocumentEvent evt) {
            documentChanged(evt.getDocument());
        }
        
        /**
         * Every insert, remove and attribute change is handled the same way: the document is only
         * flagged, and no parse starts until the next request.
         */
        private void documentChanged(Document doc) {
            addDirtyDocument(doc);
        }
    }
    
    private class ParsingRunnable implements Runnable {
        private final FileObject fo;
        
        public ParsingRunnable(final FileObject fo) {
            this.fo = fo;
        }
        
        public void run() {
            JspParserAPI parser = JspParserFactory.getJspParser();
            // Runs on the RequestProcessor thread while parseFile waits; the result is cached
            // before the coloring data is updated.
            JspParserAPI.ParseResult result = parser.analyzePage(fo, getWebModuleForFile(fo), 1);
            putParseResultIntoCache(fo, result);
            PageInfo pageInfo = result.getPageInfo();
            // The XML-style approximate mapper is used when the page declared any XML prefixes;
            // otherwise the JSP taglib prefix mapper is used.
            Map prefixMapper = pageInfo.getXMLPrefixMapper().size() > 0 ? pageInfo.getApproxXmlPrefixMapper() : pageInfo.getJspPrefixMapper();
            getJSPColoringData(fo).applyParsedData(pageInfo.getTagLibraries(), prefixMapper, pageInfo.isELIgnored(), result.isParsingSuccess());
        }
    }
}
