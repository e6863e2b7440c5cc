/*
 * Provides the single access point to a query service: a static block reads the "qe" config once
 * at class load, and getQueryService lazily builds one service and reuses it. In remote mode it
 * looks up an RMI stub or a Spring bean and wraps it in a QueryServiceCache; in local mode it
 * constructs a QueryServiceImpl. Either result can be wrapped in QueryServiceInstrument. Before
 * the first build, handleStopAndWait blocks while a token file exists, and handleRelink can
 * repoint the knowledge-base directory link named by a reopen file. The remaining static methods
 * and main run sample queries, file-driven tests and timed stress loops against whichever service
 * getQueryService returns.
 */
package com.selrilin.query;

import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.remote.client.QueryServiceCache;
import com.selrilin.query.remote.client.SpringQesClient;
import com.selrilin.query.remote.server.RmiQueryServiceServer;
import com.selrilin.util.Config;
import com.selrilin.util.SpringApplicationContext;
import com.hp.hpl.jena.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Access a Query Processing Engine depending on configuration. 
 *
 */
public class QueryEngine 
{
    private static final Logger LOGGER = Logger.getLogger(QueryEngine.class);
    
    // version of this engine; set from config
    private static String version_qpe = ""; 
    /**
     * Taken from the trimmed first line of the "version" file inside kb_dir, and read only at
     * class load; it stays empty when that file is missing or has no lines.
     */
    private static String version_qekb = ""; 
    
    /**
     * The QPE_REMOTE environment variable takes precedence over the "remote" config value.
     */
    private static boolean remote = false; 
    /**
     * Overwritten in the static block by the remote_method config value; getQueryService builds a
     * client only for exactly "RMI" or "Spring".
     */
    private static String method = "RMI";  // RMI by default
    /**
     * When true, the built service is wrapped in QueryServiceInstrument, in both remote and local
     * mode.
     */
    private static boolean instrument = false;  
    /**
     * Passed to LocateRegistry.getRegistry; a null host makes that call use the local host.
     */
    private static String rmiHost = null;

    /**
     * The instance getQueryService hands out: in remote mode the cache or an instrument wrapper
     * around it, in local mode the implementation or its wrapper.
     */
    private static QueryService _service; 
    /**
     * Used only in remote mode, where its being null is what triggers a new lookup, so a service
     * stored through setQueryService is replaced on the first remote call.
     */
    private static QueryServiceCache _serviceCache; 

    /**
     * Runs once when the class loads; an exception is only logged, so fields assigned before it
     * keep their values and the rest keep their defaults, e.g. remote stays false and the engine
     * runs locally.
     */
    static 
    {
        try 
        {
            Config config = Config.getConfig("qe");
            version_qpe = config.getValue("version"); 
            
            // get the version of the qekb. Get this by reading in version 
            // file
            String kbdir = config.getValue("kb_dir"); 
            File kb_ver_file = new File(kbdir,"version"); 
            if (kb_ver_file.exists())
            {
            	List<String> lines = Utils.readTextAsStringList(kb_ver_file);
            	// Only the first line counts, so a version file with trailing notes still yields
            	// just its first trimmed line.
            	if (lines.size() > 0)
            		version_qekb = lines.get(0).trim(); 
            }
            
            LOGGER.info("version: qpe=" + version_qpe + " qekb=" + version_qekb); 

            // check to see if an environment variable set
            String env_remote = System.getenv("QPE_REMOTE"); 
            // When the variable is set, only the exact value "true" enables remote mode; "TRUE" or
            // "yes" leave it false, and the config value is not consulted at all.
            if (env_remote != null)
            {
                LOGGER.info("use environment variable: QPE_REMOTE=" + env_remote); 
                if (env_remote.equals("true"))
                    remote = true; 
            }
            else
            	remote = config.getValueAsBoolean("remote", false);
            
            instrument = config.getValueAsBoolean("instrument", false); 
        
            method = config.getValue("remote_method");
        	rmiHost = config.getValue("rmi.server.host");
            if (remote)
            {
            	if ("RMI".equals(method))
            	{
                    LOGGER.info("use Query Service from RMI remote server; host=" + rmiHost);

                    // The policy path is set before the SecurityManager is installed so the
                    // manager's policy is loaded from that file.
                    String policy = config.getValue("java.security.policy.client");
                    System.setProperty("java.security.policy", policy);

                    // An existing security manager is kept; one is installed only if none is
                    // present.
                    if (System.getSecurityManager() == null)
                    {
                        System.setSecurityManager(new SecurityManager());
                    }
                }
            	else 
            	{
                    // This branch only logs; the Spring bean is fetched later, so the application
                    // context must be ready by the first getQueryService call.
                    LOGGER.info("use Query Service from remote server, requiring Spring App Context");
            	}
            }
            else
            {
                LOGGER.info("run Query Service locally");
            }
        } 
        catch (Exception e) 
        {
            LOGGER.error("failed to get QueryEngine parameters; " + e, e);
        }
    }
    
