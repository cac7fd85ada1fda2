/*
 * Builds an HL7 v2 configuration from an element's representation settings, then attaches the
 * element tree built from the Avro schema as its root.
 */
package org.talend.transform.io.hl7v2;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.Hl7V2RepConfig;

public class Hl7v2Utils {
	private static Hl7V2RepConfig getHl7V2Config(ElementIOConfig elemIOConfig) {
		// The element's representation config must be the HL7 v2 kind; any other kind throws
		// ClassCastException.
		return (Hl7V2RepConfig) elemIOConfig.getRepConfig();
	}

	public static Hl7v2RepConfiguration getConfiguration(ElementIOConfig elemIoConfig, Schema schema) {
		Hl7v2RepConfiguration configuration = new Hl7v2RepConfiguration(getHl7V2Config(elemIoConfig));
		Hl7v2ElemBuilder builder = new Hl7v2ElemBuilder(schema);
		configuration.setRootElem(builder.build());
		return configuration;
	}
}
