/*
 * Holds the mutable state of one ER7 parse: the reader and a count of characters read, the current
 * lexer state, a buffer of pending element characters, the separator and escape characters taken
 * from the MSH header, and the repeat flag. Lexer states pull characters through getNextChar,
 * buffer content with appendChar and switch state with setState, which records where the next
 * element begins. The processor then drains the buffer and reads the offset and separators.
 * setFieldSep and setEncodingChars must run before getSepType can recognise anything but line
 * ends, since until then the separators hold their initial value.
 */
package org.talend.transform.io.hl7v2.parser.er7;

import java.io.IOException;
import java.io.Reader;

/**
 * 
 * A context holds state on a parsing operation.
 *
 */
class Hl7v2Er7Context implements Hl7v2Er7Lexer.Context {

    private final Reader _reader;

    private final Hl7v2Er7Lexer.Processor _processor;

    private Hl7v2Er7Lexer.State _state;

    /**
     * A buffer holding intermediate characters happened in a state. E.g. characters forming a segment
     * code.
     */
    private StringBuilder _sb;

    /**
     * Read count at which the current element starts, passed to the handler with each start event
     * and used in syntax errors.
     */
    private long _offset = 0;

    /**
     * Counts only characters actually returned by the reader; end of stream (-1) is not counted.
     */
    private long _readCount = 0;

    /**
     * Whether the current field repeats the field before it.
     */
    private boolean _repeatsLastField;

    private int _fieldSep;

    private int _componentSep;

    private int _subComponentSep;

    private int _repeatSep;

    private int _escapeChar;

    /**
     * Whether the escape character occurs in the buffered characters.
     */
    private boolean _escapeCharSeen;

    public Hl7v2Er7Context(final Reader reader, final Hl7v2Er7Lexer.Processor processor) {
        _reader = reader;
        _processor = processor;
        // Every parse begins by scanning for a segment code.
        _state = Hl7v2Er7Lexer.States.SEGMENT;
    }

    public int getNextChar() throws IOException {
        int c = _reader.read();
        if (c != -1) {
            _readCount++;
        }
        return c;
    }

    public Hl7v2Er7Lexer.State getState() {
        return _state;
    }

    public void setState(final Hl7v2Er7Lexer.State state) {
        // The new element starts right after the characters read so far: after a field separator
        // read as the 11th character, the count is 11 and the next field's offset is 11, the
        // zero-based position of its first character.
        this._offset = _readCount;
        this._state = state;
    }

    public void setOffset(final long offset) {
        this._offset = offset;
    }

    public Hl7v2Er7Lexer.Processor getProcessor() {
        return _processor;
    }

    public Hl7v2Er7Lexer.SepType getSepType(final int c) {
        // Line feed and carriage return are tested first, so they always end a segment even if a
        // separator was set to the same character.
        if ((c == '\n') || (c == '\r')) {
            return Hl7v2Er7Lexer.SepType.SEGMENT;
        } else if (c == _fieldSep) {
            return Hl7v2Er7Lexer.SepType.FIELD;
        } else if (c == _componentSep) {
            return Hl7v2Er7Lexer.SepType.COMPONENT;
        } else if (c == _subComponentSep) {
            return Hl7v2Er7Lexer.SepType.SUBCOMPONENT;
        } else if (c == _repeatSep) {
            return Hl7v2Er7Lexer.SepType.REPEAT;
        } else {
            return Hl7v2Er7Lexer.SepType.NONE;
        }
    }

    public void appendChar(final int c) {
        if (_sb == null) {
            _sb = new StringBuilder();
            // A new buffer means a new element, so the escape flag describes only the current
            // element's characters.
            _escapeCharSeen = false;
        }
        _sb.append((char) c);
        // Once the escape character is seen the flag stays true until the buffer is next
        // recreated.
        if ((_sb.length() > 0) && (!_escapeCharSeen)) {
            _escapeCharSeen = c == _escapeChar;
        }
    }

    public void appendString(final String s) {
        for (int i = 0; i < s.length(); i++) {
            appendChar(s.charAt(i));
        }
    }

    /**
     * Returns and clears the buffered text; null means nothing was appended since the last drain.
     */
    public String drainChars() {
        if (_sb == null) {
            return null;
        }
        String str = _sb.toString();

        // reset
        _sb = null;

        return str;
    }

    public long getReadCount() {
        return _readCount;
    }

    @Override
    public long getOffset() {
        return _offset;
    }

    public boolean isRepeatsLastField() {
        return _repeatsLastField;
    }

    public void setRepeatsLastField(final boolean repeatsLastField) {
        this._repeatsLastField = repeatsLastField;
    }

    public void setFieldSep(final int c) {
        this._fieldSep = c;
    }

    @Override
    public int getFieldSep() {
        return _fieldSep;
    }

    @Override
    public int getComponentSep() {
        return _componentSep;
    }

    @Override
    public int getSubComponentSep() {
        return _subComponentSep;
    }

    @Override
    public int getRepeatSep() {
        return _repeatSep;
    }

    @Override
    public int getEscapeChar() {
        return _escapeChar;
    }

    /**
     * Expects the four MSH.2 characters buffered in the order component, repeat, escape,
     * subcomponent, so "^~\&" gives component '^', repeat '~', escape '\' and subcomponent '&'. It
     * must run before the buffer is drained.
     */
    public void setEncodingChars() {
        _componentSep = _sb.charAt(0);
        _subComponentSep = _sb.charAt(3);
        _repeatSep = _sb.charAt(1);
        _escapeChar = _sb.charAt(2);
    }

    @Override
    public boolean shouldUnescape() {
        // Only field, component and subcomponent content is unescaped, and only when the escape
        // character was buffered; segment codes and the MSH.1 and MSH.2 values keep their raw
        // text.
        if (((_state != Hl7v2Er7Lexer.States.FIELD) && (_state != Hl7v2Er7Lexer.States.COMPONENT)
                && (_state != Hl7v2Er7Lexer.States.SUBCOMPONENT)) || !_escapeCharSeen) {
            return false;
        }
        return true;
    }
}
