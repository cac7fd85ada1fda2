/*
 * Walks an Avro schema traversal as a stack-based state machine and sends each start, value and
 * end event to an HL7v2 state writer chosen by nesting depth. A caller calls initialize first,
 * then for each schema node calls startState, optionally writeValue, and then endState. startState
 * pushes a stack element and endState pops it, so the calls must be balanced and nested. The next
 * state comes from fixed steps for the MSH header and otherwise from how the new field relates to
 * the stack top: child, parent or later sibling. Writers are created lazily, cached in fields, and
 * dropped when a segment or the whole structure ends.
 */
package org.talend.transform.io.hl7v2.states;

import java.util.Stack;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.avro.AvroSchemaUtils;
import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;

public class Hl7v2StateWriters {
    private static final String LOOP_PREFIX = "Loop";
    private static final String MSH_SEGMENT = "MSH";
    private final static Logger _log = LoggerFactory.getLogger(Hl7v2StateWriters.class);
    private  Hl7v2RepConfiguration _configuration;
    private  Hl7v2ResultHandler _resultHandler;
    /**
     * Holds one element per open schema field; the top is the innermost open field, and its state
     * picks the writer that receives values.
     */
    private Stack<Hl7v2StackElem> _hl7v2ElemStack = new Stack<Hl7v2StackElem>();
    /**
     * Element removed by the most recent endState; it is compared with the next started field to
     * detect repetition, and its position becomes the numbering offset after MSH-2.
     */
    private Hl7v2StackElem _lastPoppedStackElem;
    /**
     * The machine's own state, which can differ from the stack top: for the MSH segment it stays
     * MSH_START_SEGMENT while the stack holds SEGMENT, and after an MSH field ends it keeps
     * MSH1_FIELD or MSH2_FIELD.
     */
    private STATE _currentStackState;
    /**
     * True when the field just started has the same state and position as the one just ended, for
     * example a second field at position 3; it is passed to the writer on start.
     */
    private boolean _isRepeating;
    private Hl7v2StateWriter _segmentStartStateWriter;
    private Hl7v2StateWriter _mshSegmentFieldsWriter;
    private Hl7v2StateWriter _fieldStateWriter;
    private Hl7v2StateWriter _segmentDelimitedStateWriter;

    /**
     * Must be called before the first startState, since writer creation and resetState read the
     * configuration; cached writers are not cleared here.
     */
    public void initialize(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler) {
        _currentStackState = STATE.START;
        _isRepeating = false;
        _configuration = configuration;
        _resultHandler = resultHandler;
    }

    /**
     * Creates a new state writer or returns the already created one.
     *
     */
    private Hl7v2StateWriter getSegmentStateWriter(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler) {
        if (_segmentStartStateWriter == null) {
            _segmentStartStateWriter = new Hl7v2SegmentStartStateWriter(configuration, resultHandler);
        }
        return _segmentStartStateWriter;
    }

    private Hl7v2StateWriter getMshSpecialFieldsWriter(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler) {
        if (_mshSegmentFieldsWriter == null) {
            _mshSegmentFieldsWriter = new Hl7v2MshFieldStateWriter(configuration, resultHandler);
        }
        return _mshSegmentFieldsWriter;
    }

    /**
     * When empty trailing fields are kept, fields get their own writer while components and
     * subcomponents share the segment-delimited writer; otherwise all three levels fall through to
     * that one segment-delimited writer.
     */
    private Hl7v2StateWriter getDelimitedStateWriter(Hl7v2RepConfiguration configuration, Hl7v2ResultHandler resultHandler, Hl7v2StateWriters.STATE state) {
        switch (state) {
        case FIELD:
            if (configuration.isIncludeEmptyTrailingFields()) {
                if (_fieldStateWriter == null) {
                    // The offset is fixed when the writer is first created: if that happens while
                    // the current state is still MSH2_FIELD, it is the position of the MSH-2 field
                    // just popped (for example 1 if MSH-2 sits at position 1), otherwise 0.
                    _fieldStateWriter = new Hl7v2FieldStateWriter(configuration, resultHandler,
                            STATE.MSH2_FIELD.equals(_currentStackState) ? getSequenceNo(_lastPoppedStackElem._field) : 0);
                }
                return _fieldStateWriter;
            }
            // No break - all fields inside processed with the same state writer
        case COMPONENT:
        case SUBCOMPONENT:
            {
                if (_segmentDelimitedStateWriter == null) {
                    _segmentDelimitedStateWriter = new Hl7v2SegmentDelimitedStateWriter(configuration, resultHandler,
                            STATE.MSH2_FIELD.equals(_currentStackState) ? getSequenceNo(_lastPoppedStackElem._field) : 0);
                }
                return _segmentDelimitedStateWriter;
            }
        default:
            return null;
        }
    }

