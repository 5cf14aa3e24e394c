/*
 * Plays the IDE's editor, and is no part of the module: the IDE opens a page in a styled document,
 * and so does the plain text kit given here for the files that no other editor claims.
 */
package example;

import javax.swing.text.StyledEditorKit;

import org.netbeans.api.editor.mimelookup.MimePath;
import org.netbeans.spi.editor.mimelookup.MimeDataProvider;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = MimeDataProvider.class)
public final class EditorKitProvider implements MimeDataProvider {
    public Lookup getLookup(MimePath mimePath) {
        return "text/plain".equals(mimePath.getPath()) ? Lookups.singleton(new StyledEditorKit()) : Lookup.EMPTY;
    }
}
