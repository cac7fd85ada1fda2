// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io.config;

/**
 * Holds the representation's configuration of an element.
 */
public class ElementIOConfig {
	private final Object _repConfig;

	public ElementIOConfig(Object repConfig) {
		_repConfig = repConfig;
	}

	public Object getRepConfig() {
		return _repConfig;
	}
}