    private QueryEngine()
    {
    	// private ctor 
    }
    
    public static String getQpeVersion()
    {
    	return version_qpe; 
    }
    public static String getQekbVersion()
    {
    	return version_qekb; 
    }

    /**
     * return a QueryService, either remote via RMI or Spring, or
     * create new if running locally.  
     */
    public static QueryService getQueryService()
    {
        // Remote mode does the lookup only until a cache exists; afterwards every call returns the
        // same _service.
        if (remote)
        {
        	if (_serviceCache == null)
        	{
        		// check for waiting parameters
        		handleStopAndWait();
        		// Both file handlers run before the lookup, so a pending wait token delays the
        		// first connection and a reopen file relinks the kb directory first.
        		handleRelink();
        		
        		// If method is neither "RMI" nor "Spring", or the lookup fails, qs stays null and
        		// null is returned: a cache around no service would fall back to this method and
        		// call itself. The next call looks the service up again.
        		QueryService qs = null;
                if ("RMI".equals(method))
                	qs = getRmiClient();
                else if ("Spring".equals(method))
                	qs = getSpringClient();
                if (qs == null)
                	return null;

                // The cache is built only once a non-null service is found, which keeps the next
                // call retrying after a failed lookup.
                _serviceCache = new QueryServiceCache(); 
                _serviceCache.setService(qs);
                
                // The instrument wrapper sits outside the cache, so it sees every call, including
                // those answered from the cache.
                if (instrument)
                {
                    _service = new QueryServiceInstrument(_serviceCache);
                }
                else
                {
                	_service = _serviceCache;
                }
        	}
            
            return _service; 
        }
        else
        {
            // Construction happens once; it is also skipped when setQueryService has already
            // stored a service.
            if (_service == null)
            {
            	// The clock starts before handleStopAndWait, so the logged startup time includes
            	// any time spent waiting on the token.
            	long start = System.currentTimeMillis();

            	// check for waiting parameters
        		handleStopAndWait();
        		handleRelink();
        		
                LOGGER.info("starting local query service...");
                _service = new QueryServiceImpl();
                if (instrument)
                {
                    _service = new QueryServiceInstrument(_service);
                }
                
                // Integer division truncates to whole seconds, e.g. 2999 ms is logged as 2
                // seconds.
                long span = (System.currentTimeMillis() - start) / 1000;
                LOGGER.info("QPE started in " + span + " seconds");
            }
            
            return _service; 
        }
    }
    
    /** 
     ** allow a QueryService to be set in this engine.
     **/
    public static void setQueryService(QueryServiceImpl qs){
    	// In local mode this prevents getQueryService from building its own service; in remote
    	// mode it lasts only until the first lookup overwrites it.
    	_service = qs;  
    }
    
    public void shutdown()
    {
        LOGGER.info("shutdown query engine");
    }

