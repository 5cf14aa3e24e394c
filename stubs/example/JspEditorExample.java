/*
 * Plays the IDE's part, and is no part of the module: it mounts a web folder, opens a page in the
 * editor and prints what the JspContextInfo found in Lookup.getDefault() gives for it.
 * Arguments: <web folder> <page inside it> [text to insert at the start, unsaved].
 */
package example;

import java.awt.Image;
import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.text.Document;

import org.netbeans.modules.web.core.syntax.spi.JSPColoringData;
import org.netbeans.modules.web.core.syntax.spi.JspContextInfo;
import org.netbeans.modules.web.jsps.parserapi.JspParserAPI;
import org.netbeans.modules.web.jsps.parserapi.PageInfo;
import org.openide.cookies.EditorCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.LocalFileSystem;
import org.openide.filesystems.Repository;
import org.openide.loaders.DataObject;
import org.openide.util.Lookup;

public final class JspEditorExample {
    public static void main(String[] args) throws Exception {
        LocalFileSystem fs = new LocalFileSystem();
        fs.setRootDirectory(new File(args[0]));
        Repository.getDefault().addFileSystem(fs);
        FileObject fo = fs.findResource(args[1]);
        Document doc = DataObject.find(fo).getLookup().lookup(EditorCookie.class).openDocument();
        JspContextInfo info = Lookup.getDefault().lookup(JspContextInfo.class);
        
        System.out.println("web module root: " + FileUtil.toFile(info.guessWebModuleRoot(doc, fo)));
        JspParserAPI.JspOpenInfo openInfo = info.getCachedOpenInfo(doc, fo, false);
        System.out.println("open info: xml syntax " + openInfo.isXmlSyntax() + ", encoding " + openInfo.getEncoding());
        PageInfo page = printParseResult(info, doc, fo);
        System.out.println("successful-only parse result is null: " + (info.getCachedParseResult(doc, fo, true, false) == null));
        JSPColoringData coloring = info.getJSPColoringData(doc, fo);
        Map registered = new TreeMap(page.getJspPrefixMapper());
        registered.putAll(page.getXMLPrefixMapper());
        for (Object prefix : registered.keySet()) {
            registered.put(prefix, coloring.isTagLibRegistered((String)prefix));
        }
        System.out.println("coloring data: EL ignored " + coloring.isELIgnored() + ", prefix registered " + registered);
        System.out.println("taglib map: " + info.getTaglibMap(doc, fo));
        System.out.println("module class loader: " + Arrays.toString(info.getModuleClassLoader(doc, fo).getURLs()));
        Image icon = info.getIcon(doc, fo);
        System.out.println("icon: " + icon.getWidth(null) + "x" + icon.getHeight(null));
        
        if (args.length > 2) {
            doc.insertString(0, args[2], null);
            System.out.println("inserted, unsaved: " + args[2]);
            printParseResult(info, doc, fo);
        }
        System.exit(0);
    }
    
    private static PageInfo printParseResult(JspContextInfo info, Document doc, FileObject fo) {
        JspParserAPI.ParseResult result = info.getCachedParseResult(doc, fo, false, false);
        PageInfo page = result.getPageInfo();
        System.out.println("parse result: success " + result.isParsingSuccess() + ", JSP prefixes " + page.getJspPrefixMapper()
                + ", XML prefixes " + page.getXMLPrefixMapper() + ", EL ignored " + page.isELIgnored());
        return page;
    }
}
