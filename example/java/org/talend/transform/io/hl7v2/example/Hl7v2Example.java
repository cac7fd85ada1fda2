// Example program that does the host runtime's part, and no more: it loads the plug-in through its
// provider, reads an HL7 v2 file as SAX events printed as XML, and writes the events back as HL7 v2.
package org.talend.transform.io.hl7v2.example;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.avro.NameValidator;
import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.RepSaxFactoryProvider;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.Hl7V2RepConfig;
import org.talend.transform.io.hl7v2.Hl7v2SaxFactoryProvider;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

/**
 * Arguments: the schema file, the HL7 file to read, the HL7 file to write, and optionally
 * <code>reorder</code>.
 */
public class Hl7v2Example {
	public static void main(String[] args) throws Exception {
		// Loop names hold '-', which avro names may not.
		Schema schema = new Schema.Parser(NameValidator.NO_VALIDATION).parse(new File(args[0]));
		// Fewer than three arguments throws ArrayIndexOutOfBoundsException here; the fourth
		// argument is optional.
		File input = new File(args[1]);
		File output = new File(args[2]);

		RepSaxFactoryProvider provider = new Hl7v2SaxFactoryProvider();
		// The factories are loaded by class name from the names the provider gives, as the host
		// does.
		SaxReaderFactory readerFactory = (SaxReaderFactory) Class.forName(provider.getReaderFactoryClassName())
			.getDeclaredConstructor().newInstance();
		SaxWriterFactory writerFactory = (SaxWriterFactory) Class.forName(provider.getWriterFactoryClassName())
			.getDeclaredConstructor().newInstance();

		Hl7V2RepConfig repConfig = new Hl7V2RepConfig();
		// Reordering is on only when the fourth argument is exactly "reorder"; any other fourth
		// argument leaves it off.
		repConfig.setReorderOutOfOrderSegments(args.length > 3 && "reorder".equals(args[3]));
		ElementIOConfig elemIOConfig = new ElementIOConfig(repConfig);
		// The reader and the writer each take their own configuration from the same settings and
		// schema.
		RepConfiguration readerConfig = readerFactory.getConfiguration(elemIOConfig, schema);
		RepConfiguration writerConfig = writerFactory.getConfiguration(elemIOConfig, schema);
		Map<String, Object> executionProperties = Collections.emptyMap();

		// The events as XML on standard output, the warnings on standard error.
		TransformerHandler xmlHandler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		xmlHandler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		xmlHandler.setResult(new StreamResult(System.out));
		SaxReader reader = readerFactory.getReader(readerConfig, schema, executionProperties);
		reader.setContentHandler(xmlHandler);
		reader.setErrorHandler(new ErrorHandler() {
			@Override
			public void warning(SAXParseException e) {
				System.err.println("warning at line " + e.getLineNumber() + ", column " + e.getColumnNumber() + ": "
					+ e.getMessage());
			}

			@Override
			public void error(SAXParseException e) {
				// Errors are only printed, like warnings, so the parse goes on; only a fatal error
				// ends it.
				warning(e);
			}

			@Override
			public void fatalError(SAXParseException e) throws SAXParseException {
				throw e;
			}
		});
		reader.parse(new StreamSource(input));
		// Ends the XML's last line on standard output.
		System.out.println();

		// The same input again, into the writer of the file that the result's system id names.
		reader = readerFactory.getReader(readerConfig, schema, executionProperties);
		// This second reader gets no error handler. Its content handler is the writer, so the
		// events go straight to HL7 with no XML in between.
		reader.setContentHandler(writerFactory.getWriter(writerConfig, schema, executionProperties,
			new StreamResult(output)));
		reader.parse(new StreamSource(input));
	}
}