    /**
     * Watch for a token file (via config property "stop_and_wait_file"). If found, 
     * wait until the token is gone or the timeout has passed. 
     */
    public static void handleStopAndWait()
    {
    	// Defaults to data/qpe.wait under the main directory when stop_and_wait_file is not
    	// configured.
    	File stopAndWait = new File(Config.getConfig("qe").getValue("stop_and_wait_file", Config.getMaindir()+File.separator+"data"+File.separator+"qpe.wait")); 
    	// The timeout is in milliseconds; the default 1000*60*30 is 1,800,000 ms.
    	int stopAndWaitTimeout = Config.getConfig("qe").getValueAsInt("stop_and_wait_timeout", 1000*60*30);  // 30 minutes by default
    	
    	if(!stopAndWait.exists())
    		return; 
    	
    	LOGGER.warn("found the stop and wait token. waiting for a max of " + stopAndWaitTimeout + " ms");
    	long start = System.currentTimeMillis(); 
    	try {
	    	// Polls once per second, so the actual wait can exceed the timeout by up to about one
	    	// second.
	    	while(stopAndWait.exists())
	    	{
	    		// On timeout the token is deleted so later calls do not wait on it again, and the
	    		// method returns without the removal message.
	    		if(System.currentTimeMillis() - start >= stopAndWaitTimeout){
	    			LOGGER.warn("exceeded stop and wait timeout. deleting the token and attempting to continue");
	    			stopAndWait.delete();
	    			return;
	    		}
	    		Thread.sleep(1000);
	    	}
		} catch (InterruptedException e) {
	    	// Restores the interrupt flag; the loop then ends and the removal message is logged
	    	// even if the token still exists.
	    	Thread.currentThread().interrupt();
		}
    	LOGGER.warn("stop and wait token has been removed. continuing");
    }
    
    /**
     * will read in a file (config parameter "reopen_file", and link the named 
     * directory to the qpe config as qekb, like so.
     * 
     * > ln -s targetDirMentionedInReopenFile  qekbDirPropertyFromConfig
     */
    public static void handleRelink(){
    	// Defaults to data/qpe.reopen under the main directory when reopen_file is not configured.
    	File reopenFile = new File(Config.getConfig("qe").getValue("reopen_file", Config.getMaindir()+File.separator+"data"+File.separator+"qpe.reopen")); 
    	// Defaults to data/qekb under the main directory when kb_dir is not configured.
    	File qekbFile = new File(Config.getConfig("qe").getValue("kb_dir", Config.getMaindir()+File.separator+"data"+File.separator+"qekb")); 
    	
    	// A missing reopen file is the normal case; it returns at once and the finally block below
    	// is not reached.
    	if(!reopenFile.exists()){
    		LOGGER.warn("no reopen file found");
    		return;
    	}
    	
    	// Every exit from here on passes through the finally block, so the reopen file is consumed
    	// once even when it is empty, unreadable or names a missing path.
    	try{
	    	if(reopenFile.length() == 0){
	    		LOGGER.error("reopen file found, but size == 0");
	    		return;
	    	}
	    	if(!reopenFile.canRead()){
	    		LOGGER.error("reopen file found, size > 0, but not allowed to read");
	    		return;
	    	}
	    	// The whole file is the target path; trimming drops a trailing newline, so a file
	    	// written by echo works.
	    	String newPath = StringUtils.trim(FileUtils.readWholeFileAsUTF8(reopenFile.getAbsolutePath()));
	    	File newDir = new File(newPath);
	    	if(!newDir.exists()){
	    		LOGGER.error("reopen file found, and path read, but '"+newPath+"' does not exist");
	    		return;
	    	}
	    	// File.delete removes a symbolic link itself rather than its target, but fails on a
	    	// non-empty real directory, in which case no new link is made.
	    	boolean deletedQekbLink = qekbFile.delete();
	    	LOGGER.warn("qekbFile.delete();="+deletedQekbLink);
	    	if(deletedQekbLink){
		    	// The command is given as an argument array, so no shell parses the paths, and an
		    	// ln executable must be on the path.
		    	Process linkQekbDirProcess = Runtime.getRuntime().exec(new String[]{"ln","-s", newDir.getAbsolutePath(), qekbFile.getAbsolutePath()});
		    	// A timeout returns -1, which is also treated as a failure and leads to logging
		    	// the process output.
		    	int returnCode = waitForProcess(linkQekbDirProcess);
		    	if(returnCode != 0){
		    		handleNonZeroStatus(linkQekbDirProcess);
		    	}
	    	}
    	}catch(Exception e){
    		LOGGER.error("some error occured trying to handle the qpe.reopen token", e);
    		return;
    	}
    	finally{
    		try{
    			// forceDelete throws if the file is already gone; that and any other failure is
    			// ignored.
    			org.apache.commons.io.FileUtils.forceDelete(reopenFile);
    		}catch(Exception ignoreException){
    			// eat it
    		}
    	}
    }
    
