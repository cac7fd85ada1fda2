// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.avro;

import org.apache.avro.Schema;

public class AvroSchemaUtils {
	/**
	 * A union that holds null.
	 */
	public static boolean isOptional(Schema schema) {
		return schema.isUnion() && schema.isNullable();
	}

	/**
	 * A union's non-null branch, else the schema itself.
	 */
	public static Schema getMandatorySchema(Schema schema) {
		if (schema.isUnion()) {
			for (Schema type : schema.getTypes()) {
				if (type.getType() != Schema.Type.NULL) {
					return type;
				}
			}
		}
		return schema;
	}

	public static boolean isArray(Schema schema) {
		return schema.getType() == Schema.Type.ARRAY;
	}

	public static Schema.Field getFieldByName(Schema schema, String name) {
		return schema.getField(name);
	}
}
