/*
 * Writes the two fixed opening fields of an MSH segment from the configuration rather than from
 * record data: MSH-1 is the field delimiter itself and MSH-2 is the string of encoding characters.
 * writeValue drops every value, so data bound to these fields never reaches the output. The
 * delimiter separating MSH-2 from the next field is written only on endState of MSH2_FIELD.
 */
package org.talend.transform.io.hl7v2.states;

import org.apache.avro.Schema;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.talend.transform.io.hl7v2.states.Hl7v2StateWriters.STATE;

public class Hl7v2MshFieldStateWriter extends Hl7v2StateWriter {

	public Hl7v2MshFieldStateWriter(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler) {
		super(configuration, resultHandler);
	}

	@Override
	public void startState(Schema schema, STATE state, int sequenceNo, boolean isNewSequence, boolean isRepeating) {
		if(STATE.MSH1_FIELD.equals(state)) {
    		writeMsh1Field();
    	} else if(STATE.MSH2_FIELD.equals(state)) {
    		writeMsh2Field();
    	}
	}

	private void writeMsh1Field() {
    	_resultHandler.write(_configuration.getFieldDelimiter());
    }
    
    private void writeMsh2Field() {
    	// Order is component, repetition, escape, subcomponent; with delimiters ^, ~, \ and & this
    	// gives "^~\&".
    	String msh2Value = new StringBuilder(String.valueOf(_configuration.getComponentDelimiter()))
    		.append(_configuration.getRepetitionDelimiter())
    		.append(_configuration.getEscapeChar())
    		.append(_configuration.getSubComponentDelimiter()).toString();
    	_resultHandler.write(msh2Value);
    }

	@Override
	public void writeValue(String value) {
	}

	@Override
	public void endState(Schema schema, STATE state, int sequenceNo, boolean isMandatory) {
		if (STATE.MSH2_FIELD.equals(state)) {
			_resultHandler.write(_configuration.getFieldDelimiter());
		}
	}

}
