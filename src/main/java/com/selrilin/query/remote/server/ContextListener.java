/*
 * On web application startup, reads boolean flags from the "qe" and "qe-txn" configurations and
 * starts only what they enable: a local RMI query server whose query service is handed to
 * QueryEngine, the WSD service, the rule engine and the transaction viewer. On shutdown it rereads
 * local_server and shuts down the server started here. The server field is the only state shared
 * by the two callbacks, and it is set only when local_server was true at startup, so both reads of
 * that flag must agree.
 */
package com.selrilin.query.remote.server;

import com.selrilin.cre.RuleEngine;
import com.selrilin.query.QueryEngine;
import com.selrilin.query.textmining.WsdService;
import com.selrilin.txn.view.TxnViewMgr;
import com.selrilin.util.Config;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 *  Launches the RMI query server when configured as local server, plus optionally also other services.
 */
public class ContextListener implements ServletContextListener
{
    private final static Logger LOGGER = Logger.getLogger( ContextListener.class );

    private RmiQueryServiceServer server;

    @Override
    public void contextInitialized( ServletContextEvent arg0 )
    {
        // The returned configuration is discarded; the call only fetches "qe" before its directory
        // is logged.
        Config.getConfig( "qe" );
        LOGGER.info( "config dir=" + Config.getConfigDir( ) );

        boolean local_server = Config.getConfig( "qe" ).getValueAsBoolean("local_server", false );
        if( local_server ) // start local server for Term Service
        {
            // QueryEngine is stopped and relinked before the new server is built, and the server's
            // QueryServiceImpl is installed only after start has exported it.
            QueryEngine.handleStopAndWait();
            QueryEngine.handleRelink();

            server = new RmiQueryServiceServer( );
            server.start();

            QueryEngine.setQueryService( server.getQueryService( ) );
        }

        // start WsdService
        boolean wsd = Config.getConfig( "qe" ).getValueAsBoolean("wsd_service", false );
        if( wsd )
        {
            WsdService.init( );
        }

        // start CR (Contextual Relevance)
        boolean cr = Config.getConfig( "qe" ).getValueAsBoolean("tx_cr-enabled", false );
        if( cr )
        {
            RuleEngine.init( );
        }

        // start TxnViewMgr
        boolean view_txn = Config.getConfig( "qe-txn" ).getValueAsBoolean("txn_viewer", false );
        if( view_txn )
        {
            TxnViewMgr.init();
        }
    }

    @Override
    public void contextDestroyed( javax.servlet.ServletContextEvent arg0   )
    {
        boolean local_server = Config.getConfig( "qe" ).getValueAsBoolean("local_server", false );
        if( local_server )
        {
            // shutdown
            server.shutdown();
            LOGGER.info("destroyed query service context. DONE! ");
        }
    }
}
