/*
 * Before each test a temporary folder is mounted as an IDE filesystem and a TLD for one uri is
 * written under web/WEB-INF/tlds. Pages are then written and opened in editor documents, and the
 * JspContextInfo found in Lookup is checked against them. The filesystem's inputStream override
 * runs a one-shot hook when a TLD is read, so a test can edit a document while a parse is under
 * way. The filesystem is removed from the Repository again after each test.
 */
package com.sun.rave.jspsyntaxint;

import static org.junit.Assert.*;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.modules.web.core.syntax.spi.JSPColoringData;
import org.netbeans.modules.web.core.syntax.spi.JspContextInfo;
import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

/**
 * Each job of the JspContextInfo that the IDE finds in Lookup, on a web folder mounted as the IDE
 * mounts one.
 */
public class JSPContextInfoImplTest {
    /**
     * The uri that the TLD written in mount declares, so a taglib directive naming it resolves.
     */
    private static final String URI = "http://example.com/demo";
    /**
     * The d prefix maps to URI and is used once; with the TLD mounted this page parses
     * successfully.
     */
    private static final String TAGLIB_PAGE = "<%@ taglib prefix=\"d\" uri=\"" + URI + "\" %>\n<d:hello/>";
    
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Taken from the default Lookup, so the tests reach whichever implementation is registered as
     * the service, not a class by name.
     */
    private final JspContextInfo info = Lookup.getDefault().lookup(JspContextInfo.class);
    /**
     * Set by a test to run once, at the next TLD read during a parse.
     */
    private Runnable onTldRead;
    private final LocalFileSystem fs = new LocalFileSystem() {
        @Override
        protected InputStream inputStream(String name) throws FileNotFoundException {
            Runnable hook = onTldRead;
            
            // Only a .tld read fires the hook, so reading the page never does. The field is nulled
            // before the hook runs, so later TLD reads in this parse or later ones do not repeat
            // the edit.
            if (hook != null && name.endsWith(".tld")) {
                onTldRead = null;
                hook.run();
            }
            return super.inputStream(name);
        }
    };
    
    @Before
    public void mount() throws Exception {
        fs.setRootDirectory(tmp.getRoot());
        // Adding the filesystem to the Repository lets DataObject.find and the module see the
        // folder; unmount takes it out, so each test sees only its own TemporaryFolder.
        Repository.getDefault().addFileSystem(fs);
        // Written under web/WEB-INF, so every page below web finds it in the taglib map.
        write("web/WEB-INF/tlds/demo.tld", "<taglib><short-name>d</short-name><uri>" + URI + "</uri></taglib>");
    }
    
    @After
    public void unmount() {
        Repository.getDefault().removeFileSystem(fs);
    }
    
    @Test
    public void parseIsCachedUntilTheDocumentIsEditedOrCurrentIsPreferred() throws Exception {
        FileObject fo = write("web/index.jsp", TAGLIB_PAGE);
        Document doc = open(fo);
        String elIgnored = "<%@ page isELIgnored=\"true\" %>";
        JspParserAPI.ParseResult first = info.getCachedParseResult(doc, fo, false, false);
        assertTrue(first.isParsingSuccess());
        assertEquals(URI, first.getPageInfo().getJspPrefixMapper().get("d"));
        // While the document is unchanged and the parse succeeded, asking for successful results
        // only gives back the same cached object.
        assertSame(first, info.getCachedParseResult(doc, fo, true, false));
        
        // An unsaved edit to the document makes the next request parse again, and that parse sees
        // the new page directive.
        doc.insertString(0, elIgnored, null);
        JspParserAPI.ParseResult edited = info.getCachedParseResult(doc, fo, false, false);
        assertTrue(edited.getPageInfo().isELIgnored());
        assertSame(edited, info.getCachedParseResult(doc, fo, false, false));
        // preferCurrent gives a fresh result even though the document has not changed since the
        // last parse.
        assertNotSame(edited, info.getCachedParseResult(doc, fo, false, true));
        
        // The parser reads the TLDs after the page: an edit made then is parsed on the next request.
        onTldRead = () -> {
            try {
                doc.remove(0, elIgnored.length());
            } catch (BadLocationException e) {
                throw new AssertionError(e);
            }
        };
        // preferCurrent forces a new parse, so the TLD read, and with it the hook's removal of the
        // directive, happens inside this parse after the page text was read; the result therefore
        // still says EL is ignored.
        assertTrue(info.getCachedParseResult(doc, fo, false, true).getPageInfo().isELIgnored());
        assertFalse(info.getCachedParseResult(doc, fo, false, false).getPageInfo().isELIgnored());
    }
    
    @Test
    public void unclosedScriptletFailsTheParse() throws Exception {
        // The last "<%" opens a scriptlet with no "%>" after it, so the parse fails even though
        // the taglib resolves.
        FileObject fo = write("web/broken.jsp", TAGLIB_PAGE + "<% int i = 0;");
        Document doc = open(fo);
        assertFalse(info.getCachedParseResult(doc, fo, false, false).isParsingSuccess());
        // With only a failed parse cached, asking for successful results only gives null.
        assertNull(info.getCachedParseResult(doc, fo, true, false));
    }
    
