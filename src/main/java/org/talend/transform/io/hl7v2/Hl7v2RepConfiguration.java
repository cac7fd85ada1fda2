/*
 * Holds the settings used to read and write HL7 v2 messages. These are the segment, field,
 * component, subcomponent and repetition delimiters, the escape character, the character encoding,
 * whether out-of-order segments are reordered, whether input is trimmed, whether empty trailing
 * fields are kept, and an optional root node of the structure tree. Every constructor ends in the
 * nine-argument one, which assigns every field, so the field initializers below are always
 * overwritten. The segment delimiter is always a carriage return, and neither it nor the trim flag
 * has a setter.
 */
package org.talend.transform.io.hl7v2;

import java.nio.charset.Charset;

import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.config.Hl7V2RepConfig;

public class Hl7v2RepConfiguration implements RepConfiguration {

    private static final boolean DEFAULT_REORDER_SEGMENTS = false;

    private static final String DEFAULT_SEGMENTDELIM = "\r";

    public final static String DEFAULT_FIELDDELIM = "|";

    public final static String DEFAULT_COMPONENTDELIM = "^";

    public final static String DEFAULT_SUBCOMPONENTDELIM = "&";

    public final static String DEFAULT_REPETITIONCHAR = "~";

    public final static String DEFAULT_ESCCHAR = "\\";

    private boolean _reorderOutOfOrderSegments = DEFAULT_REORDER_SEGMENTS;

    private String _segmentDelimiter = DEFAULT_SEGMENTDELIM;

    private String _fieldDelimiter = DEFAULT_FIELDDELIM;

    private String _componentDelimiter = DEFAULT_COMPONENTDELIM;

    private String _subComponentDelimiter = DEFAULT_SUBCOMPONENTDELIM;

    private String _repetitionDelimiter = DEFAULT_REPETITIONCHAR;

    private String _escapeChar = DEFAULT_ESCCHAR;

    private String _encoding;

    private Hl7v2ElemNode _rootElem;

    private boolean _trimInput;

    private boolean _includeEmptyTrailingFields = true;

    /**
     * Uses the default delimiters, with no reordering and no trimming. It passes a null encoding,
     * which the constructor replaces with the platform default charset name.
     */
    public static Hl7v2RepConfiguration getDefault() {
        return new Hl7v2RepConfiguration(DEFAULT_REORDER_SEGMENTS, DEFAULT_FIELDDELIM, DEFAULT_COMPONENTDELIM,
                DEFAULT_SUBCOMPONENTDELIM, DEFAULT_REPETITIONCHAR, DEFAULT_ESCCHAR, null, false);
    }

    /**
     * Keeps empty trailing fields by passing true for that flag.
     */
    public Hl7v2RepConfiguration(boolean pReorderOutOfOrderSegments, String pFieldDelimiter, String pComponentDelimiter,
            String pSubComponentDelimiter, String pRepetitionDelimiter, String pEscapeChar, String pEncoding, boolean trimInput) {
        this(pReorderOutOfOrderSegments, pFieldDelimiter, pComponentDelimiter, pSubComponentDelimiter, pRepetitionDelimiter,
                pEscapeChar, pEncoding, trimInput, true);
    }

    public Hl7v2RepConfiguration(boolean pReorderOutOfOrderSegments, String pFieldDelimiter, String pComponentDelimiter,
            String pSubComponentDelimiter, String pRepetitionDelimiter, String pEscapeChar, String pEncoding, boolean trimInput,
            boolean includeEmptyTrailingFields) {
        this._reorderOutOfOrderSegments = pReorderOutOfOrderSegments;
        // Always set to the default; no parameter or setter changes it.
        this._segmentDelimiter = DEFAULT_SEGMENTDELIM;
        this._fieldDelimiter = pFieldDelimiter;
        this._componentDelimiter = pComponentDelimiter;
        this._subComponentDelimiter = pSubComponentDelimiter;
        this._repetitionDelimiter = pRepetitionDelimiter;
        this._escapeChar = pEscapeChar;
        // _encoding is still null at this point, so getEncodingOrDefault returns the platform
        // default charset name. A null argument therefore stores that name, fixed when the object
        // is built, and not null.
        this._encoding = (pEncoding == null) ? getEncodingOrDefault() : pEncoding;
        this._includeEmptyTrailingFields = includeEmptyTrailingFields;
        // No constructor sets a root node; callers attach one later with setRootElem.
        this._rootElem = null;
        this._trimInput = trimInput;
    }

