/*
 * Sends output text to whichever sink was set: a Writer takes priority, otherwise the OutputStream
 * gets the text encoded with the configured encoding. With neither set, write and close do
 * nothing. Checked failures in either call are wrapped in RuntimeException.
 */
package org.talend.transform.io.hl7v2.states;

import java.io.OutputStream;
import java.io.Writer;

import org.talend.transform.io.hl7v2.Hl7v2RepConfiguration;

public class Hl7v2ResultHandler {

	private Hl7v2RepConfiguration _configuration;
	private Writer _writer;
	private OutputStream _outputStream;

	public Hl7v2ResultHandler(Hl7v2RepConfiguration configuration) {
		_configuration = configuration;
	}

	public void setWriter(Writer writer) {
		_writer = writer;
	}

	public void setOutputStream(OutputStream outputStream) {
		_outputStream = outputStream;
	}

	public void write(String value) {
		writeToOutput(value);
	}

	private void writeToOutput(String value) {
		try {
			if(_writer != null) {
				_writer.append(value);
			} else if (_outputStream != null) {
				_outputStream.write(value.getBytes(_configuration.getEncoding()));
			}
		} catch (Exception e) {
			// Write failures reach the caller unchecked, as the writer's events declare none.
			throw new RuntimeException(e);
		}
	}

	public void close() {
		try {
			if(_writer != null) {
				_writer.close();
			} else if (_outputStream != null) {
				// The stream is flushed before closing; the Writer branch relies on close alone.
				_outputStream.flush();
				_outputStream.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}