    /**
     * Drains the process's stderr and stdout into the log, each in its own thread, and waits at
     * most 10 seconds for both.
     */
    private static void handleNonZeroStatus(Process linkQekbDirProcess){
    	ThreadedReader[] threadedReaders = new ThreadedReader[]{new ThreadedReader(linkQekbDirProcess.getErrorStream(), "stderr"), new ThreadedReader(linkQekbDirProcess.getInputStream(), "stdout")};
    	for(ThreadedReader threadedReader : threadedReaders){
    		// Daemon threads do not keep the JVM alive if a reader is still blocked on its stream.
    		threadedReader.setDaemon(true);
    		threadedReader.start();
    	}
    	
    	long start = System.currentTimeMillis();
    	long maxReadTime =  10000;
    	// Polls the readers' done flags continuously until both finish or 10,000 ms pass, then
    	// interrupts any still running.
    	while(true){
	    	if(System.currentTimeMillis() - start < maxReadTime){
		    	boolean allDone = true;
		    	for (ThreadedReader threadedReader : threadedReaders) {
		    		if(! threadedReader.isDone()){
		    			allDone = false;
		    		}
				}
		    	if(allDone){
		    		break;
		    	}
	    	}else{
	    		for (ThreadedReader threadedReader : threadedReaders) {
		    		if(! threadedReader.isDone()){
		    			threadedReader.interrupt();
		    		}
				}
	    		break;
	    	}
    	}
    }
    
    /**
     * wait for a process to return with a value, for at most 10 seconds
     * @param process the process to wait for
     * @return the exit value, or -1 if the process did not finish in time
     * @throws InterruptedException
     */
    public static int waitForProcess(Process process) throws InterruptedException{
        long maxWaitTime = 10000;
        long start = System.currentTimeMillis();
        // exitValue throws IllegalThreadStateException while the process runs, so each failure
        // sleeps a second and retries; a process ending after 2.5 s is seen on the poll at about 3
        // s.
        while(System.currentTimeMillis() - start < maxWaitTime){
	        try{
	            return process.exitValue();
	        }
	        catch(IllegalThreadStateException e){
	            Thread.sleep(1000);
	        }        	
        }
        // Reached only once 10 seconds pass without an exit value.
        return -1;
    }

    /**
     * return a QPE using Java RMI 
     */
    private static QueryService getRmiClient()
    {
        QueryService service = null; 
        
        try
        {
            Registry registry = LocateRegistry.getRegistry(rmiHost);
            // Any lookup or cast failure is logged and null is returned, which getQueryService
            // treats as no service.
            service = (QueryService)registry.lookup(RmiQueryServiceServer.QUERY_SERVICE_KEY);
        }
        catch (Exception e)
        {
            LOGGER.error("failed to find RMI server for query service; " + e, e); 
        }
        return service; 
    }