    /**
     * START and END have no writer and return null, which callers treat as nothing to write.
     */
    private Hl7v2StateWriter getStateWriter(Hl7v2StateWriters.STATE state) {
        switch (state) {
        case MSH_START_SEGMENT:
        case SEGMENT:
            return getSegmentStateWriter(_configuration, _resultHandler);
        case MSH1_FIELD:
        case MSH2_FIELD:
            return getMshSpecialFieldsWriter(_configuration, _resultHandler);
        case FIELD:
        case COMPONENT:
        case SUBCOMPONENT:
            return getDelimitedStateWriter(_configuration, _resultHandler, state);
        default:
            return null;
        }
    }

    /**
     * The entry point for writing the beginning of the writer state.
     *
     *
     *
     */
    public void startState(Schema schema, Schema.Field parentInfo) {
        // Computed before any state changes, so the writer lookup below still sees the previous
        // current state, which decides treatAsNewSequence and the MSH-2 offset.
        STATE nextState = getNextState(schema, parentInfo);
        // A null parent marks the root: getNextState has already reset to START and nothing is
        // pushed, matching endState's early return for a null parent.
        if (parentInfo != null) {
            Hl7v2StateWriter stateWriter = getStateWriter(nextState);
            if (stateWriter != null) {
                int sequenceNo = getSequenceNo(parentInfo);
                stateWriter.startState(schema, nextState, sequenceNo, treatAsNewSequence(sequenceNo), _isRepeating);
            }
            // Pushes even when no writer exists, for example for a Loop record in START state, so
            // the matching endState has an element to pop.
            handleStartState(parentInfo, nextState);
        }
    }

    public void writeValue(String value) {
        // Calling this with an empty stack throws EmptyStackException from peek.
        Hl7v2StateWriter stateWriter = getStateWriter(_hl7v2ElemStack.peek()._state);
        if (stateWriter != null) {
            stateWriter.writeValue(value);
        }
    }

    /**
     * The entry point for writing the end of the writer state.
     *
     *
     *
     */
    public void endState(Schema schema, Schema.Field parentInfo) {
        if (parentInfo == null) { // Check why is null
            return;
        }
        Hl7v2StackElem stackElem = _hl7v2ElemStack.peek();
        Field parent = stackElem._field;
        if (!parent.equals(stackElem._field)) {
            return;
        }
        Hl7v2StateWriter stateWriter = getStateWriter(stackElem._state);
        if (stateWriter != null) {
            // The sequence number comes from the pushed field, and mandatory means a record or a
            // non-optional union.
            stateWriter.endState(schema, stackElem._state, getSequenceNo(stackElem._field), isMandatory(parentInfo));
        }
        handleEndState();
    }

    /**
     * Only a record, or a union that AvroSchemaUtils reports as not optional, counts as mandatory;
     * any other type, such as a string or array, yields false.
     */
    private static boolean isMandatory(Field parentInfo) {
        Schema schema = parentInfo.schema();
        switch (schema.getType()) {
        case RECORD:
            return true;
        case UNION:
            return !AvroSchemaUtils.isOptional(schema);
        default:
            return false;
        }
    }

    /**
     * Returns true for position 0, or while the current state is still MSH2_FIELD, which is the
     * first field started after MSH-2 has ended.
     */
    private boolean treatAsNewSequence(int sequenceNo) {
        if ((sequenceNo == 0) || (STATE.MSH2_FIELD.equals(_currentStackState))) {
            return true;
        }
        return false;
    }

