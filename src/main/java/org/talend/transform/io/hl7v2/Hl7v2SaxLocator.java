package org.talend.transform.io.hl7v2;

import org.xml.sax.helpers.LocatorImpl;

/**
 * The position in the HL7 v2 input that the reader, the segment order handlers and the reader's
 * exceptions share; line and column are set as the events go.
 */
public class Hl7v2SaxLocator extends LocatorImpl {
}
