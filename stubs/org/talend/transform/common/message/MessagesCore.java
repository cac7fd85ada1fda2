// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.common.message;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessagesCore {
	/**
	 * The bundle's text for the key, formatted with the arguments.
	 */
	protected static String getString(String key, ResourceBundle bundle, Object... args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}
