/*
 * Turns the generic SAX-style writer callbacks into HL7 v2 output. Start and end events for
 * records and primitives are forwarded to a set of state writers, and primitive text is passed to
 * them as a value. Map and dimension events are ignored. A result handler is bound at construction
 * to either a byte stream or a character writer, receives the output, and is closed by endWriter.
 */
package org.talend.transform.io.hl7v2;

import java.io.OutputStream;
import java.io.Writer;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractSaxWriter;
import org.talend.transform.io.SaxWriterEventInfo;
import org.talend.transform.io.hl7v2.states.Hl7v2ResultHandler;
import org.talend.transform.io.hl7v2.states.Hl7v2StateWriters;

public class Hl7v2SaxWriter extends AbstractSaxWriter {
	private static final Logger _log = LoggerFactory.getLogger(Hl7v2SaxWriter.class);

	private long _startTime;
	private Hl7v2RepConfiguration _configuration;
	private Hl7v2StateWriters _stateWriters;
	private Hl7v2ResultHandler _resultHandler;

	/**
	 * Shared setup for both public constructors. The result handler is created here but gets its
	 * destination only afterwards, in the calling constructor.
	 */
	private Hl7v2SaxWriter(Schema avroSchema, Hl7v2RepConfiguration configuration) {
		super(avroSchema, configuration);
		this._configuration = configuration;
		_stateWriters = new Hl7v2StateWriters();
		_resultHandler = new Hl7v2ResultHandler(configuration);
	}

	public Hl7v2SaxWriter(Schema avroSchema, Hl7v2RepConfiguration configuration, OutputStream outputStream) {
		this(avroSchema, configuration);
		_resultHandler.setOutputStream(outputStream);
	}

	public Hl7v2SaxWriter(Schema avroSchema, Hl7v2RepConfiguration configuration, Writer writer) {
		this(avroSchema, configuration);
		_resultHandler.setWriter(writer);
	}

	@Override
	public void startWriter() {
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder("Writing ")
				.append(getRootSchema().getName())
				.append(" started")
				.toString()
			);
		}

		// Kept only so endWriter can log the write duration.
		_startTime = System.currentTimeMillis();

		// Must run before any record or primitive event, because those events are forwarded to the
		// state writers initialized here with the configuration and handler.
		_stateWriters.initialize(_configuration, _resultHandler);
	}

	@Override
	public void startRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
		// When no parent info is given, the state writers receive a null field.
		_stateWriters.startState(schema, parentInfo == null ? null : parentInfo.getField());
	}

	@Override
	public void endRecord(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
		_stateWriters.endState(schema, parentInfo == null ? null : parentInfo.getField());
	}

	@Override
	public void startMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
	}

	@Override
	public void endMap(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
	}

	@Override
	public void startPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
		_stateWriters.startState(schema, parentInfo == null ? null : parentInfo.getField());
	}

	@Override
	public void endPrimitive(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
		_stateWriters.endState(schema, parentInfo == null ? null : parentInfo.getField());
	}

	@Override
	public void writePrimitive(Schema schema, char[] chars, int start, int len,
		SaxWriterEventInfo.ParentInfo parentInfo) {
		// Only the len characters beginning at start form the value; the rest of the array is
		// ignored.
		_stateWriters.writeValue(new String(chars, start, len));
	}

	@Override
	public void startDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
	}

	@Override
	public void endDimension(Schema schema, SaxWriterEventInfo.ParentInfo parentInfo) {
	}

	@Override
	public void endWriter() {
		long endTime = System.currentTimeMillis();
		if (_log.isDebugEnabled()) {
			_log.debug(new StringBuilder("Writing ")
				.append(getRootSchema().getName())
				.append(" end. Duration ")
				.append(endTime - _startTime)
				.append("ms")
				.toString()
			);
		}

		// The duration is taken before closing, so the time spent closing is not counted.
		_resultHandler.close();
	}

	@Override
	public boolean acceptsOutOfOrderFields() {
		return false;
	}
}
