/*
 * Looks up localized message text in this package's resource bundle, which is loaded once, and
 * passes the arguments to the shared core lookup.
 */
package org.talend.transform.io.hl7v2;

import java.util.ResourceBundle;

import org.talend.transform.common.message.MessagesCore;

public class Messages extends MessagesCore {
	private static final String BUNDLE_NAME = "org.talend.transform.io.hl7v2.messages"; //$NON-NLS-1$

	private static final ResourceBundle RESOURCE_BUNDLE;

	static {
		// If the bundle is missing, getBundle throws during class initialization, so the first
		// message lookup fails.
		RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
	}

	private Messages() {
	}

	public static String getString(String key, Object... args) {
		return getString(key, RESOURCE_BUNDLE, args);
	}
}
