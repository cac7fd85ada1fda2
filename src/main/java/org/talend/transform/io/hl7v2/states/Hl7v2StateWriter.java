/*
 * Base for the state writers: holds the configuration and result handler they share and declares
 * the start, value and end events each subclass handles. Subclasses use it to look up the
 * delimiter for a state and to escape value text so that delimiter characters inside data are
 * written as escape sequences.
 */
package org.talend.transform.io.hl7v2.states;

import org.apache.avro.Schema;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.talend.transform.io.hl7v2.states.Hl7v2StateWriters.STATE;

public abstract class Hl7v2StateWriter {

	protected Hl7v2RepConfiguration _configuration;
	protected Hl7v2ResultHandler _resultHandler;

	public Hl7v2StateWriter(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler) {
		_configuration = configuration;
		_resultHandler = resultHandler;
	}
	
	public abstract void startState(Schema schema, STATE state, int sequenceNo, boolean isNewSequence, boolean isRepeating);	
    public abstract void endState(Schema schema, STATE state, int sequenceNo, boolean isMandatory);
	public abstract void writeValue(String value);
	
	/**
	 * MSH_START_SEGMENT shares the segment delimiter and MSH2_FIELD the field delimiter; any other
	 * state gives null.
	 */
	protected String getDelimiter(STATE state) {
		switch (state) {
		case MSH_START_SEGMENT:
		case SEGMENT:
			return _configuration.getSegmentDelimiter();
		case MSH2_FIELD:
		case FIELD:
			return _configuration.getFieldDelimiter();
		case COMPONENT:
			return _configuration.getComponentDelimiter();
		case SUBCOMPONENT:
			return _configuration.getSubComponentDelimiter();
		default:
			return null;
		}
	}
	
	/**
	 * Each character is escaped on its own; with field delimiter | and escape character \, "a|b"
	 * becomes "a\F\b".
	 */
	protected String getEscapedValue(String value) {
		StringBuffer strBuffer = new StringBuffer();
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			strBuffer.append(escapeIfSpecialCharacter(c));
		}
		return strBuffer.toString();
	}
	
	private String escapeIfSpecialCharacter(char c) {
		String singleChar = String.valueOf(c);
		// Segment delimiter characters pass through unescaped; this check runs first, so it wins
		// if that delimiter equals another one.
		if(_configuration.getSegmentDelimiter().equals(singleChar)) {
			return singleChar;
		}
		String replacementChar = null;
		if (_configuration.getFieldDelimiter().equals(singleChar)) {
			replacementChar = "F";
		} else if (_configuration.getComponentDelimiter().equals(singleChar)) {
			replacementChar = "S";
		} else if (_configuration.getSubComponentDelimiter().equals(singleChar)) {
			replacementChar = "T";
		} else if (_configuration.getEscapeChar().equals(singleChar)) {
			replacementChar = "E";
		} else if (_configuration.getRepetitionDelimiter().equals(singleChar)) {
			replacementChar = "R";
		}
		if (replacementChar == null) {
			return singleChar;
		}
		// The code letter is wrapped between two escape characters.
		return new StringBuilder(String.valueOf(_configuration.getEscapeChar())).append(replacementChar)
				.append(_configuration.getEscapeChar()).toString();
	}

}
