/*
 * Stand-in for the NetBeans JSP parser module: hands out the one shared JSP parser.
 */
package org.netbeans.modules.web.jsps.parserapi;

public final class JspParserFactory {
    private static final JspParserAPI PARSER = new JspParserImpl();
    
    private JspParserFactory() {
    }
    
    public static JspParserAPI getJspParser() {
        return PARSER;
    }
}
