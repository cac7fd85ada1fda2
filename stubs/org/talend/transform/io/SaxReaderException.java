// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

import org.xml.sax.Locator;

public class SaxReaderException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	private final Locator _locator;

	public SaxReaderException(String message, Locator locator, String elementPath, int code) {
		super(message);
		_locator = locator;
	}

	public Locator getLocator() {
		return _locator;
	}
}
