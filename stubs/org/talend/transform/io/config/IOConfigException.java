// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io.config;

public class IOConfigException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public IOConfigException(Throwable cause) {
		super(cause);
	}

	public IOConfigException(String message) {
		super(message);
	}
}
