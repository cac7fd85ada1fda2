/*
 * Feeds raw ER7 bytes to Hl7v2Er7Parser and checks the exact order of the handler's callbacks,
 * together with the 0-based character offset that each start gives.
 */
package org.talend.transform.io.hl7v2.parser.er7;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.talend.transform.io.hl7v2.parser.Hl7v2ParserHandler;

class Hl7v2Er7ParserTest {

	/** Records each callback, with the position where one is given. */
	private static class Calls implements Hl7v2ParserHandler {
		final List<String> calls = new ArrayList<>();

		@Override
		public void startSegment(String segmentName, long pos) {
			calls.add(segmentName + "@" + pos);
		}

		@Override
		public void startField(long pos, boolean repeatsLast) {
			calls.add((repeatsLast ? "~F@" : "F@") + pos);
		}

		@Override
		public void startComponent(long pos) {
			calls.add("C@" + pos);
		}

		@Override
		public void startSubComponent(long pos) {
			calls.add("S@" + pos);
		}

		@Override
		public void characters(char[] chars, int start, int length, int parsedLength) {
			// Only the decoded text is recorded; parsedLength is ignored.
			calls.add("'" + new String(chars, start, length) + "'");
		}

		@Override
		public void endSubComponent() {
			calls.add("/S");
		}

		@Override
		public void endComponent() {
			calls.add("/C");
		}

		@Override
		public void endField() {
			calls.add("/F");
		}

		@Override
		public void endSegment() {
			calls.add("/SEG");
		}
	}

	@Test
	void reportsSegmentsFieldsComponentsSubcomponentsAndCharacters() throws Exception {
		Calls calls = new Calls();
		new Hl7v2Er7Parser().read(new ByteArrayInputStream("MSH|^~\\&|a^b&c~\\F\\\u00e9|\"\"\rNTE|1\r"
			.getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1", calls);
		// Each offset is one past its delimiter: F@9 follows the '|' at 8, C@11 the '^' at 10, and
		// S@13 the '&' at 12. MSH_1 at 3 is the delimiter itself. "~F@15" is a repetition, and its
		// "\F\" decodes to '|' followed by the one-byte é. The "" gives empty characters, and NTE
		// starts at 23, just after the '\r'.
		assertEquals(List.of("MSH@0", "F@3", "'|'", "/F", "F@4", "'^~\\&'", "/F", "F@9", "C@9", "'a'", "/C", "C@11",
			"S@11", "'b'", "/S", "S@13", "'c'", "/S", "/C", "/F", "~F@15", "'|\u00e9'", "/F", "F@20", "''", "/F", "/SEG",
			"NTE@23", "F@27", "'1'", "/F", "/SEG"), calls.calls);
	}
}
