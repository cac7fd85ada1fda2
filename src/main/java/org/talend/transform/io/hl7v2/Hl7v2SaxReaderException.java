/*
 * Reader error for HL7 v2 input that reports the failing element by its identifying path together
 * with the reader's locator.
 */
package org.talend.transform.io.hl7v2;

import org.talend.transform.io.SaxReaderException;

public class Hl7v2SaxReaderException extends SaxReaderException {
	private static final long serialVersionUID = 1L;

	public Hl7v2SaxReaderException(String message, Hl7v2SaxLocator locator, Hl7v2ElemNode elem) {
		super(message, locator, elem.getIdentifyingPath(), 217);
	}
}
