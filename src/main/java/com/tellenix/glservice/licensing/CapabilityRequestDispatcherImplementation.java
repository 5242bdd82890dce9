/*
 * Serves capability requests for one server instance and fills in the response held by the shared
 * request bean. The four-argument handleRequest tries non-blocking read locks on the instance's
 * internal and FNO locks and reports busy if either is unavailable. It then runs the checks in a
 * fixed order: request validation, the backup maintenance window and server URIs, reservation
 * handling, and binding-break detection. A request that passes all of these goes to the acquire or
 * undo processor by operation, its outcome is committed for some operations, and the dictionary,
 * status list and preview flag are written to the response.
 */
package com.tellenix.glservice.licensing;

import com.tellenix.glservice.LocksMap;
import com.tellenix.glservice.AnchorManager;
import com.tellenix.glservice.exceptions.ServiceBusyException;
import com.tellenix.glservice.exceptions.ClientException;
import com.tellenix.glservice.exceptions.ErrorCodeException;
import com.tellenix.glservice.interfaces.BindingService;
import com.tellenix.glservice.interfaces.configuration.LicensingConfiguration;
import com.tellenix.glservice.interfaces.licensing.CapabilityRequestDispatcher;
import com.tellenix.glservice.interfaces.licensing.LicensingOutcome;
import com.tellenix.glservice.interfaces.persistence.GlsServerInstance;
import com.tellenix.glservice.licensing.interfaces.CapabilityRequestProcessor;
import com.tellenix.glservice.licensing.interfaces.ClientReservationDetails;
import com.tellenix.glservice.logging.FormatLogger;
import com.tellenix.glservice.logging.LogFormatter;
import com.tellenix.glservice.logging.LogContext;
import com.tellenix.glservice.request.GlsRequest;
import com.tellenix.lm.FlxException;
import com.tellenix.lm.SharedConstants;
import com.tellenix.lm.binary.CapabilityRequestRecord;
import com.tellenix.lm.binary.CapabilityResponseRecord;
import com.tellenix.lm.binary.Dictionary;
import com.tellenix.lm.binary.Timestamp;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Implements the service for handling capability requests.
 *
 */
public class CapabilityRequestDispatcherImplementation implements CapabilityRequestDispatcher
{

    /** Logger. */
    static final FormatLogger LOGGER = FormatLogger.getLogger(CapabilityRequestDispatcherImplementation.class);

    /**
     * Reservation details.
     */
    private ClientReservationDetails reservationDetails;

    /**
     * Configuration.
     */
    private LicensingConfiguration configuration;

    /**
     * Licensing anchor.
     */
    private AnchorManager licAnchor;

    /**
     * Request record.
     */
    @Resource( name = "glsrequest" )
    private GlsRequest requestBean;

    /**
     * Acquire request processor.
     */
    private CapabilityRequestProcessor acquireProcessor;

    /**
     * Undo request processor.
     */
    private CapabilityRequestProcessor undoProcessor;

    /**
     * Binding provider.
     */
    private BindingService bindService;

    /**
     * Server locks map.
     */
    private LocksMap locksMap;

    /**
     * Sets reservation details.
     * @param reservationDetails Reservation details to set
     */
    @Autowired
    public void setReservationDetails( ClientReservationDetails reservationDetails )
    {
        this.reservationDetails = reservationDetails;
    }

    /**
     * Sets configuration.
     * @param configuration Configuration to set
     */
    @Autowired
    public void setConfiguration( LicensingConfiguration configuration )
    {
        this.configuration = configuration;
    }

    /**
     * Sets licensing anchor.
     * @param licAnchor Licensing anchor to set
     */
    @Autowired
    public void setLicAnchor( AnchorManager licAnchor )
    {
        this.licAnchor = licAnchor;
    }

    /**
     * Sets request record.
     * @param requestBean The request record to set
     */
    public void setRequestBean( GlsRequest requestBean )
    {
        this.requestBean = requestBean;
    }

    /**
     * Sets acquire processor.
     * @param acquireProcessor Acquire processor to set
     */
    @Autowired
    @Qualifier( "capaacquire" )
    public void setAcquireProcessor( CapabilityRequestProcessor acquireProcessor )
    {
        this.acquireProcessor = acquireProcessor;
    }

    /**
     * Sets undo request processor.
     * @param undoProcessor Undo request processor to set
     */
    @Autowired
    @Qualifier( "capaundo" )
    public void setUndoProcessor( CapabilityRequestProcessor undoProcessor )
    {
        this.undoProcessor = undoProcessor;
    }

    /**
     * Sets binding provider.
     * @param bindService Binding provider to set
     */
    @Autowired
    public void setBindService( BindingService bindService )
    {
        this.bindService = bindService;
    }

