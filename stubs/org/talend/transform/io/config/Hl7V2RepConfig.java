// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io.config;

/**
 * The HL7 v2 settings that the host keeps; by default the HL7 characters, no reordering, no trimming.
 */
public class Hl7V2RepConfig {
	private boolean _reorderOutOfOrderSegments;
	private String _fieldDelimiter = "|";
	private String _componentDelimiter = "^";
	private String _subcomponentDelimiter = "&";
	private String _repetitionDelimiter = "~";
	private String _escapeChar = "\\";
	private String _encoding;
	private boolean _trimInput;

	public boolean getReorderOutOfOrderSegments() {
		return _reorderOutOfOrderSegments;
	}

	public void setReorderOutOfOrderSegments(boolean reorderOutOfOrderSegments) {
		_reorderOutOfOrderSegments = reorderOutOfOrderSegments;
	}

	public String getFieldDelimiter() {
		return _fieldDelimiter;
	}

	public void setFieldDelimiter(String fieldDelimiter) {
		_fieldDelimiter = fieldDelimiter;
	}

	public String getComponentDelimiter() {
		return _componentDelimiter;
	}

	public void setComponentDelimiter(String componentDelimiter) {
		_componentDelimiter = componentDelimiter;
	}

	public String getSubcomponentDelimiter() {
		return _subcomponentDelimiter;
	}

	public void setSubcomponentDelimiter(String subcomponentDelimiter) {
		_subcomponentDelimiter = subcomponentDelimiter;
	}

	public String getRepetitionDelimiter() {
		return _repetitionDelimiter;
	}

	public void setRepetitionDelimiter(String repetitionDelimiter) {
		_repetitionDelimiter = repetitionDelimiter;
	}

	public String getEscapeChar() {
		return _escapeChar;
	}

	public void setEscapeChar(String escapeChar) {
		_escapeChar = escapeChar;
	}

	public String getEncoding() {
		return _encoding;
	}

	public void setEncoding(String encoding) {
		_encoding = encoding;
	}

	public boolean isTrimInput() {
		return _trimInput;
	}
}
