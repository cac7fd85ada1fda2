package org.talend.transform.io.hl7v2;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Segment order handler which discards segments out-of-order.
 * 
 * A segment is considered out of order if:
 * 
 * <ul>
 *  <li>its position in the schema is before the previous segment,</li>
 *  <li>it occurs in a loop that is before the previous segment.</li>
 * </ul>
 * 
 * Examples:
 * <ol>
 *  <li>Given a schema where <code>SEG1</code> comes before <code>SEG2</code>, which
 *      comes before <code>SEG3</code>, and an incoming stream where <code>SEG3</code> is
 *      immediately followed by <code>SEG1</code>: <code>SEG1</code> is considered
 *      out of order and discarded.
 *  </li>
 *  <li>Given a schema where <code>SEG1</code> is in <code>LOOP1</code>, which comes
 *      before <code>SEG2</code> which comes before <code>LOOP2</code> that contains
 *      <code>SEG3</code>, and an incoming stream where <code>SEG2</code> is followed
 *      by <code>SEG1</code> which is followed by <code>SEG3</code>: <code>SEG1</code>
 *      (and its loop name <code>LOOP1</code>) are considered out of order and discarded
 *  </li>
 * </ol>
 * 
 * This handler assumes that the repetition in a loop remains ordered; it doesn't assess
 * item order with repetitions of a given loop.
 * 
 * TODO: should we warn when a segment is discarded?
 * TODO: should we assess order within a repeated loop?
 */
public class SegmentOrderDiscardHandler implements SegmentOrderHandler {
    private final ContentHandler _targetHandler;
    private final Hl7v2SaxLocator _sourceLocator;

    /**
     * Set by begin() and cleared by commit(); this handler forwards events at once and keeps no
     * buffer, so the flag only reports whether a document is open.
     */
    private boolean _inFlight;
    /** 
     * Order path for previous event, or <code>null</code> if this is the first event.
     * This may be a replayed event, or a consumed event (in discard-mode).
     */
    private OrderPath _lastEventOrder;
    /** Name of out-of-order loop, or <code>null</code> */
    private String _outOfOrderLoopName;
    /** Name of out-of-order segment, or <code>null</code> */
    private String _outOfOrderSegmentName;
    /** Current line position */
    private int _currentLine;
    /** Current column position */
    private int _currentCol;

    public SegmentOrderDiscardHandler(ContentHandler targetHandler, Hl7v2SaxLocator sourceLocator) {
        _targetHandler = targetHandler;
        _sourceLocator = sourceLocator;
    }

    @Override
    public void begin(int line) throws SAXException {
        _inFlight = true;
    }

    @Override
    public void commit() {
        _inFlight = false;
    }

    @Override
    public boolean isInFlight() {
        return _inFlight;
    }

    @Override
    public void startLoop(String uri, String localname, String qname,
            Attributes attrs, int line, int column, OrderPath eventOrder)
            throws SAXException {
        // Only a result of exactly 1 counts as out of order; equal paths and smaller ones are
        // forwarded, so the first event with a null last order always passes.
        if (_lastEventOrder != null &&
            _lastEventOrder.compareTo(eventOrder) == 1/*lastorder after eventorder*/) {
            /** 
             * Loop element has its order, but we need to delay deciding anything until
             * we see the first segment (which by def is before the next loop).
             */            
            _outOfOrderLoopName = localname;            
        } else {
            setLocation(line, column);
            // Only forwarded events advance the last order, so an out-of-order event never moves
            // the baseline that later events are compared with.
            _lastEventOrder = eventOrder;
            _targetHandler.startElement(uri, localname, qname, attrs);
        }
    }

    @Override
    public void startSegment(String uri, String localname, String qname,
            Attributes attrs, int line, int column, OrderPath eventOrder)
            throws SAXException {
        if (_lastEventOrder != null && 
            _lastEventOrder.compareTo(eventOrder) == 1) {
            /** Found an out-of-sequence segment */
            _outOfOrderSegmentName = localname;
            /* Leave _lastEventOrder untouched */
        } else {
            setLocation(line, column);
            _lastEventOrder = eventOrder;
            _targetHandler.startElement(uri, localname, qname, attrs);
        }
    }

    @Override
    public void startInfraSegment(String uri, String localname, String qname,
            Attributes attrs, int line, int column) throws SAXException {
        // Fields inside a discarded segment or loop are dropped so that no child element reaches
        // the target without its parent.
        if (isDiscardInfraSegment()) {
            return;
        }

        setLocation(line, column);
        _targetHandler.startElement(uri, localname, qname, attrs);
    }

    @Override
    public void charsInfraSegment(char[] chars, int start, int length, int line, int column)
            throws SAXException {
        if (isDiscardInfraSegment()) {
            return;
        }
        
        /** Source locator may have been reset since our previous event; update locator */
        setLocation(_currentLine, _currentCol+length);
        _targetHandler.characters(chars, start, length);
    }
    
    /**
     * Keeps a local copy of the position so that later events can move the locator relative to it
     * after it has been reset elsewhere.
     */
    private void setLocation(int line, int column) {
        _currentLine = line;
        _sourceLocator.setLineNumber(line);
        _currentCol = column;
        _sourceLocator.setColumnNumber(column);
    }

    @Override
    public void endInfraSegment(String uri, String localname, String qname)
            throws SAXException {
        if (isDiscardInfraSegment()) {
            return;
        }
        
        /* Need to process infra-segment end event, for correct SAX output */
        _targetHandler.endElement(uri, localname, qname);
    }

	@Override
    public void endSegment(String uri, String localname, String qname, OrderPath eventOrder)
            throws SAXException {
        // Inside a discarded loop every segment end is dropped, and the discarded segment name is
        // cleared with it.
        if (isDiscardSegment()) {
            _outOfOrderSegmentName = null;
            return;
        }
        
        // Names are matched, not positions, so an in-order segment with the same name as the
        // discarded one also has its end dropped and clears the flag.
        if (localname.equals(_outOfOrderSegmentName)) {
            _outOfOrderSegmentName = null;
        } else {
            /* Most common case */
            _targetHandler.endElement(uri, localname, qname);
        }
    }

    @Override
    public void endLoop(String uri, String localname, String qname, OrderPath eventOrder)
            throws SAXException {
        // Clearing the loop name on its end re-enables forwarding of later segments and their
        // fields.
        if (localname.equals(_outOfOrderLoopName)) {
            _outOfOrderLoopName = null;
        } else {
            // Reapplies the last known position, since the locator may have moved since that
            // position was recorded.
            setLocation(_currentLine, _currentCol);
            _targetHandler.endElement(uri, localname, qname);
        }
    }
    
    private boolean isDiscardInfraSegment() {
        return _outOfOrderLoopName != null || _outOfOrderSegmentName != null;
    }
    
    /* True if this segment must be discarded due to its order */
    private boolean isDiscardSegment() {
        return _outOfOrderLoopName != null;
    }
}
