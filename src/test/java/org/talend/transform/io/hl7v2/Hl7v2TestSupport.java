/*
 * The schema and sample are read from the example folder, relative to the working directory. read
 * builds the reader through the provider's factory, sets both handlers and parses a string. record
 * does the same with one Recorder as both handlers, so a test gets the element paths and warnings
 * in the order they arrived.
 */
package org.talend.transform.io.hl7v2;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import javax.xml.transform.stream.StreamSource;

import org.apache.avro.NameValidator;
import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.Hl7V2RepConfig;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Joins the plug-in as the host does: the sample schema, a configuration from Hl7V2RepConfig, and the
 * reader of the factory that the provider names.
 */
class Hl7v2TestSupport {

	static Schema schema() throws IOException {
		// Validation is off because loop names such as Loop-INSURANCE contain '-'.
		return new Schema.Parser(NameValidator.NO_VALIDATION).parse(new File("example/ADT_A01.avsc"));
	}

	static String sample() throws IOException {
		return new String(Files.readAllBytes(Paths.get("example/adt_a01.hl7")), StandardCharsets.UTF_8);
	}

	/**
	 * The class needs a public constructor with no arguments.
	 */
	static Object newInstance(String className) throws Exception {
		return Class.forName(className).getDeclaredConstructor().newInstance();
	}

	static Hl7v2SaxReader read(String hl7, Hl7V2RepConfig repConfig, ContentHandler handler, ErrorHandler errorHandler)
		throws Exception {
		return read(schema(), hl7, repConfig, handler, errorHandler);
	}

	static Hl7v2SaxReader read(Schema schema, String hl7, Hl7V2RepConfig repConfig, ContentHandler handler,
		ErrorHandler errorHandler) throws Exception {
		SaxReaderFactory factory = (SaxReaderFactory) newInstance(new Hl7v2SaxFactoryProvider().getReaderFactoryClassName());
		RepConfiguration config = factory.getConfiguration(new ElementIOConfig(repConfig), schema);
		// The cast lets tests read the reader's parse status after the parse.
		Hl7v2SaxReader reader = (Hl7v2SaxReader) factory.getReader(config, schema, Collections.emptyMap());
		reader.setContentHandler(handler);
		reader.setErrorHandler(errorHandler);
		reader.parse(new StreamSource(new StringReader(hl7)));
		return reader;
	}

	static Recorder record(String hl7, Hl7V2RepConfig repConfig) throws Exception {
		return record(schema(), hl7, repConfig);
	}

	static Recorder record(Schema schema, String hl7, Hl7V2RepConfig repConfig) throws Exception {
		Recorder recorder = new Recorder();
		read(schema, hl7, repConfig, recorder, recorder);
		return recorder;
	}

	/**
	 * Records each element as its path of local names, with "=text" where it holds text, and each
	 * warning; an end that does not carry its start's name fails.
	 */
	static class Recorder extends DefaultHandler {
		/**
		 * The element paths are added in the order the elements end.
		 */
		final List<String> elements = new ArrayList<>();
		final List<String> warnings = new ArrayList<>();
		/**
		 * The two stacks move together, with one entry for each open element.
		 */
		private final Stack<String> _path = new Stack<>();
		private final Stack<StringBuilder> _texts = new Stack<>();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			_path.push(localName);
			_texts.push(new StringBuilder());
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Text split over several calls joins into one entry for the innermost open element.
			_texts.peek().append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			// An end whose local name differs from the open element's name fails the test.
			assertEquals(_path.peek(), localName, "end of " + String.join("/", _path));
			String text = _texts.pop().toString();
			// The path is taken before the pop, so it ends with the element's own name, for
			// example "ADT_A01/EVN/EVN_1=A01".
			elements.add(String.join("/", _path) + (text.isEmpty() ? "" : "=" + text));
			_path.pop();
		}

		@Override
		public void warning(org.xml.sax.SAXParseException e) throws SAXException {
			// Warnings are recorded as "line,column message". error and fatalError keep
			// DefaultHandler's behaviour.
			warnings.add(e.getLineNumber() + "," + e.getColumnNumber() + " " + e.getMessage());
		}

		/** The paths of the elements whose path starts with the prefix. */
		List<String> under(String prefix) {
			List<String> result = new ArrayList<>();
			for (String element : elements) {
				// This is a plain string prefix, so "…/MSH_2" would also match an element named
				// MSH_20.
				if (element.startsWith(prefix)) {
					result.add(element);
				}
			}
			return result;
		}
	}
}
