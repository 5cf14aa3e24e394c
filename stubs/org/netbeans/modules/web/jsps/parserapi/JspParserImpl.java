/*
 * Stand-in for the NetBeans JSP parser module: a small parser that reads the directives and xmlns
 * attributes of a page, the TLDs under WEB-INF, and the class path of a web module.
 */
package org.netbeans.modules.web.jsps.parserapi;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

final class JspParserImpl implements JspParserAPI, PropertyChangeListener {
    private static final Pattern DIRECTIVE = Pattern.compile("<%@\\s*(\\w+)(.*?)%>", Pattern.DOTALL);
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.-]+)\\s*=\\s*([\"'])(.*?)\\2", Pattern.DOTALL);
    private static final Pattern XMLNS = Pattern.compile("xmlns:([\\w.-]+)\\s*=\\s*([\"'])(.*?)\\2");
    private static final Pattern TLD_URI = Pattern.compile("<uri>\\s*(.*?)\\s*</uri>", Pattern.DOTALL);
    private static final Pattern CHARSET = Pattern.compile("charset\\s*=\\s*([^;\\s]+)");
    
    /**
     * The class loader of each web module, kept until that module fires a property change.
     */
    private final Map<WebModule, URLClassLoader> loaders = new WeakHashMap<>();
    
    /**
     * Fails when a "<%" is never closed or a taglib directive names a uri that the web module
     * lacks; the page info is filled all the same.
     */
    public ParseResult analyzePage(FileObject jspFile, WebModule wm, int errorReportingMode) {
        // errorReportingMode is ignored here, while the NetBeans parser uses it to choose how
        // parse errors are reported.
        Map<String, String> jspPrefixMapper = new HashMap<>();
        Map<String, String> xmlPrefixMapper = new HashMap<>();
        Map<String, String> tagLibraries = new HashMap<>();
        boolean elIgnored = false;
        boolean success = false;
        
        try {
            String text = read(jspFile, wm);
            Map taglibMap = getTaglibMap(wm);
            int open = text.lastIndexOf("<%");
            success = open < 0 || text.indexOf("%>", open + 2) >= 0;
            
            for (Map<String, String> page : directives(text, "page")) {
                elIgnored |= "true".equals(page.get("isELIgnored"));
            }
            for (Map<String, String> taglib : directives(text, "taglib")) {
                jspPrefixMapper.put(taglib.get("prefix"), taglib.get("uri"));
                success &= taglibMap.containsKey(taglib.get("uri"));
            }
            for (Matcher xmlns = XMLNS.matcher(text); xmlns.find();) {
                xmlPrefixMapper.put(xmlns.group(1), xmlns.group(3));
            }
            Set<String> uris = new HashSet<>(jspPrefixMapper.values());
            uris.addAll(xmlPrefixMapper.values());
            tagLibraries.putAll(taglibMap);
            tagLibraries.keySet().retainAll(uris);
        } catch (IOException e) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, e);
        }
        return new ParseResult(new PageInfo(jspPrefixMapper, xmlPrefixMapper, tagLibraries, elIgnored), success);
    }
    
    /**
     * XML syntax for a .jspx file. The encoding is the page's pageEncoding, else the charset of its
     * contentType, else ISO-8859-1.
     */
    public JspOpenInfo getJspOpenInfo(FileObject jspFile, WebModule wm, boolean useEditor) {
        Map<String, String> page = new HashMap<>();
        
        try {
            for (Map<String, String> attributes : directives(read(jspFile, useEditor ? wm : null), "page")) {
                page.putAll(attributes);
            }
        } catch (IOException e) {
            ErrorManager.getDefault().notify(ErrorManager.INFORMATIONAL, e);
        }
        String encoding = page.get("pageEncoding");
        Matcher charset = CHARSET.matcher(page.getOrDefault("contentType", ""));
        
        if (encoding == null) {
            // This ISO-8859-1 fallback also serves .jspx pages, which the JSP specification reads
            // as XML documents, UTF-8 unless their prolog or a byte order mark says otherwise.
            encoding = charset.find() ? charset.group(1) : "ISO-8859-1";
        }
        // Only the extension decides XML syntax here; under the JSP specification a jsp:root top
        // element or an is-xml jsp-property-group also makes a page a JSP document.
        return new JspOpenInfo("jspx".equals(jspFile.getExt()), encoding);
    }
    
    /**
     * Built over the package roots, the library folders and the jars in them.
     */
    public synchronized URLClassLoader getModuleClassLoader(WebModule wm) {
        URLClassLoader loader = loaders.get(wm);
        
        if (loader == null) {
            List<URL> urls = new ArrayList<>();
            
            for (FileObject root : wm.getPackageRoots()) {
                urls.add(root.toURL());
            }
            for (FileObject lib : wm.getLibraries()) {
                urls.add(lib.toURL());
                
                for (FileObject jar : lib.getChildren()) {
                    if (jar.hasExt("jar")) {
                        urls.add(jar.toURL());
                    }
                }
            }
            loader = new URLClassLoader(urls.toArray(new URL[0]));
            loaders.put(wm, loader);
            wm.addPropertyChangeListener(this);
        }
        return loader;
    }
    
    /**
     * The uri of each TLD under WEB-INF, to the TLD's path from the document base.
     */
    public Map getTaglibMap(WebModule wm) throws IOException {
        Map<String, String> map = new HashMap<>();
        FileObject docBase = wm.getDocumentBase();
        FileObject webInf = docBase.getFileObject("WEB-INF");
        
        if (webInf != null) {
            // Only TLD files under WEB-INF are read here; the JSP specification also finds TLDs in
            // META-INF of the jars in WEB-INF/lib and through taglib entries of web.xml.
            for (Enumeration<? extends FileObject> e = webInf.getChildren(true); e.hasMoreElements();) {
                FileObject tld = e.nextElement();
                Matcher uri = TLD_URI.matcher(tld.hasExt("tld") ? read(tld, null) : "");
                
                if (uri.find()) {
                    map.put(uri.group(1), "/" + FileUtil.getRelativePath(docBase, tld));
                }
            }
        }
        return map;
    }
    
    /**
     * A web module changed its package roots or libraries: its class loader is built anew.
     */
    public synchronized void propertyChange(PropertyChangeEvent evt) {
        WebModule wm = (WebModule)evt.getSource();
        wm.removePropertyChangeListener(this);
        loaders.remove(wm);
    }
    
    /**
     * The unsaved editor contents where the web module has them, else the file.
     */
    private static String read(FileObject fo, WebModule wm) throws IOException {
        InputStream editor = wm == null ? null : wm.getEditorInputStream(fo);
        
        try (InputStream in = editor != null ? editor : fo.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
    }
    
    private static List<Map<String, String>> directives(String text, String name) {
        List<Map<String, String>> result = new ArrayList<>();
        
        // Only the "<%@" form is matched; the jsp:directive elements that the JSP specification
        // gives XML pages are never read here.
        for (Matcher directive = DIRECTIVE.matcher(text); directive.find();) {
            if (directive.group(1).equals(name)) {
                Map<String, String> attributes = new HashMap<>();
                
                for (Matcher a = ATTRIBUTE.matcher(directive.group(2)); a.find();) {
                    attributes.put(a.group(1), a.group(3));
                }
                result.add(attributes);
            }
        }
        return result;
    }
}
