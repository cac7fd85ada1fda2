/*
 * A character-driven state machine that splits an ER7 stream into segments, fields, components and
 * subcomponents and reports them as start, characters and end callbacks on the context's
 * Processor. parse keeps calling the current state's process until it returns false at end of
 * stream. Each state reads characters, buffers content in the context, emits events when a
 * separator ends an element and selects the next state. A segment begins by scanning for a segment
 * code; after MSH, two header states read the field separator and the four encoding characters
 * into the context before ordinary field parsing starts.
 */
package org.talend.transform.io.hl7v2.parser.er7;

import java.io.IOException;

import org.talend.transform.io.hl7v2.parser.Hl7v2SyntaxException;

/**
 * <code>Hl7v2Er7Lexer</code> tokenizes HL7v2 elements from an ER7 format stream (aka 'flat file').
 * 
 * @note The parsing state is held by the {@link Context}, which is not thread safe.
 * @note This lexer trusts reader to do buffering for better performance.
 */
public class Hl7v2Er7Lexer {

    /**
     * Context holds contextual states of this lexer.
     */
    static public interface Context {

        public int getNextChar() throws IOException;

        public void appendChar(final int c);

        void appendString(final String s);

        public String drainChars();

        public long getReadCount();

        public long getOffset();

        public void setOffset(final long offset);

        public boolean isRepeatsLastField();

        public void setRepeatsLastField(final boolean repeatsLastField);

        public State getState();

        public void setState(final State state);

        public Processor getProcessor();

        public void setEncodingChars();

        void setFieldSep(final int c);

        public int getFieldSep();

        public int getComponentSep();

        public int getSubComponentSep();

        public int getRepeatSep();

        public int getEscapeChar();

        public SepType getSepType(final int c);

        /**
         * @note This method tells caller whether current character need to be unescaped.
         * 
         * @returns false if it is know an element contains no escaped character, in that case it is not
         * necessary to unescape. If it does contains escaped character sequences or can not be sure,
         * return true so that caller can unescape it.
         */
        public boolean shouldUnescape();
    }

    /**
     * Separator type.
     */
    static public enum SepType {
        /**
         * NONE marks an ordinary content character.
         */
        SEGMENT, FIELD, COMPONENT, SUBCOMPONENT, REPEAT, NONE;
    }

    static public interface State {

        /**
         * Returns false only when the input is exhausted and parsing must stop; true continues
         * with whatever state the context now holds.
         */
        public boolean process(final Context context) throws IOException;
    }

    /**
     * Processor is parser's callback.
     */
    static public interface Processor {

        public void startSegment();

        public void startField();

        public void startComponent();

        public void startSubComponent();

        /**
         * Signals that the characters buffered in the context since the last drain belong to the
         * element just started.
         */
        public void characters();

        public void endSubComponent();

        public void endComponent();

        public void endField();

        public void endSegment();
    }

    /**
     * Each constant delegates to one static handler; the context stores the current constant and
     * parse dispatches to it.
     */
    enum States implements State {
        SEGMENT {
            @Override
            public boolean process(final Hl7v2Er7Lexer.Context context) throws IOException {
                return processSegment(context);
            }
        },
        FIELD_MSH_1 {
            @Override
            public boolean process(final Hl7v2Er7Lexer.Context context) throws IOException {
                return processFieldMSH_1(context);
            }
        },
        FIELD_MSH_2 {
            @Override
            public boolean process(final Hl7v2Er7Lexer.Context context) throws IOException {
                return processFieldMSH_2(context);
            }
        },
        FIELD {
            @Override
            public boolean process(final Hl7v2Er7Lexer.Context context) throws IOException {
                return processField(context);
            }
        },
        COMPONENT {
            @Override
            public boolean process(final Hl7v2Er7Lexer.Context context) throws IOException {
                return processComponent(context);
            }
        },
        SUBCOMPONENT {
            @Override
            public boolean process(final Hl7v2Er7Lexer.Context context) throws IOException {
                return processSubComponent(context);
            }
        };
    }

    private Hl7v2Er7Lexer() {
        // do nothing
    }

    /**
     * Runs the state machine until the input is exhausted.
     * 
     * @param context
     * @throws IOException
     */
    static public void parse(final Hl7v2Er7Lexer.Context context) throws IOException {
        // The loop body is empty because process does all the work, including changing state.
        while (context.getState().process(context)) {
        }
    }

    private static boolean processSegment(final Hl7v2Er7Lexer.Context context)
            throws IOException {

        // For MSH the character after the code has not been read yet; for any other code the field
        // separator after it has already been consumed.
        String segCode = lookupSegmentCode(context);
        if (segCode == null) {
            return false; // EOS
        }
        // Buffered so that startSegment can drain it as the segment name.
        context.appendString(segCode);

        context.getProcessor().startSegment();

        // based on the tag, change state.
        if ("MSH".equals(segCode)) {
            // The character after MSH defines the field separator, so it cannot be parsed as an
            // ordinary field.
            context.setState(States.FIELD_MSH_1);
        } else {
            context.setState(States.FIELD);
        }
        return true;
    }