    @Test
    public void coloringDataFollowsTheParse() throws Exception {
        FileObject jsp = write("web/index.jsp", "<%@ page isELIgnored=\"true\" %>" + TAGLIB_PAGE);
        Document doc = open(jsp);
        JSPColoringData coloring = info.getJSPColoringData(doc, jsp);
        // One coloring object is kept per document and filled in place by each parse, so the
        // instance held here changes after the parse below.
        assertSame(coloring, info.getJSPColoringData(doc, jsp));
        // Before any parse the object maps no prefixes, so d is not yet registered.
        assertFalse(coloring.isTagLibRegistered("d"));
        info.getCachedParseResult(doc, jsp, false, false);
        assertTrue(coloring.isTagLibRegistered("d"));
        assertTrue(coloring.isELIgnored());
        // Without a FileObject no coloring data is given.
        assertNull(info.getJSPColoringData(doc, null));
        
        FileObject jspx = write("web/page.jspx", "<jsp:root xmlns:jsp=\"http://java.sun.com/JSP/Page\" xmlns:x=\"" + URI + "\">"
                + "<jsp:directive.taglib prefix=\"d\" uri=\"" + URI + "\"/><x:hello/></jsp:root>");
        Document xmlDoc = open(jspx);
        info.getCachedParseResult(xmlDoc, jspx, false, false);
        // On the XML-syntax page, x is registered because an xmlns attribute gives it the TLD's
        // uri. d is not registered, because it is named only in a jsp:directive.taglib element.
        assertTrue(info.getJSPColoringData(xmlDoc, jspx).isTagLibRegistered("x"));
        assertFalse(info.getJSPColoringData(xmlDoc, jspx).isTagLibRegistered("d"));
    }
    
    @Test
    public void openInfoGivesSyntaxAndEncoding() throws Exception {
        FileObject jspx = write("web/page.jspx", "<jsp:root/>");
        // A .jspx page opens as XML syntax, even one holding only jsp:root.
        assertTrue(info.getCachedOpenInfo(open(jspx), jspx, false).isXmlSyntax());
        FileObject jsp = write("web/index.jsp", "<%@ page contentType=\"text/html\" pageEncoding=\"UTF-16\" %>");
        JspParserAPI.JspOpenInfo openInfo = info.getCachedOpenInfo(open(jsp), jsp, false);
        assertFalse(openInfo.isXmlSyntax());
        // The encoding comes from pageEncoding; the contentType here names no charset to compete
        // with it.
        assertEquals("UTF-16", openInfo.getEncoding());
    }
    
    @Test
    public void webModuleRootIsTheNearestFolderHoldingWebInf() throws Exception {
        write("web/inner/WEB-INF/web.xml", "<web-app/>");
        FileObject page = write("web/inner/pages/index.jsp", "");
        // web/inner holds its own WEB-INF, so it wins over web, which also holds one through the
        // TLD written in mount.
        assertEquals(fs.findResource("web/inner"), info.guessWebModuleRoot(open(page), page));
        FileObject outside = write("other/index.jsp", "");
        // No folder above other/ holds WEB-INF, so the guess falls back to the filesystem root.
        assertEquals(fs.getRoot(), info.guessWebModuleRoot(open(outside), outside));
    }
    
    @Test
    public void taglibMapMapsTheUriOfEachTld() throws Exception {
        FileObject page = write("web/index.jsp", TAGLIB_PAGE);
        // The value is the TLD's path from the document base web, with a leading slash.
        assertEquals("/WEB-INF/tlds/demo.tld", info.getTaglibMap(open(page), page).get(URI));
    }
    
    @Test
    public void moduleClassLoaderSeesSourcesAndJarsAndIsRenewedWhenFileSystemsChange() throws Exception {
        FileObject page = write("web/index.jsp", "");
        // A resource under web/src, then a jar under web/lib holding one empty entry; the loader
        // must find both.
        write("web/src/pkg/source.properties", "");
        FileObject jar = FileUtil.createData(fs.getRoot(), "web/lib/demo.jar");
        try (JarOutputStream out = new JarOutputStream(jar.getOutputStream())) {
            out.putNextEntry(new ZipEntry("pkg/library.properties"));
        }
        Document doc = open(page);
        URLClassLoader loader = info.getModuleClassLoader(doc, page);
        assertNotNull(loader.getResource("pkg/source.properties"));
        assertNotNull(loader.getResource("pkg/library.properties"));
        // The loader is reused while the set of mounted filesystems stays the same.
        assertSame(loader, info.getModuleClassLoader(doc, page));
        
        LocalFileSystem other = new LocalFileSystem();
        other.setRootDirectory(tmp.newFolder());
        Repository.getDefault().addFileSystem(other);
        // Mounting one more filesystem is enough for a new loader to be built.
        assertNotSame(loader, info.getModuleClassLoader(doc, page));
        Repository.getDefault().removeFileSystem(other);
    }
    
    @Test
    public void iconIsSixteenBySixteen() throws Exception {
        FileObject page = write("web/index.jsp", "");
        Image icon = info.getIcon(open(page), page);
        assertEquals(16, icon.getWidth(null));
        assertEquals(16, icon.getHeight(null));
    }
    
    private FileObject write(String path, String text) throws IOException {
        FileObject fo = FileUtil.createData(fs.getRoot(), path);
        try (OutputStream out = fo.getOutputStream()) {
            // The pages and TLD are ASCII, so this charset writes each character as a single byte.
            out.write(text.getBytes(StandardCharsets.ISO_8859_1));
        }
        return fo;
    }
    
    private static Document open(FileObject fo) throws IOException {
        // The page is opened through its EditorCookie, so edits to the returned document stay
        // unsaved in the editor and the file keeps the text written to it.
        return DataObject.find(fo).getLookup().lookup(EditorCookie.class).openDocument();
    }
}
