/*
 * Creates the HL7 v2 configuration through the shared utility and builds readers that emit
 * elements in the HL7 v2 representation namespace under the prefix HL7V2.
 */
package org.talend.transform.io.hl7v2;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReader;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.config.ElementIOConfig;

public class Hl7v2SaxReaderFactory implements SaxReaderFactory {
	@Override
	public RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema) {
		return Hl7v2Utils.getConfiguration(elemIOConfig, schema);
	}

	@Override
	public SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties) {
		// The cast expects the configuration produced by getConfiguration above.
		return new Hl7v2SaxReader(schema, (Hl7v2RepConfiguration) config)
			.setXmlNamespace(Hl7v2SaxReader.REP_NAMESPACE_HL7V2)
			.setXmlNamespacePrefix("HL7V2");
	}
}
