/*
 * Drives the HL7 v2 reader through the factory that the provider names, the way Hl7v2TestSupport
 * joins it for the host. The tests check the configuration and element tree built from
 * Hl7V2RepConfig and the schema, the XML events of the sample, batches whose messages carry their
 * own delimiters, warnings for input that does not fit the schema, and how out-of-order segments
 * are dropped or moved. Most assertions compare the Recorder's lists. The Recorder adds an
 * element's path when the element ends, so a parent comes after its children.
 */
package org.talend.transform.io.hl7v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.talend.transform.io.hl7v2.Hl7v2TestSupport.read;
import static org.talend.transform.io.hl7v2.Hl7v2TestSupport.record;
import static org.talend.transform.io.hl7v2.Hl7v2TestSupport.sample;
import static org.talend.transform.io.hl7v2.Hl7v2TestSupport.schema;

import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.NameValidator;
import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.Hl7V2RepConfig;
import org.talend.transform.io.hl7v2.parser.Hl7v2SyntaxException;
import org.talend.transform.runtime.common.SeverityLevel;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

class Hl7v2SaxReaderTest {

	/** Two excess fields, an excess subcomponent and component, an unknown segment, no PV1, an EVN out of order. */
	private static final String FAULTY = "MSH|^~\\&|A|B|C|D|20260101||ADT^A01^ADT_A01|1|P|2.5|EXTRA|MORE\r"
		+ "EVN|A01|20260101\r"
		+ "PID|1||1^^^H&1&ISO&X^MR^X||DOE^JOHN\r"
		+ "ZZZ|1\r"
		+ "IN1|1|P|C|N\r"
		+ "EVN|A02|20260102\r";

