package org.talend.transform.io.hl7v2;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.Source;

import org.apache.avro.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.io.AbstractSaxCharacterReader;
import org.talend.transform.io.SaxParseReaderException;
import org.talend.transform.io.hl7v2.parser.Hl7v2Parser;
import org.talend.transform.io.hl7v2.parser.Hl7v2ParserHandler;
import org.talend.transform.io.hl7v2.parser.er7.Hl7v2Er7Parser;
import org.talend.transform.runtime.common.SeverityLevel;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This class implements the HL7v2 file type reader.
 * <p>
 * The reader turns HL7v2 messages into SAX events, and reports warnings about unknown, missing,
 * out of order or excess elements.
 * </p><p>
 * General process of the reader :<ul>
 * <li>init a loop stack, in order to keep track of all opened/ended Loops.
 * <li>init a segment lookup, in order to store and find out all segments associated to a name.
 * </ul>
 *
 * For each parser event, compute the current segment, loop and offset :<ul>
 * <li>when starting a segment :<ul>
 *   <li>update offset + column/line numbers.
 *   <li>report missing mandatory segments.
 *   <li>if starting MSH segment, commit the segment order handler if it is in flight, begin it again
 *   and reset the loop stack.
 *   <li>ignore the batch/file header and trailer segments.
 *   <li>lookup the segment by name ; if not found, report an unknown segment warning.
 *   <li>set parent loop, according to segment order, reporting out of order segments.
 *   <li>push the segment node state and start the segment in the segment order handler.
 * </ul>
 * <li>when starting a field, component or subcomponent, push the next child node of the current node ;
 * if the current node is exhausted, ignore the event and report an excess warning.
 * <li>when ending an element, end the last started node if it has the same type.
 * </ul>
 */

public class Hl7v2SaxReader extends AbstractSaxCharacterReader {
    
    private static final Logger _log = LoggerFactory.getLogger(Hl7v2SaxReader.class);
    
	public static final String REP_NAMESPACE_HL7V2 = "urn:oaklandsw:rep:hl7v2";   

	// Parser used to access unstructured data
	private final Hl7v2Parser _parser;

	// Configuration of the reading
	private Hl7v2RepConfiguration _config;

	// The avro record schema
	private Schema _avroSchema;

	// The recursive children root of an HL7v2 message
	private final Hl7v2ElemNode _rootElem;

	// The tree loop-segment node which gives avro structure
	private SegmentLookup _segLookup;

	// The stack of opened loops
	private Stack<Loop> _loopStack;

	// The last read segment
	private Segment _curSeg;

	// The current parsing offset
	private long _offset;

	private long _currentSegmentOffset = 0;

	// Handler recording segment events, reordering or discarding out of order segments
	private SegmentOrderHandler _orderHandler;

	// The segment names to ignore
	private List<String> _ignoredSegments = Arrays.asList("FHS", "BHS", "BTS", "FTS");

	// The nodes that has warning.
	// We report only one warning per node, in order to avoid duplicate errors, like
	// an invalid segment only produce one report time.
	private Set<Hl7v2ElemNode> _warningNodes;
	
	public static enum Hl7v2ElementType {
		SEGMENT,
		FIELD,
		COMPONENT,
		SUBCOMPONENT;
	}

	private static Map<Hl7v2ElementType, String> EXHAUSTED_MSGS = new HashMap<>();
	static {
		EXHAUSTED_MSGS.put(Hl7v2ElementType.SEGMENT, "Hl7v2SaxReader.Hl7v2Reader_excessField");
		EXHAUSTED_MSGS.put(Hl7v2ElementType.FIELD, "Hl7v2SaxReader.Hl7v2Reader_excessComponent");
		EXHAUSTED_MSGS.put(Hl7v2ElementType.COMPONENT, "Hl7v2SaxReader.Hl7v2Reader_excessSubComponent");
	}
	
