/*
 * Downloads a list of URLs in parallel, one thread per host, saving HTML responses to files and
 * logging throughput. fetch groups the URLs by lowercased host name and starts a daemon
 * FetchThreadInternal for each group. It then polls every two seconds until no thread is active or
 * no request has started for ten seconds. The threads share activeThreads and lastRequestStart
 * under the Fetcher monitor and add to the atomic counters that status reports.
 */
package com.selrilin.query.textmining;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;

public class Fetcher {
    
    private static final Logger LOGGER = Logger.getLogger(Fetcher.class);

    private List<String> urls;
    private File out_dir;

    /**
     * Count of threads currently inside run, changed only while holding the Fetcher monitor; fetch
     * stops waiting when it reaches zero.
     */
    private int activeThreads = 0;
    /**
     * Time the most recent request began across all threads, guarded by the Fetcher monitor; it
     * stays 0 until some thread starts a request.
     */
    private long lastRequestStart = 0;

    /**
     * Set when the Fetcher is constructed, so the rates in status cover the whole life of the
     * object.
     */
    private long start = System.currentTimeMillis();
    /**
     * Shared counters: pages counts every 200 response, savedpages only those saved as HTML, bytes
     * the characters written and errors the fetches that threw.
     */
    private AtomicInteger pages = new AtomicInteger(0);
    private AtomicInteger savedpages = new AtomicInteger(0);
    private AtomicLong bytes = new AtomicLong(0);
    private AtomicInteger errors = new AtomicInteger(0);

    public Fetcher(List<String> urls, File outdir) {
        this.urls = urls;
        this.out_dir = outdir;
    }
    
