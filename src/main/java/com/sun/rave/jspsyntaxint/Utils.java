/*
 * Locates a web module's document base by walking up the folder tree. It falls back to the
 * filesystem root when no base is found. It also gives the source and library folders that sit
 * directly under that base.
 */
package com.sun.rave.jspsyntaxint;

import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileStateInvalidException;

abstract class Utils {
    private static final boolean DEBUG = Debug.isLoggable(Utils.class);
    
    private Utils() {}
    
    /**
     * Checking starts at the file's parent. Example: for /p/web/pages/a.jsp, pages is tested
     * first, then web, and web is returned if it holds a child named WEB-INF. If no ancestor
     * matches, the filesystem root is returned.
     */
    public static FileObject findDocumentBase(final FileObject fo) {
        if (DEBUG) {
            debugLog("");
            debugLog("Finding web module document base for file = " + fo);
        }
        FileObject f = fo;
        FileObject parent;
        
        while((parent = f.getParent()) != null) {
            if (findChildOfName("WEB-INF", parent) != null) {
                if (DEBUG) {
                    debugLog("\tfound document base = " + parent);
                }
                return parent;
            }
            f = parent;
        }
        
        if (DEBUG) {
            debugLog("\tdocument base not foudn, using filesystem root");
        }
        return findFileSystemRoot(fo);
    }
    
    private static FileObject findFileSystemRoot(final FileObject fo) {
        try {
            return fo.getFileSystem().getRoot();
        } catch (FileStateInvalidException fsie) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, fsie);
        }
        
        // Reached only when the filesystem cannot be queried; the parent chain is followed to its
        // topmost folder instead.
        FileObject par;
        FileObject o = fo;
        
        while((par = o.getParent()) != null) {
            o = par;
        }
        return o;
    }
    
    /**
     * Yields either one element, the src child of the base, or an empty array, never null.
     */
    public static FileObject[] getPackageRoots(final FileObject documentBase) {
        FileObject src = findChildOfName("src", documentBase);
        
        if (src != null) {
            return new FileObject[] {src};
        }
        return new FileObject[0];
    }
    
    public static FileObject[] getLibraries(final FileObject documentBase) {
        FileObject lib = findChildOfName("lib", documentBase);
        
        if (lib != null) {
            return new FileObject[] {lib};
        }
        return new FileObject[0];
    }
    
    /**
     * getName in the FileObject API omits the extension, so a child such as WEB-INF.xml also
     * matches. The first match in child order wins.
     */
    private static FileObject findChildOfName(final String name, final FileObject parent) {
        FileObject[] children = parent.getChildren();
        
        for(int i = 0; i < children.length; i++) {
            FileObject child = children[i];
            
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }
    
    private static void debugLog(String debugMessage) {
        Debug.log(Utils.class, debugMessage);        
    }
}
