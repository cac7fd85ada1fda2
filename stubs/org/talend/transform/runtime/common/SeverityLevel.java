// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.runtime.common;

public enum SeverityLevel {
	WARN(1),
	ERROR(2);

	private final int _numValue;

	SeverityLevel(int numValue) {
		_numValue = numValue;
	}

	public int getNumValue() {
		return _numValue;
	}
}
