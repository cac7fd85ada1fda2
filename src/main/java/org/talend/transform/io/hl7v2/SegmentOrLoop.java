/*
 * Base node of the segment and loop tree. Each node keeps its parent, its index among its
 * siblings, a depth-first order number and an occurrence counter. The full path from the root is
 * fixed at construction and is used to build order paths and readable paths. Equality and hashing
 * use only the order number, which the lookup's numbering makes unique within one tree.
 */
package org.talend.transform.io.hl7v2;

import java.util.ArrayList;
import java.util.List;

public class SegmentOrLoop {
	private final Loop _parent;
	private final int _sequence;
	private final Hl7v2ElemNode _elemNode;
	private final String _path;
	private final String _name;
	/**
	 * Holds the ancestors from the root to this node, with this node last. The parent's list is
	 * copied, not shared.
	 */
	private final List<SegmentOrLoop> _fullPath;
	// 1 based
	private int _occurs;
	private final long _order;
	/**
	 * Starts equal to the node's own order; for a loop, the lookup raises it to the last order
	 * used in its subtree.
	 */
	private long _maxChildOrder;

	public SegmentOrLoop(String name, Loop parent, Hl7v2ElemNode elemNode, int sequence, long order) {
		this._parent = parent;
		this._sequence = sequence;
		this._elemNode = elemNode;
		this._path = elemNode.getIdentifyingPath();
		this._name = name;
		_fullPath = new ArrayList<>();
		if (parent != null) {
			_fullPath.addAll(parent.getFullPath());
		}
		_fullPath.add(this);
		_maxChildOrder = order;
		this._order = order;
	}

	public OrderPath getStartOrderPath() {
		OrderPath orderPath = new OrderPath();
		for (SegmentOrLoop ancestor : _fullPath) {
			// Example: a root at sequence 0, a loop at sequence 1 occurring twice and a segment at
			// sequence 2 with no occurrence set give /0/1[2]/2.
			orderPath.add(ancestor.getSequence(), ancestor.getOccurs());
		}
		return orderPath;
	}

	public OrderPath getEndOrderPath() {
		return getStartOrderPath();
	}

	public String getName() {
		return _name;
	}

	public Hl7v2ElemNode getElemNode() {
		return _elemNode;
	}

	public boolean canIter() {
		return _elemNode.canIter();
	}

	public Loop getParent() {
		return _parent;
	}

	public List<SegmentOrLoop> getFullPath() {
		return _fullPath;
	}

	public int getSequence() {
		return _sequence;
	}

	public int getOccurs() {
		return _occurs;
	}

	public void setOccurs(int occurs) {
		this._occurs = occurs;
	}

	public long getOrder() {
		return _order;
	}

	public long getMaxChildOrder() {
		return _maxChildOrder;
	}

	public void setMaxChildOrder(long maxChildOrder) {
		this._maxChildOrder = maxChildOrder;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit order into an int, matching equals, which compares only the order.
		result = prime * result + (int) (_order ^ (_order >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Objects of different classes never compare equal, so a Segment and a Loop with the same
		// order stay distinct.
		if (getClass() != obj.getClass()) {
			return false;
		}
		SegmentOrLoop other = (SegmentOrLoop) obj;
		if (_order != other._order) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (SegmentOrLoop p : _fullPath) {
			sb.append("/");
			sb.append(p._name);
			if (p._occurs > 0) {
				sb.append("[");
				sb.append(p._occurs);
				sb.append("]");
			}
		}
		return sb.toString();
	}
}
