// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

/**
 * Base of the readers of character data: holds the handlers and the namespace, and opens the source.
 */
public abstract class AbstractSaxCharacterReader implements SaxReader {
	protected ContentHandler _contentHandler;

	protected String _namespace;

	protected String _namespacePrefix;

	private ErrorHandler _errorHandler;

	@Override
	public void setContentHandler(ContentHandler contentHandler) {
		_contentHandler = contentHandler;
	}

	@Override
	public void setErrorHandler(ErrorHandler errorHandler) {
		_errorHandler = errorHandler;
	}

	public ErrorHandler getErrorHandler() {
		return _errorHandler;
	}

	public AbstractSaxCharacterReader setXmlNamespace(String namespace) {
		_namespace = namespace;
		return this;
	}

	public AbstractSaxCharacterReader setXmlNamespacePrefix(String namespacePrefix) {
		_namespacePrefix = namespacePrefix;
		return this;
	}

	/**
	 * The source's reader, else its input stream decoded with the encoding, else the resource its
	 * system id names.
	 */
	protected Reader getReader(Source input, String encoding) throws IOException {
		if (input instanceof StreamSource) {
			StreamSource streamSource = (StreamSource) input;
			if (streamSource.getReader() != null) {
				return streamSource.getReader();
			}
			if (streamSource.getInputStream() != null) {
				return new InputStreamReader(streamSource.getInputStream(), encoding);
			}
		}
		return new InputStreamReader(URI.create(input.getSystemId()).toURL().openStream(), encoding);
	}

	protected void startDocument() throws SAXException {
		_contentHandler.startDocument();
	}

	protected void endDocument() throws SAXException {
		_contentHandler.endDocument();
	}

	/**
	 * Messages are read at the top of the document here, so there is no enclosing element to open.
	 */
	protected void startParentElements() {
	}

	protected void endParentElements() {
	}
}
