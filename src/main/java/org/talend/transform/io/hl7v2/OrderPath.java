/*
 * Describes a node's position as a list of (sequence, occurrence) coordinates from the root down.
 * Paths are ordered lexicographically, so two positions in a message can be compared.
 */
package org.talend.transform.io.hl7v2;

import java.util.ArrayList;

public class OrderPath extends ArrayList<OrderPath.OrderCoord> implements Comparable<OrderPath> {

	class OrderCoord implements Comparable<OrderCoord> {
		private final int _sequence;
		// 1 based
		private final int _occurs;

		public OrderCoord(int sequence, int occurs) {
			_sequence = sequence;
			_occurs = occurs;
		}

		/**
		 * Sequence decides first and occurrence only breaks ties, so (2,1) < (2,3) < (3,0).
		 */
		@Override
		public int compareTo(OrderCoord o) {
			if (_sequence < o.getSequence()) {
				return -1;
			} else if (_sequence > o.getSequence()) {
				return 1;
			} else {
				if (_occurs < o.getOccurs()) {
					return -1;
				} else if (_occurs > o.getOccurs()) {
					return 1;
				}

				return 0;
			}
		}

		public int getSequence() {
			return _sequence;
		}

		public int getOccurs() {
			return _occurs;
		}
	}

	@Override
	public int compareTo(OrderPath o) {
		int i;
		for (i = 0; i < size() && i < o.size(); i++) {
			int d = get(i).compareTo(o.get(i));
			if (d != 0) {
				return d;
			}
		}

		// When one path is a prefix of the other, the longer one sorts later, so /1/2 comes before
		// /1/2/0.
		if (i < size()) {
			return 1;
		} else if (i < o.size()) {
			return -1;
		}

		return 0;
	}

	public void add(int sequence, int occurs) {
		add(new OrderCoord(sequence, occurs));
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (OrderCoord p : this) {
			sb.append("/");
			sb.append(p._sequence);
			// An occurrence of 0 is omitted, so (1,0),(3,2) prints as /1/3[2].
			if (p._occurs > 0) {
				sb.append("[");
				sb.append(p._occurs);
				sb.append("]");
			}
		}
		return sb.toString();
	}
}
