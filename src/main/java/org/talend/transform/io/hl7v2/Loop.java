package org.talend.transform.io.hl7v2;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class Loop extends SegmentOrLoop {
	private final List<SegmentOrLoop> _children = new ArrayList<>();
	private final List<String> _triggers = new ArrayList<>();

	public Loop(Hl7v2ElemNode elemNode) {
		this(null, elemNode, 0, 0);
	}

	public Loop(Loop parent, Hl7v2ElemNode elemNode, int sequence, long order) {
		super(elemNode.getName(), parent, elemNode, sequence, order);
	}

	/**
	 * Returns the common ancestor of this loop and another loop
	 * 
	 * @param otherLoop
	 *            the other loop
	 * @param path1
	 *            receives the ancestors of this loop below the common ancestor
	 * @param path2
	 *            receives the ancestors of the other loop below the common ancestor
	 * @return the common ancestor, or null if there is none
	 */
	public Loop findCommonAncestor(Loop otherLoop, Stack<Loop> path1, Stack<Loop> path2) {
		// Quadratic walk: for each ancestor of this loop, it scans the whole chain of the other
		// loop. Both stacks end holding the ancestors below the match, pushed from the bottom up.
		Loop parent1 = this;
		path1.clear();

		while (parent1 != null) {
			Loop parent2 = otherLoop;
			path2.clear();

			while (parent2 != null) {
				if (parent1.equals(parent2)) {
					return parent1;
				}

				path2.push(parent2);
				parent2 = parent2.getParent();
			}

			path1.push(parent1);
			parent1 = parent1.getParent();
		}

		return null;
	}

	public void findCommonRepeatingAncestor(Stack<Loop> path1, Stack<Loop> path2) {
		Loop parent = this;
		// Pushes this loop and each parent up to, but not including, the first parent that can
		// repeat; both stacks get the same loops.
		do {
			path1.push(parent);
			path2.push(parent);
		} while ((parent = parent.getParent()) != null && !parent.canIter());
	}

	@Override
	public OrderPath getEndOrderPath() {
		OrderPath orderPath = super.getEndOrderPath();
		if (_children.size() > 0) {
			// The end position sorts after every child: for 3 children, the coordinate is sequence
			// 4, occurrence 0.
			orderPath.add(_children.size() + 1, 0);
		}
		return orderPath;
	}

	public List<SegmentOrLoop> getChildren() {
		return _children;
	}

	public SegmentOrLoop getChildAt(int i) {
		return _children.get(i);
	}

	public void addTrigger(String segmentName) {
		_triggers.add(segmentName);
	}

	public boolean isTrigger(String segmentName) {
		return _triggers.contains(segmentName);
	}

	public List<String> getTriggers() {
		return _triggers;
	}

	@Override
	public void setOccurs(int occurs) {
		super.setOccurs(occurs);

		for (SegmentOrLoop child : _children) {
			child.setOccurs(0);
		}
	}

	public boolean isAncestorOf(Loop loop) {
		Loop parent = loop;
		// A loop counts as its own ancestor.
		while (parent != null) {
			if (this.equals(parent)) {
				return true;
			}
			parent = parent.getParent();
		}

		return false;
	}
}
