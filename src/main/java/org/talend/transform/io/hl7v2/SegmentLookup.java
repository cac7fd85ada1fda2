/*
 * Builds a tree of loops and segments from an HL7 v2 element tree, numbering nodes in depth-first
 * order and indexing segments by name. lookup maps an incoming segment name to one definition,
 * using the current segment to choose among same-named candidates. getMissingMandatorySegments
 * lists the fixed-count mandatory entries skipped between the last written segment and the next
 * one. Each loop records trigger segments, which lookup favours when a repeating set restarts.
 */
package org.talend.transform.io.hl7v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SegmentLookup {
	/**
	 * Maps each segment name to all of its definitions, in build order.
	 */
	private final Map<String, List<Segment>> _segments = new LinkedHashMap<>();
	private final Loop _rootLoop;

	public SegmentLookup(Hl7v2ElemNode elemNode) {
		_rootLoop = new Loop(elemNode);
		init(_rootLoop);
	}

	/**
	 * Returns the highest order used in the loop's subtree so the caller keeps numbering after it.
	 * Example: a root at 0 with children SEG, Loop-X(SEG2, SEG3), SEG4 numbers them 1, 2, 3, 4, 5.
	 */
	private long init(Loop loop) {
		Hl7v2ElemNode elemNode = loop.getElemNode();
		int len = elemNode.getChildren()
			.size();
		// parent order is equal (sequence based) min Child order - 1
		// because segment can iter other parent loop cannot
		long order = loop.getOrder();

		boolean firstMandatorySegmentFound = false;

		// sequence idx
		for (int i = 0; i < len; i++) {
			Hl7v2ElemNode childNode = elemNode.getChildAt(i);

			// A child whose name starts with Loop- becomes a nested loop; every other child
			// becomes a segment.
			if (childNode.getName()
				.startsWith("Loop-")) {
				// order + 1 (start order0 which is parent)
				Loop childLoop = new Loop(loop, childNode, i, ++order);
				order = init(childLoop);
				loop.getChildren()
					.add(childLoop);
			} else {
				// order + 1 (start order0 which is parent)
				Segment childSegment = new Segment(loop, childNode, i, ++order);
				loop.getChildren()
					.add(childSegment);
				List<Segment> segments = _segments.get(childSegment.getName());
				if (segments == null) {
					segments = new ArrayList<>();
				}
				segments.add(childSegment);
				_segments.put(childSegment.getName(), segments);

				// Triggers are the first child, if it is a segment, plus the first mandatory
				// segment. Example: children A optional, B optional, C mandatory give triggers A
				// and C.
				if (!firstMandatorySegmentFound) {
					if (childNode.getOccurMinTimes() > 0) {
						firstMandatorySegmentFound = true;
						loop.addTrigger(childSegment.getName());
					} else if (i == 0) {
						loop.addTrigger(childSegment.getName());
					}
				}
			}
		}

		// Lets the loop know the last order used anywhere inside it.
		loop.setMaxChildOrder(order);

		return order;
	}

	public Segment lookup(String segmentName, Segment curSeg) {
		List<Segment> matches = _segments.get(segmentName);

		// An unknown name yields null, and a single definition is returned without ranking.
		if (matches == null || matches.size() == 0) {
			return null;
		}

		if (matches.size() == 1) {
			return matches.get(0);
		}

		List<Rank> ranking = new ArrayList<>(matches.size());

		for (Segment candidate : matches) {
			// Candidates are tried in this order: the current segment itself if it can repeat;
			// then, in the same parent, a trigger when the parent repeats, or else the first later
			// sibling. All others are scored.
			if (candidate.equals(curSeg) && curSeg.canIter()) {
				return candidate;
			} else if (candidate.getParent()
				.equals(curSeg.getParent())) {
				if (curSeg.getParent()
					.canIter()) {
					if (candidate.isTrigger()) {
						// once a set has been started, only the trigger can repeat on its parent
						return candidate;
					}
				}
				// prendre le suivant de la sequence
				if (candidate.getOrder() > curSeg.getOrder()) {
					return candidate;
				}

				ranking.add(new Rank(candidate, 2));
			} else if (candidate.getOrder() > curSeg.getOrder() && candidate.getParent()
				.isAncestorOf(curSeg.getParent())) {
				ranking.add(new Rank(candidate, 4));
			} else if (candidate.isTrigger()) {
				if (candidate.getOrder() > curSeg.getOrder()) {
					ranking.add(new Rank(candidate, 4));
				} else {
					ranking.add(new Rank(candidate, 3));
				}
			} else if (candidate.getParent()
				.isAncestorOf(curSeg.getParent())) {
				ranking.add(new Rank(candidate, 2));
			} else {
				ranking.add(new Rank(candidate, 1));
			}
		}

		Comparator<Rank> comparator = new Comparator<Rank>() {
			@Override
			public int compare(Rank c1, Rank c2) {
				return c2.score - c1.score;
			}
		};

		// The sort is descending and stable, so among equal scores the definition built first
		// wins.
		Collections.sort(ranking, comparator);
		
		return ranking.get(0).candidate;
	}

	private class Rank {
		public final Segment candidate;
		public final int score;

		public Rank(Segment candidate, int score) {
			this.candidate = candidate;
			this.score = score;
		}
	}

	/**
	 * Ignores context and returns the earliest definition in build order.
	 */
	public Segment findFirst(String segmentName) {
		List<Segment> matches = _segments.get(segmentName);

		if (matches == null || matches.size() == 0) {
			return null;
		}

		return matches.get(0);
	}

	public Map<String, List<Segment>> getSegments() {
		return _segments;
	}

	public Loop getRootLoop() {
		return _rootLoop;
	}

	/**
	 * Retreive any missing mandatory Segments between previous segment and the one which is being written
	 * 
	 * @param parent
	 *            the parent of the segment to write
	 * @param fromSegment
	 *            the last written segment
	 * @param toSegmentName
	 *            the segment being written
	 * @return the missing mandatory segments
	 */
	public String[] getMissingMandatorySegments(Loop parent, Segment fromSegment, String toSegmentName) {
		List<String> missingMandatorySegments = new LinkedList<>();
		// One search status is shared by the whole recursive walk, so a start found inside a
		// nested loop carries over to later siblings.
		getMissingMandatorySegments(parent, new SearchStatus(), fromSegment, toSegmentName, missingMandatorySegments);

		return missingMandatorySegments.toArray(new String[missingMandatorySegments.size()]);
	}

	/**
	 * startSegmentFound is set once the last written segment has been passed; endSegmentFound is
	 * set once the target name is met.
	 */
	class SearchStatus {
		boolean startSegmentFound = false;
		boolean endSegmentFound = false;
	}

	/**
	 * The list gathered at this level is merged into the result only if the target was found here
	 * or in a nested loop; otherwise it is dropped.
	 */
	private void getMissingMandatorySegments(Loop parent, SearchStatus searchStatus, Segment fromSegment,
		String toSegmentName, List<String> missingMandatorySegments) {
		List<String> missingSegments = new LinkedList<>();

		for (SegmentOrLoop segment : parent.getChildren()) {
			if (segment.getName()
				.equals(toSegmentName)) {
				searchStatus.endSegmentFound = true;
				break;
			}

			if (segment instanceof Loop) {
				Loop loop = (Loop) segment;
				// Once the start has been found, a nested loop is searched without a start
				// segment, because all of its children already come after it.
				getMissingMandatorySegments(loop, searchStatus, searchStatus.startSegmentFound ? null : fromSegment,
					toSegmentName, missingSegments);

				// A target found inside the nested loop ends the walk at this level too.
				if (searchStatus.endSegmentFound) {
					break;
				}
			}

			if (searchStatus.startSegmentFound) {
				int occurMaxTimes = segment.getElemNode()
					.getOccurMaxTimes();
				int occurMinTimes = segment.getElemNode()
					.getOccurMinTimes();

				// no need to search if the segment may have been written
				if (occurMinTimes > 0 && occurMinTimes == occurMaxTimes) {
					missingSegments.add(segment.getName());
				}
			}

			if (fromSegment != null) {
				// The start is marked only after this child's checks, so fromSegment itself is
				// never reported.
				if (segment.equals(fromSegment)) {
					searchStatus.startSegmentFound = true;
				}
			}
		}

		if (searchStatus.endSegmentFound) {
			missingMandatorySegments.addAll(missingSegments);
		}
	}
}