    /**
     * return a QPE using Spring Http Invoker
     */
    private static QueryService getSpringClient()
    {
        QueryService service = null; 
        
        try
        {
            // A missing bean or a bean of another type is caught below, and null is returned.
            service = (SpringQesClient)SpringApplicationContext.getBean("qesClient");
        }
        catch (Exception e)
        {
            LOGGER.error("failed to find Spring HTTP Invoker server for query service; " + e, e); 
        }
        return service; 
    }

    /**
     * Read in a file of examples, and attempt to mapped them to HealthConcepts IDs in memory. 
     */
    private static void testQueryServiceAtStartup()
    {
        // Runs the query file through both mapping modes, then the linker file, each part only
        // when its config key is present.
        Config config = Config.getConfig("qe");
        String dir = config.getValue("test_dir");
        String queryfile = config.getValue("query_test_file");
        if (queryfile != null)
        {
            testHealthConceptMapperFile(dir+File.separator+queryfile, 1);
            testHealthConceptMapperFile(dir+File.separator+queryfile, 2);
        }

        String linkerfile = config.getValue("linker_test_file");
        if (linkerfile != null)
        {
            testTextConceptMapperFile(dir+File.separator+linkerfile);
        }
    }
    

    /** 
     * Test the mapping of queries contained in a file.
     */
    private static void testHealthConceptMapperFile(String f, int app)
    {
    	// app 1 selects query mapping and app 2 selects indexing mapping.
    	try
        {
            File in = new File(f); 
            // A missing test file is skipped silently.
            if (!in.exists()) return; 
            // Building the service here keeps startup time out of the first timed query.
            getQueryService();  // force init 
            LOGGER.debug("test mapping queries in " + in.getCanonicalPath());

            StringBuffer outsb = new StringBuffer();
            BufferedReader reader = new BufferedReader(new FileReader(in));
            int n = 1;
            long total = 0; 
            String line; 
            while ((line=reader.readLine()) != null)
            {
                line = line.trim();
                // Lines starting with # and blank lines are skipped and not counted.
                if (!line.startsWith("#") && line.length() != 0)
                {
                    long start = System.currentTimeMillis();
                    HealthConceptMapper map = null;
                    
                    if(app == 1){
                    	map =  getQueryService().getHealthConceptMapperForQuery(line);
                    }
                    else if(app == 2){
                    	map =  getQueryService().getHealthConceptMapperForIndexing(line);
                    }
                    long span = System.currentTimeMillis() - start; 
                    // Logs the counter, the milliseconds taken and the query, tab-separated,
                    // followed by the mapper.
                    LOGGER.debug(n + "\t" + span + "\t" + line + "\n" + map.toString());
                    n++;
                    total += span;  
                }
            }
            reader.close();
            int ave = (int)total / n; 
            LOGGER.debug("query count=" + n + ", average time(ms) per query=" + ave); 
            
            File out = new File(f+".out"); 
            // canWrite is false for a file that does not exist, so results are written only when
            // the .out file already exists and is writable.
            if (out.canWrite())
            {
                LOGGER.debug("write test results in " + out.getCanonicalPath());
                FileWriter fw = new FileWriter(out);
                fw.write(outsb.toString());
                fw.close();
            }
        }
        catch (Exception e)
        {
            LOGGER.error("error in testing query concept mapping; " + e, e);
        }
    }

