/*
 * Buffers every loop and segment event of one document from begin until commit, then sorts the
 * buffered events by their OrderPath and replays them to the target ContentHandler, so segments
 * that arrived out of order come out in schema order. Loop starts and ends are queued one by one.
 * A segment's start, its infra-segment start, chars and end events, and its end are kept together
 * in one SegmentEvent, so the whole segment moves as a unit and keeps its inner order. The shared
 * source locator is moved to each replayed start or chars event's recorded line and column before
 * that event is forwarded.
 */
package org.talend.transform.io.hl7v2;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Segment-order event handler which buffers events until the document is committed.
 * Buffered events are then sorted and forwarded to a target content handler.
 * 
 * Pros: 
 *  - Full support of out-of-order segment stream; the resulting stream is fully
 *    reordered.
 * 
 * Cons:
 *  - Cost: each segment event is buffered; very large streams may blow up memory.
 */
public class SegmentOrderReorderHandler implements SegmentOrderHandler {
    /**
     * Top-level queue holding loop events and whole-segment groups in arrival order until commit
     * sorts it.
     */
    private final List<Event> _replayEvents;
    /** Currently active segment */
    private SegmentEvent _curSeg;
    private final ContentHandler _targetHandler;
    private final Hl7v2SaxLocator _sourceLocator;
    /**
     * True from begin until commit finishes replaying.
     */
    private boolean _inFlight;
    /** Record position of the beginning of the document */
    private int _beginLine;

    public SegmentOrderReorderHandler(ContentHandler targetHandler, 
            Hl7v2SaxLocator sourceLocator) {
        _targetHandler = targetHandler;
        _sourceLocator = sourceLocator;
        _replayEvents = new LinkedList<SegmentOrderReorderHandler.Event>();
    }

    @Override
    public void begin(int line) throws SAXException {
        // Drops any events left from an earlier begin that was never committed.
        _replayEvents.clear();
        _inFlight = true;
        _beginLine = line;
    }
    
    @Override
    public void commit() throws SAXException {
        /** Rewind source to document beginning */
        _sourceLocator.setLineNumber(_beginLine);
        _sourceLocator.setColumnNumber(1);
        
        // Collections.sort is stable, so events whose OrderPaths compare equal keep their arrival
        // order; only events at different positions are moved.
        Collections.sort(_replayEvents, new Comparator<Event>() {
            @Override
            public int compare(Event o1, Event o2) {
                return o1.getOrder().compareTo(o2.getOrder());
            }
        });
        // A SegmentEvent replays its whole group here, so its inner start, chars and end events
        // stay contiguous in the output.
        for (Event event : _replayEvents) {
            event.replay(_targetHandler);
        }
        // Segment groups were already emptied by their own replay; clearing the queue leaves the
        // handler empty for the next begin.
        _replayEvents.clear();
        _inFlight = false;
    }

    @Override
    public boolean isInFlight() {
        return _inFlight;
    }

    @Override
    public void startLoop(String uri, String localname, String qname,
            Attributes attrs, int line, int column, OrderPath order) {
        _replayEvents.add(new StartLoop(uri, localname, qname, attrs,
                                        line, column, order));
    }

    @Override
    public void startSegment(String uri, String localname, String qname,
            Attributes attrs, int line, int column, OrderPath order) {
        // Starts a new group that later infra-segment and endSegment calls append to. These calls
        // need a startSegment before them, because _curSeg is null until the first one.
        _curSeg = new SegmentEvent(order);
        _curSeg._infraEvents.add(new StartEvent(uri, localname, qname, attrs, line, column, order));
        _replayEvents.add(_curSeg);
    }

    @Override
    public void startInfraSegment(String uri, String localname, String qname,
            Attributes attrs, int line, int column){
        // Inner events take the segment's order rather than one of their own; they are never
        // sorted, since only the top-level queue is sorted.
        _curSeg._infraEvents.add(new StartEvent(uri, localname, qname, attrs, line, column, _curSeg._order));
    }

    @Override
    public void charsInfraSegment(char[] chars, int start, int length, 
            int line, int column){
        _curSeg._infraEvents.add(new CharsEvent(chars, start, length, line, column, _curSeg._order));
    }

