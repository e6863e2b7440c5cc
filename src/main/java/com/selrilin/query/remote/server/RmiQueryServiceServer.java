/*
 * Publishes a QueryServiceImpl and a ConceptServiceImpl over Java RMI. The constructor reads host
 * and port from the "qe" configuration and sets the JVM-wide RMI hostname, codebase and security
 * policy properties. start then installs a security manager if none exists, exports both objects
 * and binds their stubs in a registry on port 1099, and shutdown undoes the exports. Host, port
 * and the registry flag are static, so each construction overwrites them for every instance.
 */
package com.selrilin.query.remote.server;

import com.selrilin.query.ConceptService;
import com.selrilin.query.ConceptServiceImpl;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.QueryService;
import com.selrilin.query.QueryServiceImpl;
import com.selrilin.util.Config;

import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RmiQueryServiceServer
{
    private final static Logger LOGGER = Logger.getLogger( RmiQueryServiceServer.class );

    /**
     * Names under which start binds the two stubs; rebind replaces any object already bound under
     * the same name.
     */
    public static String QUERY_SERVICE_KEY = "QueryService";
    public static String CONCEPT_SERVICE_KEY = "ConceptService";
    /**
     * Set only by the constructor and never reset, so once any instance sees registry.start=true,
     * every later start in this JVM creates a registry.
     */
    private static boolean startRegistry= false;
    private static String host;

    /**
     * Export port for both remote objects; the default 0 lets RMI pick any free port.
     */
    private static int port = 0;

    private QueryServiceImpl qservice;
    private ConceptServiceImpl cservice;
    /**
     * Non-null only when start created the registry, so shutdown unexports only a registry this
     * instance owns.
     */
    private Registry createdRegistry;

    public RmiQueryServiceServer()
    {
        Config config = Config.getConfig("qe");
        host = config.getValue("rmi.server.host");
        port = config.getValueAsInt("rmi.server.port", 0);

        //from the system property, is this server responsible to start registry
        String regstart = System.getProperty("registry.start");
        if (regstart != null && regstart.equals("true"))
        {
            startRegistry = true;
        }
        
        try
        {
            // System.setProperty throws NullPointerException for a null value; the catch only logs
            // it, and any properties later in this block stay unset.
            System.setProperty("java.rmi.server.hostname", host);
            
            String codebase = config.getValue("java.rmi.server.codebase");
            System.setProperty("java.rmi.server.codebase", codebase);
            
            String policy = config.getValue("java.security.policy.server");
            System.setProperty("java.security.policy", policy);
        }
        catch (Exception e)
        {
            LOGGER.error(e, e);
        }
    }

    public void start(  )
    {
        // Installed before exporting so that the default security manager enforces the policy file
        // named by java.security.policy, which the constructor set.
        if ( System.getSecurityManager() == null )
        {
            System.setSecurityManager( new SecurityManager() );
        }

        try
        {
            long start = System.currentTimeMillis();
            qservice = new QueryServiceImpl();
            QueryService qs_stub = ( QueryService ) UnicastRemoteObject.exportObject( qservice, port );
            
            cservice = new ConceptServiceImpl();
            ConceptService cs_stub = ( ConceptService ) UnicastRemoteObject.exportObject( cservice, port );
            
            long span = (System.currentTimeMillis() - start)/ 1000;
            LOGGER.info("time(s): "+span);

            // the registry is created here only when requested by the "registry.start" system property,
            // otherwise an already running registry is used
            int rmiport = 1099;
            Registry registry = null;
            // createRegistry throws if port 1099 is already taken, while getRegistry() only
            // returns a reference to the local registry on 1099, so a missing registry shows up at
            // rebind; both failures reach the catch below.
            if(startRegistry)
            {
                registry = LocateRegistry.createRegistry(rmiport) ;
                createdRegistry = registry;
            }
            else
            {
                registry = LocateRegistry.getRegistry();
            }


            registry.rebind( QUERY_SERVICE_KEY, qs_stub );
            registry.rebind( CONCEPT_SERVICE_KEY, cs_stub );

            LOGGER.info("RMI server for query service started and bound, host="+host+" port="+rmiport );
            LOGGER.debug( "RMI registry table: " + Arrays.asList( registry.list( ) ) );
        }
        catch( Exception ex )
        {
            LOGGER.error("failed to start RMI server for query service, host="+host+"; "+ex, ex );
            // Any export or registry failure ends the whole JVM, including a web container that
            // reached start through ContextListener.
            System.exit(1);
        }
    }

    public QueryServiceImpl getQueryService( )
    {
        return qservice;
    }
    
    /**
     * Shuts down the query service and unexports both services and any registry created here.
     * A call before start throws NullPointerException, which is caught here.
     */
    public void shutdown()
    {
        try
        {
            // The query service is shut down while still exported, and a failure here does not
            // stop the unexports that follow.
            qservice.shutdown();
        }
        catch(Exception ex)
        {
            LOGGER.error(ex,ex);
        }
        unexport( qservice );
        unexport( cservice );
        unexport( createdRegistry );
        createdRegistry = null;
    }

    /**
     * Unexports with force=true, so calls still in progress do not block it; null is ignored, and
     * failures such as unexporting an object that was never exported are only logged.
     */
    private static void unexport( Remote obj )
    {
        if ( obj == null )
        {
            return;
        }
        try
        {
            UnicastRemoteObject.unexportObject( obj, true );
        }
        catch(Exception ex)
        {
            LOGGER.error(ex,ex);
        }
    }

    // periodically checks the local query server and logs free memory
    class MonitorThread extends Thread
    {
        /**
         * Checks the local query server, logs free heap in thousands of bytes, then sleeps
         * 100*60*1000 ms, which is 100 minutes; the loop ends only when an exception is thrown,
         * including an interrupt during sleep.
         */
        @Override
        public void run( )
        {
            try
            {
                while( true )
                {
                    QueryEngine.checkLocalQueryServerStatus( );
                    LOGGER.info("free memory(k)="+Runtime.getRuntime().freeMemory()/1000);
                    Thread.sleep( 100*60*1000 );
                }
            }
            catch( Exception ex )
            {
                LOGGER.error("monitor error; "+ex, ex );
            }
        }
    }

public static void main(String[] args)
{
    RmiQueryServiceServer server = new RmiQueryServiceServer( );
    server.start( );
}
}
