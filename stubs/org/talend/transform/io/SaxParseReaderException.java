// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

import org.xml.sax.SAXParseException;

/**
 * A reader exception as a SAX parse exception, with the line and column of its locator.
 */
public class SaxParseReaderException extends SAXParseException {
	private static final long serialVersionUID = 1L;

	public SaxParseReaderException(SaxReaderException e) {
		super(e.getMessage(), null, null, e.getLocator().getLineNumber(), e.getLocator().getColumnNumber(), e);
	}
}