    @Override
    public void endInfraSegment(String uri, String localname, String qname) {
        _curSeg._infraEvents.add(new EndEvent(uri, localname, qname, _curSeg._order));
    }

    @Override
    public void endSegment(String uri, String localname, String qname, OrderPath endOrder) {
        // endOrder is not used: the end event goes into the current group, so it always replays
        // right after that segment's content.
        _curSeg._infraEvents.add(new EndEvent(uri, localname, qname, _curSeg._order));
    }

    @Override
    public void endLoop(String uri, String localname, String qname, OrderPath order) {
        // Queued at top level with its own order, so the sort places the loop end relative to the
        // segments around it.
        _replayEvents.add(new EndLoop(uri, localname, qname, order));
    }
    
    private interface Event {
        void replay(ContentHandler targetHandler) throws SAXException;
        OrderPath getOrder();
    }

    /**
     * Holds all startElement arguments plus the recorded source position and the order used for
     * sorting.
     */
    private class StartEvent implements Event {
        final String _uri;
        final String _localname;
        final String _qname;
        final Attributes _attrs;
        final int _line;
        final int _column;
        final OrderPath _order;
        
        public StartEvent(String uri, String localname, String qname,
                Attributes attrs, int line, int column, OrderPath order) {
            _uri = uri;
            _localname = localname;
            _qname = qname;
            _attrs = attrs;
            _line = line;
            _column = column;
            _order = order;
        }
        
        @Override
        public void replay(ContentHandler targetHandler) throws SAXException {
            _sourceLocator.setLineNumber(_line);
            _sourceLocator.setColumnNumber(_column);
            targetHandler.startElement(_uri, _localname, _qname, _attrs);
        }
        
        public OrderPath getOrder() {
            return _order;
        }
    }
    
    private class EndEvent implements Event {
        final String _uri;
        final String _localname;
        final String _qname;
        final OrderPath _order;
        
        public EndEvent(String uri, String localname, String qname,
                OrderPath order) {
            _uri = uri;
            _localname = localname;
            _qname = qname;
            _order = order;
        }
        
        @Override
        public void replay(ContentHandler targetHandler) throws SAXException {
            targetHandler.endElement(_uri, _localname, _qname);
        }
        
        public OrderPath getOrder() {
            return _order;
        }
    }
    
    private class CharsEvent implements Event {
        final char[] _chars;
        final int _start;
        final int _length;
        final int _line;
        final int _column;
        final OrderPath _order;
        
        public CharsEvent(char[] chars, int start, int length, int line,
                int column, OrderPath order) {
            // Stores the caller's array reference as is; replay reads from it only at commit time.
            _chars = chars;
            _start = start;
            _length = length;
            _line = line;
            _column = column;
            _order = order;
        }

        @Override
        public void replay(ContentHandler targetHandler) throws SAXException {
            _sourceLocator.setLineNumber(_line);
            _sourceLocator.setColumnNumber(_column);
            targetHandler.characters(_chars, _start, _length);
        }
        
        public OrderPath getOrder() {
            return _order;
        }
    }

    private class StartLoop extends StartEvent {
        public StartLoop(String uri, String localname, String qname,
                Attributes attrs, int line, int column, OrderPath order) {
            super(uri, localname, qname, attrs, line, column, order);
        }
    }

    private class EndLoop extends EndEvent {
        public EndLoop(String uri, String localname, String qname,
                OrderPath order) {
            super(uri, localname, qname, order);
        }
    }

    /**
     * Sorted as one unit by the order given at startSegment; its inner list keeps the segment's
     * events in the order they arrived.
     */
    private class SegmentEvent implements Event {
        final LinkedList<Event> _infraEvents = new LinkedList<Event>();
        final OrderPath _order;
        public SegmentEvent(OrderPath order) {
            _order = order;
        }

        @Override
        public void replay(ContentHandler targetHandler) throws SAXException {
            for (Event event : _infraEvents) {
                event.replay(targetHandler);
            }
            // Emptied after replay, so the buffered characters and attributes are released once
            // forwarded.
            _infraEvents.clear();
        }
        
        public OrderPath getOrder() {
            return _order;
        }
    }
}
