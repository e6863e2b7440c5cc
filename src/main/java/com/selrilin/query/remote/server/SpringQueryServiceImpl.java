/*
 * Implements QueryService by forwarding each call to one static delegate, a QueryServiceImpl
 * created only when the "qe" configuration has remote=false and local_server=true. Most methods
 * catch any exception, including the NullPointerException thrown when no delegate exists, log it
 * and return a fallback: an empty list, a HealthConceptMapper built from the input text, a new
 * HealthConcept or BNR, null, or false. Homonym term lookups and selectTermsInText never consult
 * the delegate. allHomonyms and getSemanticTypesForStyGroup have no catch, so their failures reach
 * the caller. Shorter overloads pass default arguments to the fullest form.
 */
package com.selrilin.query.remote.server;

import com.selrilin.query.HealthConceptMapper;
import com.selrilin.query.MappedHealthConcept;
import com.selrilin.query.QueryService;
import com.selrilin.query.QueryServiceImpl;
import com.selrilin.query.kb.ConceptTaxon;
import com.selrilin.query.kb.HealthConcept;
import com.selrilin.query.mapping.BNR;
import com.selrilin.query.mapping.TextTermConcepts;
import com.selrilin.query.textmining.CatScore;
import com.selrilin.util.Config;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 *  Query service exposed for remote use by the spring invoker, delegating to a local QueryServiceImpl
 */
public class SpringQueryServiceImpl implements QueryService
{
    private final static Logger LOGGER = Logger.getLogger( SpringQueryServiceImpl.class );

    /**
     * Static, so every instance shares one delegate, and each construction that meets the flags
     * replaces it with a new QueryServiceImpl. With neither key configured, remote defaults to
     * true, the condition fails and the field stays null, so every delegating method falls through
     * to its fallback.
     */
    private static QueryService service;

    public SpringQueryServiceImpl(  )
    {
        boolean remote_flag = Config.getConfig( "qe" ).getValueAsBoolean( "remote", true );
        boolean local_server = Config.getConfig( "qe" ).getValueAsBoolean( "local_server", false );

        // Both conditions are needed; local_server=true alone creates no delegate while remote is
        // true or left at its default.
        if( !remote_flag && local_server )
        {
            service = new QueryServiceImpl();
            LOGGER.info( "started term service for remote use (by spring invoker)" );
        }
    }

    @Override
    public List<MappedHealthConcept> getHealthConceptsInQuery( String q )
    {
        try
        {
            // Returns an empty list on any failure, so an empty result cannot be told apart from a
            // failed call.
            return service.getHealthConceptsInQuery( q );
        }
        catch( Exception ex )
        {
            LOGGER.error( "failed to get remote query service! "+ex, ex );
            return new ArrayList<>();
        }
    }

