package org.talend.transform.io.hl7v2.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * Reads HL7 v2 content and reports its structure to an Hl7v2ParserHandler as push-style callbacks.
 */
public interface Hl7v2Parser {
    /** Read content from a stream
     * @param stream Stream to read content from
     * @param encoding Encoding to use to parse the stream
     * @param handler Parser handler
     */
    void read(InputStream stream, String encoding, Hl7v2ParserHandler handler) throws IOException;
    
    /** Read content from a reader
     * @param reader Reader to read content from
     * @param handler Parser handler
     */
    void read(Reader reader, Hl7v2ParserHandler handler) throws IOException;
}
