/*
 * Writes field, component and subcomponent content, holding delimiters in a buffer until a value
 * shows they are needed, so empty trailing parts add no delimiters. startState appends delimiters
 * that bridge the gap from the previous sequence number, writeValue appends escaped text, and
 * endState flushes the buffer only when that state received a value. When a field ends with no
 * value, component and subcomponent delimiters are stripped from the buffer, and for a mandatory
 * field the rest may be written anyway. Previous state, previous sequence number and two value
 * flags carry across calls.
 */
package org.talend.transform.io.hl7v2.states;

import org.apache.avro.Schema;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;
import org.talend.transform.io.hl7v2.states.Hl7v2StateWriters.STATE;

public class Hl7v2SegmentDelimitedStateWriter extends Hl7v2StateWriter {
    
    private STATE _previousState;
    private int _previousSequenceNo;
    private StringBuffer _strBuffer = new StringBuffer();
    /**
     * Set per state and cleared on every start and end.
     */
    private boolean _valueWritten;
    /**
     * Stays set through the field's nested components until the field ends.
     */
    private boolean _fieldValueWritten;

    public Hl7v2SegmentDelimitedStateWriter(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler, int startSequenceNo) {
        super(configuration, resultHandler);
        _previousSequenceNo = startSequenceNo;
    }
    
    @Override
    public void startState(Schema schema, STATE state, int sequenceNo,  boolean isNewSequence, boolean isRepeating) {
        _valueWritten = false;
        if (STATE.FIELD.equals(state)) {
            _fieldValueWritten = false;
        }
        boolean innerState = state.isInnerState(_previousState);
        // Entering a state nested in the previous one restarts numbering, so the gap is counted
        // from zero.
        if (innerState) {
            _previousSequenceNo = 0;
        }
        String delimiter = isRepeating ? _configuration.getRepetitionDelimiter() : getDelimiter(state);
        int delimiterCount;
        if (isRepeating) {
            delimiterCount = 1;
        }
        else {
            // Example: previous 1, this part 4 gives 3 delimiters; the first part of a new
            // sequence gets none.
            delimiterCount = isNewSequence ? 0 : sequenceNo - _previousSequenceNo; 
        }
        _strBuffer.append(createDelimiters(delimiter, delimiterCount));
    }
    
    private static String createDelimiters(String delimiter, int delimiterCount) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < delimiterCount; i++) {
            sb.append(delimiter);
        }
        return sb.toString();
    }

    @Override
    public void endState(Schema schema, STATE state, int sequenceNo, boolean isMandatory) {
        // Without a value the delimiters stay buffered; e.g. an empty component 2 then a filled
        // component 3 writes both delimiters and the value together.
        if (_valueWritten) {
            _resultHandler.write(_strBuffer.toString());
            _strBuffer = new StringBuffer();
        }
        handleIfEndOfField(state, isMandatory);
        _previousSequenceNo = sequenceNo;
        _previousState = state;
        _valueWritten = false;
    }    
    
    /**
     * Runs for every field; a component ends inside its field, where later parts may still follow.
     */
    private void handleIfEndOfField(STATE state, boolean isMandatory) {
        if(!STATE.FIELD.equals(state)) {
            return;
        }
        if (!_fieldValueWritten) {
            cleanupBuffer();
            // Only with empty trailing fields excluded and a mandatory field is the stripped
            // buffer written, with a field delimiter added when the previous sequence number is
            // zero.
            if (!_configuration.isIncludeEmptyTrailingFields() && isMandatory) {
                if (_previousSequenceNo == 0) {
                    _strBuffer.append(getDelimiter(STATE.FIELD));
                }
                _resultHandler.write(_strBuffer.toString());
                _strBuffer = new StringBuffer();
            }
        }
        _fieldValueWritten = false;
    }
    
    private void cleanupBuffer() {
        String bufferStr = _strBuffer.toString();
        _strBuffer = new StringBuffer();
        String componentDel = getDelimiter(STATE.COMPONENT);
        String subComponentDel = getDelimiter(STATE.SUBCOMPONENT);
        // Keeps field and repetition delimiters and values, dropping each character equal to a
        // component or subcomponent delimiter.
        for (int i = 0; i < bufferStr.length(); i++) {
            String charAt = String.valueOf(bufferStr.charAt(i));
            if (charAt.equals(componentDel) || charAt.equals(subComponentDel)) {
                continue;        
            }
            _strBuffer.append(charAt);
        }
    }

    @Override
    public void writeValue(String value) {
        if(value == null || value.isEmpty()) {
            return;
        }
        _valueWritten = true;
        _fieldValueWritten = true;
        _strBuffer.append(getEscapedValue(value));
    }

}