	@Test
	void configurationCarriesTheSettingsAndTheSchemaTree() throws Exception {
		Hl7V2RepConfig repConfig = new Hl7V2RepConfig();
		repConfig.setFieldDelimiter("#");
		repConfig.setComponentDelimiter(":");
		repConfig.setSubcomponentDelimiter("@");
		repConfig.setRepetitionDelimiter("*");
		repConfig.setEscapeChar("!");
		repConfig.setEncoding("ISO-8859-1");
		repConfig.setReorderOutOfOrderSegments(true);
		ElementIOConfig elemIOConfig = new ElementIOConfig(repConfig);
		Hl7v2RepConfiguration config = (Hl7v2RepConfiguration) new Hl7v2SaxReaderFactory().getConfiguration(elemIOConfig,
			schema());
		// The reader factory copies every delimiter, the escape character, the encoding and the
		// reorder flag into its Hl7v2RepConfiguration. They are joined into one string so that a
		// single assertion shows every value at once.
		assertEquals("#:@*!ISO-8859-1true", config.getFieldDelimiter() + config.getComponentDelimiter()
			+ config.getSubComponentDelimiter() + config.getRepetitionDelimiter() + config.getEscapeChar()
			+ config.getEncoding() + config.isReorderOutOfOrderSegments());
		// The writer factory builds its own configuration from the same ElementIOConfig, so it
		// gets the same field delimiter.
		Hl7v2RepConfiguration writerConfig = (Hl7v2RepConfiguration) new Hl7v2SaxWriterFactory()
			.getConfiguration(elemIOConfig, schema());
		assertEquals("#", writerConfig.getFieldDelimiter());

		Hl7v2ElemNode root = config.getRootElem();
		assertEquals("ADT_A01", root.getName());
		// The root is named after the schema's record, and its children follow the record's fields
		// in order. The NTE read after PV1 has its own field, NTE_2.
		assertEquals(List.of("MSH", "EVN", "PID", "NTE", "NK1", "PV1", "NTE_2", "Loop-INSURANCE"), names(root));
		Hl7v2ElemNode nte = root.getChildAt(3);
		// An optional field (a union with null) gives min 0, while max stays 1 and the node does
		// not iterate. An array, as NK1 is, gives min 0, max -1 and iteration.
		assertEquals("0 1 false", nte.getOccurMinTimes() + " " + nte.getOccurMaxTimes() + " " + nte.canIter());
		Hl7v2ElemNode nk1 = root.getChildAt(4);
		assertEquals("0 -1 true", nk1.getOccurMinTimes() + " " + nk1.getOccurMaxTimes() + " " + nk1.canIter());
		Hl7v2ElemNode loop = root.getChildAt(7);
		// Loop-INSURANCE is an array of records, so it both iterates and contains children.
		assertTrue(loop.canIter() && loop.isGroupContainer());
		assertEquals(List.of("IN1", "IN2"), names(loop));
		// The path starts with the root's name and follows the field names down. The array's
		// record level adds no step.
		assertEquals("/ADT_A01/Loop-INSURANCE/IN2", loop.getChildAt(1).getIdentifyingPath());
		assertEquals(0, loop.getChildAt(1).getOccurMinTimes());
		// PID_3 is PID's third field. It is an array of CX records, and its fourth component CX_4
		// is a record of three subcomponents. CX_1 is a plain value with no children.
		Hl7v2ElemNode pid3 = root.getChildAt(2).getChildAt(2);
		assertTrue(pid3.canIter() && pid3.isGroupContainer());
		assertEquals(List.of("HD_1", "HD_2", "HD_3"), names(pid3.getChildAt(3)));
		assertFalse(pid3.getChildAt(0).isGroupContainer());
		// PV1 is neither optional nor an array, so its min stays 1. This is why a message without
		// it gets a missing-segment warning.
		assertEquals(1, root.getChildAt(5).getOccurMinTimes());

		Hl7v2RepConfiguration copy = new Hl7v2RepConfiguration(config);
		assertEquals("#:@*!ISO-8859-1true", copy.getFieldDelimiter() + copy.getComponentDelimiter()
			+ copy.getSubComponentDelimiter() + copy.getRepetitionDelimiter() + copy.getEscapeChar()
			+ copy.getEncoding() + copy.isReorderOutOfOrderSegments());
		// The copy constructor takes the settings but not the element tree.
		assertNull(copy.getRootElem());
		Hl7v2RepConfiguration defaults = Hl7v2RepConfiguration.getDefault();
		// The defaults are the standard HL7 delimiters, in the order field, component,
		// subcomponent, repetition and escape, together with the platform charset and no
		// reordering.
		assertEquals("|^&~\\" + Charset.defaultCharset().name() + "false", defaults.getFieldDelimiter()
			+ defaults.getComponentDelimiter() + defaults.getSubComponentDelimiter() + defaults.getRepetitionDelimiter()
			+ defaults.getEscapeChar() + defaults.getEncoding() + defaults.isReorderOutOfOrderSegments());
	}

	/**
	 * Gives the names of a node's children in order, so a node's children can be compared as one
	 * list.
	 */
	private static List<String> names(Hl7v2ElemNode node) {
		List<String> names = new ArrayList<>();
		for (Hl7v2ElemNode child : node.getChildren()) {
			names.add(child.getName());
		}
		return names;
	}

