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
     * @param nullVal True for a NULL value
     */
    void startField(long pos, boolean nullVal);

    void startComponent(long pos);

    void startSubComponent(long pos);

    /** @param pos Position in the data stream where the characters start. */
    void characters(char[] chars, int start, int length, int pos);

    void endSubComponent();

    void endComponent();

    void endField();

    /** End segment */
    void endSegment();
}