    /** 
     * Test the parsing of text contained in a file. 
     */
    private static void testTextConceptMapperFile(String file)
    {
        try
        {
        	File in = new File(file); 
            if (!in.exists()) return; 
            // Building the service first keeps startup time out of the measured span.
            getQueryService();  // force init
            
            File out = new File(file + ".out"); 
            LOGGER.debug("test mapping text in " + file + "; results in " + out.getCanonicalPath());
            
            String text = TextConceptMapper.readText(new File(file));
            long start = System.currentTimeMillis(); 
            // The timing covers only the service call, not reading the text file.
            List<TextTermConcepts> termCons 
                = getQueryService().getTermConceptsForText(text); 
            long end = System.currentTimeMillis();
            long span = end - start;  

            // As in the query test, output goes only to an existing, writable .out file.
            if (out.canWrite())
            {
                LOGGER.debug("write test results in " + out.getCanonicalPath());
                FileWriter fw = new FileWriter(out);
                // The header gives the text length in characters and the mapping time in
                // milliseconds.
                fw.write("text=" + text.length() + ", time=" + span + "\n");
                
                for (TextTermConcepts term : termCons)
                {
                    fw.write(term + "\n");
                }
                fw.close();
            }
        }
        catch (Exception e)
        {
            LOGGER.error("error in testing text concept mapping; " + e);
        }
    }

    /**
     * Check if RMI server up and running and returning results.
     */
    public static boolean checkLocalQueryServerStatus()
    {
    	// Always probes over RMI regardless of the remote setting, using the query "cancer"; a
    	// failed lookup returns null and the resulting exception yields false.
    	try
    	{
	    	QueryService qps = getRmiClient(); 
	    	HealthConceptMapper mapper = qps.getHealthConceptMapperForQuery("cancer");
	    	if (mapper == null)
	    	{
	    		LOGGER.warn("query server returns null!"); 
	    		return false; 
	    	}
	    	else
	    	{
	    		LOGGER.warn("query server status: on"); 
	    		return true; 
	    	}
    	}
    	catch (Exception e)
    	{
    		LOGGER.error("query server status: off!");
    		return false; 
    	}
    }

    /** 
     * attempt to exercise this server. easier run on local box. 
     */ 
    public static void stressTestLocalServer()
    {
    	Config config = Config.getConfig("qe");
        String dir = config.getValue("test_dir");
        String queryfile = config.getValue("query_test_file");
        if (queryfile != null)
        {
        	// The query file is resolved inside test_dir.
        	File file = new File(dir, queryfile); 
        	List<String> queries = Utils.readTextAsStringList(file); 
        	// Defaults to 10 cycles when test_cycles is not configured.
        	int cycles = config.getValueAsInt("test_cycles", 10); 
        	LocalServerTestThread test = new LocalServerTestThread("query", queries, cycles); 
        	// Returns at once; the daemon thread does not keep the JVM alive, so the test may stop
        	// when the process exits.
        	test.start(); 
        }
    }
    
    /** private thread class */
    private static class LocalServerTestThread extends Thread 
    {
        private String name; 
        private List<String> queries; 
        private int cycles; 
        
        public LocalServerTestThread(String name, List<String> queries, int cycles)
        {
        	this.name = name; 
        	this.queries = queries; 
        	this.cycles = cycles; 
        	// Daemon status lets the JVM exit while the test is still running.
        	setDaemon(true); 
        	setName(name);
        }
        
        public void run()
        {
        	try 
        	{
	        	// Each cycle maps every query, sums the mapped term counts and logs the time and
	        	// free memory.
	        	for (int i=0; i<cycles; i++)
	        	{
	        		long start = System.currentTimeMillis();	
	        		int total = 0; 
		        	for (String q : queries)
		        	{
			        	// A new registry lookup is done for every query, so each timing includes
			        	// lookup cost.
			        	QueryService qps = getRmiClient(); 
	    	        	HealthConceptMapper map = qps.getHealthConceptMapperForQuery(q);
	    	        	total += map.getMappedTermCount(); 
		        	}
		        	long span = System.currentTimeMillis() - start; 
	    	        // Free memory is divided by 1000, so it is logged in thousands of bytes.
	    	        LOGGER.info("cycle=" + i + " queries=" + queries.size() + " concepts=" + total + " time(ms)=" + span + " memory(k)=" + Runtime.getRuntime().freeMemory() / 1000 );						
	        	}
        	}
        	catch (Throwable e)
        	{
        		LOGGER.error(name + " thread error: " + e, e);
        	}
        }
    }
    
