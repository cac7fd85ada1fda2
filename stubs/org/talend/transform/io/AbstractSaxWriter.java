// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

import java.util.Stack;

import org.apache.avro.Schema;
import org.talend.transform.avro.AvroSchemaUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Turns the SAX events fed to a writer into record and primitive events of the avro schema: a
 * top-level element is one record of the root schema, and an element below it is the field of the
 * enclosing record that has its local name.
 */
public abstract class AbstractSaxWriter extends DefaultHandler implements SaxWriter {
	private final Schema _rootSchema;

	private final Stack<Element> _elements = new Stack<>();

	public AbstractSaxWriter(Schema rootSchema, RepConfiguration configuration) {
		_rootSchema = rootSchema;
	}

	public Schema getRootSchema() {
		return _rootSchema;
	}

	public abstract void startWriter();

	public abstract void endWriter();

	public abstract void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract void writePrimitive(Schema schema, char[] chars, int start, int len,
		SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo);

	public abstract boolean acceptsOutOfOrderFields();

	@Override
	public void startDocument() {
		startWriter();
	}

	@Override
	public void endDocument() {
		endWriter();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		Element element;
		if (_elements.isEmpty()) {
			element = new Element(_rootSchema, null);
		} else {
			Schema.Field field = AvroSchemaUtils.getFieldByName(_elements.peek()._schema, localName);
			if (field == null) {
				throw new SAXException("Element " + localName + " is no field of " + _elements.peek()._schema.getName());
			}
			Schema schema = AvroSchemaUtils.getMandatorySchema(field.schema());
			if (AvroSchemaUtils.isArray(schema)) {
				schema = AvroSchemaUtils.getMandatorySchema(schema.getElementType());
			}
			element = new Element(schema, new SaxWriterEventInfo.ParentInfo(field));
		}
		_elements.push(element);
		if (element.isRecord()) {
			startRecord(element._schema, element._parentInfo);
		} else {
			startPrimitive(element._schema, element._parentInfo);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		if (!_elements.isEmpty() && !_elements.peek().isRecord()) {
			writePrimitive(_elements.peek()._schema, ch, start, length, _elements.peek()._parentInfo);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		Element element = _elements.pop();
		if (element.isRecord()) {
			endRecord(element._schema, element._parentInfo);
		} else {
			endPrimitive(element._schema, element._parentInfo);
		}
	}

	private static class Element {
		final Schema _schema;
		final SaxWriterEventInfo.ParentInfo _parentInfo;

		Element(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
			_schema = schema;
			_parentInfo = parentInfo;
		}

		boolean isRecord() {
			return _schema.getType() == Schema.Type.RECORD;
		}
	}
}
