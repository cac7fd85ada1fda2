// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io;

/**
 * Names a representation and its reader and writer factory classes, which the host creates by name.
 */
public interface RepSaxFactoryProvider {
	String getRepName();

	String getReaderFactoryClassName();

	String getWriterFactoryClassName();
}