    /**
     * Copies through the eight-argument constructor. The copy therefore gets
     * includeEmptyTrailingFields true and no root node, whatever the source holds. A null encoding
     * on the source becomes the platform default name.
     */
    public Hl7v2RepConfiguration(Hl7v2RepConfiguration configuration) {
        this(configuration._reorderOutOfOrderSegments, configuration._fieldDelimiter, configuration._componentDelimiter,
                configuration._subComponentDelimiter, configuration._repetitionDelimiter, configuration._escapeChar,
                configuration.getEncodingOrDefault(), configuration.isTrimInput());

    }

    /**
     * The empty-trailing-fields flag is not taken from repConfig and ends up true.
     */
    public Hl7v2RepConfiguration(Hl7V2RepConfig repConfig) {
        this(repConfig.getReorderOutOfOrderSegments(), repConfig.getFieldDelimiter(), repConfig.getComponentDelimiter(),
                repConfig.getSubcomponentDelimiter(), repConfig.getRepetitionDelimiter(), repConfig.getEscapeChar(),
                repConfig.getEncoding(), repConfig.isTrimInput());
    }

    public boolean isReorderOutOfOrderSegments() {
        return this._reorderOutOfOrderSegments;
    }

    public void setReorderOutOfOrderSegments(boolean reorderOutOfOrderSegments) {
        this._reorderOutOfOrderSegments = reorderOutOfOrderSegments;
    }

    public String getSegmentDelimiter() {
        return this._segmentDelimiter;
    }

    public String getFieldDelimiter() {
        return this._fieldDelimiter;
    }

    public void setFieldDelimiter(String fieldDelimiter) {
        this._fieldDelimiter = fieldDelimiter;
    }

    public String getComponentDelimiter() {
        return this._componentDelimiter;
    }

    public void setComponentDelimiter(String componentDelimiter) {
        this._componentDelimiter = componentDelimiter;
    }

    public String getSubComponentDelimiter() {
        return this._subComponentDelimiter;
    }

    public void setSubComponentDelimiter(String subComponentDelimiter) {
        this._subComponentDelimiter = subComponentDelimiter;
    }

    public String getRepetitionDelimiter() {
        return this._repetitionDelimiter;
    }

    public void setRepetitionDelimiter(String repetitionDelimiter) {
        this._repetitionDelimiter = repetitionDelimiter;
    }

    public String getEscapeChar() {
        return this._escapeChar;
    }

    public void setEscapeChar(String escapeChar) {
        this._escapeChar = escapeChar;
    }

    public String getEncoding() {
        return this._encoding;
    }

    public void setEncoding(String encoding) {
        this._encoding = encoding;
    }

    /**
     * Handles a null that was set later through setEncoding. In that case it returns the JVM
     * default charset name without storing it.
     */
    public String getEncodingOrDefault() {
        return (this._encoding == null) ? Charset.defaultCharset().name() : this._encoding;
    }

    public boolean isIncludeEmptyTrailingFields() {
        return this._includeEmptyTrailingFields;
    }

    public void setIncludeEmptyTrailingFields(boolean includeEmptyFields) {
        this._includeEmptyTrailingFields = includeEmptyFields;
    }

    public void setRootElem(Hl7v2ElemNode rootElem) {
        this._rootElem = rootElem;
    }

    public Hl7v2ElemNode getRootElem() {
        return this._rootElem;
    }

    public boolean isTrimInput() {
        return this._trimInput;
    }

}