    /**
     * Sets server locks map.
     * @param locksMap Server locks map to set
     */
    @Autowired
    public void setLocksMap( LocksMap locksMap )
    {
        this.locksMap = locksMap;
    }

    /**
     * Checks maintenance interval and applies URIs if necessary.
     * @param server Server instance
     * @param request The request
     * @throws FlxException if an error occurred
     */
    private void checkMaintenanceAndApplyUris( final GlsServerInstance server, final CapabilityRequestRecord request )
        throws FlxException
    {
        // Only a backup server enforces the maintenance window; any other fail-over role goes
        // straight to the URI step.
        if( server.getFailOverRole() == SharedConstants.FailOverRole.BACKUP )
        {
            final int maintenanceInterval = this.configuration.getMaintenanceInterval( server );
            // An interval of zero or less disables the window check, even on a backup.
            if( maintenanceInterval > 0 )
            {
                final Timestamp endtime = server.getMaintenanceEndTime();
                final Timestamp now = this.requestBean.getTimestamp();

                // A zero end time means no window has been opened yet, so this request opens one;
                // for example, a request at 1000 seconds with a 3600-second interval sets the end
                // time to 4600.
                if( endtime.getSeconds() == 0 )
                {
                    final long newEndTime = now.getSeconds() + maintenanceInterval;
                    server.setMaintenanceEndTimeModified( newEndTime );
                    LOGGER.fmtInfo( MESSAGES[ 6 ], new Object[] { new Timestamp( newEndTime ) } );
                }
                else if( endtime.compareTo( now ) <= 0 )
                {
                    // Once a window is open, a request at or after its end time is rejected, with
                    // the source id type named in the message.
                    throw new ClientException( SharedConstants.ErrorCode.SERVER_MAINTENANCE_INTERVAL_PASSED,
                        MESSAGES[ 9 ],
                        new Object[] { request.getSourceIdType().toString() } );
                }
            }
        }

        final String primaryURI = this.configuration.getPrimaryServerUri( server );
        // A null or empty URI leaves the response's existing value unchanged.
        if( primaryURI != null && primaryURI.length() > 0 )
        {
            this.requestBean.getCapabilityResponse().setServerPrimaryURI( primaryURI );
        }

        final String backupURI = this.configuration.getBackupServerUri( server );
        if( backupURI != null && backupURI.length() > 0 )
        {
            this.requestBean.getCapabilityResponse().setServerBackupURI( backupURI );
        }
    }

    /**
     * Validates request.
     * @param instance  Server instance
     * @param requestRecord The request
     * @throws FlxException in case of any error
     */
    private void validateRequest( final GlsServerInstance instance, final CapabilityRequestRecord requestRecord ) 
        throws FlxException
    {
        // The checks run in this order and the first failure throws, so a reserved instance
        // reports busy even if the request would also fail a later check.
        if( this.reservationDetails.isReserved( instance ) )
        {
            LOGGER.info( MESSAGES[ 7 ] );
            throw new ServiceBusyException( MESSAGES[ 5 ] );
        }

        // ANY is refused as a source host id type.
        if( requestRecord.getSourceIdType() == SharedConstants.HostIdType.ANY )
        {
            throw new ClientException( SharedConstants.ErrorCode.HOST_ID_UNSUPPORTED, MESSAGES[ 4 ], new Object[] { requestRecord
                .getSourceIdType()
                .toString() } );
        }

        // The anchor manager validates anchoring without seeing the request; a false result is
        // reported as an anchor break.
        if( !this.licAnchor.validateRequestAnchoring() )
        {
            throw new ClientException( SharedConstants.ErrorCode.TS_ANCHOR_BREAK, MESSAGES[ 11 ], new Object[] { MESSAGES[ 0 ] } );
        }

        // A request that asks for a buffered response is rejected as an invalid request type.
        if( requestRecord.isBufferResponseNeeded() )
        {
            throw new ErrorCodeException( SharedConstants.ErrorCode.SERVER_REQUEST_TYPE_INVALID, MESSAGES[ 12 ] );
        }
    }

    /**
     * Builds vendor dictionary.
     * @param instance Server instance
     * @param requestRecord The request
     * @return the built vendor dictionary
     */
    private Dictionary buildVendorDictionary( final GlsServerInstance instance, final CapabilityRequestRecord requestRecord )
    {
        Dictionary result = null;

        // If the client asks for the whole vendor dictionary, the dictionary object returned by
        // the instance is passed on directly.
        if( requestRecord.isVendorDictionaryIncluded() )
        {
            result = instance.getDictionary();
        }
        else
        {
            // Otherwise only the keys the client named are marked as included; with no keys named,
            // the method returns null.
            final String[] clientDictKeys = requestRecord.getVendorDictionaryKeys();
            if( clientDictKeys != null )
            {
                final Dictionary srvDictionary = instance.getDictionary();
                if( srvDictionary != null )
                {
                    for( String key : clientDictKeys )
                    {
                        // The flag is set on the dictionary object obtained from the instance,
                        // before that object is handed to the new Dictionary below.
                        srvDictionary.setIncluded( key, true );
                    }
                }
                // This line is reached even when the instance has no dictionary, in which case
                // null is passed to the constructor.
                result = new Dictionary( srvDictionary );
            }
        }
        return result;
    }