    /** 
     * look at performance 
     */
    public static void main(String[] args)
    {
        String usage = "usage: QueryEngine -f file -stress cycles \n"
            + "-f   input file containing queries or text \n"
            + "-stress cycles   stress test number of cycles   \n"; 
        
        try 
        {
            String file = null; 
            int cycles = 0; 
            boolean stress = false; 
            // Each flag consumes the following argument; a missing value or a non-numeric cycle
            // count throws and the usage text is printed.
            for (int i=0; i<args.length; i++) {
                if (args[i].equals("-f")) {
                    file = args[++i];   
                }
                else if (args[i].equals("-stress")) {
                    stress = true; 
                    cycles = Integer.parseInt(args[++i]);
                }
            }
        
            // force get of query service
            getQueryService(); 
            
            // Fixed sample checks run before any file-driven test.
            testTerms(); 
            testConcepts(); 
	        testQueries(1);
	        testQueries(2);
            
        	if (file != null) 
        	{
        		testHealthConceptMapperFile(file, 1);
        		testHealthConceptMapperFile(file, 2);
        		testTextConceptMapperFile(file);
        	}
        	
        	if (stress)
        	{
        		// With no -f file, the stress run falls back to the configured test query file.
        		stressTestQueryParsing(file, cycles); 
        	}
        } 
        catch (Exception e) 
        {
            LOGGER.error(e, e); 
            System.err.println(usage);
        }
    }

    /**
     * test terms 
     */
    private static void testTerms()
    {
        getQueryService();  // for init 
        try { 
            String term = "nonterm"; 
            // Each check passes a term together with the phrase it appears in, so the same term
            // can be compared across different phrases.
            LOGGER.debug(term + " -> " + getQueryService().isHealthConceptTerm(term, "nonterm = not term")); 
            
            term = "stroke"; 
            LOGGER.debug("heart " + term + " -> " + getQueryService().isHealthConceptTerm(term, "heart stroke")); 
            LOGGER.debug("butterfly " + term + " -> " + getQueryService().isHealthConceptTerm(term, "butterfly stroke")); 
            
            term = "cold"; 
            LOGGER.debug(term + " day -> " + getQueryService().isHealthConceptTerm(term, "cold day")); 
            LOGGER.debug("common " + term + " -> " + getQueryService().isHealthConceptTerm(term, "common cold")); 
        }
        catch (Exception e)
        {
            LOGGER.error(e, e); 
        }
    }
    
    /**
     * test the concept ids (from our site)
     */
    private static void testConcepts()
    {
    	// Each fixed concept id goes through testConcept, and a failure for one id is logged
    	// without stopping the others.
    	testConcept("2795416"); 
    	testConcept("2804608");
    	testConcept("2791788");
    	testConcept("2796242");
    	testConcept("8276485");
    }
    
    private static void testConcept(String imuid)
    {
        try { 
            // A missing concept is only logged, and its terms are still requested below.
            HealthConcept hc = getQueryService().getHealthConcept(imuid); 
            if (hc == null)  
            	LOGGER.debug("no concept for " + imuid); 
            else
            	LOGGER.debug(hc.profile());
            
            // The same id is queried with second arguments -1 and 7, and both results are logged.
            List<String> syns = getQueryService().getConceptTerms(imuid, -1); 
            LOGGER.debug(syns); 
            syns = getQueryService().getConceptTerms(imuid, 7); 
            LOGGER.debug(syns); 
        }
        catch (Exception e)
        {
            LOGGER.error(e, e); 
        }
    }
    