	private static Map<Hl7v2ElementType, String> OUTOFORDER_MSGS = new HashMap<>();
	static {
		OUTOFORDER_MSGS.put(Hl7v2ElementType.SEGMENT, "Hl7v2SaxReader.Hl7v2Reader_outOfOrderSegment");
	}
	
	private int _currentLine;
	private int _currentCol;
	private Hl7v2SaxLocator _locator;

	public Hl7v2SaxReader(Schema avroSchema, Hl7v2RepConfiguration config) {
		_avroSchema = avroSchema;
		_config = config;

		_parser = new Hl7v2Er7Parser(); 
		_rootElem = config.getRootElem();
		_namespacePrefix = "";
	}

	public Hl7v2SaxReader(Schema avroSchema, Hl7v2RepConfiguration config, String namespacePrefix) {
	    this(avroSchema, config);
		_namespacePrefix = namespacePrefix;
	}

	public void setLocator(Hl7v2SaxLocator locator) {
	    this._locator = locator;
	}

	@Override
	public void parse(Source input) throws IOException, SAXException {
		_log.debug("Parsing " + _avroSchema.getName() + "records started");
		long startTime = System.currentTimeMillis();
		
		try (Reader reader = getReader(input, _config.getEncoding());) {
			startDocument();
			startParentElements();
			parseSource(reader);
			endParentElements();
			endDocument();
		}
		
		long endTime = System.currentTimeMillis();
		_log.debug("Parsing " + _avroSchema.getName() + "records end. Duration " + (endTime-startTime) + "ms");
	}

	/**
	 * Basic prolog/epilog implementation around the parsing of the stream.
	 */
	private void parseSource(Reader reader) throws IOException, SAXException {

		prolog();
		_parser.read(reader, new Hl7v2ParserHandlerImpl());
		// The epilog runs only when reading finishes without an exception, so on failure neither
		// the loops nor the order handler are flushed.
		epilog();
	}

	/**
	 * Performs initialization before the parsing hl7v2 stream.
	 */
	private void prolog() throws SAXException {
		_segLookup = new SegmentLookup(_rootElem);
		_loopStack = new Stack<>();
		_warningNodes = new HashSet<>();
		if( _locator == null ) {
			// A default locator is created when none is set, so error messages can always query
			// line and column.
			_locator  = new Hl7v2SaxLocator() {
			};
		}
		// The configuration decides whether out-of-order segments are moved into place or
		// discarded.
		_orderHandler = _config.isReorderOutOfOrderSegments() ? 
				new SegmentOrderReorderHandler(_contentHandler, _locator) :
    			new SegmentOrderDiscardHandler(_contentHandler, _locator);

		// root element does not provide a start event
		_contentHandler.startPrefixMapping(_namespacePrefix, REP_NAMESPACE_HL7V2);

	}

	/**
	 * Performs cleanup after the parsing hl7v2 stream.
	 */
	private void epilog() throws SAXException {

		// pop all loops
		while (_loopStack.size() > 0) {
			popLoop();
		}

		if (_orderHandler.isInFlight()) {
			_orderHandler.commit();
		}

		// root element does not provide endPrefixMapping event
		_contentHandler.endPrefixMapping(_namespacePrefix);
	}