    @Override
    public MappedHealthConcept getMaxHealthConceptInQuery( String q )
    {
        try
        {
            // Unlike the list methods, returns null on failure, so callers must check for it.
            return service.getMaxHealthConceptInQuery( q );
        }
        catch( Exception ex )
        {
            LOGGER.error( "failed to get remote query service! "+ex, ex );
            return null;
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForQuery( String q )
    {
        try
        {
            return service.getHealthConceptMapperForQuery( q );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote query service is not available!" );
            // The fallback is a mapper built from the query text alone, so callers get a non-null
            // object and only a log line shows that the delegate failed.
            return new HealthConceptMapper( q );
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForQuery( String q, int lng_id )
    {
        try
        {
            // Same fallback as the one-argument form; lng_id is passed through unchanged.
            return service.getHealthConceptMapperForQuery( q,lng_id );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote query service is not available!" );
            return new HealthConceptMapper( q );
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForIndexing( String q )
    {
        // Passes null for both sets to the four-argument overload, so the failure handling lives
        // in one place.
        return  getHealthConceptMapperForIndexing( q, null, null );
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForIndexing( String q, Set<Integer> ceSet, Set<Integer> teSet )
    {
        try
        {
            return service.getHealthConceptMapperForIndexing( q, ceSet, teSet );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote query service is not available!" );
            return new HealthConceptMapper( q );
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForIndexing( String q, int lng_id )
    {
        // Likewise forwards null sets, keeping lng_id.
        return getHealthConceptMapperForIndexing( q, lng_id, null, null );
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForIndexing( String q, int lng_id, Set<Integer> ceSet, Set<Integer> teSet )
    {
        try
        {
            return service.getHealthConceptMapperForIndexing( q, lng_id, ceSet, teSet );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote query service is not available!" );
            return new HealthConceptMapper( q );
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForIndexingSentences( String sentences ) throws RemoteException
    {
        try
        {
            return service.getHealthConceptMapperForIndexingSentences( sentences );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote query service is not available!" );
            // The fallback mapper is built from the whole sentences string.
            return new HealthConceptMapper( sentences );
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForIndexingExactly( String q ) throws RemoteException
    {
        try
        {
            return service.getHealthConceptMapperForIndexingExactly( q );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote query service is not available!" );
            return new HealthConceptMapper( q );
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForIndexingExactly( String q, int lng_id ) throws RemoteException
    {
        try
        {
            return service.getHealthConceptMapperForIndexingExactly( q,lng_id );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote query service is not available!" );
            return new HealthConceptMapper( q );
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForQuery( String q, String imuid )
    {
        try
        {
            // The fallback mapper uses q only; the imuid context is dropped.
            return service.getHealthConceptMapperForQuery( q,imuid );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote term service is not available!" );
            return new HealthConceptMapper( q );
        }
    }

    @Override
    public HealthConceptMapper getHealthConceptMapperForQuery( String q, List<String> context_imuids )
    {
        try
        {
            return service.getHealthConceptMapperForQuery( q,context_imuids );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote term service is not available!" );
            return new HealthConceptMapper( q );
        }
    }

    @Override
    public Map<String, Set<String>> getConceptAndPositiveTermsForHomony( String norm_con_term )
    {
        // Never calls the delegate: each call returns a new empty map, whatever the term and
        // whether or not a delegate exists; the other three homony methods behave the same.
        return new HashMap<>( );
    }

    @Override
    public Map<String, Set<String>> getConceptAndPositiveTermsForHomony( String norm_con_term, int lng_id )
    {
        return new HashMap<>( );
    }

    @Override
    public Map<String, Set<String>> getConceptAndNegativeTermsForHomony( String norm_con_term )
    {
        return  new HashMap<>( );
    }

    @Override
    public Map<String, Set<String>> getConceptAndNegativeTermsForHomony( String norm_con_term, int lng_id )
    {
        return new HashMap<>( );
    }

    @Override
    public Set<String> selectTermsInText( String text, Set<String> norm_terms )
    {
        // Never calls the delegate and always returns a new empty set, even when norm_terms is
        // non-empty.
        return new HashSet<>( );
    }

    @Override
    public List<TextTermConcepts> getTermConceptsForText( String text )
    {
        try
        {
            // An empty list on failure, as in every getTermConceptsForText form.
            return service.getTermConceptsForText( text );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote query service is not available!" );
            return new ArrayList<>( );
        }
    }

    @Override
    public List<TextTermConcepts> getTermConceptsForText( String text, int lng_id )
    {
        try
        {
            return service.getTermConceptsForText( text,lng_id );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote query service is not available!" );
            return new ArrayList<>( );
        }
    }

    @Override
    public List<TextTermConcepts> getTermConceptsForText( String text, int app, int lng_id ) throws RemoteException
    {
        // Fills in format 1 and allconcepts false; for example, getTermConceptsForText("t", 3, 2)
        // becomes getTermConceptsForText("t", 1, 3, false, 2). It has no catch of its own and
        // relies on the five-argument form.
        return getTermConceptsForText( text,1, app, false,lng_id );
    }

    @Override
    public List<TextTermConcepts> getTermConceptsForText( String text, int format, int app, boolean allconcepts )
            throws RemoteException
    {
        // Fills in lng_id 1 and likewise relies on the five-argument form's catch.
        return getTermConceptsForText( text,format, app, allconcepts,1 );
    }

    @Override
    public List<TextTermConcepts> getTermConceptsForText( String text, int format, int app, boolean allconcepts,
                                                          int lng_id )
            throws RemoteException
    {
        try
        {
            // This catch covers the three- and four-argument overloads too, so none of them
            // actually throws the declared RemoteException.
            return service.getTermConceptsForText( text,format, app, allconcepts, lng_id );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote query service is not available!" );
            return new ArrayList<>( );
        }
    }

    @Override
    public List<TextTermConcepts> getTermConceptsForFile( String filepath )
    {
        try
        {
            // Failure yields an empty list, with no sign of which file path was involved.
            return service.getTermConceptsForFile( filepath );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote term service is not available!" );
            return new ArrayList<>( );
        }
    }

    @Override
    public List<CatScore> getTextCategories( String text )
    {
        try
        {
            return service.getTextCategories( text );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote query service is not available!" );
            return new ArrayList<>( );
        }
    }

    @Override
    public HealthConcept getHealthConcept( String imuid )
    {
        try
        {
            // On failure, returns a new HealthConcept built from imuid alone rather than null.
            return service.getHealthConcept( imuid );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote term service is not available!" );
            return new HealthConcept( imuid );
        }
    }

    @Override
    public List<HealthConcept> getHealthConceptForExternalCode( int tx_id, String xcode )
    {
        try
        {
            // Returns null on failure, unlike getConceptTerms and the other list methods, which
            // return an empty list.
            return service.getHealthConceptForExternalCode( tx_id,xcode );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote term service is not available!" );
            return null;
        }
    }

    @Override
    public Set<String> getClassConceptImuids( String class_id )
    {
        try
        {
            return service.getClassConceptImuids( class_id );
        }
        catch( Exception ex )
        {
            // Logs only the exception, without the message used elsewhere, and returns null rather
            // than an empty set.
            LOGGER.error( ex );
            return null;
        }
    }

    @Override
    public List<String> getConceptTerms( String imuid, int term_excl_id )
    {
        try
        {
            return service.getConceptTerms( imuid,term_excl_id );
        }
        catch(Exception e)
        {
            LOGGER.error( "Remote term service is not available!" );
            return new ArrayList<>( );
        }
    }

    @Override
    public boolean isHealthConceptTerm( String term, String context )
    {
        try
        {
            // A failure returns false, the same value as a genuine answer that the term is not a
            // health concept term.
            return service.isHealthConceptTerm( term, context );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote term service is not available! " );
            return false;
        }
    }

    @Override
    public BNR getBnrForImuid( String imuid )
    {
        try
        {
            // On failure, returns a new BNR, as getBnrForQuery does.
            return service.getBnrForImuid( imuid );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote term service is not available!" );
            return new BNR();
        }
    }

    @Override
    public BNR  getBnrForQuery( String query )
    {
        try
        {
            return service.getBnrForQuery( query );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote term service is not available!" );
            return new BNR();
        }
    }

    @Override
    public String getK2ForK1( String imuid )
    {
        try
        {
            // Returns null on failure; getK3ForK2 does the same.
            return service.getK2ForK1( imuid );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote term service is not available!" );
            return null;
        }
    }

    @Override
    public String getK3ForK2( String imuid )
    {
        try
        {
            return service.getK3ForK2( imuid );
        }
        catch( Exception ex )
        {
            LOGGER.error( "Remote term service is not available!" );
            return null;
        }
    }

    @Override
    public Set<String> allHomonyms() throws RemoteException
    {
        // No catch here, so without a delegate a NullPointerException reaches the caller, and a
        // RemoteException from the delegate is passed on as well.
        return service.allHomonyms();
    }

    @Override
    public Set<ConceptTaxon.STY> getSemanticTypesForStyGroup( String styGroup) throws RemoteException
    {
        // Also uncaught, so failures reach the caller as in allHomonyms.
        return service.getSemanticTypesForStyGroup( styGroup );
    }

}