    /** 
     * Test the mapping of a fixed set of sample queries.
     */
    private static void testQueries(int app)
    {
    	// Upper- and lower-case forms of the same query are both sent so their mappings can be
    	// compared in the log.
    	testHealthConceptMapper("AIDS AL", app);
        testHealthConceptMapper("aids al", app);
        testHealthConceptMapper("affect", app);
        testHealthConceptMapper("disease", app);
        testHealthConceptMapper("mental health", app);
        testHealthConceptMapper("Broken bone : Definition", app);
        testHealthConceptMapper("heart attack", app);
        testHealthConceptMapper("cold war", app);
    }
    
    /**
     * test queries 
     */
    private static void testHealthConceptMapper(String query, int app)
    {
        // Exceptions are logged per query, so one failing sample does not stop the rest.
        try { 
        	HealthConceptMapper mapper = null;
        	if(app == 1){
        		mapper = getQueryService().getHealthConceptMapperForQuery(query);
        	}
        	else if(app == 2){
        		mapper = getQueryService().getHealthConceptMapperForIndexing(query);
        	}
            LOGGER.debug(mapper);
        }
        catch (Exception e)
        {
            LOGGER.error(e, e); 
        }
    }
    
    /**
     * stress test the parsing of queries as parts of the HealthConceptMapping. 
     */
    private static void stressTestQueryParsing(String f, int cycles)
    {
    	// A null path falls back to query_test_file inside test_dir from the config.
    	File file = null; 
    	if (f == null)
    	{
    		Config config = Config.getConfig("qe");
	        String dir = config.getValue("test_dir");
	        String queryfile = config.getValue("query_test_file");
	        file = new File(dir, queryfile); 
    	}
    	else
    	{
    		file = new File(f); 
    	}
    	
    	List<String> queries = Utils.readTextAsStringList(file); 
    	
    	// Unlike LocalServerTestThread, this uses getQueryService, so it exercises whichever mode
    	// the config selects.
    	for (int i=0; i<cycles; i++)
    	{
    		long start = System.currentTimeMillis();	
    		int total = 0; 
        	for (String q : queries)
        	{
        		// The per-query try keeps a failure from ending the cycle; a failed query adds
        		// nothing to the concept total.
        		try 
        		{
		        	HealthConceptMapper map = getQueryService().getHealthConceptMapperForQuery(q);
		        	total += map.getMappedTermCount(); 
        		}
        		catch (Exception e)
        		{
        			LOGGER.error(e); 
        		}
        	}
        	long span = System.currentTimeMillis() - start; 
	        LOGGER.info("cycle=" + i + " queries=" + queries.size() + " concepts=" + total + " time(ms)=" + span + " memory(k)=" + Runtime.getRuntime().freeMemory() / 1000 );						
    	}
    }
    
    // reads a process stream in its own thread and logs each line
	public static class ThreadedReader extends Thread {  
		 private final InputStream is;  
		 private final String whichStream;
		 /**
		  * Set in the finally block, so it becomes true after end of stream or a read error.
		  */
		 private boolean done = false;
		 public ThreadedReader(InputStream is, String whichStream){  
			 this.is = is;  
			 this.whichStream=whichStream;
		 }  
		 
		 public void run(){  
			 LOGGER.error("started reading " + whichStream);
	         BufferedReader br = null; 
	         try 
	         {
	           String line = null; 
	           br = new BufferedReader(new InputStreamReader(is));  
	           while ( (line = br.readLine()) != null)  {  
	               // Every line is logged at error level, since the readers are started only after
	               // a failed or timed-out link command.
	               LOGGER.error(whichStream + " : " + line);  
	           }
	         }
	         catch (IOException e)
	         {
	        	 LOGGER.error("error trying to read " + whichStream, e);
	         }
	         finally{
	        	 // Both the reader and the raw stream are closed quietly, so a close failure
	        	 // cannot skip setting the done flag.
	        	 IOUtils.closeQuietly(br);
	        	 IOUtils.closeQuietly(is);
	        	 done = true;
	         }
	         LOGGER.error("stopped reading " + whichStream);
		 }  
		 
		 public boolean isDone(){
			 return done;
		 }
	}
	

}
