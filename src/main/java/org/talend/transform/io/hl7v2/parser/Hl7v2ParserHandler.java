package org.talend.transform.io.hl7v2.parser;

/**
 * Receives nested callbacks: segments contain fields, fields contain components, and components
 * contain subcomponents. Each start is matched by its end.
 */
public interface Hl7v2ParserHandler {
    /** Start of segment
     * @param segmentName Segment name
     * @param pos Offset in the reader when the segment starts
     */
    void startSegment(String segmentName, long pos);

    /** Start a field
     * @param pos Position in the data stream where the field starts.
     * @param repeatsLast True when the field repeats the field before it
     */
    void startField(long pos, boolean repeatsLast);

    void startComponent(long pos);

    void startSubComponent(long pos);

    /** @param parsedLength Number of characters read from the data stream for this text. */
    void characters(char[] chars, int start, int length, int parsedLength);

    void endSubComponent();

    void endComponent();

    void endField();

    /** End segment */
    void endSegment();
}
