/*
 * Parses an ER7 stream by running Hl7v2Er7Lexer over a fresh context and turning its callbacks
 * into calls on the supplied Hl7v2ParserHandler, passing the context's offset with each start
 * event. On each characters callback the context's buffer is drained, the HL7 null value becomes
 * an empty string, and the text is unescaped when the context reports an escape character inside a
 * field, component or subcomponent. Unescaping uses the separator and escape characters the
 * context took from the MSH header. Each read replaces the reader, handler and context held by the
 * instance.
 */
package org.talend.transform.io.hl7v2.parser.er7;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.talend.transform.io.hl7v2.parser.Hl7v2Parser;
import org.talend.transform.io.hl7v2.parser.Hl7v2ParserHandler;

/**
 * {@link Hl7v2Er7Parser} is responsible for parsing an input hl7v2 stream (aka ER7 or flat file). It
 * notifies for parsed elements and leaves the concrete logic of building data structures to
 * {@link Hl7v2ParserHandler}. In this way {@link Hl7v2Er7Parser} can fully concentrate on parsing
 * jobs.
 * 
 * @note This parser is not thread safe. It holds state while parsing.
 * 
 * @see {@link Hl7v2ParserHandler}
 */
public class Hl7v2Er7Parser implements Hl7v2Parser {

    /**
     * Read-ahead buffer size in characters for the BufferedReader wrapping a stream.
     */
    private static final int DEFAULT_READER_BUFFER_LEN = 32 * 1024;

    /**
     * Two double-quote characters, the HL7 marker for an explicitly null value.
     */
    private static final String HL7_NULL_VALUE = "\"\"";

    private Reader _reader;

    private Hl7v2Er7Lexer.Context _context;

    private Hl7v2ParserHandler _contentHandler;

    public Hl7v2Er7Parser() {
    }

    public void read(final InputStream stream, final String encoding, final Hl7v2ParserHandler contentHandler)
            throws IOException {
        // InputStreamReader throws UnsupportedEncodingException, an IOException, if the encoding
        // name is unknown.
        read(new BufferedReader(new InputStreamReader(stream, encoding), DEFAULT_READER_BUFFER_LEN), contentHandler);
    }

    public void read(final Reader reader, final Hl7v2ParserHandler contentHandler) throws IOException {
        this._reader = reader;
        this._contentHandler = contentHandler;

        readAll();
    }

    private void readAll() throws IOException {
        // A new context per read restarts separators, offsets and state, so a previous parse does
        // not affect this one.
        this._context = new Hl7v2Er7Context(_reader, new Hl7v2Er7Processor());

        // ask to parse
        Hl7v2Er7Lexer.parse(_context);
    }

    /**
     * Replaces escape sequences that lie between two escape characters: with escape '\' and field
     * separator '|', "A\F\B" becomes "A|B". A sequence that is not a single known letter is output
     * as its letters without the surrounding escape characters.
     */
    private String unescape(final String str) {
        StringBuilder sb = new StringBuilder();
        StringBuffer validEscSeq = new StringBuffer();
        StringBuffer invalidEscSeq = new StringBuffer();

        UNESCAPE_STATES state = UNESCAPE_STATES.UNESCAPED;

        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            state = getNextUnescapeState(state, charAt);
            switch (state) {
            case ESC_STARTED: {
                validEscSeq = new StringBuffer();
                invalidEscSeq = new StringBuffer();
                break;
            }
            case ESCAPING: {
                char escapedChar = getActualCharForEsc(charAt);
                // Zero means the letter is not F, S, T, R or E.
                if (escapedChar > 0) {
                    validEscSeq.append(escapedChar);
                    invalidEscSeq.append(charAt);
                    break;
                }
            }
            // unknown escape character: fall through and emit the sequence literally
            case ESCAPING_INVALID: {
                if (invalidEscSeq.length() > 0) {
                    sb.append(invalidEscSeq);
                    validEscSeq = new StringBuffer();
                    invalidEscSeq = new StringBuffer();
                }
                sb.append(charAt);
                // Remaining characters before the closing escape character are copied literally.
                state = UNESCAPE_STATES.ESCAPING_INVALID;
                break;
            }
            case ESC_ENDED: {
                if (validEscSeq.length() > 0) {
                    sb.append(validEscSeq);
                }
                break;
            }
            case UNESCAPED: {
                sb.append(charAt);
                break;
            }
            }
        }
        // A sequence left open at the end outputs its pending letters, so "A\F" yields "AF".
        if ((state == UNESCAPE_STATES.ESCAPING) || (state == UNESCAPE_STATES.ESCAPING_INVALID)) {
            sb.append(invalidEscSeq);
        }

