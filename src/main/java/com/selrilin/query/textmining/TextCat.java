/*
 * Sends text to the ZemantaWs service call and parses the returned DOM Document into a list of
 * CatScore category results with ZemantaParser. main takes an optional "-d" directory and a file
 * argument and routes each file through testFile, which reads it as UTF-8 text and categorizes it.
 * domToString serializes a DOM node to an indented string.
 */
package com.selrilin.query.textmining;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TextCat {
	public final static Logger LOG = Logger.getLogger(TextCat.class);
	public TextCat() {	}
	
	
	/**
	 * Any failure in the call or in parsing is logged, and the empty list created at the start is
	 * returned, so callers get an empty list rather than null.
	 */
	public List<CatScore> categorizeText(String text) {
		List<CatScore> cat_list = new ArrayList<CatScore>();
		try {
			// 1. call service
			ZemantaWs ws = new ZemantaWs();
	 		Document doc = ws.zemanta_suggest(text);

			// 2. parse document
	 		ZemantaParser parser = new ZemantaParser();
			cat_list = parser.getCategories(doc);
			System.out.println(cat_list);
		} catch (Exception e) {
			LOG.error(e,e);
		}

		return cat_list;
	}
	
	public String categorizeUrl(String url) {
		return null;
	}
	
	public static void main(String[] args) {
		String usage = "TextCat [-d dir] file ";
		try {
			String dir = null;
			String file = null;
			// Any argument that is not "-d" or its value becomes the file, so with several such
			// arguments the last one wins.
			for (int i = 0; i < args.length; i++) {
				if (args[i].equals("-d")) {
					++i;
					dir = args[i];
				} else {
					file = args[i];
				}
			}
			TextCat test = new TextCat();
			if(dir != null){
				test.testDir(new File(dir));
			}
			if(file != null){
				test.testFile(new File(file));
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println(usage);
		}
	}
	
	public void testDir(File dir) throws Exception { 
		
		File[] files = dir.listFiles();
		for(File file: files) {
			testFile(file);
			// Waits one second after each file, so service calls are spaced at least that far
			// apart.
			Thread.sleep(1000);
		}
	}
	
	public void testFile(File file) throws Exception { 
		System.out.println(file.getCanonicalPath());
		String text = readFileContent(file, "UTF-8");
		categorizeText(text);
	}
	
	/**
	 * Each line read gets "\n" appended, so line endings become "\n" and the result ends with a
	 * newline. An unknown charset is printed and yields an empty string, while other IO errors
	 * propagate.
	 */
	public String readFileContent(File f, String charset) throws IOException
	{
		StringBuffer buf = null;
		try
		{
			buf = new StringBuffer(10000);
			InputStreamReader sourceContent = new InputStreamReader(new FileInputStream(f), charset);
			BufferedReader in = new BufferedReader(sourceContent);
			String inputLine;
	
			buf.setLength(0);
			while ((inputLine = in.readLine()) != null)
			{
				buf.append(inputLine + "\n");
			}
			in.close();
		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return buf.toString();
	}
	

	/**
	 * The encoding is written into the output's XML declaration, but the result is still a Java
	 * String.
	 */
	public static String domToString(Node node, String encoding)
			throws TransformerException {
		StringWriter writer = new StringWriter();
		Transformer tr = TransformerFactory.newInstance().newTransformer();
		tr.setOutputProperty(OutputKeys.INDENT, "yes");
		tr.setOutputProperty(OutputKeys.ENCODING, encoding);
		tr.transform(new DOMSource(node), new StreamResult(writer));

		return writer.toString();
	}
}