    private STATE getNextState(Schema schema, Schema.Field field) {
        STATE nextState;
        // A null field or a schema whose name starts with the Loop prefix resets the machine and
        // returns START.
        if ((field == null) || (schema.getName().startsWith(LOOP_PREFIX))) {
            resetState(STATE.START);
            return _currentStackState;
        }
        nextState = null;
        switch (_currentStackState) {
        case START:
            nextState = schema.getName().equals(MSH_SEGMENT)? STATE.MSH_START_SEGMENT: STATE.SEGMENT;
            break;
        case MSH_START_SEGMENT:
            // The MSH header steps are fixed: its field at position 0 becomes MSH1_FIELD, then
            // MSH2_FIELD, then FIELD; any other first MSH field leads to END.
            nextState = (getSequenceNo(field) == 0) ?  STATE.MSH1_FIELD
                    : STATE.END;
            break;
        case MSH1_FIELD:
            nextState = STATE.MSH2_FIELD;
            break;
        case MSH2_FIELD:
            nextState = STATE.FIELD;
            break;
        case SEGMENT:
        case FIELD:
        case COMPONENT:
        case SUBCOMPONENT:
            // Outside the MSH header the state follows the field's relation to the stack top.
            nextState = calculateNextState(field);
            break;
        case END:
            nextState = STATE.END;
        }
        return nextState;
    }

    private void handleStartState(Field field, Hl7v2StateWriters.STATE nextState) {
        _currentStackState = nextState;
        // The MSH segment is pushed as SEGMENT so later fields derive their states from an
        // ordinary segment, while _currentStackState keeps MSH_START_SEGMENT for the fixed
        // transitions.
        _hl7v2ElemStack.push(new Hl7v2StackElem(field,
                nextState.equals(STATE.MSH_START_SEGMENT)? STATE.SEGMENT: nextState));
        log("Start", _hl7v2ElemStack.peek());

    }

    /**
     * An empty stack means a new segment. If a FIELD at position 3 was just popped and another
     * field at position 3 starts as FIELD, _isRepeating becomes true; one at position 4 makes it
     * false.
     */
    private STATE calculateNextState(Field field) {
        if (_hl7v2ElemStack.empty()) {
            return STATE.SEGMENT;
        }
        Hl7v2StackElem lastStackElem = _hl7v2ElemStack.peek();
        STATE nextState = lastStackElem.calculateNextState(field);
        if (_lastPoppedStackElem != null) {
            _isRepeating = _lastPoppedStackElem._state.equals(nextState)
                    && (getSequenceNo(_lastPoppedStackElem._field) == getSequenceNo(field));
        }
        return nextState;
    }

    private void handleEndState() {
        _lastPoppedStackElem = _hl7v2ElemStack.peek();
        _hl7v2ElemStack.pop();
        log("End", _lastPoppedStackElem);
        // Closing the outermost element resets to START and drops the cached delimited writers.
        if (_hl7v2ElemStack.isEmpty()) {
            resetState(STATE.START);
            return;
        }
        // After the pop the current state becomes the parent's state, except that MSH1_FIELD and
        // MSH2_FIELD are kept so the next startState can advance to MSH2_FIELD or FIELD.
        _currentStackState = (STATE.MSH1_FIELD.equals(_currentStackState) || STATE.MSH2_FIELD.equals(_currentStackState)) ? _currentStackState : _hl7v2ElemStack.peek()._state;
        resetState(_currentStackState);
    }

    /**
     * At START both delimited writers and the repeat flag are cleared. On returning to SEGMENT
     * only the segment-delimited writer and the repeat flag are cleared, and only when empty
     * trailing fields are included. New writers then take a fresh offset.
     */
    private void resetState(STATE state) {
        switch (state) {
        case START:
        _currentStackState = STATE.START;
        _isRepeating = false;
        _fieldStateWriter = null;
        _segmentDelimitedStateWriter = null;
        break;
        case SEGMENT:
        if (_configuration.isIncludeEmptyTrailingFields()) {
            // Reset at the end of every segment
            _segmentDelimitedStateWriter = null;
            _isRepeating = false;
        }
        break;
        default:
        break;
        }
    }

