/*
 * Chooses a writer's output target from a JAXP Result. An existing byte stream wins over a
 * character writer. When neither is set, a file is opened from the system ID, read as a URI.
 * Non-stream results, and stream results that carry none of these, fail with a configuration
 * exception.
 */
package org.talend.transform.io.hl7v2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxWriter;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.IOConfigException;
import org.talend.transform.io.utils.StreamResultUtils;

public class Hl7v2SaxWriterFactory implements SaxWriterFactory {
	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
		return Hl7v2Utils.getConfiguration(elemIOConfig, schema);
	}

	@Override
	public SaxWriter getWriter(RepConfiguration config, Schema schema, Map<String, Object> executionProperties,
		Result result) {
		if (result instanceof StreamResult) {
			String systemId = result.getSystemId();
			OutputStream outputStream = StreamResultUtils.getOutputStream(result);
			Writer writer = StreamResultUtils.getWriter(result);

			// The system ID is used only when the result has neither a stream nor a writer. A
			// malformed URI or a file that cannot be opened is rethrown as IOConfigException.
			if (outputStream == null && writer == null && systemId != null) {
				try {
					outputStream = new BufferedOutputStream(new FileOutputStream(new File(new URI(systemId))));
				} catch (FileNotFoundException | URISyntaxException e) {
					throw new IOConfigException(e);
				}
			}

			// When both a stream and a writer are present, the byte stream takes precedence.
			if (outputStream != null) {
				return new Hl7v2SaxWriter(schema, (Hl7v2RepConfiguration) config, outputStream);
			}

			if (writer != null) {
				return new Hl7v2SaxWriter(schema, (Hl7v2RepConfiguration) config, writer);
			}
		}

		// Reached for any non-stream result, and for a stream result with no stream, writer or
		// system ID.
		throw new IOConfigException(Messages.getString("Hl7v2SaxWriterFactory.UnsupportedResult", result.getClass()
			.getName()));
	}
}