	@Test
	void readsTheSampleAsQualifiedXml() throws Exception {
		// An identity TransformerHandler serialises the events, so the assertions see element
		// names, the prefix and the namespace as XML text.
		TransformerHandler xml = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
		StringWriter out = new StringWriter();
		xml.setResult(new StreamResult(out));
		read(sample(), new Hl7V2RepConfig(), xml, null);
		String text = out.toString();

		// MSH_1 holds the field delimiter itself and MSH_2 the encoding characters. The serialiser
		// escapes the & in MSH_2 as &amp;.
		assertTrue(text.contains("<HL7V2:ADT_A01 xmlns:HL7V2=\"urn:oaklandsw:rep:hl7v2\"><HL7V2:MSH><HL7V2:MSH_1>|"
			+ "</HL7V2:MSH_1><HL7V2:MSH_2>^~\\&amp;</HL7V2:MSH_2><HL7V2:MSH_3>SENDAPP</HL7V2:MSH_3>"), text);
		// An empty field such as MSH_8 still gives an element.
		assertTrue(text.contains("<HL7V2:MSH_8/><HL7V2:MSH_9><HL7V2:MSG_1>ADT</HL7V2:MSG_1>"), text);
		// Each repetition of PID_3 gives its own PID_3 element. Empty components such as CX_2 and
		// CX_3 still appear.
		assertTrue(text.contains("<HL7V2:PID_3><HL7V2:CX_1>12345</HL7V2:CX_1><HL7V2:CX_2/><HL7V2:CX_3/><HL7V2:CX_4>"
			+ "<HL7V2:HD_1>HOSP</HL7V2:HD_1><HL7V2:HD_2>1.2.3</HL7V2:HD_2><HL7V2:HD_3>ISO</HL7V2:HD_3></HL7V2:CX_4>"
			+ "<HL7V2:CX_5>MR</HL7V2:CX_5></HL7V2:PID_3><HL7V2:PID_3><HL7V2:CX_1>67890</HL7V2:CX_1><HL7V2:CX_2/>"
			+ "<HL7V2:CX_3/><HL7V2:CX_4><HL7V2:HD_1>CLINIC</HL7V2:HD_1></HL7V2:CX_4>"), text);
		assertTrue(text.contains("<HL7V2:NTE_3>Allergic to penicillin &amp; latex</HL7V2:NTE_3></HL7V2:NTE>"
			+ "<HL7V2:NK1><HL7V2:NK1_1>1</HL7V2:NK1_1>"), text);
		assertTrue(text.contains("</HL7V2:NK1><HL7V2:NK1><HL7V2:NK1_1>2</HL7V2:NK1_1>"), text);
		// The bare '|' inside NTE_3 must come from an escape sequence in the sample, because an
		// unescaped one would end the field.
		assertTrue(text.contains("<HL7V2:NTE_2><HL7V2:NTE_1>2</HL7V2:NTE_1><HL7V2:NTE_2>P</HL7V2:NTE_2>"
			+ "<HL7V2:NTE_3>Visits | calls after 6pm</HL7V2:NTE_3></HL7V2:NTE_2><HL7V2:Loop-INSURANCE><HL7V2:IN1>"), text);
		// The second insurance group opens a new Loop-INSURANCE element. Nothing follows the
		// root's end.
		assertTrue(text.endsWith("<HL7V2:IN2_2>EMP1</HL7V2:IN2_2></HL7V2:IN2></HL7V2:Loop-INSURANCE>"
			+ "<HL7V2:Loop-INSURANCE><HL7V2:IN1><HL7V2:IN1_1>2</HL7V2:IN1_1><HL7V2:IN1_2>PLAN2</HL7V2:IN1_2>"
			+ "<HL7V2:IN1_3>INSCO2</HL7V2:IN1_3><HL7V2:IN1_4>Insurance Co Two</HL7V2:IN1_4></HL7V2:IN1>"
			+ "</HL7V2:Loop-INSURANCE></HL7V2:ADT_A01>"), text);
	}

	@Test
	void segmentThatStandsTwiceEndsUnderItsOwnNameAndRaisesNoFalseWarning() throws Exception {
		// NTE after PV1 is NTE_2; PV1 stands before it and is not missing when IN1 follows.
		Hl7v2TestSupport.Recorder recorder = record(sample(), new Hl7V2RepConfig());
		// Recorder fails the test if an end does not carry its start's name, so this also checks
		// that the end of this element is named NTE_2.
		assertTrue(recorder.elements.contains("ADT_A01/NTE_2/NTE_3=Visits | calls after 6pm"));
		assertEquals(List.of(), recorder.warnings);
	}

	@Test
	void readsQuotedNullAsEmpty() throws Exception {
		Hl7v2TestSupport.Recorder recorder = record("MSH|^~\\&|\"\"\r", new Hl7V2RepConfig());
		// "" is the HL7 null. It gives an MSH_3 element with no text, so the recorded path has no
		// "=".
		assertEquals(List.of("ADT_A01/MSH/MSH_3"), recorder.under("ADT_A01/MSH/MSH_3"));
	}

