/*
 * A segment node in the loop tree. Its name is the element name with a trailing
 * underscore-and-digits suffix removed, so numbered copies of one segment share a name. It counts
 * as a trigger when its parent loop lists that name.
 */
package org.talend.transform.io.hl7v2;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Segment extends SegmentOrLoop {
	private static final Pattern PATTERN_UNIQUE_SEGMENT_NAME = Pattern.compile("(.*)_(\\d)+");

	public Segment(Loop parent, Hl7v2ElemNode elemNode, int sequence, long order) {
		super(getSegmentName(elemNode), parent, elemNode, sequence, order);
	}

	public boolean isTrigger() {
		return getParent().isTrigger(getName());
	}

	public static String getSegmentName(Hl7v2ElemNode elemNode) {
		return nodeNameToSegmentName(elemNode.getName());
	}

	public static String nodeNameToSegmentName(String childNodeName) {
		Matcher matcher = PATTERN_UNIQUE_SEGMENT_NAME.matcher(childNodeName);
		// PID_2 becomes PID. The cut is made at the first underscore, so A_B_3 becomes A. Names
		// that don't end in underscore plus digits are kept unchanged.
		return matcher.matches() ? childNodeName.substring(0, childNodeName.indexOf('_')) : childNodeName;
	}
}
