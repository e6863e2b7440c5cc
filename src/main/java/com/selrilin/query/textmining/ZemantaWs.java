/*
 * Sends text and settings requests to a remote REST text-analysis service by HTTP POST and returns
 * each XML reply as a DOM Document. Each public request method builds a URL-encoded form body with
 * the method name, the API key and its own fields, then hands it to doZemantaCall. That method
 * posts the body through readURL and parses the reply with parse. The endpoint and key are
 * instance state loaded from the "qe" configuration in the constructor. main, testDir and testFile
 * form a command-line harness that submits files for suggestion and prints the categories
 * ZemantaParser extracts.
 */
package com.selrilin.query.textmining;

import com.selrilin.util.Config;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class ZemantaWs {
	public static final Logger LOG = Logger.getLogger(ZemantaWs.class);
	/**
	 * The constructor always assigns this from the "zm_api_url" setting, so the literal here is
	 * replaced before any request method can run.
	 */
	private String ZEMANTA_API_URL = "http://api.zemanta.com/services/rest/0.0/";
	private String key;
	
		
	public ZemantaWs(){			
		
		ZEMANTA_API_URL = Config.getConfig("qe").getValue("zm_api_url");
		// Sent as the api_key field in every request body the three public methods build.
		key		= Config.getConfig("qe").getValue("zm_api_key");	
		
		
	}
	
	/**
	 * Builds the five-field body, where for example text "a b" becomes text=a+b. It returns null
	 * only if UTF-8 is reported unsupported; transport and parse failures surface as
	 * ZemantaException from doZemantaCall.
	 */
	public Document zemanta_suggest(String text) throws ZemantaException {
		
	    try {
			String data = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("zemanta.suggest", "UTF-8");
		    data += "&" + URLEncoder.encode("api_key", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8");
		    data += "&" + URLEncoder.encode("text", "UTF-8") + "=" + URLEncoder.encode(text, "UTF-8");
		    data += "&" + URLEncoder.encode("format", "UTF-8") + "=" + URLEncoder.encode("xml", "UTF-8");
		    // Requests a category list in the reply; testFile hands the resulting Document to
		    // ZemantaParser.getCategories.
		    data += "&" + URLEncoder.encode("return_categories", "UTF-8") + "=" + URLEncoder.encode("dmoz", "UTF-8");

		    return doZemantaCall(data);
	    }
	    catch (UnsupportedEncodingException e){
			LOG.error(e,e);
	    }
	    return null;
	}

	/**
	 * Same body as zemanta_suggest but with a different method name and no return_categories
	 * field.
	 */
	public Document zemanta_suggest_feedback(String text) throws ZemantaException {
		
	    try {
			String data = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("zemanta.suggest.feedback", "UTF-8");
		    data += "&" + URLEncoder.encode("api_key", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8");
		    data += "&" + URLEncoder.encode("text", "UTF-8") + "=" + URLEncoder.encode(text, "UTF-8");
		    data += "&" + URLEncoder.encode("format", "UTF-8") + "=" + URLEncoder.encode("xml", "UTF-8");
	
		    return doZemantaCall(data);
	    }
	    catch (UnsupportedEncodingException e){
			LOG.error(e,e);
	    }
	    return null;
	}
	
	/**
	 * The caller picks the format field, but doZemantaCall always parses the reply as XML, so a
	 * non-XML reply comes back as a ZemantaException raised by the parser. An encoding failure
	 * prints a stack trace and returns null rather than logging.
	 */
	public Document zemanta_preferences(String format) throws ZemantaException {
		Document d;
		
	    try {
			String data = URLEncoder.encode("method", "UTF-8") + "=" + URLEncoder.encode("zemanta.preferences", "UTF-8");
		    data += "&" + URLEncoder.encode("api_key", "UTF-8") + "=" + URLEncoder.encode(key, "UTF-8");
		    data += "&" + URLEncoder.encode("format", "UTF-8") + "=" + URLEncoder.encode(format, "UTF-8");
		   
		    d = doZemantaCall(data);
			
	    } catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	    
		return d;
	}
	
	/**
	 * Shared transport for every request method. IOException is rethrown as a "calling"
	 * ZemantaException, and SAX or parser-configuration errors as a "parsing" one. Only an
	 * UnsupportedEncodingException is logged, and then the method returns null.
	 */
	private Document doZemantaCall(String data) throws ZemantaException{

		Document d = null;
		try {
				    
		    URL url = new URL(ZEMANTA_API_URL);
			String result = readURL(url, data, "UTF-8");
			// readURL has already decoded the reply into a String with lines ending in \n, so it
			// is re-encoded as UTF-8 bytes to give the DOM parser an InputStream.
			d = parse(new ByteArrayInputStream(result.getBytes("UTF-8")));
			
		}catch (UnsupportedEncodingException e){
			LOG.error(e,e);
			
		} catch (IOException e) {
			throw new ZemantaException("Error while calling service result", e);
		} catch (SAXException e) {
			throw new ZemantaException("Error while parsing service result", e);
		} catch (ParserConfigurationException e) {
			throw new ZemantaException("Error while parsing service result", e);
		}
		
		return d;
		
	}
	
	
	/**
	 * A new namespace-aware factory is built on each call, so no parser state is shared between
	 * requests.
	 */
	private static Document parse(InputStream input)
		throws SAXException, IOException, ParserConfigurationException {
				DocumentBuilderFactory dbf =DocumentBuilderFactory.newInstance();
				dbf.setNamespaceAware(true);
				// the service response is untrusted; never resolve external entities or DTDs
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				DocumentBuilder domFactory = dbf.newDocumentBuilder();
			
		        return domFactory.parse(input);
	}
		
 
	/**
	 * setDoOutput makes the HTTP connection send the form body as a POST. The reply is read line
	 * by line, appending \n to each, so \r\n endings become \n and a last line without a
	 * terminator gains one. The initial capacity of 10000 is only a sizing hint.
	 */
	private static String readURL(URL url, String data, String charset)
		throws IOException
	{
		StringBuffer buf =new StringBuffer(10000);
		URLConnection c =url.openConnection();
		// Sends an empty User-Agent header instead of the platform's default one.
		c.setRequestProperty("User-Agent", "");
		c.setDoOutput(true);
		OutputStreamWriter wr =new OutputStreamWriter(c.getOutputStream());
	 
		wr.write(data);
		wr.flush();
			
		InputStreamReader sourceContent  =new InputStreamReader(c.getInputStream(), charset);
		BufferedReader in =new BufferedReader(sourceContent);
		String inputLine;
		buf.setLength(0);
		
		
		while ((inputLine =in.readLine()) !=null){
			buf.append(inputLine +"\n");
		}
		in.close();

		return buf.toString();
	}

     /**
      * The arguments are scanned in order. The value after -d names a directory, and any other
      * argument becomes the file, with the last one winning. If both are given, the directory runs
      * before the file. A trailing -d with no value throws inside the try, which prints the trace
      * and then the usage line.
      */
     public static void main(String[] args)
     {
             String usage ="ZemantaWrapper [-d dir] file ";
             try {
            	 String dir =null;            	 
             
                     String file = null;
                     
                     for (int i =0; i < args.length; i++) {
                             if (args[i].equals("-d")) {
                                     i++;
                                     dir = args[i];
                             }else {
                                     file =args[i];
                            
                             }
                     }
                     ZemantaWs test = new ZemantaWs();
                     if (dir !=null){
                             test.testDir(new File(dir));
                     }
          
                     
                     if (file != null){
                             test.testFile(new File(file));
                     }
                     
                     
             } catch (Exception e) {
                     e.printStackTrace();
                     System.err.println((usage));
             }
     }

		/**
		 * Submits each entry of the directory listing in listFiles order and pauses one second
		 * after each call.
		 */
		public void testDir(File dir) throws Exception {
			File[] files = dir.listFiles();
			for (File file : files) {
				testFile(file);
				Thread.sleep(1000);
			}			
		}
		
		/**
		 * Prints the file's canonical path, reads the file as UTF-8 and sends its text for
		 * suggestion, then prints the category list parsed from the reply.
		 */
		public void testFile(File file) throws Exception {
			System.out.println(file.getCanonicalPath());
			String text = readFileContent(file, "UTF-8");
			
			Document d = zemanta_suggest(text);		
			
			ZemantaParser parser = new ZemantaParser();
			List<CatScore> catlist = parser.getCategories(d);
					
			System.out.println(catlist);
		}
		
		/**
		 * Joins the file's lines with \n. An unknown charset name is caught and yields an empty
		 * string, because buf exists before the reader is opened; other IOExceptions, such as a
		 * missing file, propagate.
		 */
		public String readFileContent(File f, String charset) throws IOException {
			
			StringBuffer buf = null;
			
			try { 
			buf = new StringBuffer(10000);
			InputStreamReader sourceContent  = new InputStreamReader(new FileInputStream(f), charset);
		    BufferedReader in = new BufferedReader(sourceContent);
		    String inputLine;
		    
		    buf.setLength(0); 
	        while ((inputLine = in.readLine()) != null)
	            buf.append(inputLine+"\n"); 
	        in.close();
			} catch(UnsupportedEncodingException e) {
				e.printStackTrace();
			}	
	        return buf.toString();
		}
		
		
		/**
		 * Serializes any node with indentation. Because the result goes to a StringWriter, the
		 * encoding argument is written into the XML declaration rather than used to produce bytes.
		 */
		public static String domToString(Node node, String encoding) throws TransformerException {
			StringWriter writer = new StringWriter();
		    Transformer tr = TransformerFactory.newInstance().newTransformer();
		    tr.setOutputProperty(OutputKeys.INDENT, "yes");
		    tr.setOutputProperty(OutputKeys.ENCODING, encoding);
		    tr.transform(new DOMSource(node), new StreamResult(writer));
		    return writer.toString();
		}

		/**
		 * A non-static inner class, so each instance is tied to an enclosing ZemantaWs; its three
		 * constructors mirror those of Exception.
		 */
		public class ZemantaException extends Exception {

			public ZemantaException(String message, Throwable cause) {
				super(message, cause);
			}
			
			public ZemantaException(String message) {
				super(message);
			}
			
			public ZemantaException(Throwable cause) {
				super(cause);
			}
		}
		
		
}
