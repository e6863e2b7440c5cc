/*
 * Checks ParagraphSplitter on plain text and HTML, and checks TermContext over a small corpus.
 * Input files are written into a TemporaryFolder by write, which returns the file so that calls
 * can be nested. TermContext takes a term file, a corpus file listing document folders and an
 * output file. It writes tab-separated lines of matching sentence and file name.
 */
package com.selrilin.query.textmining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selrilin.test.Mains;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sentences and paragraphs: ParagraphSplitter main and TermContext over a corpus.
 */
public class SplitterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(File f, String text) throws Exception {
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	@Test
	public void paragraphSplitterMainPrintsSplits() throws Exception {
		File f = write(tmp.newFile("page.txt"), "Asthma is a disease of the lungs. A cold or the flu can trigger an attack\n");
		String printed = Mains.stdout(() -> ParagraphSplitter.main(new String[] { f.getPath() }));
		// a period is added to the paragraph; "or" is a junction word
		assertEquals("[P0]: Asthma is a disease of the lungs. A cold or the flu can trigger an attack.\n"
				+ " [S0]: Asthma is a disease of the lungs. \n"
				+ "  [Q]: Asthma is a disease of the lungs\n"
				+ " [S1]: A cold or the flu can trigger an attack.\n"
				+ "  [Q]: A cold\n"
				+ "  [Q]: the flu can trigger an attack.\n", printed);
		// a line that ends with a closing tag ends a paragraph, <i> does not
		File html = write(tmp.newFile("page.html"), "<title>Pills</title>\n<h1>Dosage</h1>\n<p>Take <i>two</i> tablets with water.</p>\n");
		// The title and h1 lines each end a paragraph and get a period added, giving "Pills." and
		// "Dosage.". The tags of the inline <i> are dropped, but its text stays.
		assertEquals(Arrays.asList("Pills.", "Dosage.", "Take two tablets with water."), new ParagraphSplitter().readTextToParagraphs(html));
		// escaped angle brackets are text, not a tag
		assertEquals(Arrays.asList("Keep <below 25> degrees."), new ParagraphSplitter().splitTextToParagraphs("Keep &lt;below 25&gt; degrees", ParagraphSplitter.HTML_TEXT_TYPE));
	}

	@Test
	public void termContextFindsSentencesWithTerm() throws Exception {
		File docs = tmp.newFolder("docs");
		write(new File(docs, "a.txt"), "Heart attacks are common. The heart pumps blood.\n");
		write(new File(docs, "b.html"), "<p>Chest pain can mean a heart attack.</p>\n");
		// the words of a term in their order
		File terms = write(tmp.newFile("terms.txt"), "# terms\npumps\nheart attack\n");
		// The corpus file names one document folder per line; here only docs.
		File corpus = write(tmp.newFile("corpus.txt"), docs.getPath() + "\n");
		File out = tmp.newFile("out.txt");
		new TermContext(terms.getPath(), corpus.getPath(), out.getPath()).findContext();
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// Three sentences match. "pumps" finds "The heart pumps blood.", and heart followed by
		// attack finds the other two. The line for a.txt keeps the trailing space after the
		// period.
		assertEquals(3, lines.size());
		assertTrue(lines.contains("Heart attacks are common. \ta.txt"));
		assertTrue(lines.contains("The heart pumps blood.\ta.txt"));
		assertTrue(lines.contains("Chest pain can mean a heart attack.\tb.html"));
	}
}
