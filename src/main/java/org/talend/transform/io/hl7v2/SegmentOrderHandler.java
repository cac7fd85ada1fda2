package org.talend.transform.io.hl7v2;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Receives segment and loop events in stream order between begin() and commit(). Each
 * implementation decides how out-of-order segments reach the target handler.
 */
public interface SegmentOrderHandler {
    /** Start a new document.
     * Must be paired with commit().
     * @param lineNum Line where the document begins
     */
    void begin(int lineNum) throws SAXException;
    
    /** Commit processing all events in the document, forward results to target handler.
     * Must be paired with begin().
     */
    void commit() throws SAXException;
    
    /**
     * True between begin() and the following commit().
     */
    boolean isInFlight();

    /**
     * The order path gives the position of the loop in the schema, and implementations compare it
     * with the order of other events.
     */
    void startLoop(String uri, String localname, String qname, Attributes attrs, int line, int column, OrderPath order) throws SAXException;

    void startSegment(String uri, String localname, String qname, Attributes attrs, int line, int column, OrderPath order) throws SAXException;

    /**
     * Infra-segment events carry no order path; they belong to the segment most recently started.
     */
    void startInfraSegment(String uri, String localname, String qname,
            Attributes attrs, int line, int column) throws SAXException;

    void charsInfraSegment(char[] chars, int start, int length, int line, int column)
            throws SAXException;

    void endInfraSegment(String uri, String localname, String qname)
            throws SAXException;

    void endSegment(String uri, String localname, String qname, OrderPath order) throws SAXException;

    void endLoop(String uri, String localname, String qname, OrderPath order) throws SAXException;

}
