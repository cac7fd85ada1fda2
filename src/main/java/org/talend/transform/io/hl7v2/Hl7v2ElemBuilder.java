package org.talend.transform.io.hl7v2;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.talend.transform.avro.AvroSchemaUtils;

/**
 * Builds the element tree of a message from its avro schema: one node per record field, named as
 * the field, with the occurrences that its union or array gives.
 */
public class Hl7v2ElemBuilder {

	private final Schema _schema;

	public Hl7v2ElemBuilder(Schema schema) {
		_schema = schema;
	}

	public Hl7v2ElemNode build() {
		// The root's avro location is empty, so its children get locations such as "/MSH" and
		// "/Loop-INSURANCE/IN2".
		Hl7v2ElemNode root = new Hl7v2ElemNode(_schema.getName(), "");
		build(root, _schema, "");
		return root;
	}

	private void build(Hl7v2ElemNode node, Schema schema, String avroLoc) {
		// The union is unwrapped first, so an optional array still reaches the array step below.
		if (AvroSchemaUtils.isOptional(schema)) {
			node.setOccurMinTimes(0);
			schema = AvroSchemaUtils.getMandatorySchema(schema);
		}
		if (AvroSchemaUtils.isArray(schema)) {
			node.setCanIterNotRoot(true);
			// A maximum of -1 means no upper bound.
			node.setOccurMaxTimes(-1);
			node.setOccurMinTimes(0);
			// The items may be an optional record; only their non-null branch is built.
			schema = AvroSchemaUtils.getMandatorySchema(schema.getElementType());
		}
		if (schema.getType() == Schema.Type.RECORD) {
			node.setGroupContainer(true);
			for (Field field : schema.getFields()) {
				String childLoc = avroLoc + "/" + field.name();
				Hl7v2ElemNode child = new Hl7v2ElemNode(field.pos(), field.name(), node, childLoc);
				node.addChild(child);
				build(child, field.schema(), childLoc);
			}
		}
	}
}
