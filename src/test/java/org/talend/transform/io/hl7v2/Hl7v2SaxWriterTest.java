/*
 * Checks the HL7 v2 writer by feeding it the events of the reader. The cases cover the sample
 * written back unchanged, output to a Writer, a file or a failing Writer, delimiters and escaping
 * taken from the writer's configuration, the dropping of trailing empty fields, and Results the
 * factory refuses. Each case changes the writer's configuration through a Consumer after the
 * factory builds it and before getWriter is called. The reader keeps the default Hl7V2RepConfig,
 * so input always uses the standard delimiters.
 */
package org.talend.transform.io.hl7v2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.talend.transform.io.hl7v2.Hl7v2TestSupport.newInstance;
import static org.talend.transform.io.hl7v2.Hl7v2TestSupport.read;
import static org.talend.transform.io.hl7v2.Hl7v2TestSupport.sample;
import static org.talend.transform.io.hl7v2.Hl7v2TestSupport.schema;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.function.Consumer;

import javax.xml.transform.Result;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamResult;

import org.apache.avro.Schema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talend.transform.io.RepConfiguration;
import org.talend.transform.io.SaxReaderFactory;
import org.talend.transform.io.SaxWriterFactory;
import org.talend.transform.io.config.ElementIOConfig;
import org.talend.transform.io.config.Hl7V2RepConfig;
import org.talend.transform.io.config.IOConfigException;

class Hl7v2SaxWriterTest {

	private static SaxWriterFactory writerFactory() throws Exception {
		// The factory is loaded by the class name the provider gives, as the host loads it.
		return (SaxWriterFactory) newInstance(new Hl7v2SaxFactoryProvider().getWriterFactoryClassName());
	}

	/** Reads the HL7 text and feeds its events to the writer of the result, configured by the settings. */
	private static void write(String hl7, Consumer<Hl7v2RepConfiguration> settings, Result result) throws Exception {
		SaxWriterFactory factory = writerFactory();
		Hl7v2RepConfiguration config = (Hl7v2RepConfiguration) factory
			.getConfiguration(new ElementIOConfig(new Hl7V2RepConfig()), schema());
		settings.accept(config);
		// The writer is the reader's content handler, and no error handler is set.
		read(hl7, new Hl7V2RepConfig(), factory.getWriter(config, schema(), Collections.emptyMap(), result), null);
	}

	private static String write(String hl7, Consumer<Hl7v2RepConfiguration> settings) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(hl7, settings, new StreamResult(out));
		// The bytes are decoded as UTF-8 to compare them with the sample text.
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void providerNamesTheRepresentationAndFactoriesThatLoad() throws Exception {
		Hl7v2SaxFactoryProvider provider = new Hl7v2SaxFactoryProvider();
		assertEquals("Hl7V2", provider.getRepName());
		assertInstanceOf(SaxReaderFactory.class, newInstance(provider.getReaderFactoryClassName()));
		assertInstanceOf(SaxWriterFactory.class, newInstance(provider.getWriterFactoryClassName()));
	}

	@Test
	void writesTheSampleBackByteForByte() throws Exception {
		// With default settings, reading and then writing keeps every delimiter, empty field and
		// segment end of the sample.
		assertEquals(sample(), write(sample(), config -> {
		}));
	}

