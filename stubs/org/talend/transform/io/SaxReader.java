// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

import java.io.IOException;

import javax.xml.transform.Source;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public interface SaxReader {
	void parse(Source input) throws IOException, SAXException;

	void setContentHandler(ContentHandler contentHandler);

	void setErrorHandler(ErrorHandler errorHandler);
}
