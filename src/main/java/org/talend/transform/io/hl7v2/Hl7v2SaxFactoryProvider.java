/*
 * Registers the HL7 v2 representation under the name "Hl7V2". It gives the reader and writer SAX
 * factories as fully qualified class names, not as instances.
 */
package org.talend.transform.io.hl7v2;

import org.talend.transform.io.RepSaxFactoryProvider;

public class Hl7v2SaxFactoryProvider implements RepSaxFactoryProvider {

    @Override
    public String getRepName() {
        return "Hl7V2";
    }

    @Override
    public String getReaderFactoryClassName() {
        return Hl7v2SaxReaderFactory.class.getName();
    }

    @Override
    public String getWriterFactoryClassName() {
        return Hl7v2SaxWriterFactory.class.getName();
    }

}
