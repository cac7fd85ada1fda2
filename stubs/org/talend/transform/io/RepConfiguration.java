// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

/**
 * Marker for a representation's configuration.
 */
public interface RepConfiguration {
}