	/**
	 * The core of business process ; see general description of this class for more details. 
	 * @param curSeg the current segment (before call) ; then the parent of any new incoming segments.
	 * @param newSeg the new segment (after call), that generate effect on loop tree.
	 */
	private boolean setParentLoop(Segment curSeg, Segment newSeg) {

		boolean inOrder = true;
		// the new segment is not another occurence of the current segment
		if (!curSeg.equals(newSeg)) {

			// identify common ancestor path of both current and new segment
			Stack<Loop> pathCur = new Stack<>();
			Stack<Loop> pathNew = new Stack<>();
			Loop common = curSeg.getParent().findCommonAncestor(newSeg.getParent(), pathCur, pathNew);

			// if order has changed : can be a loop repetition or an out of order segment
			if (newSeg.getOrder() < curSeg.getOrder()) {

				// check if some ancestors can be iterated
				if (newSeg.getOccurs() != 0 && !newSeg.getParent().equals(_segLookup.getRootLoop())) {
					// extend the paths up to the common repeating ancestor
					common.findCommonRepeatingAncestor(pathCur, pathNew);
				} else {
					// Out-of-order warnings are deduplicated per segment node through the same set
					// used for excess warnings.
					if( !_warningNodes.contains(newSeg.getElemNode()) ) {
						String message = getErrorMsg(OUTOFORDER_MSGS.get(Hl7v2ElementType.SEGMENT), newSeg.toString(), curSeg.toString());
						reportWarning(newSeg.getElemNode(), message);
						_warningNodes.add(newSeg.getElemNode());
					}
					inOrder = false;
				}
			}

			// close all levels which are deeper
			while (!pathCur.isEmpty()) {
				popLoop();
				pathCur.pop();
			}

			// open all levels which are above and create loop occurence
			while (!pathNew.isEmpty()) {
				pushLoop(pathNew.pop());
			}

			return inOrder;
		}
		// start new segment occurence
		setNextIteration(curSeg);
		return inOrder;
	}

	/**
	 * Sets the next iteration on a segment or loop
	 * @param seg The segment or loop to set
	 */
	private void setNextIteration(SegmentOrLoop seg) {

		// check the first repeatable ancestor
		Stack<Loop> path = new Stack<>();
		SegmentOrLoop parent = seg;
		// The walk stops at the first level that can iterate. Each non-repeatable level crossed on
		// the way is popped and kept, then pushed again in reverse order to start a fresh
		// occurrence. This assumes the loop stack holds as many loops as the levels walked.
		while (!parent.canIter() && (parent = parent.getParent()) != null) {
			path.push(popLoop());
		}

		// iter all the stored levels
		while (!path.isEmpty()) {
			pushLoop(path.pop());
		}
	}

	/**
	 * Init loop stack ; should be called on MSH start segment.
	 */
	private void initLoopStack() {

		// close all levels
		while (_loopStack.size() > 0) {
			popLoop();
		}

		// start root
		pushLoop(_segLookup.getRootLoop());
	}
	
	/**
	 * Init order handler ; called on MSH start segment.
	 */
	private void initOrderHandler() {
		
		try {
			// initialize new handler, after commit
			int saveLine = _currentLine;
			// The line and column are saved before the commit and restored after it, because
			// flushing buffered events can move the position; the new message must begin at the
			// MSH line.
			int saveCol = _currentCol;

			if (_orderHandler.isInFlight()) {
				_orderHandler.commit();
			}
			_currentLine = saveLine;
			_currentCol = saveCol;
			_orderHandler.begin(_currentLine);

		} catch (SAXException e) {
			// SAXException is wrapped unchecked here because the parser callbacks that reach this
			// code do not declare it.
			throw new RuntimeException(e);
		}

	}
	
	/**
	 * Starts a new loop and pushes it to stack.
	 */
	private void pushLoop(Loop loop) {

		_loopStack.push(loop);
		startLoop(loop);
	}

	/**
	 * Stops the current loop and pops it from stack.
	 * 
	 * @return The current loop
	 */
	private Loop popLoop() {

		Loop loop = _loopStack.pop();
		endLoop(loop);
		return loop;
	}