	@Test
	void writesToAWriterAndToTheFileThatTheSystemIdNames(@TempDir Path dir) throws Exception {
		StringWriter writer = new StringWriter();
		write(sample(), config -> {
		}, new StreamResult(writer));
		assertEquals(sample(), writer.toString());

		File file = dir.resolve("out.hl7").toFile();
		write(sample(), config -> {
		}, new StreamResult(file));
		// For a File, the writer creates the file that the result's system id names.
		assertEquals(sample(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		// A writer set beside a system id takes the output; no file is made.
		StringWriter named = new StringWriter();
		StreamResult both = new StreamResult(named);
		both.setSystemId(dir.resolve("unused.hl7").toFile());
		write(sample(), config -> {
		}, both);
		assertEquals(sample(), named.toString());
		assertFalse(dir.resolve("unused.hl7").toFile().exists());

		// A writer that fails stops the writing with its error.
		Writer failing = new Writer() {
			@Override
			public void write(char[] chars, int start, int length) throws IOException {
				throw new IOException("disk full");
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		RuntimeException e = assertThrows(RuntimeException.class, () -> write(sample(), config -> {
		}, new StreamResult(failing)));
		// The IOException of the Writer surfaces as the cause of a RuntimeException.
		assertEquals("disk full", e.getCause().getMessage());
	}

	@Test
	void writesAndEscapesTheConfiguredDelimiters() throws Exception {
		String hl7 = "MSH|^~\\&|A|B|C|D|2026||ADT^A01^ADT_A01|1|P|2.5\r"
			+ "PID|1||9^^^H&1&ISO^MR~8||DOE^JOHN||19800101|M\rPV1|1|I|Room #5 ! \\F\\\r";
		String written = write(hl7, config -> {
			config.setFieldDelimiter("#");
			config.setComponentDelimiter(":");
			config.setSubComponentDelimiter("@");
			config.setRepetitionDelimiter("*");
			config.setEscapeChar("!");
		});
		// The input components "9^^^H&1&ISO^MR~8" come out as "9:::H@1@ISO:MR*8". In PV1, '#' is
		// now the field delimiter and becomes "!F!", while '!' is now the escape character and
		// becomes "!E!". The decoded "\F\" is a '|', which is no longer a delimiter and is written
		// plain.
		assertEquals("MSH#:*!@#A#B#C#D#2026##ADT:A01:ADT_A01#1#P#2.5\r"
			+ "PID#1##9:::H@1@ISO:MR*8##DOE:JOHN##19800101#M\rPV1#1#I#Room !F!5 !E! |\r", written);
	}

	@Test
	void emptyTrailingFieldsAreKeptByDefaultAndLeftOutOnRequest() throws Exception {
		String hl7 = "MSH|^~\\&|A|B|C|D|2026||ADT^A01|1||\rPID|1||^^^^MR~X||^JOHN|||\rPV1|1||\r";
		assertEquals(hl7, write(hl7, config -> {
		}));
		// The setting drops the empty fields at the end of each segment, such as the two after
		// MSH's "1" and the three after "^JOHN". Empty fields and components inside a segment
		// stay.
		assertEquals("MSH|^~\\&|A|B|C|D|2026||ADT^A01|1\rPID|1||^^^^MR~X||^JOHN\rPV1|1\r",
			write(hl7, config -> config.setIncludeEmptyTrailingFields(false)));
	}

	@Test
	void refusesAResultItCannotWriteTo() throws Exception {
		SaxWriterFactory factory = writerFactory();
		Schema schema = schema();
		RepConfiguration config = factory.getConfiguration(new ElementIOConfig(new Hl7V2RepConfig()), schema);
		IOConfigException e = assertThrows(IOConfigException.class,
			() -> factory.getWriter(config, schema, Collections.emptyMap(), new DOMResult()));
		// A DOMResult is refused with the message of the UnsupportedResult key, which names the
		// Result's class.
		assertEquals(Messages.getString("Hl7v2SaxWriterFactory.UnsupportedResult", DOMResult.class.getName()),
			e.getMessage());
		assertThrows(IOConfigException.class,
			() -> factory.getWriter(config, schema, Collections.emptyMap(), new StreamResult()));
		// A StreamResult that has neither a writer, a stream nor a system id is refused, as is one
		// whose system id names a folder that does not exist. Both fail when getWriter is called,
		// before any event is sent.
		assertThrows(IOConfigException.class, () -> factory.getWriter(config, schema, Collections.emptyMap(),
			new StreamResult("file:/no/such/folder/out.hl7")));
	}
}