	@Test
	void readsEachMessageOfABatchWithTheDelimitersOfItsMsh() throws Exception {
		// FHS, BHS, BTS and FTS frame the batch. The second MSH sets '#' as the field delimiter
		// and ":*!@" as component, repetition, escape and subcomponent, which is the HL7 order of
		// MSH_2.
		String batch = "FHS|^~\\&|F\rBHS|^~\\&|B\r" + sample() + "BTS|1\r"
			+ "MSH#:*!@#A#B#C#D#2026##ADT:A01:ADT_A01#2#P#2.5\r"
			+ "PID#1##9:::H@1@ISO:MR*8##X !F! Y:Z\rBTS|1\rFTS|1\r";
		Hl7v2TestSupport.Recorder recorder = record(batch, new Hl7V2RepConfig());

		assertEquals(2, Collections.frequency(recorder.elements, "ADT_A01"));
		assertEquals(List.of("ADT_A01/MSH/MSH_2=^~\\&", "ADT_A01/MSH/MSH_2=:*!@"), recorder.under("ADT_A01/MSH/MSH_2"));
		assertEquals(List.of("ADT_A01/PID/PID_3/CX_1=12345", "ADT_A01/PID/PID_3/CX_1=67890", "ADT_A01/PID/PID_3/CX_1=9",
			"ADT_A01/PID/PID_3/CX_1=8"), recorder.under("ADT_A01/PID/PID_3/CX_1"));
		// Under the second MSH, "9:::H@1@ISO:MR*8" splits like the first message: H, 1 and ISO
		// become subcomponents of CX_4, and 8 is a second repetition of PID_3.
		assertTrue(recorder.elements.contains("ADT_A01/PID/PID_3/CX_4/HD_2=1"));
		// "!F!" is the escape for the field delimiter, so it reads as '#'.
		assertEquals(List.of("ADT_A01/PID/PID_5/XPN_1=DOE", "ADT_A01/PID/PID_5/XPN_1=X # Y"),
			recorder.under("ADT_A01/PID/PID_5/XPN_1"));
		assertEquals(List.of("14,1 Mandatory segment EVN is missing before segment PID (14, 1)"), recorder.warnings);
	}

	@Test
	void warnsOnceOfEachPartThatDoesNotFitTheSchema() throws Exception {
		Hl7v2TestSupport.Recorder recorder = new Hl7v2TestSupport.Recorder();
		// The Recorder is both the content handler and the error handler, so it collects the
		// warnings in the order they are raised.
		Hl7v2SaxReader reader = read(FAULTY, new Hl7V2RepConfig(), recorder, recorder);

		// Each column is 1-based and points at a delimiter. Column 51 is the '|' that opens EXTRA,
		// the thirteenth MSH field, and MORE raises no second warning. In the PID line, column 19
		// is the '&' before X and column 24 is the '^' before the sixth component. The EVN is
		// named by indexed paths.
		assertEquals(List.of("1,51 Segment MSH has more than the 12 fields that the schema defines (1, 51)",
			"3,19 Component CX_4 has more than the 3 subcomponents that the schema defines (3, 19)",
			"3,24 Field PID_3 has more than the 5 components that the schema defines (3, 24)",
			"4,1 Segment ZZZ is not defined in message ADT_A01 (4, 1)",
			"5,1 Mandatory segment PV1 is missing before segment IN1 (5, 1)",
			"6,1 Segment /ADT_A01[1]/EVN[1] is out of order after segment /ADT_A01[1]/Loop-INSURANCE[1]/IN1[1] (6, 1)"),
			recorder.warnings);
		// The reader also keeps each warning in its parse status, in the same order and at WARN
		// severity. The status message ends the recorded text, which begins with "line,column".
		assertEquals(recorder.warnings.size(), reader.getParseStatus().size());
		for (int i = 0; i < recorder.warnings.size(); i++) {
			assertTrue(recorder.warnings.get(i).endsWith(" " + reader.getParseStatus().get(i)._message));
			assertEquals(SeverityLevel.WARN.getNumValue(), reader.getParseStatus().get(i)._severity);
		}
	}