    public void fetch() {
        Map<String, List<String>> hostmap = distributeUrlsByHost(urls);
        // Threads are numbered from 1 in map iteration order; the number is the thread name and
        // the prefix of its page files, e.g. the third URL of thread 2 is saved as 2_3.html.
        int id=0;
        Iterator<String> iter = hostmap.keySet().iterator();
        while (iter.hasNext()) {
            id++;
            String name = String.valueOf(id);
            String host = iter.next();
            List<String> list = hostmap.get(host);
            FetchThreadInternal ft = new FetchThreadInternal(name, list, out_dir);
            ft.start();
        }
        
        // The hung check runs first, so threads that are still busy but have not started a request
        // for over ten seconds are left behind, and being daemons they do not keep the JVM alive.
        // With an empty URL list no request ever sets lastRequestStart, so the first check returns
        // through the hung branch.
        while (true) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException ie) {
            }
            synchronized(this) {
                if (System.currentTimeMillis() - lastRequestStart > 10000) {
                    LOGGER.warn("aborting hung threads: " + activeThreads);
                    status();
                    return;
                } else if (activeThreads <= 0) {
                    break;
                }
            }
        }
        
        // Reached only through the break, once every thread has left run.
        status();
    }


    /**
     * Fetches one host's URLs in order with its own HttpClient, so requests to the same host never
     * overlap.
     */
    private class FetchThreadInternal extends Thread {

        private String name;
        private List<String> url_list;
        private File out_dir;
        private HttpClient client = null;

        public FetchThreadInternal(String name, List<String> urls, File outdir) {
            this.name = name;
            this.url_list = urls;
            this.out_dir = outdir;
            client = new HttpClient();
            // Daemon so that fetch can return and the JVM can exit while a thread is still blocked
            // on a request.
            setDaemon(true);
            setName(name);
        }

        public void run() {
            try {
                // Counted inside run rather than at start, under the same lock that fetch uses to
                // read the count.
                synchronized (Fetcher.this) {
                    activeThreads++;
                }
                
                int i = 1;
                for (String url : url_list) {
                    synchronized(Fetcher.this) {
                        // Refreshed before every request so the ten-second check in fetch sees
                        // that this thread is still making progress.
                        lastRequestStart = System.currentTimeMillis();
                    }
                    fetchPage(name+"_"+(i++), url, out_dir);
                    // One-second pause between requests to the same host.
                    Thread.sleep(1000);
                }
            } catch (Throwable e) {
                // Reached for anything escaping fetchPage or sleep; the rest of this host's list
                // is skipped, and finally still lowers activeThreads so fetch can finish.
                LOGGER.error("fetcher error; " + e, e);
            } finally {
                synchronized (Fetcher.this) {
                    activeThreads--;
                }
            }
        }
        
        /**
         * Fetch a single url.  An HTML response is written
         * to a file named after the id in the page directory.
         */
        public void fetchPage(String id, String url, File pagedir) {
            try {
                LOGGER.info("fetching " + url);
                GetMethod method = null;
                try {
                    method = new GetMethod(url);
                    method.setFollowRedirects(true);
                    int statusCode = client.executeMethod(method);
    
                    // Non-200 statuses are only logged at debug level and are counted in neither
                    // pages nor errors.
                    if (statusCode != HttpStatus.SC_OK) {
                        LOGGER.debug("exexuteMethod failed: " + method.getStatusLine());
                    } else {
                        // A missing content-type header leaves header null, so getValue throws and
                        // the inner catch counts an error.
                        Header header = method.getResponseHeader("content-type");
                        String value = header.getValue();
                        // Only responses whose content type contains text/html are saved; other
                        // 200 responses still count as fetched pages.
                        if (value.indexOf("text/html") != -1) {
                            InputStream rstream = method.getResponseBodyAsStream();
                            // InputStreamReader without a charset decodes with the platform
                            // default.
                            BufferedReader br = new BufferedReader(new InputStreamReader(rstream));
                            
                            File f = new File(pagedir, id+".html");
                            BufferedWriter fw = new BufferedWriter(new FileWriter(f));
                            int length = 0;
                            String line = null;
                            // readLine drops line terminators, so the file holds the lines joined
                            // with nothing between them, and length counts characters, not bytes.
                            while ((line = br.readLine()) != null) {
                                fw.write(line);
                                length += line.length();
                            }
                            fw.close();
                            br.close();
                            savedpages.incrementAndGet();
                            bytes.addAndGet(length);
                        }
                        pages.incrementAndGet();
                    }
                    method.releaseConnection();
                } catch (Exception e) {
                    // Failures in the request, the header check or the file writing are all
                    // counted here as errors.
                    LOGGER.error("failed to fetch " + url + "; " + e);
                    errors.incrementAndGet();
                } finally {
                    if (method != null) method.releaseConnection();
                }
            } catch (Exception e) {
                LOGGER.error(e,e);
            }
        }     
    }

    private void status() {
        // Whole seconds; at least 2, since fetch sleeps two seconds before any call to status.
        long elapsed = (System.currentTimeMillis() - start)/1000;
        // pages/s keeps one decimal: 25 pages in 10 s gives round(250/10)/10.0 = 2.5. kb/s is
        // kilobits from the character count: 51200 characters in 10 s gives 51200*8/1024/10 = 40.
        String status = "Fetch Status: " + pages + " pages fetched, " + errors + " errors, " +
            Math.round(pages.get()*10F/elapsed)/10.0 + " pages/s, " + savedpages + " pages saved, " +
            Math.round(bytes.get()*8F/1024F/elapsed) + " kb/s ";

        LOGGER.info(status);
    }
    
    /**
     * Keeps input order within each host group; a repeated URL is added again, and a URL that
     * fails to parse is logged and dropped.
     */
    private Map<String, List<String>> distributeUrlsByHost(List<String> list) {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        Iterator<String> iter = list.iterator();
        while(iter.hasNext()) {
            String url = iter.next();
            try {
                URL u = new URL(url);
                String host = null;
                boolean byIP = false;
                // byIP is fixed at false, so the host name is taken from the URL with no DNS
                // lookup.
                if (byIP) {
                    InetAddress addr = InetAddress.getByName(u.getHost());
                    host = addr.getHostAddress();
                } else {
                    host = u.getHost();
                }
                
                if (host == null) {
                    System.out.println("Unknown host for url: " + url + ", skipping.");
                    continue;
                } else {
                    // Lowercasing merges hosts that differ only in case, so Example.org and
                    // example.org share one thread.
                    host = host.toLowerCase();
                }
                
                if (map.containsKey(host)) {
                    map.get(host).add(url);
                } else {
                    List hostUrls = new ArrayList<String>();
                    hostUrls.add(url);
                    map.put(host, hostUrls);
                }
            } catch (Exception e) {
                LOGGER.error("Cannot parse url: " + url + "; " + e, e);
            }
        }
        return map;
    }

}
