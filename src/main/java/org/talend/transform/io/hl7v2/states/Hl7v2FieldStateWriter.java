/*
 * Writes field values of a segment straight to the result handler, preceded by the field or
 * repetition delimiters needed to reach each field's sequence number. startState and endState must
 * come in pairs for FIELD states; endState stores the sequence number that the next startState
 * measures its gap from, and other states are ignored.
 */
package org.talend.transform.io.hl7v2.states;

import org.apache.avro.Schema;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.talend.transform.io.hl7v2.states.Hl7v2StateWriters.STATE;

public class Hl7v2FieldStateWriter extends Hl7v2StateWriter {

	private int _previousSequenceNo;
	
	public Hl7v2FieldStateWriter(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler, int startSequenceNo) {
		super(configuration, resultHandler);
		_previousSequenceNo = startSequenceNo;
	}

	@Override
	public void startState(Schema schema, STATE state, int sequenceNo, boolean isNewSequence, boolean isRepeating) {
		if (!STATE.FIELD.equals(state)) {
			return;
		}
		String delimiter = isRepeating ? _configuration.getRepetitionDelimiter() : getDelimiter(STATE.FIELD);
		int delimiterCount = 1;
		if (!isRepeating) {
			// Example: last field 2, this field 5 gives 3 delimiters, leaving fields 3 and 4
			// empty; isNewSequence writes one fewer, and a count of zero or less writes nothing.
			delimiterCount = sequenceNo - _previousSequenceNo - (isNewSequence ? 1 : 0);
		}
		for(int i = 0; i < delimiterCount; i++) {
        	_resultHandler.write(delimiter);
        }
	}

	@Override
	public void endState(Schema schema, STATE state, int sequenceNo, boolean isMandatory) {
		if(!STATE.FIELD.equals(state)) {
			return;
		}
		_previousSequenceNo = sequenceNo;
	}
	
	@Override
	public void writeValue(String value) {
		if(value == null || value.isEmpty()) {
			return;
		}
		_resultHandler.write(getEscapedValue(value));
	}

}