	@Test
	void errorHandlerThatThrowsStopsTheParse() {
		DefaultHandler throwing = new DefaultHandler() {
			@Override
			public void warning(SAXParseException e) throws SAXParseException {
				// Throwing from warning() is how the error handler stops the parse.
				throw e;
			}
		};
		// The handler's exception comes out as an Hl7v2SaxReaderException carrying the first
		// warning's message. Nothing after the MSH is read.
		Hl7v2SaxReaderException e = assertThrows(Hl7v2SaxReaderException.class,
			() -> read(FAULTY, new Hl7V2RepConfig(), new DefaultHandler(), throwing));
		assertTrue(e.getMessage().startsWith("Segment MSH has more than the 12 fields"), e.getMessage());
	}

	@Test
	void outOfOrderSegmentIsLeftOutOrMovedToItsPlace() throws Exception {
		Hl7v2TestSupport.Recorder discarded = record(FAULTY, new Hl7V2RepConfig());
		// By default the second EVN is dropped. The last element is the root, because nothing is
		// written after the insurance loop.
		assertEquals(List.of("ADT_A01/EVN/EVN_1=A01"), discarded.under("ADT_A01/EVN/EVN_1"));
		assertEquals("ADT_A01", discarded.elements.get(discarded.elements.size() - 1));

		Hl7V2RepConfig reorder = new Hl7V2RepConfig();
		reorder.setReorderOutOfOrderSegments(true);
		List<String> reordered = record(FAULTY, reorder).elements;
		int second = reordered.indexOf("ADT_A01/EVN/EVN_1=A02");
		assertEquals("ADT_A01/EVN", reordered.get(second - 1));
		// With reordering, EVN A02 is moved to its schema place. The element before it is the end
		// of the first EVN. After it come EVN_2 and its own end, and then PID_1, three places on.
		assertEquals("ADT_A01/PID/PID_1=1", reordered.get(second + 3));

		// A loop before NTE: the OBX read after NTE is left out with its loop, and PV1 keeps its fields.
		Schema loopFirst = new Schema.Parser(NameValidator.NO_VALIDATION).parse("{\"type\": \"record\", \"name\": \"ORU\", "
			+ "\"fields\": [" + segment("MSH") + ", {\"name\": \"Loop-OBS\", \"type\": {\"type\": \"array\", \"items\": "
			+ "{\"type\": \"record\", \"name\": \"Loop-OBS\", \"fields\": [" + segment("OBX") + "]}}}, " + segment("NTE")
			+ ", " + segment("PV1") + "]}");
		Hl7v2TestSupport.Recorder loopDiscarded = record(loopFirst, "MSH|^~\\&|A\rNTE|1\rOBX|2\rPV1|3\r", new Hl7V2RepConfig());
		// Each segment() record defines only two fields, so MSH_3 "A" is not recorded. MSH_1 and
		// MSH_2 hold the delimiters. No Loop-OBS element appears.
		assertEquals(List.of("ORU/MSH/MSH_1=|", "ORU/MSH/MSH_2=^~\\&", "ORU/MSH", "ORU/NTE/NTE_1=1", "ORU/NTE",
			"ORU/PV1/PV1_1=3", "ORU/PV1", "ORU"), loopDiscarded.elements);
	}

	/**
	 * Builds the JSON of a field whose type is a record of the same name, holding two string
	 * fields, for example OBX_1 and OBX_2.
	 */
	private static String segment(String name) {
		return "{\"name\": \"" + name + "\", \"type\": {\"type\": \"record\", \"name\": \"" + name + "\", \"fields\": ["
			+ "{\"name\": \"" + name + "_1\", \"type\": \"string\"}, {\"name\": \"" + name + "_2\", \"type\": \"string\"}]}}";
	}

	@Test
	void refusesAStreamThatEndsInsideMsh1OrMsh2() {
		// MSH_1 and MSH_2 define the delimiters for the whole message. A stream that ends inside
		// them raises a syntax exception rather than a warning.
		assertThrows(Hl7v2SyntaxException.class, () -> record("MSH", new Hl7V2RepConfig()));
		assertThrows(Hl7v2SyntaxException.class, () -> record("MSH|^~", new Hl7V2RepConfig()));
	}
}