        return sb.toString();
    }

    /**
     * The escape character opens a sequence from UNESCAPED or ESC_ENDED and closes it from any
     * in-sequence state; the first character after opening is ESCAPING and later ones
     * ESCAPING_INVALID.
     */
    private UNESCAPE_STATES getNextUnescapeState(UNESCAPE_STATES currentState, final char c) {

        if (c == _context.getEscapeChar()) {
            switch (currentState) {
            case ESC_STARTED:
            case ESCAPING:
            case ESCAPING_INVALID:
                return UNESCAPE_STATES.ESC_ENDED;
            default:
                return UNESCAPE_STATES.ESC_STARTED;
            }
        } else {
            switch (currentState) {
            case ESC_STARTED:
                return UNESCAPE_STATES.ESCAPING;
            case ESCAPING:
            case ESCAPING_INVALID:
                return UNESCAPE_STATES.ESCAPING_INVALID;
            default:
                return UNESCAPE_STATES.UNESCAPED;
            }
        }
    }

    /**
     * Maps escape letters to the separators currently stored in the context, so they follow the
     * message's own MSH.2 choices.
     */
    private char getActualCharForEsc(final char c) {
        switch (c) {
        case 'F':
            return (char) _context.getFieldSep();
        case 'S':
            return (char) _context.getComponentSep();
        case 'T':
            return (char) _context.getSubComponentSep();
        case 'R':
            return (char) _context.getRepeatSep();
        case 'E':
            return (char) _context.getEscapeChar();
        default:
            return 0;
        }
    }

    /**
     * Callback from Lexer.
     */
    private class Hl7v2Er7Processor implements Hl7v2Er7Lexer.Processor {

        @Override
        public void startSegment() {
            // Drains the segment code that processSegment buffered.
            _contentHandler.startSegment(_context.drainChars(), _context.getOffset());
        }

        @Override
        public void startField() {
            // The repeat flag tells the handler whether this field repeats the previous one.
            _contentHandler.startField(_context.getOffset(), _context.isRepeatsLastField());
        }

        @Override
        public void startComponent() {
            _contentHandler.startComponent(_context.getOffset());
        }

        @Override
        public void startSubComponent() {
            _contentHandler.startSubComponent(_context.getOffset());
        }

        @Override
        public void characters() {
            String str = _context.drainChars();
            if (str == null) {
                // Nothing was buffered, so an empty element produces no characters event.
                return;
            }

            // "" denotes the HL7 null value; the parsed length still counts the quotes
            int parsedLength = str.length();
            if (HL7_NULL_VALUE.equals(str)) {
                str = "";
            }

            if (_context.shouldUnescape()) {
                str = unescape(str);
            }

            // parsedLength is the raw length before null mapping and unescaping: "A\F\B" is
            // reported as 3 characters with parsed length 5, and "" as 0 characters with parsed
            // length 2.
            _contentHandler.characters(str.toCharArray(), 0, str.length(), parsedLength);
        }

        @Override
        public void endComponent() {
            _contentHandler.endComponent();
        }

        @Override
        public void endField() {
            _contentHandler.endField();
        }

        @Override
        public void endSegment() {
            _contentHandler.endSegment();
        }

        @Override
        public void endSubComponent() {
            _contentHandler.endSubComponent();
        }
    }

    private enum UNESCAPE_STATES {
        ESC_STARTED,
        ESCAPING,
        ESCAPING_INVALID,
        ESC_ENDED,
        UNESCAPED;
    }
}
