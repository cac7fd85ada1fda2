/*
 * Opens each segment with its name and closes it with the segment delimiter. A field delimiter
 * follows the name except for MSH, where the MSH field writer emits that delimiter as MSH-1.
 * Values are ignored.
 */
package org.talend.transform.io.hl7v2.states;

import org.apache.avro.Schema;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.talend.transform.io.hl7v2.states.Hl7v2StateWriters.STATE;

public class Hl7v2SegmentStartStateWriter extends Hl7v2StateWriter {

	public Hl7v2SegmentStartStateWriter(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler) {
		super(configuration, resultHandler);
	}

	@Override
	public void startState(Schema schema, STATE state, int sequenceNo, boolean isNewSequence, boolean isRepeating) {
		_resultHandler.write(getSegmentName(schema));
		if (!STATE.MSH_START_SEGMENT.equals(state)) {
			_resultHandler.write(_configuration.getFieldDelimiter());
		}
	}

	private static String getSegmentName(Schema schema) {
		String segmentName = schema.getName();
		// Names longer than three characters are cut, e.g. "PIDX" becomes "PID".
		return segmentName.length() <= 3 ? segmentName : segmentName.substring(0, 3);
	}

	@Override
	public void endState(Schema schema, STATE state, int sequenceNo, boolean isMandatory) {
		_resultHandler.write(getDelimiter(STATE.SEGMENT));
	}
	
	@Override
	public void writeValue(String value) {
	}

}
