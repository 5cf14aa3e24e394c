/*
 * Stand-in for the NetBeans JSP parser module: what a parse found out about a page.
 */
package org.netbeans.modules.web.jsps.parserapi;

import java.util.Map;

public class PageInfo {
    private final Map jspPrefixMapper;
    private final Map xmlPrefixMapper;
    private final Map tagLibraries;
    private final boolean elIgnored;
    
    PageInfo(Map jspPrefixMapper, Map xmlPrefixMapper, Map tagLibraries, boolean elIgnored) {
        this.jspPrefixMapper = jspPrefixMapper;
        this.xmlPrefixMapper = xmlPrefixMapper;
        this.tagLibraries = tagLibraries;
        this.elIgnored = elIgnored;
    }
    
    /**
     * Prefix to uri, from the taglib directives.
     */
    public Map getJspPrefixMapper() {
        return jspPrefixMapper;
    }
    
    /**
     * Prefix to uri, from the xmlns attributes.
     */
    public Map getXMLPrefixMapper() {
        return xmlPrefixMapper;
    }
    
    public Map getApproxXmlPrefixMapper() {
        return xmlPrefixMapper;
    }
    
    /**
     * Each uri of the page that the web module knows, to the location of its TLD.
     */
    public Map getTagLibraries() {
        return tagLibraries;
    }
    
    public boolean isELIgnored() {
        return elIgnored;
    }
}
