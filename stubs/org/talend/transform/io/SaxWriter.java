// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

import org.xml.sax.ContentHandler;

/**
 * The host feeds a writer SAX events.
 */
public interface SaxWriter extends ContentHandler {
}
