/*
 * Represents one web module to the JSP parser, built from a single document base folder. Package
 * roots and libraries are looked up afresh from that folder on every call. Any change to the
 * repository's filesystems is reported to the parser's listeners as a "libraries" change. The
 * module listens through a weak wrapper, so the repository does not keep it alive.
 */
package com.sun.rave.jspsyntaxint;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;

import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.openide.ErrorManager;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.Repository;
import org.openide.filesystems.RepositoryEvent;
import org.openide.filesystems.RepositoryListener;
import org.openide.filesystems.RepositoryReorderedEvent;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.text.CloneableEditorSupport;
import org.openide.util.WeakListeners;

class WebModuleImpl extends JspParserAPI.WebModule implements RepositoryListener {
    private final FileObject documentBase;
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    
    public WebModuleImpl(final FileObject docBase) {
        this.documentBase = docBase;
        Repository rep = Repository.getDefault();
        // Registering in the constructor means every instance listens from creation; the weak
        // wrapper lets the module be collected once the cache drops it.
        rep.addRepositoryListener(WeakListeners.create(RepositoryListener.class, this, rep));
    }
    
    public FileObject getDocumentBase() {
        return documentBase;
    }
    
    /**
     * Returns the editor's current content as a stream. That content may include unsaved edits.
     * The result is null when the file has no data object or its editor support is not a
     * CloneableEditorSupport. Failures are logged at informational level rather than thrown.
     */
    public InputStream getEditorInputStream(final FileObject fo) {
        InputStream result = null;
        EditorCookie ec = null;
        
        try {
            ec = DataObject.find(fo).getCookie(EditorCookie.class);
        }
        catch (DataObjectNotFoundException e) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, e);
        }
        
        if (ec != null && ec instanceof CloneableEditorSupport) {
            try {
                result = ((CloneableEditorSupport)ec).getInputStream();
            }
            catch (IOException e) {
                ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, e);
            }
        }
        return result;
    }
    
    private void fireLibraries() {
        firePropertyChange("libraries");
    }
    
    private void firePackageRoots() {
        firePropertyChange("package_roots");
    }
    
    private void firePropertyChange(String propertyName) {
        // Old and new values are both null. PropertyChangeSupport only suppresses events when the
        // two values are equal and non-null, so every call reaches the listeners.
        pcs.firePropertyChange(propertyName, null, null);
    }
    
    public FileObject[] getPackageRoots() {
        return Utils.getPackageRoots(documentBase);
    }
    
    public FileObject[] getLibraries() {
        return Utils.getLibraries(documentBase);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }
    
    // RepositoryListener methods
    public void fileSystemRemoved(RepositoryEvent ev) {
        // Adding, removing or reordering filesystems all fire the same "libraries" event.
        // Listeners then fetch the libraries again from the document base.
        fireLibraries();
    }
    
    public void fileSystemPoolReordered(RepositoryReorderedEvent ev) {
        fireLibraries();
    }    
    
    public void fileSystemAdded(RepositoryEvent ev) {
        fireLibraries();
    }
}
