// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

import org.apache.avro.Schema;

public class SaxWriterEventInfo {
	/**
	 * The avro field that an element stands for.
	 */
	public static class ParentInfo {
		private final Schema.Field _field;

		public ParentInfo(Schema.Field field) {
			_field = field;
		}

		public Schema.Field getField() {
			return _field;
		}
	}
}
