// Stand-in for the host runtime's API, which can't be had here: only the members this plug-in uses.
package org.talend.transform.io.utils;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

public class StreamResultUtils {
	public static OutputStream getOutputStream(Result result) {
		return ((StreamResult) result).getOutputStream();
	}

	public static Writer getWriter(Result result) {
		return ((StreamResult) result).getWriter();
	}
}