    /**
     * Moves one level deeper by enum order, for example SEGMENT to FIELD and COMPONENT to
     * SUBCOMPONENT; START and MSH_START_SEGMENT map directly to SEGMENT and FIELD.
     */
    static STATE getInnerState(STATE state) {
        switch (state) {
        case START:
            return STATE.SEGMENT;
        case MSH_START_SEGMENT:
            return STATE.FIELD;
        case END:
            return STATE.END;
        default:
            return STATE.values()[state.ordinal() + 1];
        }
    }

    /**
     * Moves one level up, for example SUBCOMPONENT to COMPONENT and FIELD to SEGMENT; both MSH
     * header fields return to SEGMENT, and SEGMENT returns to START.
     */
    static STATE getOuterState(STATE state) {
        switch (state) {
        case START:
        case SEGMENT:
            return STATE.START;
        case MSH1_FIELD:
        case MSH2_FIELD:
            return STATE.SEGMENT;
        case END:
            return STATE.END;
        default:
            return STATE.values()[state.ordinal() - 1];
        }
    }

    /**
     * A field's sequence number is its zero-based position in its Avro record.
     */
    static int getSequenceNo(Field field) {
        return field.pos();
    }

    private static void log(String phase, Hl7v2StackElem stackElem) {
        if (_log.isDebugEnabled()) {
            _log.debug(String.format("[Phase %s] %s", phase, stackElem));
        }
    }

    /**
     * Pairs an open schema field with the state it was started in.
     */
    class Hl7v2StackElem {

        Field _field;
        STATE _state;

        public Hl7v2StackElem(Field field, STATE state) {
            _field = field;
            _state = state;
        }

        /**
         * A field inside this field's record is one level deeper, and a field whose record
         * contains this one is one level up. A later position is a sibling at the same level;
         * anything else gives END.
         */
        public STATE calculateNextState(Field field) {
            if (hasChild(_field, field)) {
                return getInnerState(_state);
            }
            if (hasChild(field, _field)) {
                return getOuterState(_state);
            }
            if (isNext(field)) {
                return _state;
            }
            return STATE.END;
        }

        /**
         * Optional unions and arrays are first unwrapped to the schema AvroSchemaUtils reports as
         * mandatory; only records have children, matched by field name.
         */
        private boolean hasChild(Field parent, Field field) {
            Schema schema = parent.schema();
            if (AvroSchemaUtils.isOptional(schema)) {
                schema = AvroSchemaUtils.getMandatorySchema(schema);
            }
            else if (AvroSchemaUtils.isArray(schema)) {
                schema = AvroSchemaUtils.getMandatorySchema(schema.getElementType());
            }
            switch (schema.getType()) {
            case RECORD:
                if (AvroSchemaUtils.getFieldByName(schema, field.name()) != null) {
                    return true;
                }
                break;
            default:
                return false;
            }
            return false;
        }

        /**
         * True when the field's position is past this one's, for example position 5 after 4; an
         * equal or lower position is not next.
         */
        private boolean isNext(Field field) {
            int sequenceNo = getSequenceNo(field);
            int thisSequenceNo = getSequenceNo(_field);
            if (sequenceNo >= (thisSequenceNo + 1)) {
                return true;
            }
            return false;
        }

        @Override
        public String toString() {
            int sequenceNo = (_field == null) ? 0 : getSequenceNo(_field);
            String name = (_field == null) ? "" : _field.name();
            StringBuffer sb = new StringBuffer();
            sb.append(name);
            sb.append(" State: " + _state);
            sb.append(" SequenceNo: " + String.valueOf(sequenceNo));
            return sb.toString();
        }
    }

    /**
     * Declaration order is the nesting order that getInnerState, getOuterState and the ordinal
     * comparisons below rely on.
     */
    enum STATE {
        START, MSH_START_SEGMENT, MSH1_FIELD, MSH2_FIELD, SEGMENT, FIELD, COMPONENT, SUBCOMPONENT, END;

        /**
         * A state is inner to another when it comes later in the enum, so FIELD is inner to
         * SEGMENT; a null argument is neither inner nor outer.
         */
        public boolean isInnerState(STATE state) {
            return (state == null) ? false : this.ordinal() > state.ordinal();
        }

        public boolean isOuterState(STATE state) {
            return (state == null) ? false : this.ordinal() < state.ordinal();
        }
    }

}