	/**
	 * Starts a loop.
	 */
	private void startLoop(SegmentOrLoop loop) {

		try {

			// The occurrence count goes up before the start event is sent; setParentLoop later
			// reads a count of zero as meaning the segment has never occurred.
			loop.setOccurs(loop.getOccurs() + 1);
			_orderHandler.startLoop(getURI(), loop.getName(), getQName(loop.getName()), getAttrs(), _currentLine, _currentCol,
					loop.getStartOrderPath());

			if (_log.isDebugEnabled()) {
				_log.debug("Started loop " + loop.toString() + ". At offset=" + _offset); //$NON-NLS-1$
			}
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Starts a segment.
	 */
	private void startSegment(SegmentOrLoop segment) {

		try {

			segment.setOccurs(segment.getOccurs() + 1);
			String localName = segment.getElemNode().getName();
			_orderHandler.startSegment(getURI(), localName, getQName(localName), getAttrs(), _currentLine, _currentCol,
				segment.getStartOrderPath());

			if (_log.isDebugEnabled()) {
				_log.debug("Started segment " + segment.toString() + ". At offset=" + _offset); //$NON-NLS-1$
			}
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Starts a field, component or subcomponent.
	 */
	private void startInfraSegment(String localname) {

		try {

			_orderHandler.startInfraSegment(getURI(), localname, getQName(localname), getAttrs(), 
					_currentLine, _currentCol);

			if (_log.isDebugEnabled()) {
				_log.debug("Started " + localname + ". At offset=" + _offset); //$NON-NLS-1$
			}
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Sends the characters of a field, component or subcomponent.
	 */
	private void charsInfraSegment(char[] ch, int start, int length, String localname) {

		try {

			_orderHandler.charsInfraSegment(ch, start, length, _currentLine, _currentCol);

			if (_log.isDebugEnabled()) {
				_log.debug("        " + localname + " value=" + new String(ch, start, length)); //$NON-NLS-1$
			}
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

	}

	/**
	 * Ends a loop.
	 */
	private void endLoop(SegmentOrLoop loop) {

		try {

			_orderHandler.endLoop(getURI(), loop.getName(), getQName(loop.getName()), loop.getEndOrderPath());

			if (_log.isDebugEnabled()) {
				_log.debug("Ended loop " + loop.toString());
			}
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Ends a segment.
	 */
	private void endSegment(SegmentOrLoop segment) {

		try {

			_orderHandler.endSegment(getURI(), segment.getElemNode().getName(), getQName(segment.getElemNode().getName()), segment.getEndOrderPath());

			if (_log.isDebugEnabled()) {
				_log.debug("Ended segment " + segment.toString());
			}

		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
	}


	/**
	 * Ends a field, component or subcomponent.
	 */
	private void endInfraSegment(String localname) {

		try {

			_orderHandler.endInfraSegment(getURI(), localname, getQName(localname));

			if (_log.isDebugEnabled()) {
				_log.debug("Ended " + localname );
			}
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

	}



	private String getQName(String localname) {

		// An empty prefix leaves the name unqualified, in the default namespace.
		return _namespacePrefix.isEmpty() ? localname : _namespacePrefix+":"+localname;
	}

	private String getURI() {

		return REP_NAMESPACE_HL7V2;
	}

	private Attributes getAttrs() {

		return EMPTY_ATTR;
	}

	public final static Attributes EMPTY_ATTR = new AttributesImpl();

	List<Hl7v2StatusMsg> _statusMsgs = new LinkedList<>(); 
	
	public List<Hl7v2StatusMsg> getParseStatus() {
		return _statusMsgs;
	}

    private String getErrorMsg(String msgId, Object...objects) {
    
        StringBuilder sb = new StringBuilder();
    
        sb.append(Messages.getString(msgId, objects));
    
        // The order handlers move the locator only as they send events; the error is where reading is.
        _locator.setLineNumber(_currentLine);
        _locator.setColumnNumber(_currentCol);

        // Add the location of the error to the message.
        sb.append(" (");
        sb.append(_locator.getLineNumber());
        sb.append(", ");
        sb.append(_locator.getColumnNumber());
        sb.append(")");
    
        return sb.toString();
        
    }

    private void reportWarning(Hl7v2ElemNode pElem, String message) {

        reportError(pElem, SeverityLevel.WARN, message, null);

    }
    
    private void reportError(Hl7v2ElemNode pElem, SeverityLevel severity, String message, Throwable e) {

        // Save the status object to overall status list
        _statusMsgs.add(new Hl7v2StatusMsg(pElem.getName(), message, severity, e));
    
        ErrorHandler eh = getErrorHandler();
    
    	// If an errorHandler is defined, use it; otherwise the status message
    	// is retrieved at the end of the parse and handled (e.g. reported) that way.
    	if (eh == null) {
    		return;
    	}
    
        // Create the exception
     
        Hl7v2SaxReaderException sre = new Hl7v2SaxReaderException(message, _locator, pElem);

        // Wrap in a parse exception, and then send it to the install error handler
    
        SaxParseReaderException spre = new SaxParseReaderException(sre);
    
        try {
    
	        switch (severity) {
	        
	        case WARN:
	            // Send to the warning handler
	            eh.warning(spre);
	            break;
	
	        case ERROR:
	            eh.error(spre);
	            break;
	        }
        } catch (SAXException e1) {
            //
            // The error handler rejected the report, throw the reader exception
            //
            throw sre;
        }
    }

	/**
	 * A status message reported during the parsing.
	 */
	
	public class Hl7v2StatusMsg {

		public String _elemName;
		public String _message;
		public int _severity;
		public Throwable _exception;
		
		public Hl7v2StatusMsg(String elemName, String message, SeverityLevel severity, Throwable e) {

			_elemName = elemName;
			_message = message;
			_severity = severity.getNumValue();
			_exception = e;
		}

	}

	/**
	 * Keeps track of the elements (fields, components, subcomponents) which are currently opened by the parser.
	 * In order to avoid potential invalid parent elements states during document visit, for instance when an
	 * element child hasn't been closed explicitly by parser.
	 */
	
	private class ElemNodeState {
		final Hl7v2ElemNode elemNode;
		final Hl7v2ElementType hl7v2Type;

		public ElemNodeState(Hl7v2ElemNode elemNode, Hl7v2ElementType hl7v2Type) {
			super();
			this.elemNode = elemNode;
			this.hl7v2Type = hl7v2Type;
		}

		public String getName() {
			return elemNode.getName();
		}

		public Hl7v2ElementType getHl7v2Type() {
			return hl7v2Type;
		}
	}
	
	private class ParentNodeState extends ElemNodeState {
	    final List<Hl7v2ElemNode> children;
		int currentChildIndex;
		boolean exhausted;

		public ParentNodeState(Hl7v2ElemNode elemNode, Hl7v2ElementType hl7v2Type) {
			super(elemNode, hl7v2Type);
			children = elemNode.getChildren();
			currentChildIndex = -1;
			exhausted = false;
		}

		public Hl7v2ElemNode getNextChild() {
			if( exhausted ) {
				return null;
			}
			
			// next child
			currentChildIndex += 1;
			if (currentChildIndex >= children.size()) {
				exhausted = true;
				return null;
			}
			return children.get(currentChildIndex);
		}

		public Hl7v2ElemNode getCurrentChild() {
			// Only valid after getNextChild has been called; with the index still at -1 the list
			// lookup throws an out-of-bounds exception.
			return children.get(currentChildIndex);
		}

		public boolean isExhausted() {
			return exhausted;
		}
	}
	
	/**
	 * Handles hl7v2 parser events, in order to compute the equivalent SAX events.
	 * Computed events are then sent to the segment order handler, which sends them back to the content handler,
	 * reordering or discarding out of order segments.
	 * Visit sequence can also be handled on parsing errors (missing or not closed elements like field or subcomponent...).
	 */
	
	private class Hl7v2ParserHandlerImpl implements Hl7v2ParserHandler {

		// The currently opened elements.
		Stack<ElemNodeState> _startedSegmentNodes = new Stack<>();

		@Override
		public void startSegment(String segmentName, long pos) {

			_offset = pos;
			_currentSegmentOffset = _offset;
			startSegmentNode(segmentName);
		}

		@Override
		public void startField(long pos, boolean repeatsLast) {

			_offset = pos;
			startInfraSegmentNode(Hl7v2ElementType.FIELD, repeatsLast);
		}

		@Override
		public void startComponent(long pos) {

			_offset = pos;
			startInfraSegmentNode(Hl7v2ElementType.COMPONENT, false);
		}

		@Override
		public void startSubComponent(long pos) {

			_offset = pos;
			startInfraSegmentNode(Hl7v2ElementType.SUBCOMPONENT, false);
		}

		@Override
		public void characters(char[] ch, int start, int length, int parsedLength) {

			if (ignoreChildrenEvents()) {
				return;
			}
			
			charsToNode(ch, start, length, parsedLength, getCurrentNode());
		}

		@Override
		public void endSubComponent() {

			endStartedNode(Hl7v2ElementType.SUBCOMPONENT);
		}

		@Override
		public void endComponent() {

			endStartedNode(Hl7v2ElementType.COMPONENT);
		}

		@Override
		public void endField() {

			endStartedNode(Hl7v2ElementType.FIELD);
		}

		@Override
		public void endSegment() {

			endStartedNode(Hl7v2ElementType.SEGMENT);
		}

		private void startSegmentNode(String segmentName) {
			
			// Every segment is counted as one new line, and the column is reset for its first
			// element.
			_currentLine++;
			_currentCol = 1;
			
			// handle missing mandatory segments
			String [] missingSegments = _segLookup.getMissingMandatorySegments(_segLookup.getRootLoop(), _curSeg, segmentName);
			if( missingSegments.length > 0 ) {
			    String message = getErrorMsg(missingSegments.length == 1 ? 
			            "Hl7v2SaxReader.Hl7v2Reader_missingMandatorySegment" : "Hl7v2SaxReader.Hl7v2Reader_missingMandatorySegments",
			            String.join(", ", missingSegments),
			            segmentName);
			    reportWarning(_rootElem, message );
			}
			
			// special handling for MSH
			if ("MSH".equals(segmentName)) {
				// commit previous message and begin a new one
				initOrderHandler();
				// reset loops
				initLoopStack();
				// find MSH segment
                startSegmentNode(_segLookup.findFirst("MSH"));
				return;
			}

			// filter wanted top-level segments only
			if (_ignoredSegments.contains(segmentName)) {
				return;
			}

			// lookup segment by name
			Segment newSeg = _segLookup.lookup(segmentName, _curSeg);
			if (newSeg == null) {
			    String message = getErrorMsg("Hl7v2SaxReader.Hl7v2Reader_unknownSegment", segmentName, _rootElem.getName() );
				reportWarning(_rootElem, message);			    
    			// An unknown segment leaves _curSeg and the node stack unchanged, so its fields
    			// are applied to the last segment still open on the stack.
    			return;
			}
			
			// set parent loop
			setParentLoop(_curSeg, newSeg);

            startSegmentNode(newSeg);
		}

		private void startSegmentNode( Segment segment) {
			
			// push associated element node state
			ElemNodeState elemNodeState = new ParentNodeState(segment.getElemNode(), Hl7v2ElementType.SEGMENT);
			_startedSegmentNodes.push(elemNodeState);

			Hl7v2SaxReader.this.startSegment(segment);
			_curSeg = segment;
		}

		private void startInfraSegmentNode(Hl7v2ElementType type, boolean repeatsLast) {

			if( ignoreChildrenEvents() ) {
				return;
			}

			// retrieve the node used for the field/component/subcomponent
			Hl7v2ElemNode elemNode = repeatsLast ? getCurrentChildNode() : getNextChildNode();
			if (elemNode == null) {
				return;
			}
			
			// get column number
			_currentCol = (int) (_offset - _currentSegmentOffset) + 1;
			
			// push associated element node state
			ElemNodeState elemNodeState = elemNode.isGroupContainer() ? 
					new ParentNodeState(elemNode, type) :
					new ElemNodeState(elemNode, type);
			_startedSegmentNodes.push(elemNodeState);
			// start element
			startInfraSegment(elemNode.getLocalName());
		}

		
		private void charsToNode(char[] ch, int start, int length, int parsedLength, Hl7v2ElemNode currentNode) {

			// A group container with no value of its own cannot hold text, so the characters go
			// into its first child, wrapped in that child's start and end events. Nesting recurses
			// until a node that takes values is found.
			if( currentNode.isGroupContainer() && !currentNode.containsValues() ) {
				// if current node is a group container, send the characters to its first inner child,
				// wrapped in start/end element events
				Hl7v2ElemNode innerNode = currentNode.getChildAt(0);
				startInfraSegment(innerNode.getLocalName());
				charsToNode(ch, start, length, parsedLength, innerNode);
				endInfraSegment(innerNode.getLocalName());
			} else {
				// end of column char
				_currentCol = _currentCol + parsedLength; 
				charsInfraSegment(ch, start, length, currentNode.getLocalName());
			}
		}
		
		private Hl7v2ElemNode getNextChildNode() {
			
			ElemNodeState elemNodeState = _startedSegmentNodes.peek();
			if( elemNodeState instanceof ParentNodeState ) {
				return ((ParentNodeState)elemNodeState).getNextChild();
			}
			return null; 
		}

		private Hl7v2ElemNode getCurrentChildNode() {
			
			ElemNodeState elemNodeState = _startedSegmentNodes.peek();
			if( elemNodeState instanceof ParentNodeState ) {
				return ((ParentNodeState)elemNodeState).getCurrentChild();
			}
			return null; 
		}

		private Hl7v2ElemNode getCurrentNode() {
			
			ElemNodeState elemNodeState = _startedSegmentNodes.peek();
			return elemNodeState.elemNode;
		}

		private void endStartedNode(Hl7v2ElementType type) {
			
			// End events that arrive with no open node are ignored. An end whose type does not
			// match the top node is also ignored, which keeps unbalanced parser events from
			// closing the wrong element.
			if( _startedSegmentNodes.isEmpty() ) {
				return;
			}
			
			// the last started node has the ended type
			ElemNodeState lastStartedNode = _startedSegmentNodes.peek();
			if( lastStartedNode.getHl7v2Type() == type ) {
				// pop the opened node
				_startedSegmentNodes.pop();
				
				String name = lastStartedNode.getName();
				
				// end element
				if( type == Hl7v2ElementType.SEGMENT ) {
					// A segment end must match the segment last started by this reader; a mismatch
					// means the node stack and the loop state have diverged, so parsing stops with
					// an exception.
					if( _curSeg == null || !_curSeg.getElemNode().getName().equals(name)) {
						throw new IllegalStateException();
					}
					Hl7v2SaxReader.this.endSegment(_curSeg);
				} else {
					endInfraSegment(name);
				}
			}
		}

		private boolean ignoreChildrenEvents() {
			// Until the first known segment has started, every field, component and character
			// event is dropped.
			if (_startedSegmentNodes.isEmpty()) {
				// no segment has been started
				return true;
			}

			// check for exhausted nodes
			ElemNodeState lastStartedParent = _startedSegmentNodes.peek();
			if( lastStartedParent instanceof ParentNodeState ) {
				ParentNodeState state = (ParentNodeState)lastStartedParent;
				if( state.isExhausted() ) {
					// Only one excess warning is reported per schema node, so a long run of extra
					// fields under the same parent produces a single report; the extra events are
					// still dropped each time.
					if( !_warningNodes.contains(state.elemNode) ) {
						String message = 
								getErrorMsg(EXHAUSTED_MSGS.get(state.getHl7v2Type()), state.currentChildIndex, state.getName() );
						reportWarning(state.elemNode, message);
						_warningNodes.add(state.elemNode);
					}
					return true;
				}
			}
			return false;
		}
		
	}
}
