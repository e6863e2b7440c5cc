/*
 * Daemon worker that fetches each URL in its list in turn, saving HTML responses as
 * "<name>_<n>.html" in the output directory and pausing one second between requests. An optional
 * timer map records the time, under the thread's name, at which the current fetch began; run
 * removes that entry when it ends, whether normally or by an error.
 */
package com.selrilin.query.textmining;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

/**
 * Fetch page from url and store html file in a directory.
 */
public class FetchThread extends Thread {

	private static final Logger LOGGER = Logger.getLogger(FetchThread.class);
	
	private String name;
	private List<String> url_list;
	private File out_dir;
	private Map<String, Long> timer;
	
	private HttpClient client = null;
		
	public FetchThread(String name, List<String> urls, File outdir) {
		this.name = name;
		this.url_list = urls;
		this.out_dir = outdir;
		
		client = new HttpClient();
		// set socket timeout
		client.getHttpConnectionManager().getParams().setSoTimeout(3000);
		
		// As a daemon, the thread does not keep the JVM alive while fetches are still pending.
		setDaemon(true);
		setName(name);
	}
	
	public void setTimer(Map<String, Long> timer) {
		this.timer = timer;
	}
	
	public void run() {
		try {
			int i = 1;
			for (String url: url_list) {
				if (timer != null) {
					timer.put(name, new Long(System.currentTimeMillis()));
				}

				// Numbering is 1-based and counts failed fetches too, e.g. the third URL is saved
				// as name_3.html even if the second one failed.
				fetchPage(name+"_"+(i++), url, out_dir);
				
				// local pause
				Thread.sleep(1000);
			}
		} catch (Throwable e) {
			LOGGER.error(e, e);
		} finally {
			if (timer != null) {
				timer.remove(name);
			}
		}
	}
	
	/**
	 * Synchronized on this thread object, so fetchPage and setStartTime never run at the same
	 * time.
	 */
	public synchronized void fetchPage(String id, String url, File pagedir) {
		try {
			LOGGER.info("fetching " + url);
			GetMethod method = null;
			try {
				method = new GetMethod(url);
				method.setFollowRedirects(true);
				
				int statusCode = client.executeMethod(method);
				// Redirects are followed, and any final status other than 200 is logged and
				// nothing is saved.
				if (statusCode != HttpStatus.SC_OK) { 
					LOGGER.debug("exexuteMethod failed: " + method.getStatusLine()); 
				} else {
					Header header = method.getResponseHeader("content-type");
					String value = header.getValue();				
					// Only content types containing "text/html" are saved; a missing header makes
					// getValue throw, and that exception is caught and logged below.
					if (value.indexOf("text/html") != -1) {
						InputStream rstream = method.getResponseBodyAsStream();
						BufferedReader br = new BufferedReader(new InputStreamReader(rstream));
						String line;
						File f = new File(pagedir, id + ".html");
						BufferedWriter fw = new BufferedWriter(new FileWriter(f));
						
						// readLine strips line breaks, so the saved file is the page's lines
						// joined with nothing between them.
						while ((line = br.readLine()) != null) {
							fw.write(line);
						}
						fw.close();
						br.close();
					}
				}			
				method.releaseConnection();
			} catch (Exception e) {
				LOGGER.error("failed to fetch " + url + "; " + e);
			} finally {
				if (method != null) {
					method.releaseConnection();
				}
			}
		} catch (Exception e) {
			LOGGER.error(e, e);
		}
	}
	
	public synchronized void setStartTime() {
		if (timer != null) {
			// Refreshes this thread's entry with the current time without fetching anything.
			timer.put(name, new Long(System.currentTimeMillis()));
		}
	}
}