    /**
     * Handles binding break.
     * @param outcome The outcome
     * @return True if request shall be processed further, false otherwise
     */
    private boolean handleBindingBreak( final LicensingOutcome outcome )
    {
        final SharedConstants.BindingBreakType binding = this.bindService.getBindingBreakType();
        final Timestamp bindingTime = this.bindService.getBreakTime();

        // Any break other than NO is recorded in the outcome, and its status list is copied into
        // the response at once, so it is present even if processing stops below.
        if( SharedConstants.BindingBreakType.NO != binding )
        {
            outcome.setBindingBreak( binding, bindingTime );
            this.requestBean.getCapabilityResponse().setStatusList( outcome.getStatusList() );
        }
        // A hard break stops further processing; any other break type is only recorded, and
        // processing goes on.
        if( SharedConstants.BindingBreakType.HARD == binding )
        {
            LOGGER.error( MESSAGES[ 1 ] );
            return false;
        }
        return true;
    }

    @Override
    public CapabilityResponseRecord handleCapabilityRequest( final GlsServerInstance instance )
        throws FlxException
    {
        // These overloads supply a fresh DefaultCapabilityOutcome, the request record from the
        // request bean, or both, and each one ends in the four-argument handleRequest.
        return handleCapabilityRequestWithOutcome( instance, new DefaultCapabilityOutcome() );
    }

    @Override
    public CapabilityResponseRecord handleCapabilityRequestWithOutcome( final GlsServerInstance instance, 
        final LicensingOutcome outcome ) throws FlxException
    {
        // The request record comes from the same request bean whose response is filled in later.
        return handleRequest( instance, requestBean.getCapabilityRequest(), outcome );
    }

    @Override
    public CapabilityResponseRecord handleRequest( final GlsServerInstance instance,
                                                   final CapabilityRequestRecord requestRecord )
                                                        throws FlxException
    {
        return handleRequest( instance, requestRecord, new DefaultCapabilityOutcome() );
    }

