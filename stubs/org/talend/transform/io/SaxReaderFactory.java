// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

import java.util.Map;

import org.apache.avro.Schema;
import org.talend.transform.io.config.ElementIOConfig;

public interface SaxReaderFactory {
	RepConfiguration getConfiguration(ElementIOConfig elemIOConfig, Schema schema);

	SaxReader getReader(RepConfiguration config, Schema schema, Map<String, Object> executionProperties);
}