    /**
     * Find out whether next segment is really a complete segment.
     * 
     * @param context
     * @return segment code. Returns null if there's no more character.
     * @throws IOException
     */
    private static String lookupSegmentCode(final Hl7v2Er7Lexer.Context context)
            throws IOException {
        // Keeps a sliding window of up to three uppercase letters or digits; any other character
        // clears it, so stray text and blank lines between segments are skipped.
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (sb.length() >= 3) {
                // The code began three characters before the current count: if "PID" occupies
                // positions 10 to 12, the count is 13 and the offset becomes 10, which
                // startSegment reports before setState moves it.
                context.setOffset(context.getReadCount() - 3);

                String segCode = sb.toString();

                // 'MSH' is accepted without checking the following character, as it defines the field separator
                if ("MSH".equals(segCode)) {
                    return segCode;
                }

                // any other code is only a segment if followed by the field separator
                int c = context.getNextChar();
                if (c == context.getFieldSep()) {
                    return segCode;
                }

                // Slides the window by one: for input "XPID|", "XPI" fails, 'D' is valid, the
                // window becomes "PID" and the next '|' completes it.
                if (isValidSegmentChar(c)) {
                    sb = new StringBuilder();
                    sb.append(segCode.substring(1));
                    sb.append((char) c);
                } else {
                    // Any other following character, including end of stream, empties the window;
                    // the next read then reports end of stream or starts a fresh window.
                    sb = new StringBuilder();
                }
            } else {
                int c = context.getNextChar();
                // A partial code at the end of input, such as "PI", is dropped without any event.
                if (c == -1) {
                    return null;
                }
                if (isValidSegmentChar(c)) {
                    sb.append((char) c);
                } else {
                    sb = new StringBuilder();
                }
            }
        }
    }

    private static boolean isValidSegmentChar(final int c) {
        // Character.isUpperCase and isDigit accept any Unicode uppercase letter or digit, not only
        // ASCII.
        if ((Character.isLetter(c) && Character.isUpperCase(c)) || Character.isDigit(c)) {
            return true;
        }
        return false;
    }

    private static boolean processFieldMSH_1(Hl7v2Er7Lexer.Context context) throws IOException {
        // The character right after "MSH" is MSH.1: it is both reported as that field's content
        // and stored as the field separator.
        int c = context.getNextChar();
        if (c == -1) {
            throw new Hl7v2SyntaxException(
                    "MSH segment found but is not followed by an MSH.1 field", context
                            .getOffset());
        }
        context.appendChar(c);
        context.setFieldSep(c);
        startCharEndField(context);
        context.setState(States.FIELD_MSH_2);
        return true;
    }

    private static boolean processFieldMSH_2(Hl7v2Er7Lexer.Context context) throws IOException {
        // MSH.2 is exactly the next four characters, whatever they are; setEncodingChars must read
        // them from the buffer before startCharEndField drains it.
        for (int i = 0; i < 4; i++) {
            int sep = context.getNextChar();
            if (sep == -1) {
                throw new Hl7v2SyntaxException(
                        "MSH segment found but is not followed by an MSH.2 field", context
                                .getOffset());
            }
            context.appendChar(sep);
        }
        context.setEncodingChars();
        startCharEndField(context);
        // SKIP the next field sep
        context.getNextChar();

        context.setState(States.FIELD);
        return true;
    }

    /**
     * In FIELD, content is buffered until a separator arrives. A field without components is
     * reported as one startField, characters, endField group when it ends, while a component or
     * subcomponent separator first opens the field and its nested elements, leaving them open for
     * the next state.
     */
    private static boolean processField(Hl7v2Er7Lexer.Context context) throws IOException {
        int c = context.getNextChar();
        if (c == -1) { // EOS
            // The last field is flushed, even when empty, before the segment is closed.
            startCharEndField(context);
            // reset flag explicitly
            context.setRepeatsLastField(false);
            endSegment(context);
            return false;
        }

        SepType sep = context.getSepType(c);

        if (sep == SepType.SEGMENT) { // EOL
            startCharEndField(context);
            endSegment(context);
            context.setState(States.SEGMENT);
        } else if (sep == SepType.FIELD) { // field
            startCharEndField(context);
            context.setState(States.FIELD);
        } else if (sep == SepType.COMPONENT) { // component
            // For "A^B|", 'A' is buffered, '^' opens the field and reports component "A", then
            // COMPONENT buffers 'B' and the '|' reports component "B" and closes the field.
            startField(context);
            startCharEndComponent(context);

            context.setState(States.COMPONENT);
        } else if (sep == SepType.SUBCOMPONENT) { // subComponent
            // A subcomponent separator directly inside a field opens both the field and its first
            // component, so the text becomes a nested subcomponent.
            startField(context);
            startComponent(context);
            startCharEndSubComponent(context);

            context.setState(States.SUBCOMPONENT);
        } else if (sep == SepType.REPEAT) { // repeat
            startCharEndField(context);

            // Set after endField has cleared the flag, so only the next startField reports itself
            // as a repetition.
            context.setRepeatsLastField(true);
            context.setState(States.FIELD);
        } else { // normal
            context.appendChar(c);
        }
        return true;
    }

    /**
     * Runs inside a field that is already open, so every exit above component level must also call
     * endField.
     */
    private static boolean processComponent(Hl7v2Er7Lexer.Context context) throws IOException {
        int c = context.getNextChar();
        if (c == -1) { // EOS
            startCharEndComponent(context);
            endField(context);
            endSegment(context);
            return false;
        }

        SepType sep = context.getSepType(c);

        if (sep == SepType.SEGMENT) { // EOL
            startCharEndComponent(context);
            endField(context);
            endSegment(context);
            context.setState(States.SEGMENT);
        } else if (sep == SepType.FIELD) { // Field
            startCharEndComponent(context);
            endField(context);
            context.setState(States.FIELD);
        } else if (sep == SepType.COMPONENT) { // component
            startCharEndComponent(context);

            context.setState(States.COMPONENT);
        } else if (sep == SepType.SUBCOMPONENT) { // subComponent
            // The buffered text becomes the first subcomponent of a new component, which stays
            // open while SUBCOMPONENT runs.
            startComponent(context);
            startCharEndSubComponent(context);

            context.setState(States.SUBCOMPONENT);
        } else if (sep == SepType.REPEAT) { // repeat
            startCharEndComponent(context);
            endField(context);

            context.setRepeatsLastField(true);
            context.setState(States.FIELD);
        } else { // normal
            context.appendChar(c);
        }
        return true;
    }

    /**
     * Runs inside an open field and component, so exits close elements innermost first:
     * subcomponent, then component, then field, then segment.
     */
    private static boolean processSubComponent(final Hl7v2Er7Lexer.Context context)
            throws IOException {
        int c = context.getNextChar();
        if (c == -1) { // EOS
            startCharEndSubComponent(context);
            endComponent(context);
            endField(context);
            endSegment(context);
            return false;
        }
        SepType sep = context.getSepType(c);

        if (sep == SepType.SEGMENT) { // EOL
            startCharEndSubComponent(context);
            endComponent(context);
            endField(context);
            endSegment(context);
            context.setState(States.SEGMENT);
        } else if (sep == SepType.FIELD) { // Field
            startCharEndSubComponent(context);
            endComponent(context);
            endField(context);
            context.setState(States.FIELD);
        } else if (sep == SepType.COMPONENT) { // component
            startCharEndSubComponent(context);
            endComponent(context);
            context.setState(States.COMPONENT);
        } else if (sep == SepType.SUBCOMPONENT) { // subComponent
            startCharEndSubComponent(context);
            context.setState(States.SUBCOMPONENT);
        } else if (sep == SepType.REPEAT) { // repeat
            startCharEndSubComponent(context);
            endComponent(context);
            endField(context);

            context.setRepeatsLastField(true);
            context.setState(States.FIELD);
        } else { // normal
            context.appendChar(c);
        }
        return true;
    }

    private static void startComponent(final Hl7v2Er7Lexer.Context context) {
        context.getProcessor().startComponent();
    }

    private static void startField(final Hl7v2Er7Lexer.Context context) {
        context.getProcessor().startField();
    }

    private static void endSegment(final Hl7v2Er7Lexer.Context context) {
        context.getProcessor().endSegment();
    }

    private static void endField(final Hl7v2Er7Lexer.Context context) {
        context.getProcessor().endField();
        // reset flag
        context.setRepeatsLastField(false);
    }

    private static void endComponent(final Hl7v2Er7Lexer.Context context) {
        context.getProcessor().endComponent();
    }

    /**
     * characters is called even with an empty buffer, so an empty field still produces start and
     * end events but no characters event.
     */
    private static void startCharEndField(final Hl7v2Er7Lexer.Context context) {
        context.getProcessor().startField();
        context.getProcessor().characters();
        endField(context);
    }

    private static void startCharEndSubComponent(final Hl7v2Er7Lexer.Context context) {
        context.getProcessor().startSubComponent();
        context.getProcessor().characters();
        context.getProcessor().endSubComponent();
    }

    /**
     * A component without subcomponents is reported as a single start, characters, end group.
     */
    private static void startCharEndComponent(final Hl7v2Er7Lexer.Context context) {
        context.getProcessor().startComponent();
        context.getProcessor().characters();
        context.getProcessor().endComponent();
    }
}