    @Override
    public CapabilityResponseRecord handleRequest( final GlsServerInstance instance,
                                                   final CapabilityRequestRecord requestRecord,
                                                   final LicensingOutcome outcome )
        throws FlxException
    {
        String serverUID = instance.getServerInstanceId();
        
        // Read locks on the server instance; a failed attempt means the server is busy.
        long stampInternal = 0;
        long stampFno = 0;
        try
        {
            // Both locks are tried before either result is checked, so the FNO lock can be held
            // even when the internal lock failed. A zero stamp means the read lock was not
            // obtained, and the finally block releases only non-zero stamps.
            stampInternal = locksMap.getInternalLock( serverUID ).tryReadLock();
            stampFno = locksMap.getFnoLock( serverUID ).tryReadLock();
            if( stampInternal != 0 )
            {
                if( stampFno != 0 )
                {
                    // The log context is set before validation, so messages from the checks below
                    // are tagged with this instance.
                    LogContext.setInstance( instance );
                    validateRequest( instance, requestRecord );
                    checkMaintenanceAndApplyUris( instance, requestRecord );
    
                    // Reservation handling runs only when the instance has a non-zero last
                    // reservation time.
                    if( instance.getLastReservationTime() != 0 )
                    {
                        this.reservationDetails.handleRequest( instance, this.requestBean );
                    }
    
                    if( handleBindingBreak( outcome ) )
                    {
                        final SharedConstants.RequestOperation operationCode = requestRecord.getRequestOperation();
                        switch( operationCode )
                        {
                            // REQUEST, PREVIEW and RESTORE all go to the acquire processor, UNDO
                            // goes to the undo processor, and any other operation is rejected as
                            // an invalid request type.
                            case REQUEST:
                            case PREVIEW:
                            case RESTORE:
                                this.acquireProcessor.dispatch( outcome );
                                break;
    
                            case UNDO:
                                this.undoProcessor.dispatch( outcome );
                                break;
    
                            default:
                                throw new ErrorCodeException( SharedConstants.ErrorCode.SERVER_REQUEST_TYPE_INVALID,
                                    MESSAGES[ 10 ] );
                        }
                        // Only operations that are neither REQUEST nor PREVIEW reach commit. Among
                        // those dispatched above that means RESTORE and UNDO, so a plain request
                        // or a preview leaves the outcome uncommitted.
                        if( operationCode != SharedConstants.RequestOperation.REQUEST )
                        {
                            if( operationCode != SharedConstants.RequestOperation.PREVIEW )
                            {
                                outcome.commit();
                            }
                        }
                        if( operationCode == SharedConstants.RequestOperation.REPORT )
                        {
                            return null;
                        }
                        // The response is filled after dispatch and commit, so the status list
                        // reflects what the processor recorded in the outcome.
                        this.requestBean.getCapabilityResponse().setVendorDictionary( buildVendorDictionary( instance, requestRecord ) );
                        this.requestBean.getCapabilityResponse().setStatusList( outcome.getStatusList() );
                        // The preview flag is true only for PREVIEW.
                        this.requestBean.getCapabilityResponse().setPreviewResponse( operationCode == SharedConstants.RequestOperation.PREVIEW );
    
                        LogFormatter.logResponse( LOGGER, this.requestBean.getCapabilityResponse() );
                        return this.requestBean.getCapabilityResponse();
                    }
                }
                else
                {
                    // The internal lock was obtained but the FNO lock was not; the finally block
                    // still releases the internal lock.
                    LOGGER.info( MESSAGES[ 3 ] );
                    throw new ServiceBusyException( MESSAGES[ 2 ] );
                }
            }
            else
            {
                // The internal lock is unavailable; this is reported as busy with a different
                // message from the FNO case.
                LOGGER.info( MESSAGES[ 8 ] );
                throw new ServiceBusyException( MESSAGES[ 13 ] );
            }
            // This point is reached only when a hard binding break stopped processing, so the
            // response carries the break status set by handleBindingBreak.
            return this.requestBean.getCapabilityResponse();
        }
        finally
        {
            try
            {
                // Each unlock uses the stamp returned by this call's own tryReadLock, and only for
                // a lock that was actually obtained.
                if( stampInternal != 0 )
                {
                    locksMap.getInternalLock( serverUID ).unlockRead( stampInternal );
                }
                if( stampFno != 0 )
                {
                    locksMap.getFnoLock( serverUID ).unlockRead( stampFno );
                }
            }
            catch( IllegalMonitorStateException e )
            {
                // Invalid stamps on unlock are ignored.
            }
        }
    }

    /**
     * Log and exception messages, decoded once at class load.
     */
    private static final String[] MESSAGES;

    /**
     * Fills the message table once at class load from two blocks of length-prefixed chunks, in
     * order, so the indexes used above depend on chunk order across both blocks.
     */
    static
    {
        // Length-prefixed chunks in two blocks, each character masked by the block key and its position.
        final int[] mask = { 72, 18, 48, 66, 56, 45, 30 };
        // Fourteen slots, filled in sequence, cover indexes 0 to 13 used by the methods above.
        final String[] messages = new String[ 14 ];
        int count = 0;
        String encoded = "";
        int encodedLength = encoded.length();
        // The first chunk's length is set here rather than read from the string; each later chunk
        // is preceded by one character that holds its length.
        int chunkLength = '\u0015';
        // Starting one before the block lets the increment at the top of the loop step past each
        // length character, so position always lands on the first character of a chunk.
        int position = -1;
        int key = 61;
        boolean lastBlock = false;
        // The loop is skipped entirely when the first block is empty, which also skips the second
        // block and leaves every slot null.
        if( encodedLength > 0 )
        while( true )
        {
            position++;
            final char[] chars = encoded.substring( position, position + chunkLength ).toCharArray();
            for( int index = 0; index < chars.length; index++ )
            {
                // Each character is XORed with the block key combined with the mask entry for its
                // index, cycling every seven characters; the index restarts at zero for each
                // chunk.
                chars[ index ] = (char) ( chars[ index ] ^ ( key ^ mask[ index % 7 ] ) );
            }
            // Interned so that equal messages share one String instance.
            messages[ count++ ] = new String( chars ).intern();
            position += chunkLength;
            // After advancing past the chunk, position points at the next length character, or at
            // or past the end once the block is used up.
            if( position < encodedLength )
            {
                chunkLength = encoded.charAt( position );
                continue;
            }
            // Two blocks are read in turn; the loop ends after the second.
            if( lastBlock )
            {
                break;
            }
            lastBlock = true;
            // The second block brings its own content, first-chunk length and key, and its
            // messages continue filling the table after those of the first.
            encoded = "";
            encodedLength = encoded.length();
            chunkLength = '&';
            position = -1;
            key = 17;
        }
        MESSAGES = messages;
    }
}
