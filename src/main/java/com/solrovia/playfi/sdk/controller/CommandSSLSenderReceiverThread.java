/*
 * Runs one zone's command channel to a gateway over the SSL connection held in mClientSSLSocket.
 * run() checks the zone state every 100 ms and, while the zone is pairing or paired, calls
 * readIncomingCommands, which reads at most one parsed message and hands it by type to mSingleton
 * and the mPublicPlayer listener. Outgoing traffic goes through the synchronized sendCommand,
 * which picks a single-device, no-address or list path by mode; the first two send only while the
 * zone has a device name set, which pairWithPrimary sets and the unpair send clears. The usual
 * order is pairWithPrimary opening the socket through connectToPrimary and sending a pairing
 * request, then a granted pairing response that starts a keep-alive thread, then metadata and
 * track data requests that step through a first-chunk, second-chunk and next-chunk sequence.
 * terminate and terminateWithResponse set mbKillTheThread, which stops run(), the keep-alive loop
 * and connection retries, and run() then closes its streams.
 */
package com.solrovia.playfi.sdk.controller;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class is a thread that waits for KEEP_ALIVE_PULSE_FROM_GATEWAY or
 * other commands that are sent by the gateway, (such as TRACK_DATA_REQUEST, etc.)
 */
class CommandSSLSenderReceiverThread implements Runnable
{
	private final String TAG 				= "sdk.commandsenderreceiver";
    private final String LOG_PREFIX 	    = "CommandSSLSenderReceiverThread - ";
	/**
	 * KEEPALIVE_SHORT and KEEPALIVE_LONG are limits for the keep-alive count, which grows in 250
	 * ms steps and must go above the limit. A pulse therefore goes out every 1000 ms while the
	 * zone is usable or paused-streaming (750 is first exceeded at 1000) and every 3250 ms
	 * otherwise (3000 is first exceeded at 3250).
	 */
	private final long   KEEPALIVE_SHORT   = 750; //.75 seconds
	private final long   KEEPALIVE_LONG  	= 3000; //3 seconds
	private final int	 tcpPort			= 4100;
	/**
	 * Written by terminate and terminateWithResponse and read by run(), the keep-alive loop and
	 * the retry loop in connectToPrimary, all on different threads, so it is volatile. Nothing in
	 * this class sets it back to false, so once set the instance stays stopped.
	 */
	private volatile boolean mbKillTheThread = false;
	/**
	 * True from the start of run() until its cleanup has finished; terminate and
	 * terminateWithResponse check it to wait for the loop to end.
	 */
	private volatile boolean mbThreadIsRunning = false;
	/**
	 * Each busy flag is raised by the worker thread of the matching transport action while that
	 * action runs, and a new request of the same kind that finds it raised is dropped. The flag
	 * object is also the lock held around the check and around each update.
	 */
	private final AtomicBoolean nextTrackBusy      = new AtomicBoolean(false);
	private final AtomicBoolean previousTrackBusy  = new AtomicBoolean(false);
	private final AtomicBoolean shuffleBusy  		= new AtomicBoolean(false);
	private final AtomicBoolean repeatBusy  		= new AtomicBoolean(false);
    /**
     * True for 800 ms after a volume change request is sent, as set up by markVolumeRequestSent;
     * while it is true, manual volume changes reported by the gateway are not applied.
     */
    private final AtomicBoolean volumeRequestPending = new AtomicBoolean(false);
	/**
	 * Connection used for every send and receive. connectToPrimary creates it, it is set to null
	 * when connecting fails or after run() closes it, and readIncomingCommands and the keep-alive
	 * loop check it for null before use.
	 */
	private SSLSocketJNI mClientSSLSocket;
	private BufferedReader	mBufferedReaderFromServer;
	private DataOutputStream mOutputStreamToServer;
	private Socket             mClientSocket;
	/**
	 * Source type from the last pairWithPrimary call, or null before any pairing; UPDATE makes
	 * incoming track data requests be ignored.
	 */
	private SourceType         mbPairingSource;
	
	private SSLSocketJNI mProtocolJNI;

	private PlayFiSingleton mSingleton;
	
	/**
	 * Type of the message being dispatched by readIncomingCommands. It is reset to NO_COMMAND
	 * after each dispatch, except after a pairing response, whose branch returns before the reset.
	 */
	private MessageType mCurrentCommand;
	
	/**
	 * Listener that receives the transport, streaming and track callbacks; its uses here are
	 * guarded by null checks, so without a listener those parts of a command are skipped.
	 */
	private PlayFiEventListener mPublicPlayer;
	
	private long	mLastSendTime;
	/**
	 * mbFirstChunkNeedsToBeSent and mbSecondChunkNeedsToBeSent step the streaming sequence. A
	 * metadata request, or a seek while paused, sets the first; the next track data request sends
	 * the first chunk and sets the second; the request after that sends the second chunk; later
	 * requests send further chunks.
	 */
	private boolean mbFirstChunkNeedsToBeSent;
	private boolean mbSecondChunkNeedsToBeSent;
	/**
	 * Lets one track data request pass while the listener reports no data ready, then blocks data
	 * requests on the next handled one; the rule is traced at the end of the TRACK_DATA_REQUEST
	 * branch.
	 */
	private boolean mbPendingDataReady;
	/**
	 * Construction time in milliseconds, written to the log by the constructor and by both
	 * terminate methods to tell instances apart.
	 */
	private long    mThreadId;
	private String  mExtraInfo;
	 
	/**
	 * The zone this instance serves; it is passed to almost every call on mSingleton,
	 * mPublicPlayer and mClientSSLSocket so that state and messages are kept per zone.
	 */
	private int zoneId;
	private final boolean ENABLE_KEEP_ALIVE = true;

    /**
     * Keep-alive loop, started on its own thread from the granted branch of the pairing response
     * and running until mbKillTheThread is set. Every 250 ms tick it rechecks the zone state to
     * choose the short or long limit. Example: in a usable zone the count reaches 1000 after four
     * ticks, goes above 750 and a pulse is sent; in an idle zone it takes thirteen ticks, 3250 ms,
     * to go above 3000.
     */
    private Runnable keepAliveRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            int keepAliveCount = 0;

            while ( mbKillTheThread == false )
            {
                boolean shortDelay = false;

                // The limit is chosen again on every tick, so a zone that starts streaming moves
                // to the short limit without restarting the count.
                if ( mSingleton.isZoneUsable( zoneId ) || mSingleton.isZonePausedStreaming( zoneId ) )
                {
                    shortDelay = true;
                }
                try
                {
                    // An interrupt is only logged; the 250 ms are still added below, so an
                    // interrupted sleep shortens that interval.
                    Thread.sleep(250);
                }
                catch (InterruptedException e)
                {
                    Logger.error(TAG, zoneId + LOG_PREFIX + "Thread.sleep() failed");
                }

                keepAliveCount += 250;

                if ( keepAliveCount > ( shortDelay ? KEEPALIVE_SHORT : KEEPALIVE_LONG ) )
                {
                    // sending keep alive again
                    if ( mClientSSLSocket != null )
                    {
                        // While the socket reports closed, the count restarts and nothing is sent,
                        // so the loop keeps ticking until the thread is killed; a null socket
                        // likewise falls through to the reset below without a pulse.
                        if ( mClientSSLSocket.isClosed( zoneId ) )
                        {
                            keepAliveCount = 0;
                            continue;
                        }

                        // Mode 0 routes through sendCommandNoAddress, where the pulse is skipped
                        // if the zone has no device name set; sendCommand holds the instance lock,
                        // so a pulse waits for any send or connect in progress.
                        sendCommand( MessageType.KEEP_ALIVE_PULSE_TO_GATEWAY, 0, null, new String[0] );
                    }

                    keepAliveCount = 0;
                }
            }
        }
    };

    /**
     * Posted to the main thread by markVolumeRequestSent to end the 800 ms window in which gateway
     * volume reports are ignored.
     */
    private Runnable clearVolumePendingRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            volumeRequestPending.set( false );
        }
    };

    /**
     * Bound to the main looper, so the delayed clear of volumeRequestPending runs on the main
     * thread whichever thread sent the volume request.
     */
    private Handler mainHandler = new Handler( Looper.getMainLooper() );

	private final int mMaxPacketSize = 192;
	
	/**
	 * Gates for sending TRACK_CHANGED_COMMAND. The first is set by each track data ack that is
	 * actually sent and starts true so the first track change can go out; the second is set by
	 * setTrackChangedErrorFlag. Sending a track change clears both.
	 */
	private boolean        mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut = true;
	private boolean        mbWeCanSendTrackChangedCommandBecauseOfError;
	
	// data ack stuff
	private boolean        mbWeJustSentATrackDataAck;
	/**
	 * Total bytes acknowledged since the last metadata response: each sent ack adds its count, and
	 * the METADATA_RESPONSE send resets it to zero.
	 */
	private int            miNumberOfBytesSentToSpeaker;
	/**
	 * Bytes acknowledged since the last track change was sent; the TRACK_CHANGED_COMMAND send
	 * resets it to zero.
	 */
	private int            miNumberOfBytesSentToSpeakerSinceLastTrack;
	/**
	 * Sequence number put on each sent track data ack and incremented after use; the
	 * METADATA_RESPONSE send resets it, so the first ack after a metadata response carries 0.
	 */
	private int            miTrackDataSequenceNumber;
	
	/**
	 * Set by reconnectToPrimary so overlapping reconnect attempts are not started, and cleared
	 * when a granted pairing response arrives.
	 */
	private boolean        mbReconnecting;
	
	/**
	 * Constructs the sender receiver thread
	 */
	CommandSSLSenderReceiverThread( PlayFiEventListener playerSingleton, int _zoneId )
	{
		mThreadId        	 = System.currentTimeMillis();
		
		Logger.notice(TAG, zoneId + LOG_PREFIX + "Contructed mThreadId: " +  mThreadId );
		
		mProtocolJNI         = new SSLSocketJNI();
		mSingleton           = PlayFiSingleton.getInstance();
		
		zoneId				 = _zoneId;
		
		mExtraInfo           = "";

		mPublicPlayer        = playerSingleton;
		
		mCurrentCommand = MessageType.NO_COMMAND;
	}

	/**
	 * Returns the source type set by the last pairWithPrimary call, or null if pairing was never
	 * requested.
	 */
	SourceType getPairingSource()
	{
		return mbPairingSource;
	}

    /**
     * Pauses the zone in mSingleton unconditionally and then, if a listener exists, reports the
     * pause request to it. Unlike resumeAudio it does not check which kind of playback is active.
     */
    private void pauseAudio()
    {
        mSingleton.pausePlayback( zoneId );

        if ( mPublicPlayer != null )
        {
            mPublicPlayer.onPauseRequested( zoneId );
        }
    }

    /**
     * Resumes whichever playback the listener reports as active: when isPlayFiPlaybackActive is
     * true the zone resumes asynchronously through mSingleton, when external playback is active it
     * is started again through the listener, and with no listener or neither active nothing
     * happens.
     */
    private void resumeAudio()
    {
        if ( mPublicPlayer != null )
        {
            if ( mPublicPlayer.isPlayFiPlaybackActive( zoneId ) )
            {
                mSingleton.resumePlaybackAsync( zoneId );
            }
            else if ( mPublicPlayer.isExternalPlaybackActive( zoneId ) )
            {
                mPublicPlayer.startExternalPlayback( zoneId, true );
            }
        }
    }

    /**
     * Runs the listener's shuffle toggle on a new thread so the receive loop does not wait for it.
     * A request that finds shuffleBusy raised is dropped. The flag is raised only inside the
     * worker and only when a listener exists, so without a listener the worker ends at once and
     * leaves the flag down.
     */
    private void toggleShuffle()
    {
        synchronized( shuffleBusy )
        {
            if ( shuffleBusy.get() == false )
            {
                new Thread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( mPublicPlayer != null )
                                {
                                    synchronized ( shuffleBusy )
                                    {
                                        shuffleBusy.set( true );
                                    }

                                    mPublicPlayer.toggleShuffle( zoneId );
                                    synchronized ( shuffleBusy )
                                    {
                                        shuffleBusy.set( false );
                                    }
                                }
                            }
                        }
                ).start();
            }
        }
    }

    /**
     * Same pattern as toggleShuffle, using repeatBusy and the listener's repeat toggle.
     */
    private void toggleRepeat()
    {
        synchronized( repeatBusy )
        {
            if ( repeatBusy.get() == false )
            {
                new Thread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( mPublicPlayer != null )
                                {
                                    synchronized ( repeatBusy )
                                    {
                                        repeatBusy.set( true );
                                    }

                                    mPublicPlayer.toggleRepeat( zoneId );
                                    synchronized ( repeatBusy )
                                    {
                                        repeatBusy.set( false );
                                    }
                                }
                            }
                        }
                ).start();
            }
        }
    }

    /**
     * Handles a next-track request coming from the gateway.
     */
    private void skipToNextTrack()
    {
        // The lock covers only the check; the worker raises the flag itself, so the skip runs off
        // the receive thread while later next-track requests that find the flag raised are
        // dropped.
        synchronized ( nextTrackBusy )
        {
            if ( nextTrackBusy.get() == false )
            {
                new Thread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( mPublicPlayer != null )
                                {
                                    synchronized ( nextTrackBusy )
                                    {
                                        nextTrackBusy.set( true );
                                    }

                                    // The listener's own playback skips only when isSkipAllowed is
                                    // true, and the result is only logged. This call passes true,
                                    // false, true, while the end-of-track handler passes false,
                                    // true, false. External playback is instead handed to
                                    // startExternalPlayback.
                                    if ( mPublicPlayer.isPlayFiPlaybackActive( zoneId ) )
                                    {
                                        boolean bSkipAllowed = mPublicPlayer.isSkipAllowed( zoneId );
                                        boolean bWentToNextTrack = false;

                                        if ( bSkipAllowed )
                                        {
                                            bWentToNextTrack = mPublicPlayer.nextTrackRequest( zoneId, true, false, true );
                                        }

                                        Logger.debug(TAG, zoneId + LOG_PREFIX + "goToNextTrack Skip Track [" + bSkipAllowed +"], Next Track [" +  bWentToNextTrack + "]");
                                    }
                                    else if ( mPublicPlayer.isExternalPlaybackActive( zoneId ) )
                                    {
                                        mPublicPlayer.startExternalPlayback( zoneId, true );
                                    }

                                    // Lowered after either branch, including when skipping was not
                                    // allowed, so a refused skip does not hold off later requests.
                                    synchronized ( nextTrackBusy )
                                    {
                                        nextTrackBusy.set( false );
                                    }
                                }
                            }
                        }
                ).start();
            }
        }
    }

    /**
     * Handles a previous-track request coming from the gateway.
     *
     * @param mocaRestartAllowed Passed on to the player's previous-track call.
     */
    private void skipToPreviousTrack( final boolean mocaRestartAllowed )
    {
        // Mirror of skipToNextTrack guarded by previousTrackBusy; mocaRestartAllowed is final so
        // the worker thread can read it.
        synchronized ( previousTrackBusy )
        {
            if ( previousTrackBusy.get() == false )
            {
                new Thread(
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                if ( mPublicPlayer != null )
                                {
                                    synchronized ( previousTrackBusy )
                                    {
                                        previousTrackBusy.set( true );
                                    }

                                    if ( mPublicPlayer.isPlayFiPlaybackActive( zoneId ) )
                                    {
                                        boolean bSkipAllowed = mPublicPlayer.isSkipAllowed( zoneId );
                                        boolean bWentToPreviousTrack = false;

                                        if ( bSkipAllowed )
                                        {
                                            bWentToPreviousTrack = mPublicPlayer.previousTrackRequest( zoneId, mocaRestartAllowed );
                                        }

                                        Logger.debug(TAG, zoneId + LOG_PREFIX + "goToPreviousTrack Skip Track [" + bSkipAllowed + "] Previous Track [" + bWentToPreviousTrack + "]");
                                    }
                                    else if ( mPublicPlayer.isExternalPlaybackActive( zoneId ) )
                                    {
                                        mPublicPlayer.startExternalPlayback( zoneId, true );
                                    }

                                    synchronized ( previousTrackBusy )
                                    {
                                        previousTrackBusy.set( false );
                                    }
                                }
                            }
                        }
                ).start();
            }
        }
    }

    /**
     * Maps a parsed transport request to its local action; only previous-track passes true as the
     * restart argument, and values without a case fall to default and do nothing. Next, previous,
     * shuffle and repeat run on worker threads, while pause and play run on the calling thread.
     */
    private void handleTransportControl( TransportControlRequest command )
    {
        switch( command )
        {
            case TRANSPORT_CONTROL_PAUSE_REQUEST:
                pauseAudio();
                break;
            case TRANSPORT_CONTROL_PLAY_REQUEST:
                resumeAudio();
                break;
            case TRANSPORT_CONTROL_NEXT_REQUEST:
                skipToNextTrack();
                break;
            case TRANSPORT_CONTROL_PREVIOUS_REQUEST:
                skipToPreviousTrack( true );
                break;
            case TRANSPORT_CONTROL_SHUFFLE_TOGGLE_REQUEST:
                toggleShuffle();
                break;
            case TRANSPORT_CONTROL_REPEAT_TOGGLE_REQUEST:
                toggleRepeat();
                break;
            default:
                break;
        }
    }

    /**
     * Forwards a gateway buffer underrun report to the listener, if one exists; nothing else
     * changes here.
     */
    private void handleBufferUnderrun()
    {
        if ( mPublicPlayer != null )
        {
            mPublicPlayer.onBufferUnderrun( zoneId );
        }
    }
	
	/**
	 * Reads at most one parsed message and acts on it, returning at once when the socket is null
	 * or not ready, so run() can keep polling every 100 ms. Field 0 of the parsed message is a
	 * numeric code that the socket maps to a MessageType, and the meaning of the other fields
	 * depends on the type. Read errors are logged rather than thrown, and a NullPointerException
	 * during dispatch is caught and logged around the switch.
	 */
	private void readIncomingCommands()
	{
		if ( mClientSSLSocket != null )
		{
			try
			{
				// Only a ready socket is read; otherwise the call returns and run() tries again on
				// its next pass.
				if ( mClientSSLSocket.ready( zoneId ) )
				{
					try
					{
	 					String[] commandContents = null;
							
						try
						{
							commandContents = mClientSSLSocket.receiveParsedMessage( zoneId );
							
							if ( commandContents != null )
							{
	                            try
	                            {
	                                // A non-numeric code becomes NO_COMMAND, which has no case in
	                                // the switch below and so is logged as unknown.
	                                mCurrentCommand = mClientSSLSocket.getCommand( Integer.parseInt( commandContents[0] ) );
	                            }
	                            catch ( NumberFormatException e )
	                            {
	                                Logger.error(TAG, zoneId + LOG_PREFIX + "NumberFormatException!", e);
	                                mCurrentCommand = MessageType.NO_COMMAND;
	                            }
							}
						}
						catch ( NullPointerException e )
						{
							// A null pointer while reading is only logged; the read result decides
							// below whether anything is dispatched.
							Logger.error(TAG, zoneId + LOG_PREFIX + "NullPointerException when trying to read!!! mbCurrentConnectionIsOpenSSL: " 
									+ true + ", mClientSSLSocket: " + mClientSSLSocket + ", mBufferedReaderFromServer: " + mBufferedReaderFromServer, e);
						}

						// Both loops end after a single pass, because commandContents is set to
						// null after dispatch; each call therefore handles one message.
						while ( commandContents != null )
						{
							while ( commandContents != null )
							{
								if ( mCurrentCommand != MessageType.KEEP_ALIVE_PULSE_FROM_GATEWAY )
								{
									Logger.debug(TAG, zoneId + LOG_PREFIX + mCurrentCommand );
								}
								else
								{
									Logger.debug("sdk.keepalive", zoneId + LOG_PREFIX + mCurrentCommand + ":" + commandContents[1] );
								}
									
								if ( mProtocolJNI == null )
								{
									Logger.error(TAG, zoneId + LOG_PREFIX + "mProtocolJNI is null... but, it shouldn't ever be!!");
								}

								try
								{
									switch ( mCurrentCommand )
									{
										case ANNOUNCEMENT_RESPONSE_FROM_GATEWAY:
										{
											// The parsed network information replaces the
											// singleton's copy. When the zone index is 2 and the
											// stored Bluetooth address is no longer among the
											// paired devices, the index falls back to 0, and
											// listeners are then told the network changed and the
											// user flag is cleared.
											NetworkInformation theNetworkInformation = mClientSSLSocket.processAnnounceResponseMessage( commandContents, zoneId, null );
							
											if ( theNetworkInformation != null )
											{
	                                            mSingleton.setNetworkInformation( theNetworkInformation, true );

	                                            if ( mSingleton.getZoneIndex() == 2 )
	                                            {
	                                                // check whether our bluetooth device is still paired
	                                                String bluetoothAddress = mSingleton.getBluetoothAddress();

	                                                if ( theNetworkInformation.hasPairedDevice( bluetoothAddress ) == false )
	                                                {
	                                                    mSingleton.setZoneIndex( 0 );
	                                                }
	                                            }

	                                            mSingleton.notifyVolumeChanged( ControllerEvent.NETWORK_HAS_CHANGED, null, zoneId );
	                                            mSingleton.setUserFlag( false );
											}
											else
											{
												// A null result leaves the stored network
												// information as it was.
												Logger.error(TAG, zoneId + LOG_PREFIX + "in parseAnnounceResponseMessage(), theNetworkInformation was null... FIX THIS!!" );
											}
											break;
										}
										case KEEP_ALIVE_PULSE_FROM_GATEWAY:
										{
											// Each pulse from the gateway refreshes the zone
											// through touchZone before the socket processes the
											// reply.
											mSingleton.touchZone( zoneId );
											
											mClientSSLSocket.processKeepAliveResponse( commandContents, zoneId );
											break;
										}
										case PAIRING_RESPONSE:
										{
	                                        // The arrival time of every pairing response, granted
	                                        // or not, is stored as the zone's unpaired-since time,
	                                        // which terminateWithResponse later turns into elapsed
	                                        // seconds. Field 1 is the status compared with
	                                        // granted, field 2 is read as a port and field 3 as a
	                                        // latency, and field 4, when present, is a channel id.
	                                        mSingleton.setUnpairedSince( System.currentTimeMillis(), zoneId );

											Logger.debug(TAG, zoneId + LOG_PREFIX + "Received a pairing response!.... mErrorString(2) == " + commandContents[1]);
											Logger.debug(TAG, zoneId + LOG_PREFIX + "Received a pairing response!.... mInfoString2(2) == " + commandContents[2]);
											Logger.debug(TAG, zoneId + LOG_PREFIX + "Received a pairing response!.... latency(2) == " + commandContents[3]);
	 

											// The status is compared without case; any other
											// status changes no zone state and still returns
											// below.
											if ( commandContents[1].equalsIgnoreCase( "granted" ) )
											{
												String channelId = null;

												if ( commandContents.length >= 5 )
	                                            {
	                                                channelId = commandContents[4];
	                                            }

	                                            // Without field 4 a null input channel is stored,
	                                            // which later makes the audio-switch step run unless
	                                            // this is the rear channel zone.
	                                            mSingleton.setInputChannel( channelId );

												// The zone becomes paired-not-streaming and the
												// primary device id is recorded for it; clearing
												// mbReconnecting lets reconnectToPrimary start
												// another attempt later.
												mSingleton.setZoneState( PlayFiStates.DiscoveryState.PAIRED_NOT_STREAMING_STATE, zoneId );
												mSingleton.setDeviceIdAt( mSingleton.getPrimaryDevice( zoneId ).getId(), zoneId );

	                                            mbReconnecting = false;

	                                            if ( mPublicPlayer != null )
	                                            {
	                                                mPublicPlayer.setPairingFailed( false, zoneId );
	                                            }

												String port = commandContents[2];
												String latency = commandContents[3];
												
												Logger.info(TAG, zoneId + LOG_PREFIX + "Our remotePortString is " + port );
												
												// remotePort stays -1 if field 2 is not a number.
												// The latency is parsed only as a check and not
												// kept, so a bad latency does not undo a parsed
												// port. Example: port 1234 with latency x gives
												// 1234; port x with latency 20 gives -1.
												int remotePort = -1;
												
												try
												{
													remotePort = Integer.parseInt( port );
													Integer.parseInt( latency );
												}
												catch ( Exception e )
												{
													Logger.error(TAG, zoneId + LOG_PREFIX + "Failed to parseInt, error is " + e );
												}
												
												Logger.debug(TAG, zoneId + LOG_PREFIX + "Parsed Remote Port Integer - " + remotePort );
												
												mSingleton.setVolumeLevel( remotePort, zoneId );
												
												mSingleton.notifyIpAddress( zoneId );

	                                            mSingleton.renameDeviceOnGateway( mSingleton.getPrimaryDeviceId( zoneId ), mSingleton.getSlotValue( zoneId ), zoneId );

	                                            // Unless volume is adjusted on connection,
	                                            // mSingleton is marked with
	                                            // markVolumeRequestPending; a link device response
	                                            // does the same.
	                                            if ( !mSingleton.isAdjustVolumeOnConnection() )
	                                            {
	                                                mSingleton.markVolumeRequestPending();
	                                            }

	                                            // With no channel id and outside the rear channel
	                                            // zone, the gateway is told which audio path to use:
	                                            // zone index 1 is moved to 2 together with a switch
	                                            // to Bluetooth audio, and any other index gets a
	                                            // switch to Wi-Fi audio.
	                                            if ( ( channelId == null ) && ( zoneId != mSingleton.getZoneIdForLayout( SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE ) ) )
	                                            {
	                                                if ( mSingleton.getZoneIndex() == 1 )
	                                                {
	                                                    mSingleton.setZoneIndex( 2 );

	                                                    sendCommand( MessageType.SWITCH_TO_BLUETOOTH_AUDIO_TO_GATEWAY, 0, null, new String[0] );
	                                                }
	                                                else
	                                                {
	                                                    sendCommand( MessageType.SWITCH_TO_WIFI_AUDIO_TO_GATEWAY, 0, null, new String[0] );

	                                                    Logger.debug(TAG, "<solrovia-sdk>---- SWITCH_TO_WIFI_AUDIO_TO_GATEWAY");
	                                                }
	                                            }

												// A new keep-alive thread starts for each granted
												// response; it stops on mbKillTheThread just like
												// the main loop.
												new Thread(keepAliveRunnable).start();

											}
											// the current command is left as PAIRING_RESPONSE
											return;
										}
										case UNPAIR_RESPONSE:
										{
											Logger.warn( "temp4", "<solrovia-sdk>---- UNPAIR_RESPONSE!!!!!!!!! " + commandContents.length );

											// Field 2 names the cause passed to
											// terminateWithResponse, which sets mbKillTheThread.
											// This runs on the thread that run() drives, so
											// mbThreadIsRunning is still true there and that wait
											// ends after its 500 checks; the pairing state is then
											// cleared and listeners told of the unpair.
											terminateWithResponse( commandContents[2] );
											
											mSingleton.clearPairingState( zoneId );

	                                        mSingleton.notifyVolumeChanged( ControllerEvent.STATE_UNPAIRED, null, zoneId );
											break;
										}
										case METADATA_REQUEST:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + "Got a Metadata request! Sending the response");

											// Before replying, the listener's handling,
											// transcoding and data-ready flags are cleared so the
											// coming track data requests start from a clean state;
											// without a listener the reply carries an empty album
											// art URI and album name.
											String  albumArtURIString  = "";
											String  albumNameString    = "";

											if ( mPublicPlayer != null )
											{
												mPublicPlayer.setHandlingTrackDataRequest( false, zoneId );
												mPublicPlayer.setTranscodingCompleted( false, zoneId );
												mPublicPlayer.setDataReady( false, zoneId );

												albumArtURIString = mPublicPlayer.getAlbumArtUri( zoneId );
												albumNameString   = mPublicPlayer.getAlbumName( zoneId );
											}

											String[] contents = { albumArtURIString, albumNameString };
											
											// The METADATA_RESPONSE send also resets the ack byte
											// total and the sequence number, and setting
											// mbFirstChunkNeedsToBeSent after it makes the next
											// track data request send the first chunk.
											sendCommand( MessageType.METADATA_RESPONSE, 0, null, contents );

											mbFirstChunkNeedsToBeSent         = true;

											if ( mPublicPlayer != null )
											{
												mPublicPlayer.setAlreadySentAllTheData( false, zoneId );

	                                            // Clearing the just-sent-track-changed flag reopens
	                                            // track data requests and acks, which the
	                                            // TRACK_CHANGED_COMMAND send had suspended.
	                                            if ( mPublicPlayer.getJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived( zoneId ) )
	                                            {
	                                                mPublicPlayer.setJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived( false, zoneId );
	                                            }
											}
											break;
										}
										case TRACK_DATA_REQUEST:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + "Got a track data request!");

											// Requests are ignored while the pairing source is
											// UPDATE, and also while the listener still has the
											// just-sent-track-changed flag set, which this class
											// clears only on a metadata request.
											if ( ( mbPairingSource != null ) && ( mbPairingSource == SourceType.UPDATE ) )
	                                        {
	                                            Logger.warn( TAG, "Ignoring track data request during update! This should be fixed in Caprica!" );
	                                        }
	                                        else
	                                        {
	                                            Logger.info(TAG, "track_data_request 1...");

	                                            if ( ( mPublicPlayer != null ) && ( mPublicPlayer.getJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived( zoneId ) ) )
	                                            {
	                                                // ignore the request
	                                            }
	                                            else
	                                            {
	                                                Logger.info(TAG, "track_data_request 2...");

	                                                if (mPublicPlayer != null)
	                                                {
	                                                    Logger.info(TAG, "track_data_request 3...");

	                                                    // Tracks whether the wait reason was logged, so the
	                                                    // loop below logs once instead of on every spin.
	                                                    boolean mbHasShownErrorAlready = false;

	                                                    // busy-wait until the player is free to handle the request
	                                                    while (mPublicPlayer.isHandlingTrackDataRequest(zoneId) || mPublicPlayer.isInStreamDataCall( zoneId ) || mPublicPlayer.isInSeekToCall( zoneId ))
	                                                    {
	                                                        if (!mbHasShownErrorAlready)
	                                                        {
	                                                            Logger.info(TAG, "track_data_request 5...");

	                                                            if (mPublicPlayer.isHandlingTrackDataRequest(zoneId))
	                                                            {
	                                                                Logger.info(TAG, "track_data_request 6...");

	                                                                if (mPublicPlayer.getTranscodingCompleted(zoneId) || mPublicPlayer.getAlreadySentAllTheData( zoneId ))
	                                                                {
	                                                                    Logger.info(TAG, "track_data_request 7...");

	                                                                    break;
	                                                                } else
	                                                                {
	                                                                    Logger.warn(TAG, zoneId + LOG_PREFIX +
	                                                                            "waiting until we can handle the track data request because we're currently busy handling one... ");
	                                                                    mbHasShownErrorAlready = true;
	                                                                }
	                                                            }
	                                                            else if ( mPublicPlayer.isInStreamDataCall( zoneId ) )
	                                                            {
	                                                                Logger.info(TAG, "track_data_request 8...");

	                                                                Logger.warn( TAG, zoneId + LOG_PREFIX +
	                                                                        "waiting until we can handle the track data request because we're currently busy in a streamData() call...");

	                                                                mbHasShownErrorAlready = true;
	                                                            }
	                                                            else
	                                                            {
	                                                                Logger.info( TAG, "track_data_request 9..." );

	                                                                Logger.warn( TAG, zoneId + LOG_PREFIX +
	                                                                        "waiting until we can handle the track data request because we're currently busy in a seekTo() call...");

	                                                                mbHasShownErrorAlready = true;
	                                                            }
	                                                        }
	                                                    }

	                                                    Logger.info(TAG, "track_data_request 10...");

	                                                    // When the track has no more data, the all-sent flag
	                                                    // is cleared and a 0-byte ack is sent; the list
	                                                    // holding one empty address makes sendCommand take
	                                                    // the single-device path with an empty device id.
	                                                    if ( ( mPublicPlayer.getTranscodingCompleted( zoneId ) || ( mPublicPlayer.getAlreadySentAllTheData( zoneId ) ) ) )
	                                                    {
	                                                        Logger.info(TAG, "track_data_request 11... -> about to send ack with 0(1)..." +
	                                                                "mPublicPlayerSingleton.getTranscodingCompleted()==" + mPublicPlayer.getTranscodingCompleted( zoneId ) +
	                                                                ", mPublicPlayerSingleton.getAlreadySentAllTheData()==" + mPublicPlayer.getAlreadySentAllTheData( zoneId ));

	                                                        Logger.warn(TAG, zoneId + LOG_PREFIX + "getTranscodingCompleted() returned true OR getAlreadySentAllTheData() returned true.... going to send data_ack '0'..." );

	                                                        mPublicPlayer.setAlreadySentAllTheData( false, zoneId );

	                                                        ArrayList<String> theOptions = new ArrayList<String>();
	                                                        theOptions.add( "" );

	                                                        sendCommand( MessageType.TRACK_DATA_ACK, 1, theOptions, "0" );
	                                                    }
	                                                    else
	                                                    {
	                                                        Logger.info(TAG, "track_data_request 12...");
	                                                        // A blocked data request only clears the listener's
	                                                        // in-streamData flag and sends nothing.
	                                                        if ( mPublicPlayer.isDataRequestBlocked( zoneId ) )
	                                                        {
	                                                            mPublicPlayer.setInStreamDataCall( false, zoneId );
	                                                        }
	                                                        else
	                                                        {
	                                                            Logger.info(TAG, "track_data_request 13 ********about to setCurrentlyHandling a trackDataRequest to true!!...");
	                                                            // Marked as handling before any chunk is sent; the
	                                                            // mark stays until a TRACK_DATA_ACK send or a
	                                                            // metadata request clears it, which holds the next
	                                                            // request in the wait loop above.
	                                                            mPublicPlayer.setHandlingTrackDataRequest( true, zoneId );

	                                                            // First request after a metadata request or a seek
	                                                            // while paused: the first chunk is sent, the
	                                                            // second-chunk step is armed, and the listener is
	                                                            // told the second chunk is not yet sent.
	                                                            if ( mbFirstChunkNeedsToBeSent )
	                                                            {
	                                                                Logger.debug(TAG, zoneId + LOG_PREFIX + "about to send the first chunk...");
	                                                                mLastSendTime = System.currentTimeMillis();

	                                                                mbFirstChunkNeedsToBeSent = false;
	                                                                mbSecondChunkNeedsToBeSent = true;

	                                                                mPublicPlayer.sendFirstChunk( zoneId );

	                                                                mPublicPlayer.setSecondChunkSent( false, zoneId );
	                                                            }
	                                                            else if ( mbSecondChunkNeedsToBeSent )
	                                                            {
	                                                                Logger.debug(TAG, zoneId + LOG_PREFIX + "about to send the second chunk...");

	                                                                mbSecondChunkNeedsToBeSent = false;
	                                                                mPublicPlayer.setSecondChunkSent( true, zoneId );

	                                                                mPublicPlayer.prepareSecondChunk( zoneId );

	                                                                if ( mPublicPlayer.getTranscodingCompleted( zoneId ) )
	                                                                {
	                                                                    Logger.info(TAG, "... -> about to send ack with 0(2)...");

	                                                                    ArrayList<String> theOptions = new ArrayList<String>();
	                                                                    theOptions.add( "" );

	                                                                    sendCommand( MessageType.TRACK_DATA_ACK, 1, theOptions, "0" );

	                                                                }
	                                                                else
	                                                                {
	                                                                    mPublicPlayer.sendNextChunk( zoneId );
	                                                                }

	                                                                PlayFiSingleton.getInstance().setZoneState( PlayFiStates.DiscoveryState.PAIRED_CURRENTLY_STREAMING_STATE, zoneId );

	                                                                // after the 2nd chunk's been sent, we can tell the audio interface to move along...
	                                                                mPublicPlayer.onStreamingStarted( zoneId );
	                                                                mPublicPlayer.notifyPlayStarted( zoneId );
	                                                            }
	                                                            else
	                                                            {
	                                                                // Every later request sends the next chunk, or a
	                                                                // 0-byte ack once transcoding has finished.
	                                                                if ( mPublicPlayer.getTranscodingCompleted( zoneId ) )
	                                                                {
	                                                                    Logger.info(TAG, "... -> about to send ack with 0(3)...");

	                                                                    ArrayList<String> theOptions = new ArrayList<String>();
	                                                                    theOptions.add( "" );

	                                                                    sendCommand( MessageType.TRACK_DATA_ACK, 1, theOptions, "0" );
	                                                                }
	                                                                else
	                                                                {
	                                                                    Logger.debug(TAG, zoneId + LOG_PREFIX + "about to send the 'not first nor second' chunk...");

	                                                                    mPublicPlayer.sendNextChunk( zoneId );
	                                                                }
	                                                            }

	                                                            // Two-request rule, traced: with no data ready and
	                                                            // nothing pending, mbPendingDataReady is set; on the
	                                                            // next handled request, whatever the data state, the
	                                                            // listener is told to block data requests and the
	                                                            // pending mark is cleared. With data ready and
	                                                            // nothing pending, nothing changes.
	                                                            if ( ( mbPendingDataReady == false ) && ( mPublicPlayer.isDataReady( zoneId ) == false ) )
	                                                            {
	                                                                mbPendingDataReady = true;
	                                                            }
	                                                            else if ( mbPendingDataReady )
	                                                            {
	                                                                mPublicPlayer.setDataRequestBlocked( true, zoneId );
	                                                                mbPendingDataReady = false;
	                                                            }
	                                                        }
	                                                    }
	                                                }
	                                            }
	                                        }

											break;
										}
										case PAUSE_THE_AUDIO_RESPONSE:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + "received a PAUSE_THE_AUDIO_RESPONSE.. error code == " + commandContents[1] );

											// Only success, compared without case, changes
											// anything. The zone moves to paused only if it was
											// currently streaming, while the listener gets the
											// paused callbacks whenever success is reported.
											if ( commandContents[1].equalsIgnoreCase( "success" ) )
											{
												if ( PlayFiStates.DiscoveryState.PAIRED_CURRENTLY_STREAMING_STATE == mSingleton.getZoneState( zoneId ) )
												{
													mSingleton.setZoneState( PlayFiStates.DiscoveryState.PAIRED_STREAMING_PAUSED_STATE, zoneId );
												}

												if ( mPublicPlayer != null )
	                                            {
	                                                mPublicPlayer.onStreamingPaused( zoneId );
	                                                mPublicPlayer.notifyPaused( zoneId );
	                                            }
											}
											break;
										}
										case RESUME_THE_AUDIO_RESPONSE:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + "received a RESUME_THE_AUDIO_RESPONSE.. error code == " + commandContents[1] );

											// On success the zone becomes currently-streaming
											// whatever its earlier state, and the listener then
											// gets the streaming-started and resumed callbacks.
											if ( commandContents[1].equalsIgnoreCase( "success" ) )
											{
												mSingleton.setZoneState(PlayFiStates.DiscoveryState.PAIRED_CURRENTLY_STREAMING_STATE, zoneId);
												
												if ( mPublicPlayer != null )
	                                            {
	                                                mPublicPlayer.onStreamingStarted( zoneId );
	                                                mPublicPlayer.notifyResumed( zoneId );
	                                            }
											}
											break;
										}

	                                    case REACHED_END_OF_TRACK:
	                                    {
	                                        // The next track is requested on its own thread so
	                                        // readIncomingCommands returns without waiting for it;
	                                        // the arguments false, true, false differ from those
	                                        // of a skip requested through transport control.
	                                        new Thread(
	                                                new Runnable()
	                                                {
	                                                    @Override
	                                                    public void run()
	                                                    {
	                                                        if ( mPublicPlayer != null )
	                                                        {
	                                                            mPublicPlayer.nextTrackRequest( zoneId, false, true, false );
	                                                        }
	                                                    }
	                                                }
	                                        ).start();
	                                        break;
	                                    }
										case VOLUME_CHANGE_RESPONSE:
										{
											mClientSSLSocket.processIgnoredResponse( commandContents );
											break;
										}
										case MANUAL_VOLUME_CHANGE_FROM_GATEWAY:
										{
										    // Dropped while volumeRequestPending is set; otherwise
										    // the socket applies the reported volume and listeners
										    // get a manual volume change event.
										    if ( !isVolumeRequestPending() )
	                                        {
	                                            mClientSSLSocket.processVolumeResponse( commandContents, zoneId );

	                                            mSingleton.notifyVolumeChanged( ControllerEvent.MANUAL_VOLUME_CHANGE, null, zoneId );
	                                        }
										    break;
										}
										case RSSI_CHANGE_FROM_GATEWAY:
										{
											// The socket parses the signal report, then listeners
											// get RSSI_HAS_CHANGED through notifyVolumeChanged,
											// the same call used for the other events in this
											// method.
											mClientSSLSocket.processStatusResponse( commandContents );

	                                        mSingleton.notifyVolumeChanged( ControllerEvent.RSSI_HAS_CHANGED, null, zoneId );
											break;
										}
										case LINK_DEVICE_RESPONSE:
										{
	                                        // After the same volume-pending marking done for a
	                                        // granted pairing, the device id returned by the
	                                        // socket is recorded as a pending zone member and
	                                        // reported with LINK_ATTEMPT_COMPLETE.
	                                        if ( !mSingleton.isAdjustVolumeOnConnection() )
	                                        {
	                                            mSingleton.markVolumeRequestPending();
	                                        }

	                                        String deviceId = mClientSSLSocket.processLinkDeviceResponse( commandContents, zoneId );

	                                        mSingleton.addPendingZoneId( zoneId, deviceId );
	                                        mSingleton.notifyVolumeChanged( ControllerEvent.LINK_ATTEMPT_COMPLETE, deviceId, zoneId );
											break;
										}
										case UNLINK_DEVICE_RESPONSE:
										{
	                                        // The device id from the unlink response is recorded
	                                        // through addActiveZoneId before
	                                        // UNLINK_ATTEMPT_COMPLETE is reported.
	                                        String deviceId = mClientSSLSocket.processUnlinkDeviceResponse( commandContents, zoneId );

	                                        mSingleton.addActiveZoneId( zoneId, deviceId );
	                                        mSingleton.notifyVolumeChanged( ControllerEvent.UNLINK_ATTEMPT_COMPLETE, deviceId, zoneId );
											break;
										}
	                                    case UNLINK_DEVICE_TAKEOVER:
	                                    {
	                                        // The socket returns the id of the device taken over,
	                                        // which listeners receive with
	                                        // LINKED_DEVICE_TAKE_OVER.
	                                        String deviceId = mClientSSLSocket.processDeviceRemovedResponse( commandContents, zoneId );

	                                        mSingleton.notifyVolumeChanged( ControllerEvent.LINKED_DEVICE_TAKE_OVER, deviceId, zoneId );
	                                        break;
	                                    }
										case CHANGE_DEVICE_NAME_RESPONSE_FROM_GATEWAY:
										{
	                                        String deviceName = mClientSSLSocket.processChangeDeviceNameResponse( commandContents );

	                                        mSingleton.notifyVolumeChanged( ControllerEvent.SET_DEVICE_NAME, deviceName, zoneId );

											break;
										}

										// Audio cue responses need no handling; the empty case
										// keeps them out of the default branch, which would log
										// them as unknown.
										case DEVICE_AUDIO_CUE_RESPONSE:
										{
											break;
										}
										case UPDATE_THE_DEVICE_RECOVERY_RESPONSE:
										{
											mClientSSLSocket.processDeviceUpdateRecoveryResponse( commandContents );
											break;
										}
										case UPDATE_THE_DEVICE_RESPONSE:
										{
											mClientSSLSocket.processDeviceUpdateResponse( commandContents );
											break;
										}
										case UPDATE_STATUS_FROM_GATEWAY:
										{
											mClientSSLSocket.processUpdateStatus( commandContents );
											break;
										}
										case RESTART_THE_DEVICES_RESPONSE:
										{
											mClientSSLSocket.processRestartResponse( commandContents );
											break;
										}
										case POWER_TRANSITION:
										{
											Logger.error("temp4", "RECEIVED POWER_TRANSITION!!!!");
											// The socket processes the transition, then POWER_OFF
											// is both stored for the zone with setZoneEvent and
											// sent to listeners.
											mClientSSLSocket.processPowerTransition( commandContents, zoneId );

	                                        mSingleton.setZoneEvent( zoneId, ControllerEvent.POWER_OFF );
	                                        mSingleton.notifyVolumeChanged( ControllerEvent.POWER_OFF, null, zoneId );
											break;
										}
										case PAUSE_THE_AUDIO_MCU_REQUEST:
										{
											Logger.error("temp4", "Received MCU Command PAUSE_THE_AUDIO_MCU_REQUEST");
											// MCU pause and resume requests reuse pauseAudio and
											// resumeAudio, the same handlers that transport
											// control requests use.
											pauseAudio();
											break;
										}
										case RESUME_THE_AUDIO_MCU_REQUEST:
										{
											Logger.error("temp4", "Received MCU Command RESUME_THE_AUDIO_MCU_REQUEST");
											resumeAudio();
											break;
										}
										case MCU_DATA_PASS_THROUGH_RESPONSE:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + " CommandListenerThread received MCU_DATA_PASS_THROUGH_RESPONSE" );

											mClientSSLSocket.processMCUDataPassThroughResponse( commandContents );
											break;
										}
										case MCU_DATA_PASS_THROUGH_QUERY_RESPONSE:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + " CommandListenerThread received MCU_DATA_PASS_THROUGH_QUERY_RESPONSE" );

											mClientSSLSocket.processMCUDataPassThroughQueryResponse( commandContents );
											break;
										}


										case START_AUDIO_REDISTRIBUTION_RESPONSE:
	                                    {
	                                        Logger.debug(TAG, zoneId + LOG_PREFIX + " CommandListenerThread received START_AUDIO_REDISTRIBUTION_RESPONSE" );

	                                        // Field 1 equal to granted, ignoring case, means
	                                        // success, and a missing field counts as failure. The
	                                        // result is stored with setSameSubnet and reported as
	                                        // a succeed or fail event.
	                                        String successString = null;

	                                        boolean redistributionResult = false;

	                                        if ( commandContents.length >= 2 )
	                                        {
	                                            successString = commandContents[1];

	                                            Logger.debug(TAG, zoneId + LOG_PREFIX + "Received a response!.... Status == " + successString);

	                                            if ( ( successString != null ) && successString.equalsIgnoreCase( "granted" ) )
	                                            {
	                                                redistributionResult = true;
	                                            }
	                                        }

	                                        mSingleton.setSameSubnet( redistributionResult );

	                                        if ( redistributionResult )
	                                        {
	                                            mSingleton.notifyVolumeChanged( ControllerEvent.STATE_REDISTRIBUTION_START_SUCCEED, null, zoneId );
	                                        }
	                                        else
	                                        {
	                                            mSingleton.notifyVolumeChanged( ControllerEvent.STATE_REDISTRIBUTION_START_FAILED, null, zoneId );
	                                        }

	                                        break;
	                                    }
										case SWITCH_INPUT_CHANNEL_RESPONSE:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + " CommandListenerThread received SWITCH_INPUT_CHANNEL_RESPONSE" );

											// Same field rule as the redistribution start
											// response, but the result is stored as the
											// redistribution-enabled setting.
											String successString = null;

											boolean redistributionEnabled = false;

											if ( commandContents.length >= 2 )
											{
												successString = commandContents[1];

												Logger.debug(TAG, zoneId + LOG_PREFIX + "Received a response!.... Status == " + successString);

												if ( ( successString != null ) && successString.equalsIgnoreCase( "granted" ) )
												{
													redistributionEnabled = true;
												}
											}

	                                        mSingleton.setRedistributionEnabled( redistributionEnabled );

	                                        if ( redistributionEnabled )
	                                        {
	                                            mSingleton.notifyVolumeChanged( ControllerEvent.STATE_REDISTRIBUTION_CHANNEL_SWITCH_SUCCEED, null, zoneId );
	                                        }
	                                        else
	                                        {
	                                            mSingleton.notifyVolumeChanged( ControllerEvent.STATE_REDISTRIBUTION_CHANNEL_SWITCH_FAILED, null, zoneId );
	                                        }

											break;
										}
										case REAR_CHANNEL_CONNECT_RESPONSE:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + " CommandListenerThread received REAR_CHANNEL_CONNECT_RESPONSE" );

											String successString = null;

											// Field 1 selects one of three events, ignoring case:
											// success, fail or rear speaker restored. Any other
											// text, or a missing field, sends no event at all.
											ControllerEvent event = null;

											if ( commandContents.length >= 2 )
											{
												successString = commandContents[1];

												Logger.debug(TAG, zoneId + LOG_PREFIX + "Received a response!.... Status == " + successString);

												if ( successString != null )
	                                            {
	                                                if ( successString.equalsIgnoreCase( "success" ) )
	                                                {
	                                                    event = ControllerEvent.STATE_REAR_CHANNEL_CONNECT_SUCCEED;
	                                                }
	                                                else if ( successString.equalsIgnoreCase("fail") )
	                                                {
	                                                    event = ControllerEvent.STATE_REAR_CHANNEL_CONNECT_FAILED;
	                                                }
	                                                else if ( successString.equalsIgnoreCase( "rear speaker restored" ) )
	                                                {
	                                                    event = ControllerEvent.STATE_REAR_CHANNEL_CONNECT_REAR_RESTORED;
	                                                }
	                                            }
											}

	                                        if ( event != null )
	                                        {
	                                            mSingleton.notifyVolumeChanged( event, null, zoneId );
	                                        }
											break;
										}
										case REAR_CHANNEL_DELETE_RESPONSE:
										{
											Logger.debug(TAG, zoneId + LOG_PREFIX + " CommandListenerThread received REAR_CHANNEL_DELETE_RESPONSE" );

											// Only success, ignoring case, counts as deleted; the
											// result is stored with setRearChannelDeleted before
											// the matching event is sent.
											String successString = null;

											boolean redistributionResult = false;

											if ( commandContents.length >= 2 )
											{
												successString = commandContents[1];

												Logger.debug(TAG, zoneId + LOG_PREFIX + "Received a response!.... Status == " + successString);

												if ( ( successString != null ) && successString.equalsIgnoreCase( "success" ) )
												{
													redistributionResult = true;
												}
											}

	                                        mSingleton.setRearChannelDeleted( redistributionResult );

	                                        if ( redistributionResult )
	                                        {
	                                            mSingleton.notifyVolumeChanged( ControllerEvent.STATE_REAR_CHANNEL_DELETE_SUCCEED, null, zoneId );
	                                        }
	                                        else
	                                        {
	                                            mSingleton.notifyVolumeChanged( ControllerEvent.STATE_REAR_CHANNEL_DELETE_FAILED, null, zoneId );
	                                        }

											break;
										}
	                                    case TRANSPORT_CONTROL_REQUEST_FROM_GATEWAY:
	                                    {
	                                        Logger.debug(TAG, zoneId + LOG_PREFIX + " CommandListenerThread received TRANSPORT_CONTROL_REQUEST_FROM_GATEWAY" );

	                                        String valueString = null;

	                                        // Without a value field, or with a value that names
	                                        // no request, the request is ignored.
	                                        if ( commandContents.length >= 2 )
	                                        {
	                                            valueString = commandContents[1];

	                                            TransportControlRequest command = TransportControlRequest.fromString( valueString );

	                                            if ( command == null )
	                                            {
	                                                Logger.error(TAG, zoneId + LOG_PREFIX + "Received a request!.... Invalid Command == [" + valueString + "]" );
	                                            }
	                                            else
	                                            {
	                                                Logger.debug(TAG, zoneId + LOG_PREFIX + "Received a request!.... Command == " + valueString);

	                                                handleTransportControl( command );
	                                            }
	                                        }

	                                        break;
	                                    }
	                                    case PLAYER_BUFFER_UNDERRUN:
	                                    {
	                                        Logger.debug(TAG, zoneId + LOG_PREFIX + " CommandListenerThread received PLAYER_BUFFER_UNDERRUN" );

	                                        handleBufferUnderrun();
	                                        break;
	                                    }
										default:
										{
											// Covers NO_COMMAND from an unparseable code and every
											// message type without a case above.
											mCurrentCommand = MessageType.NO_COMMAND;
											Logger.error(TAG, zoneId + LOG_PREFIX + "ERROR! - CommandListenerThread received an unknown command" );
											break;
										}
									}
								}
								catch ( NullPointerException e )
								{
									Logger.error(TAG, zoneId + LOG_PREFIX + "caught a NullPointerException, most likely caused by terminate!", e );
								}
								
								// Reset after each dispatched message, together with
								// commandContents, which ends both loops; the pairing-response
								// branch returns before reaching this point.
								mCurrentCommand = MessageType.NO_COMMAND;
								
								commandContents = null;
							}
						}
					}
					catch ( IOException e )
					{
						Logger.error(TAG, zoneId + LOG_PREFIX + "IOException error... SOCKET WAS CLOSED!!... Error = " + e );
					}
				}
			}
			catch ( IOException e )
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "IOException error... BufferedReader.ready() somehow failed!!!!!... Error = " + e );
			}
		}
		else
		{
			// Without a socket, for example before connectToPrimary has succeeded or after it
			// failed, the call only logs and returns.
			Logger.error(TAG, zoneId + LOG_PREFIX + "mClientSSLSocket is null!!  Were we not able to pair?.... going to try to re-create the buffered reader...");
		}
	}
	
	/**
	 * Main thread loop for the CommandSenderThread.
	 */
	@Override
	public void run()
	{
		// Set before the loop so the wait in terminate sees the thread as running as soon as it
		// has started.
		mbThreadIsRunning    = true;

		// Each pass checks the zone state: the searching and found-not-paired states only sleep,
		// the pairing state runs the bounded read loop below, and every other state reads one
		// message. The 100 ms sleep at the end of each pass sets the polling rate.
		while ( mbKillTheThread == false )
		{
			switch ( mSingleton.getZoneState( zoneId ) )
			{
				case SEARCHING_FOR_PLAYFI_DEVICES_STATE:
				case PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE:
				{
					break;
				}
				case ATTEMPTING_TO_PAIR_STATE:
				{
                    Logger.info(TAG, zoneId + LOG_PREFIX + "In CONNECTION_PAIRING_PHASE...");
	
					// Up to 50 reads 100 ms apart, about 5 s, ending early once the zone is
					// paired or the thread is terminated.
					int counter = 0;
					
					do
					{
						// The warning is logged on every try, the first included, with whatever
						// command the previous read left in mCurrentCommand.
						Logger.warn(TAG, zoneId + LOG_PREFIX + "receivePacket() about to be called because we were expecting a pairing response but received something else!" +
								" - we received: " + mCurrentCommand + ", retryCount == " + counter + ", pairing_response==" + MessageType.PAIRING_RESPONSE );
						
						readIncomingCommands();
						
						counter++;
						
						try
						{
							// Sleeping between reads spreads the up to 50 reads over about 5 s;
							// the outer sleep follows once the loop ends.
							Thread.sleep(100);
						}
						catch (InterruptedException e)
						{
							Logger.error(TAG, zoneId + LOG_PREFIX + "Thread.sleep() failed");
						}
						
					} while ( mSingleton.isPaired( zoneId ) == false && 
							  counter < 50 && mbKillTheThread == false );

					// After 20 or more reads with no grant, if any zone is paired or another zone
					// is pairing, only this zone is marked not paired. Otherwise zone 0 returns to
					// found-not-paired and zones 1 to 5 are marked not paired. A terminated
					// thread leaves the zone to the one that replaced it.
					if ( counter > 19 && mSingleton.isPaired( zoneId ) == false && mbKillTheThread == false )
					{
						if ( mSingleton.numberOfPairedZones() > 0 || mSingleton.numberOfZonesAttemptingToPairExcluding( zoneId ) > 0 )
						{
							mSingleton.setZoneState( PlayFiStates.DiscoveryState.ZONE_NOT_PAIRED, zoneId );
						}
						else
						{
							mSingleton.setZoneState( PlayFiStates.DiscoveryState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE, 0 );
								
							for ( int index = 1; index < 6; index++ )
							{
								mSingleton.setZoneState( PlayFiStates.DiscoveryState.ZONE_NOT_PAIRED, index );
							}
						}

						Logger.error(TAG, zoneId + LOG_PREFIX + "we couldn't get the pairing response!... so, setting the state back to the pairing phase state!" );
					}
					
					// Whether or not the zone paired, control returns to the outer loop, which
					// reads the new state on its next pass.
					break;
				}
				default:
				{
					// in every other state keep reading incoming commands
					readIncomingCommands();
					
					break;
				}
			}

			// Sleeping and donating processing cycles back to the system
			try
			{
				// An interrupt is only logged; the loop goes on and stops only through
				// mbKillTheThread.
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "Thread.sleep() failed");
			}
		}

		// Cleanup after the loop: each stream is closed in its own try so one failure does not
		// skip the rest, and mbThreadIsRunning is cleared last so a waiting terminate sees the
		// stop only after the closes.
		Logger.debug(TAG, zoneId + LOG_PREFIX + "- about to be terminated so, closing mRemoteServerSocket and mClientSocket!");

		try
		{
			if ( mClientSSLSocket != null )
			{
				mClientSSLSocket.close( zoneId );
				mClientSSLSocket = null;
			}
		}
		catch (IOException e)
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + e );
		}
		
		try
		{
			if ( mClientSocket != null && mClientSocket.isClosed() == false )
			{
				mClientSocket.close();
				mClientSocket = null;
			}
		} 
		catch (IOException e)
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + e );
		}
		try
		{
			if ( mOutputStreamToServer != null )
			{
				mOutputStreamToServer.close();
				mOutputStreamToServer = null;
			}
		} 
		catch (IOException e)
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + e );
		}
		try
		{
			if ( mBufferedReaderFromServer != null )
			{
				mBufferedReaderFromServer.close();
			}
		} 
		catch (IOException e)
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + e );
		}
		
		mbThreadIsRunning = false;

		Logger.debug(TAG, zoneId + LOG_PREFIX + "- TERMINATED!");
	}
	
	/**
	 * Reports mbThreadIsRunning, true from the start of run() until its cleanup has finished.
	 */
	boolean isRunning()
	{
		return mbThreadIsRunning;
	}
	
	/**
	 * Opens the SSL connection to the device's address on port 10109. It holds the instance lock,
	 * like sendCommand and pairWithPrimary, so no command is sent while the socket is being
	 * replaced. A missing address only logs; otherwise device search stops, and a failed connect
	 * is retried while less than 5000 ms have passed since the first attempt began. The zone's
	 * awaiting flag ends false on success and true on final failure unless the thread was killed.
	 */
	synchronized void connectToPrimary( String targetDevice )
	{
		Logger.debug(TAG, zoneId + LOG_PREFIX + "createTCPClientConnectionToPrimaryWithId(" + targetDevice + ")");
		
		// The connecting device id is stored before the address lookup, so it is set even when no
		// address is found.
		mSingleton.getActiveNetworkInformation().setConnectingDeviceId( targetDevice );
		
		Logger.info(TAG, zoneId + LOG_PREFIX + "createTCPClientConnectionToPrimaryWithId( " + targetDevice + " ) - mbCurrentConnectionIsOpenSSL: " + true);
										
		String ipAddressOfTheServerToConnectTo = mSingleton.getActiveNetworkInformation().getIpAddressForId( targetDevice );
		
		if ( ipAddressOfTheServerToConnectTo == null )
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + "ipAddressOfTheServerToConnectTo == null?!");
		}
		else
		{
			Logger.notice(TAG, zoneId + LOG_PREFIX + "createTCPClientConnectionToPrimaryWithID - stopSearchingForDevices()");
			mSingleton.stopSearchingForDevices( );
			
			final int PORT = 10109;
			
			long currentTime = System.currentTimeMillis();

			String tag = Long.toString( currentTime );
			
			try
			{
				mClientSSLSocket = new SSLSocketJNI();
				
				long timeItTookForPairingToFail = -1;
				
				Logger.warn("temp3", zoneId + LOG_PREFIX + " socket number: " + zoneId + " calling connectSSLSocket( " + ipAddressOfTheServerToConnectTo + "): tag - " + tag );
				
				Logger.info(TAG, zoneId + LOG_PREFIX + "connectSSLSocket non-blocking");
																			 
				boolean bConnectSSLSocketWasSuccessful = mClientSSLSocket.connectSSLSocket( ipAddressOfTheServerToConnectTo, 
														  PORT, 
														  32768, 
														  false, 
														  mSingleton.getQosDscp(), 
														  zoneId );

				// A kill that happens during the blocking connect leaves its result unused and
				// changes no zone state.
				if ( mbKillTheThread )
				{
					Logger.error(TAG, zoneId + LOG_PREFIX + "connectSSLSocket returned after thread was killed! Bailing out!");
				}
				else
				{
					Logger.warn("temp3", zoneId + LOG_PREFIX + "returned from connectSSLSocket( " + ipAddressOfTheServerToConnectTo + "): tag - " + tag );
					Logger.warn("temp3", zoneId + LOG_PREFIX + "connectSSLSocket( " + ipAddressOfTheServerToConnectTo + ") returned: " + bConnectSSLSocketWasSuccessful );
					
					if ( bConnectSSLSocketWasSuccessful )
					{
						mSingleton.setZoneAwaiting( false, zoneId );
						
				 		mClientSSLSocket.setTrafficClass( mSingleton.getQosDscp(), zoneId );
					}
					else
					{
						long end = System.currentTimeMillis();
									
						// Failure time is measured from the start of the first attempt, not of
						// each retry. Example: a first failure after 1200 ms allows retries, and a
						// retry failing when 5400 ms have passed ends the loop.
						timeItTookForPairingToFail = end - currentTime;

						Logger.info("temp3", "timeItTookForPairingToFail - " + timeItTookForPairingToFail );
						
						if ( ( mbKillTheThread == false ) && ( timeItTookForPairingToFail <= 5000 ) )
						{
							Logger.info("temp3", zoneId + LOG_PREFIX + "timeItTookForPairingToFail was within 5 seconds, we will retry creating the connection!");
							
							do
							{
								Logger.warn("temp3", zoneId + LOG_PREFIX + "calling connectSSLSocket( " + ipAddressOfTheServerToConnectTo + ") [retry]: tag - " + tag );
								
								Logger.info(TAG, zoneId + LOG_PREFIX + "connectSSLSocket non-blocking (retry)");
								
								bConnectSSLSocketWasSuccessful = mClientSSLSocket.connectSSLSocket( ipAddressOfTheServerToConnectTo, 
									  PORT, 
									  32768, 
									  false, 
									  mSingleton.getQosDscp(),
									  zoneId );
								
								Logger.warn("temp3", zoneId + LOG_PREFIX + "returned from connectSSLSocket( " + ipAddressOfTheServerToConnectTo + ") [retry]: tag - " + tag );
								Logger.warn("temp3", zoneId + LOG_PREFIX + "connectSSLSocket( " + ipAddressOfTheServerToConnectTo + ") [retry] returned: " + bConnectSSLSocketWasSuccessful );
										
								if ( bConnectSSLSocketWasSuccessful == false )
								{
									long end2 = System.currentTimeMillis();
								
									timeItTookForPairingToFail = end2 - currentTime;
									
									Logger.info("temp3", "timeItTookForPairingToFail (2) - " + timeItTookForPairingToFail );
								}
							}
							while ( ( bConnectSSLSocketWasSuccessful == false ) && ( timeItTookForPairingToFail <= 5000 ) && mbKillTheThread == false );
										
							// Success on a retry is handled the same way as on the first attempt:
							// the zone stops awaiting and the traffic class is applied.
							if ( bConnectSSLSocketWasSuccessful )
							{
								mSingleton.setZoneAwaiting( false, zoneId );
										
								mClientSSLSocket.setTrafficClass( mSingleton.getQosDscp(), zoneId );
							}
							else
							{
								// After the last failed retry both socket references are dropped,
								// and unless the thread was killed the zone is flagged as
								// awaiting.
								mClientSocket = null;
								mClientSSLSocket = null;

								if ( mbKillTheThread == false )
								{
									Logger.info(TAG, zoneId + LOG_PREFIX + "setPairingHasFailed (1) - " + true);

									mSingleton.setZoneAwaiting( true, zoneId );
								}
							}
						}
						else
						{
							// A first failure that took more than 5000 ms, or a kill, skips the
							// retries and drops the references straight away.
							mClientSocket = null;
							mClientSSLSocket = null;
							
							if ( mbKillTheThread == false )
							{
								Logger.info(TAG, zoneId + LOG_PREFIX + "setPairingHasFailed (2) - " + true );

								mSingleton.setZoneAwaiting( true, zoneId );
							}
						}
					}
				}
			}
			catch ( Exception e )
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "connectSSLSocket(ipAddressOfTheServerToConnectTo, PORT) failed! tag - " + tag, e);
				// Any exception from connecting drops both socket references without changing the
				// zone's awaiting flag.
				mClientSocket = null;
				mClientSSLSocket = null;
			}
		}
	}
	
	/**
	 * Function sends a pairing request to a specific zone ID, also known as slot value
	 * @param targetDevice - String indicating the target device 
	 * @param volumeLevel - Volume level with range [0,100], or 255
	 * @param withSource - whether the request carries a source
	 * @param buildString - the source type of the pairing
	 */
	synchronized void pairWithPrimary( String targetDevice, int volumeLevel, boolean withSource, SourceType buildString )
	{
		boolean bDoAdjustment = false;

		Logger.debug(TAG, zoneId + LOG_PREFIX + "pairWithThePrimarySpeaker(" + targetDevice + ")");
		
		// The resolved address is stored with setDeviceNameAt and given to the listener. The
		// single-device and no-address send paths send only while that value is non-null, and the
		// unpair send sets it back to null.
		String ipAddress = mSingleton.getActiveNetworkInformation().getIpAddressForId( targetDevice );
		
		mSingleton.setDeviceNameAt( ipAddress, zoneId );

        if ( mPublicPlayer != null )
        {
            mPublicPlayer.setIpAddress( ipAddress, zoneId );
        }

		mSingleton.setDeviceStatus( targetDevice, zoneId );
		
		String theName = null;
		
		try
		{
			// A failed name lookup is logged and null is then stored as the device name.
			theName = mSingleton.getActiveNetworkInformation().getNameForId( targetDevice );
		}
		catch ( Exception e )
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + "We saw an error when trying to get the Device Name from network information", e );
		}

		Logger.debug(TAG, zoneId + LOG_PREFIX + "pairWithThePrimaryDevice - the Name: " + theName );
		
		mSingleton.setDeviceName(theName, zoneId);
		
		// The connection opens before the request is built, so the pairing request below goes over
		// the new socket; if connecting failed, mClientSSLSocket is null and the send ends in a
		// caught and logged NullPointerException.
		connectToPrimary( targetDevice );

        mbPairingSource = buildString;

		String playingString;
		String redistributionState;

		// With a source, playing is sent as 1 and the source type picks the state string: LINE_IN
		// gives redist, CRITICAL_LISTENING criticallistening, REAR_CHANNEL rcn, UPDATE update,
		// anything else an empty string. Without a source, playing is 0 and the state is empty.
		if ( withSource )
		{
			playingString = "1";

            switch ( buildString )
            {
                case LINE_IN:
                {
                    redistributionState = "redist";
                    break;
                }
                case CRITICAL_LISTENING:
                {
                    redistributionState = "criticallistening";
                    break;
                }
                case REAR_CHANNEL:
                {
                    redistributionState = "rcn";
                    break;
                }
                case UPDATE:
                {
                    redistributionState = "update";
                    break;
                }
                default:
                {
                    redistributionState = "";
                    break;
                }
            }
		}
		else
		{
			playingString = "0";
			redistributionState = "";
		}

		// The volume is sent only when volume is adjusted on connection or the device is not
		// known; otherwise the volume field is an empty string.
		if ( mSingleton.isAdjustVolumeOnConnection() || !mSingleton.isKnownDevice( targetDevice ) )
		{
			bDoAdjustment = true;
		}

		// 0 to 100 is normalized for the speaker name before sending, 255 is sent as is, and any
		// other value sends no request and goes to the error callback, even though the connection
		// above is already open. Example: adjusting with volume 40 and LINE_IN sends the
		// normalized 40, then 1, then redist.
		if ( volumeLevel >= 0 && volumeLevel < 101 )
		{		 
			ArrayList<String> addresses = new ArrayList<String>();
			addresses.add( "" );

			String speakerName = mSingleton.getDeviceName( targetDevice );

			String sourceString = bDoAdjustment ? Integer.toString( mSingleton.applyVolumeNormalization( speakerName, volumeLevel ) ) : "";
			
			sendCommand( MessageType.PAIRING_REQUEST_COMMAND, 1, addresses, sourceString, playingString, redistributionState );
		}
		else if ( volumeLevel == 0xFF )
		{
			ArrayList<String> addresses = new ArrayList<String>();
			addresses.add( "" );

			String sourceString = bDoAdjustment ? Integer.toString( 0xFF ) : "";
			
			sendCommand( MessageType.PAIRING_REQUEST_COMMAND, 1, addresses, sourceString, playingString, redistributionState );
		}
		else
		{
		   Logger.error(TAG, "CommandSSLSenderReceiverThread - pairWithThePrimarySpeaker - volume value invalid: " + volumeLevel  );
		   ControllerListener3 errorHandler = mSingleton.getCallback();
		   
		   if ( errorHandler != null )
			{
				errorHandler.onError( new IllegalArgumentException("pairWithThePrimarySpeaker - volume value invalid: " + volumeLevel  ) );
			}
		}
				
		// The zone is touched whether or not a request was sent.
		mSingleton.touchZone( zoneId );
	}
	
	/**
	 * Re-pairs with the earlier primary only if no reconnect is in progress and the zone is in
	 * none of the three paired states, reusing the zone's stored volume and sending with a source.
	 * mbReconnecting stays set until a granted pairing response clears it, so until then later
	 * calls do nothing.
	 */
	void reconnectToPrimary(String idOfPreviousPrimary)
	{
		PlayFiStates.DiscoveryState systemState = mSingleton.getZoneState( zoneId );

        Logger.notice(TAG, "ReconnectionThread - attemptToPairToPreviouslyPairedSpeakerStreaming - systemState: " + systemState + ", idOfPreviousPrimary: " + idOfPreviousPrimary);

        if ( ( !mbReconnecting ) && ( systemState != PlayFiStates.DiscoveryState.PAIRED_NOT_STREAMING_STATE ) && ( systemState != PlayFiStates.DiscoveryState.PAIRED_CURRENTLY_STREAMING_STATE ) &&
                ( systemState != PlayFiStates.DiscoveryState.PAIRED_STREAMING_PAUSED_STATE ) )
        {
            mbReconnecting = true;

            int volume = mSingleton.getVolumeLevel( zoneId );

            pairWithPrimary( idOfPreviousPrimary, volume, true, SourceType.PLAY_FI );
        }
	}
	
	/**
	 * Sends an unpair request and stops the thread, waiting a bounded number of spins for it to finish.
	 */
	void terminate()
	{
		// The unpair request goes out first, while the socket is still open, and that send also
		// clears the zone's device name, which stops later sends on the single-device and
		// no-address paths. The call returns once run() reports it has stopped or after 500 checks
		// of mbThreadIsRunning with no pause between them, so callers cannot assume the sockets
		// are closed on return.
		Logger.notice(TAG, zoneId + LOG_PREFIX + "terminate() mThreadId: " +  mThreadId );

		Logger.info(TAG, zoneId + LOG_PREFIX + "calling sendCommand - UNPAIR_REQUEST_COMMAND in terminate!");
						
		sendCommand( MessageType.UNPAIR_REQUEST_COMMAND, 0, null, new String[0] );

		Logger.info(TAG, zoneId + LOG_PREFIX + "returned from sendCommand - UNPAIR_REQUEST_COMMAND in terminate!");

		mbKillTheThread = true;
		
		Logger.debug(TAG, zoneId + LOG_PREFIX + "terminate() - about to kill the thread by setting mbKillTheThread = true" );
		
		int counter = 0;
								
		while ( mbThreadIsRunning == true && counter < 500 )
		{
			Logger.debug(TAG, zoneId + LOG_PREFIX + "terminate() - waiting for thread to finish..." );
			mbKillTheThread = true;
			counter++;
		}
	}
		
	/**
	 * Handles an unpair started by the gateway; action names the cause and decides the analytics
	 * label and the event reported. In the redistribution zone, redistribution means
	 * redistribution stopped and mcu means an MCU takeover; in the rear channel zone only mcu is
	 * recognized; every other case, null included, is a plain takeover. The thread is then stopped
	 * and waited for before the takeover zone is cleared and the event stored and sent.
	 */
	void terminateWithResponse( String action )
	{
		Logger.notice(TAG, zoneId + LOG_PREFIX + "terminateResponse() source: " +  action );

		boolean unpairTakeover = true;
		boolean redistributionStopped = false;

		if ( zoneId == mSingleton.getZoneIdForLayout( SpeakerEnums.ZoneLayout.REDISTRIBUTION_ZONE ) )
		{
			if ( action != null )
			{
				if ( action.equalsIgnoreCase( "redistribution" ) )
				{
					unpairTakeover        = false;
					redistributionStopped = true;
				}
				else if ( action.equalsIgnoreCase( "mcu" ) )
				{
					unpairTakeover        = false;
					redistributionStopped = false;
				}
			}
		}
		else
		{
			if ( zoneId == mSingleton.getZoneIdForLayout( SpeakerEnums.ZoneLayout.REAR_CHANNEL_ZONE ) )
			{
				if ( action != null )
				{
					if ( action.equalsIgnoreCase( "mcu" ) )
					{
						unpairTakeover        = false;
						redistributionStopped = false;
					}
				}
			}
		}

		Logger.notice(TAG, zoneId + LOG_PREFIX + "terminate() mThreadId: " +  mThreadId );

        // A zero unpaired-since time means none is recorded or it was already reported, so nothing
        // is sent; otherwise whole elapsed seconds are reported once and the time is reset to 0.
        // Example: recorded at 10000 ms with the clock now at 12500 ms gives 2500 / 1000 = 2
        // seconds.
        long temp = mSingleton.getUnpairedSince( zoneId );

        if ( temp != 0 )
        {
            long currentTime = System.currentTimeMillis();

            int timeElapsedSeconds = (int)( ( currentTime - temp ) / 1000 );

            Logger.info( TAG, "Reporting unpair-takeover, time: " + timeElapsedSeconds );

            mSingleton.setUnpairedSince( 0, zoneId );

            if ( unpairTakeover )
            {
                mSingleton.trackAnalyticsEvent( "devices", mSingleton.getContext().getPackageName(), "unpair-takeover", timeElapsedSeconds );
            }
            else
            {
                if ( redistributionStopped )
                {
                    mSingleton.trackAnalyticsEvent( "devices", mSingleton.getContext().getPackageName(), "unpair-stop-redistribution", timeElapsedSeconds );
                }
                else
                {
                    mSingleton.trackAnalyticsEvent( "devices", mSingleton.getContext().getPackageName(), "unpair-mcu-takeover", timeElapsedSeconds );
                }

            }

        }
		
		mbKillTheThread = true;
		
		Logger.debug(TAG, zoneId + LOG_PREFIX + "terminateResponse() - about to kill the thread by setting mbKillTheThread = true" );
		
		// Same bounded wait as terminate; when called from the receive loop it ends after its 500
		// checks because run() cannot finish while this call is still running on its thread.
		int counter = 0;
								
		while ( mbThreadIsRunning == true && counter < 500 )
		{
			Logger.debug(TAG, zoneId + LOG_PREFIX + "terminate() - waiting for thread to finish..." );
			mbKillTheThread = true;
			counter++;
		}
		
		// The takeover zone is cleared and the cause stored before the event goes out, so
		// listeners handling the event find the new source already set.
		mSingleton.clearTakeoverZone( zoneId );
		mSingleton.setTakeoverSource( zoneId, action );
		
		if ( unpairTakeover )
		{
			mSingleton.setZoneEvent( zoneId, ControllerEvent.TAKEN_OVER );
		    mSingleton.notifyVolumeChanged( ControllerEvent.TAKEN_OVER, action, zoneId );
		}
		else
		{
			if ( redistributionStopped )
			{
				mSingleton.setZoneEvent( zoneId, ControllerEvent.REDISTRIBUTION_STOPPED );
				mSingleton.notifyVolumeChanged( ControllerEvent.REDISTRIBUTION_STOPPED, null, zoneId );
			}
			else
			{
				mSingleton.setZoneEvent( zoneId, ControllerEvent.TAKEN_OVER_MCU );
				mSingleton.notifyVolumeChanged( ControllerEvent.TAKEN_OVER_MCU, null, zoneId );
			}
		}
	}
	
	/**
	 * Main method for sending commands based off the calling method mode.
	 * @param inputCommand Enumeration of the command to send.
	 * @param mode 0 sends without an address, 1 sends to the single address in the list, 2 sends to the whole list.
	 * @param addresses List of addresses
	 * @param contents Containing the content to send.
	 */
	synchronized void sendCommand(MessageType inputCommand, int mode, ArrayList<String> addresses, String ... contents )
	{
		
		// Mode 0 ignores addresses; mode 1 uses the list's only entry and falls back to a null
		// device id when the list is null or does not have exactly one entry; mode 2 passes the
		// whole list; any other mode sends nothing. Only mode 1 adds its own catch around the
		// send. The instance lock makes the keep-alive thread, workers and the receive loop send
		// one at a time.
		if ( mode == 0 )
		{
			sendCommandNoAddress( inputCommand, contents);
		}
		else if ( mode == 1 )
		{
			String deviceId = null;
			
			if ( addresses != null )
			{
				if ( addresses.size() == 1 )
				{
					deviceId = addresses.get( 0 );
				}
			}
			
			try
			{
				sendCommandToDevice(deviceId, inputCommand, contents );
			}
			catch ( Exception e )
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "caught exception on sendProtocolCommand(1)"  );
			}
		}
		else if ( mode == 2 )
		{
			sendListCommand( inputCommand, addresses, contents );
		}
	}
	
	/**
	 * Sends a command addressed to a single device.
	 * @param deviceIdToSendTo Device identifier in the list
	 * @param command Enumeration of the command to send
	 * @param contents Contents of the string to add in the command
	 */
	private void sendCommandToDevice(String deviceIdToSendTo, MessageType command, String ... contents)
	{    
		doSendCommandToDevice(deviceIdToSendTo, command, contents );
	}
	
	/**
	 * Does the actually sending of the protocol message encapsulated in SSL.
	 * @param deviceIdAddress  Address of a Device in the list.
	 * @param command Enumeration of the command to send.
	 * @param contents Contents of the String for the command.
	 */
	private void doSendCommandToDevice( String deviceIdAddress, MessageType command, String ... contents)
	{
		Logger.debug(TAG, zoneId + LOG_PREFIX + "about to attempt sendSSLCommand( with parameters ).. mSingleton.getAddressOfPrimarySpeaker() == " + mSingleton.getDeviceNameAt( zoneId ) );
		   
		// Nothing is sent, and no send count is logged, unless the zone has a device name set;
		// this is how an unpair stops further traffic on this path.
		if ( mSingleton.getDeviceNameAt( zoneId ) != null )
		{
			int amountSent = 0;
			
			try
			{
				switch ( command )
				{
					case VOLUME_CHANGE_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending VOLUME_CHANGE_REQUEST");
						String volumeString = contents[0];
						// A non-numeric volume parses as 0 and is still sent as given, while any
						// number above 100 is replaced by 255. Example: 150 goes out as 255, 40 as
						// 40, and abc as abc.
						int volumeLevelAsInt = 0;
							
						try
						{
							volumeLevelAsInt = Integer.parseInt( volumeString );
						}
						catch ( Exception e )
						{
							Logger.warn(TAG, zoneId + LOG_PREFIX + "parameter wasn't a number!  It's: " + volumeString + ", the error is: " + e  );
						}
							
						String volumeToUse = volumeString;
							
						if ( volumeLevelAsInt > 100 )
						{
							volumeToUse = "255";
						}

						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
							
						amountSent = mClientSSLSocket.sendVolumeRequestMessage( deviceIdAddress, volumeToUse, zoneId );	

                        // Listeners hear of the request, then the 800 ms window in which gateway
                        // volume reports are ignored starts or restarts.
                        mSingleton.notifyVolumeChanged( ControllerEvent.VOLUME_REQUEST_SENT, null, zoneId );

                        markVolumeRequestSent();
							
						break;
					}
					case PAIRING_REQUEST_COMMAND:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending PAIRING_REQUEST_COMMAND.. also, setting mSingleton.setSystemState to CONNECTION_PAIRING_PHASE...");
								
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						// contents must hold volume, playing and source in that order, as
						// pairWithPrimary builds them; the device name field is sent as an empty
						// string.
						String model = DeviceInfo.getModel();
						String manufacturer = DeviceInfo.getManufacturer();
						String deviceName = "";
						String volume = contents[0];
						String streaming = contents[1]; 
						String source = contents[2];    
	
						amountSent = mClientSSLSocket.sendPairingRequestMessage( manufacturer, model, deviceName, volume, streaming, source, zoneId, mSingleton.getStoredSourceName() );
	
						break;
					}
					case LINK_REQUEST_TO_GATEWAY:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending LINK_REQUEST_TO_GATEWAY " + deviceIdAddress );
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");

                        // The link attempt is recorded before sending, with true as the last
                        // argument for linking here and false for unlinking below.
                        PlayFiSingleton.getInstance().setAttemptingToLink( deviceIdAddress, true, true );

						amountSent = mClientSSLSocket.sendLinkdeviceRequestMessage( deviceIdAddress, contents[0], zoneId );
								
						break;
					}
					case UNLINK_REQUEST_TO_GATEWAY:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending UNLINK_REQUEST_TO_GATEWAY " + deviceIdAddress );
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						PlayFiSingleton.getInstance().setAttemptingToLink( deviceIdAddress, true, false );

						amountSent = mClientSSLSocket.sendUnlinkdeviceRequestMessage( deviceIdAddress, zoneId );

						break;
					}
					
					case CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending CHANGE_DEVICE_NAME_REQUEST_TO_GATEWAY");
								
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");

                        amountSent = mClientSSLSocket.sendChangeDeviceNameMessage( deviceIdAddress, contents[0], zoneId );
								  
						break;
					}
					case TRACK_SEEK_COMMAND_TO_GATEWAY:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending TRACK_SEEK_COMMAND_TO_GATEWAY");
						
						// Seeking while paused rearms the first-chunk step, so the next track data
						// request starts over with the first chunk.
						if ( mSingleton.isZonePausedStreaming( zoneId ) )
                        {
                            mbFirstChunkNeedsToBeSent = true;
                        }
								
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
						
						amountSent = mClientSSLSocket.sendTrackSeekMessage( contents[0], zoneId );
								  
						break;
					}
					case UPDATE_THE_DEVICE_RECOVERY_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending UPDATE_THE_DEVICE_RECOVERY_REQUEST");
						
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY call send()");
						
						amountSent = mClientSSLSocket.sendDeviceUpdateRecoveryMessage( deviceIdAddress, contents[0], contents[1], zoneId );
								  
						break;
					}
					case UPDATE_THE_DEVICE_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending UPDATE_THE_DEVICE_REQUEST");
								
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
						
						amountSent = mClientSSLSocket.sendDeviceUpdateMessage( deviceIdAddress, contents[0], zoneId );
								  
						break;
					}
					case DEVICE_AUDIO_CUE_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending DEVICE_AUDIO_CUE");
						
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						amountSent = mClientSSLSocket.sendAudioCueMessage( deviceIdAddress, zoneId );
								 
						break;
					}
					case  RESTART_THE_DEVICES_REQUEST_COMMAND:
					{	
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending RESTART_THE_DEVICE_REQUEST_COMMAND");
                        Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
						
						amountSent = mClientSSLSocket.sendRebootDeviceMessage( deviceIdAddress, zoneId );
								  
						break;	  
					}
					case TRACK_DATA_ACK:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "about to try to send a track_data_ack..." );
																	  
						// Acks are held back while the listener's just-sent-track-changed flag is
						// set; the 0 result still reaches the handling-flag clear after the
						// switch.
						if ( ( mPublicPlayer != null ) && ( mPublicPlayer.getJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived( zoneId ) ) )
						{
							Logger.debug(TAG, zoneId + LOG_PREFIX + "getJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived() is true so we aren't going to send the ack!" );
							
							amountSent = 0;
						}
						else
						{
							// contents[0] is the byte count, added to both totals; the ack carries
							// the current sequence number, which is then incremented, and sending
							// it opens the gate for the next track change. A non-numeric count is
							// caught below and sends nothing.
							int bytesSent = Integer.parseInt( contents[0] );
							
							miNumberOfBytesSentToSpeaker 		+= bytesSent;
							miNumberOfBytesSentToSpeakerSinceLastTrack += bytesSent;

							Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending TRACK_DATA_ACK... total to speaker so far == " + miNumberOfBytesSentToSpeaker );

                            Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY call send()");

							amountSent = mClientSSLSocket.sendDataAckRequest( bytesSent, miTrackDataSequenceNumber++, zoneId );
							
							mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut = true;
							
							mbWeJustSentATrackDataAck = true;
						}
						
						break;
					}
					case MULTICHANNEL_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending MULTICHANNEL_REQUEST");
						
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						amountSent = mClientSSLSocket.sendMultiChannelRequestMessage( deviceIdAddress, contents[0], zoneId );
									  
						break;
					}
					case UNMULTICHANNEL_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending UNMULTICHANNEL_REQUEST");
								
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						amountSent = mClientSSLSocket.sendUnMultiChannelRequestMessage( deviceIdAddress, contents[0], zoneId );
								  
						break;
					}
			   		case MCU_DATA_PASS_THROUGH_REQUEST:
			   		{
			   			Logger.debug(TAG, zoneId + LOG_PREFIX + "SSL: before calling sendMCUDataPassThroughMessage()" );
								
			   			amountSent = mClientSSLSocket.sendMCUDataPassThroughMessage( contents[0], zoneId );
			
			   			Logger.debug(TAG, zoneId + LOG_PREFIX + "after calling sendMCUDataPassThroughMessage()" );
			   					
			   			break;
			   		}
			   		case MCU_DATA_PASS_THROUGH_QUERY_REQUEST:
			   		{
			   			Logger.debug(TAG, zoneId + LOG_PREFIX + "SSL: before calling sendMCUDataPassThroughQueryMessage()" );

			   			amountSent = mClientSSLSocket.sendMCUDataPassThroughQueryMessage( contents[0], zoneId );

			   			Logger.debug(TAG, zoneId + LOG_PREFIX + "after calling sendMCUDataPassThroughQueryMessage()" );
			   					
			   			break;
			   		}
					case SWITCH_INPUT_CHANNEL_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( parameter ) - sending SWITCH_INPUT_CHANNEL_REQUEST");
						
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						amountSent = mClientSSLSocket.sendSwitchInputChannelMessage( contents[0], zoneId );
								  
						break;
					}
					case START_AUDIO_REDISTRIBUTION_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( parameter ) - sending START_AUDIO_REDISTRIBUTION_REQUEST");
						
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						amountSent = mClientSSLSocket.sendStartAudioRedistributionMessage( contents[0], zoneId );

						break;
					}
										
					default:
					{
						Logger.error(TAG, "CommandSSLSenderReceiverThread - error in sendSSLCommand(0) - " + command );
						amountSent = 0;
						break;
					}
				}
			}
			catch (IOException e)
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - there was an error calling " +
						 "send[command type]()... did the gateway crash or close it's socket or something?? Error is: " + e );
			}
			catch ( NullPointerException e )
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - caught a NullPointerException on sendSSLCommand!", e );
			}
			catch ( Exception e )
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - caught some exception - exception == " + e );
			}

			// Every ack attempt that passed the device-name check, whether sent, held back or
			// failed, clears the listener's handling flag, which lets the wait loop in the
			// TRACK_DATA_REQUEST branch finish.
			if ( MessageType.TRACK_DATA_ACK == command )
			{
				if ( mPublicPlayer != null )
                {
                    mPublicPlayer.setHandlingTrackDataRequest( false, zoneId );
                }
			}

            if ( amountSent <= 0 )
            {
                Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - The send amount was 0 or below!!! amountSent == " + amountSent );
            }
		}
	}
			
	/**
	 * Attempts to send the message using the current open connection if present.
	 * Only used when connection is SSL based.
	 * @param inputCommand Enumeration of the command to send.data
	 * @param idsToUse List of the addresses to use
	 * @param singleString Single string of the contents to send.
	 */
	private void sendListCommand(MessageType inputCommand, ArrayList<String> idsToUse, String ... singleString)
	{
			// Logs a warning on every list send, then delegates to doSendListCommand.
			Logger.warn(TAG, zoneId + LOG_PREFIX + "huh? -> we are in sendProtocolCommand() but we are going to call sendSSLCommand( withDeviceId & parameter ) because mbCurrentConnectionIsOpenSSL is true!?!" );
						
			doSendListCommand(inputCommand, idsToUse, singleString);
	}
	
	/**
	 * Does the actually sending of the protocol message encapsulated in SSL.
	 * @param command  Enumeration of the command to send.
	 * @param idsToUse List of Addresses to use.
	 * @param options List of strings
	 */
	private void doSendListCommand(MessageType command, ArrayList<String> idsToUse, String ... options)
	{
		// Handles only device update and device restart for a list of ids; unlike the
		// single-device path it does not check the zone's device name first, and other types log
		// an error and send nothing.
		int amountSent = 0;
	   
		try
		{														
			switch ( command )
			{
				case UPDATE_THE_DEVICE_REQUEST:
				{
					Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending UPDATE_THE_DEVICE_REQUEST");
											
					amountSent = mClientSSLSocket.sendDeviceUpdateList( idsToUse, options[0], zoneId );
											  
					break;
				}
				case RESTART_THE_DEVICES_REQUEST_COMMAND:
				{	
					Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - sending RESTART_THE_DEVICE_REQUEST_COMMAND");
											
					amountSent = mClientSSLSocket.sendRebootDeviceList( idsToUse, zoneId );
											  
					break;	  
				}
				default:
				{
					Logger.error(TAG, "CommandSSLSenderReceiverThread - error in sendSSLCommand(1) - " + command );
					break;
				}
			}
									
		}
		catch (IOException e)
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + "there was an error calling send[command type]()... did the gateway crash or close it's socket or something?? Error is: " + e );
		}
		catch ( NullPointerException e )
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + "caught a NullPointerException on sendSSLCommand!", e );
		}
		
		if ( amountSent <= 0 )
		{
			Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( withDeviceId & parameter ) - The send amount was 0 or below!!! amountSent == " + amountSent );
		}
	}
	
	/**
	 * Attempts to send the message using the current open connection if present.
	 * Only used when connection is SSL based.
	 * @param command Enumeration of the command to send.
	 * @param singleString Single Stirng of the contens of the message.
	 */
	private void sendCommandNoAddress(MessageType command, String ... singleString)
	{
		doSendCommandNoAddress(command, singleString);
	}
	
	/**
	 * Does the actually sending of the protocol message encapsulated in SSL.
	 * @param command Enumeration of the command to send.
	 * @param options List of String options
	 */
	private void doSendCommandNoAddress(MessageType command, String ... options)
	{
	int amountSent = 0;
					
		// Keep-alive sends log to their own tag; the rest of the method, like the single-device
		// path, sends only while the zone's device name is set.
		if ( MessageType.KEEP_ALIVE_PULSE_TO_GATEWAY == command )
		{
			Logger.debug("sdk.keepalive", zoneId + LOG_PREFIX + "sendSSLCommand( with no parameters )");
		}
		else
		{
			Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( with no parameters )");
		}

		if ( mSingleton.getDeviceNameAt( zoneId ) != null )
		{
			try
			{														
				switch ( command )
				{
					case VOLUME_CHANGE_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending VOLUME_CHANGE_REQUEST with all the devices in there(2)");
				
						ArrayList<String> idsArray = new ArrayList<String>();
						ArrayList<String> volumesArray = new ArrayList<String>();
									
						// The ids and volumes come back as parallel lists for the zone, and
						// loopCounter walks the volume list in step with the id iterator, so entry
						// i of each list belongs to the same speaker; each volume is normalized
						// for that speaker's name before sending.
						mSingleton.getActiveNetworkInformation().getIdsAndVolumesForZone( idsArray, volumesArray, zoneId );
						
						ArrayList<String> volumesArray2 = new ArrayList<String>();
						
						Iterator<String> iterator = idsArray.iterator();
						int loopCounter = 0;
			
						while ( iterator.hasNext() )
						{
							String id = iterator.next();
							String speakerName = mSingleton.getDeviceName( id );
							int volume = Integer.parseInt( volumesArray.get( loopCounter ) );
							String volumeToUse = Integer.toString( mSingleton.applyVolumeNormalization( speakerName, volume ) );
			
							volumesArray2.add( volumeToUse );
							loopCounter++;
						}
				   
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
											
						amountSent = mClientSSLSocket.sendVolumeRequestList( idsArray, volumesArray2, zoneId );
						
						// As on the single-device path, listeners hear of the request and the 800
						// ms ignore window starts or restarts.
						mSingleton.notifyVolumeChanged( ControllerEvent.VOLUME_REQUEST_SENT, null, zoneId );

                        markVolumeRequestSent();

						break;
					}
					case KEEP_ALIVE_PULSE_TO_GATEWAY:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
						
						amountSent = mClientSSLSocket.sendKeepAlivePulseToGatewayMessage( zoneId );
						
						break;
					}
					case PAUSE_THE_AUDIO_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending PAUSE_THE_AUDIO_REQUEST");
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						amountSent = mClientSSLSocket.sendPauseRequestMessage( zoneId );
								
						break;
					}
					case RESUME_THE_AUDIO_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending RESUME_THE_AUDIO_REQUEST");
						
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								  
						amountSent = mClientSSLSocket.sendResumeRequestMessage( zoneId );
								  
						break;
					}
					case UNPAIR_REQUEST_COMMAND:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sendSSLCommand(UNPAIR_REQUEST_COMMAND).. also, setting mSingleton.setSystemState to CONNECTION_PAIRING_PHASE...");

						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								
						// The unpair request goes out only with a live socket, but link attempts,
						// the device name, the input channel and the volume level, set to -1, are
						// reset either way, which ends sending for this zone until a new pairing
						// sets the name again.
						if ( mClientSSLSocket != null )
						{
							amountSent = mClientSSLSocket.sendUnpairRequestMessage( zoneId );
						}

                        mSingleton.clearAttemptingToLink();
								
						if ( amountSent <= 0 )
						{
							Logger.error(TAG, zoneId + LOG_PREFIX + "UNPAIR_REQUEST_COMMAND amountSend <= 0!!" );
						}
						else if ( amountSent > 0 )
						{
							Logger.info(TAG, zoneId + LOG_PREFIX + "did not call negotiateCancel when sending unpair (SSL)! amountSent was proper amount" );
						}

						mSingleton.setDeviceNameAt( null, zoneId );

                        mSingleton.setInputChannel( (String ) null );
                        mSingleton.setVolumeLevel( -1, zoneId );
						
						break;
					}
					case TRACK_CHANGED_COMMAND:
					{
						if ( mPublicPlayer != null )
						{
							Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending TRACK_CHANGED_COMMAND");
							
							boolean transcodingCompleted = mPublicPlayer.getTranscodingCompleted( zoneId );

							Logger.notice(TAG, zoneId + LOG_PREFIX + "mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut: " 
												+ mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut
									  			+ ", mbWeCanSendTrackChangedCommandBecauseOfError: " 
									  			+ mbWeCanSendTrackChangedCommandBecauseOfError 
									  			+ ", mPublicPlayerSingleton.getTranscodingCompleted(): " 
									  			+ transcodingCompleted );
						  	 		
							// A track change may go out only after an ack was sent since the last
							// one, after setTrackChangedErrorFlag, or once transcoding is done.
							// Sending clears both gates, sets the listener flag that suspends
							// track data requests and acks until the next metadata request, resets
							// the since-last-track byte count, and retries once if the first send
							// reports 0 or less.
							if ( mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut || mbWeCanSendTrackChangedCommandBecauseOfError || transcodingCompleted )
							{
								Logger.debug(TAG, zoneId + LOG_PREFIX + "mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut was set to true so, therefore, we are going to attempt to send!" );
										   
								mbWeCanSendTrackChangedCommandBecauseATrackDataAckWasSentOut = false;
								mbWeCanSendTrackChangedCommandBecauseOfError 				 = false;
										    
								mPublicPlayer.setJustSentTrackChangedCommandSoDontStreamDataOrSendAckUntilARequestIsReceived( true, zoneId );
								
								miNumberOfBytesSentToSpeakerSinceLastTrack = 0;
								
								mLastSendTime = System.currentTimeMillis();

								Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
									    
								amountSent = mClientSSLSocket.sendTrackChangedMessage( zoneId );
										    	      
								if ( amountSent <= 0 )
								{
									Logger.error(TAG, zoneId + LOG_PREFIX + "TRACK_CHANGED_COMMAND - amount sent was \"" + amountSent +"\" so we will try to send again."  );
									
									amountSent = mClientSSLSocket.sendTrackChangedMessage( zoneId );
										    			
									Logger.warn(TAG, zoneId + LOG_PREFIX + "TRACK_CHANGED_COMMAND - second try amount sent was \"" + amountSent +"\"" );
								}
								
								// The listener callbacks run after the send whatever its result,
								// so the track state is reset even when both tries failed.
								mPublicPlayer.onTrackChangedSent( zoneId );
								mPublicPlayer.resetTrackState( zoneId );
							}
							else
							{
								Logger.error(TAG, zoneId + LOG_PREFIX + "  CANT send TRACK_CHANGE" );
								amountSent = 0;
							}
						}
										
						break;
					}
					case METADATA_RESPONSE:
					{
						if ( mPublicPlayer != null )
						{
							Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending METADATA_RESPONSE ( " + mPublicPlayer.getMetadataString( zoneId ) + " )");
							Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
							
							// options must hold the album art URI and album name in that order;
							// after sending, the ack byte total and sequence number start again at
							// 0.
							String albumArtUrl = options[0];
							String albumName = options[1];
							
							amountSent = mClientSSLSocket.sendMetadataResponse( mPublicPlayer.getMetadataString( zoneId ), albumArtUrl, albumName, zoneId );
										
							MediaItem mediaItem = mPublicPlayer.getCurrentSong( zoneId );
										
							if ( mediaItem != null )
							{
								Logger.notice("temp3", "MetaData - " + mediaItem.getAlbumArtURI() + ", " + mediaItem.getSongName() + ", " + 
										 mediaItem.getAlbumName() + ", " + mediaItem.getArtistName() );
							}
							
							mPublicPlayer.setPairingFailed( false, zoneId );
							miNumberOfBytesSentToSpeaker = 0;
							miTrackDataSequenceNumber = 0;
						}
										
						break;
					}
			    	case SWITCH_TO_BLUETOOTH_AUDIO_TO_GATEWAY: {
                        Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending SWITCH_TO_BLUETOOTH_AUDIO_TO_GATEWAY");
                        Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");

                        amountSent = mClientSSLSocket.sendSwitchToBluetoothAudioMessage( zoneId );

                        break;
                    }
			    	case SWITCH_TO_WIFI_AUDIO_TO_GATEWAY: {
                        Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending SWITCH_TO_WIFI_AUDIO_TO_GATEWAY");
                        Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");

                        amountSent = mClientSSLSocket.sendSwitchToWifiAudioMessage( zoneId );

                        break;
                    }
			    	case SWITCH_TO_DIRECT_STREAM_AUDIO_TO_GATEWAY:
			    	{
			    		Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending SWITCH_TO_DIRECT_STREAM_AUDIO_TO_GATEWAY");
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								  
						amountSent = mClientSSLSocket.sendSwitchToDirectStreamAudioMessage( zoneId );

						break;
					}
			    	case METADATA_UPDATE_REQUEST:
			    	{
			    		Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending METADATA_UPDATE_REQUEST");
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");
								  
						// Expects nine option strings in the order the socket method takes them.
						amountSent = mClientSSLSocket.sendMetadataUpdateMessage( options[0], options[1], options[2], options[3],
							 options[4], options[5], options[6], options[7], options[8], zoneId );
						
						break;
					}

					case REAR_CHANNEL_CONNECT_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending REAR_CHANNEL_CONNECT_REQUEST");
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");

						// The three volumes are fixed at 150 and each follows a pair of option
						// strings, so six options are needed.
						int volume1, volume2, volume3;

                        volume1 = 150;
                        volume2 = 150;
                        volume3 = 150;

						amountSent = mClientSSLSocket.sendRearChannelConnectRequestMessage( options[0], options[1], volume1, options[2],
							 options[3], volume2, options[4], options[5], volume3, zoneId );
						
						break;
					}

					case REAR_CHANNEL_DELETE_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending REAR_CHANNEL_DELETE_REQUEST");
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");

						amountSent = mClientSSLSocket.sendRearChannelDeleteRequestMessage( zoneId );

						break;
					}

                    case REPEAT_MODE_UPDATE_REQUEST:
                    case SHUFFLE_MODE_UPDATE_REQUEST:
                    {
                        Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending [" + command + "]");
                        Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");

                        // Repeat and shuffle updates share one send; options[0] is the value
                        // reported.
                        amountSent = mClientSSLSocket.sendReportTransportControlMessage( options[0], zoneId );

                        break;
                    }

					case SERVICE_LOGIN_REQUEST:
					{
						Logger.debug(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending SERVICE_LOGIN_REQUEST");
						Logger.debug(TAG, zoneId + LOG_PREFIX + "the connection is open so going to ACTUALLY going to call send()");

						// Expects three option strings, passed to the socket in order.
						amountSent = mClientSSLSocket.sendServiceLoginRequestMessage( options[0], options[1], options[2], zoneId );

						break;
					}

					default:
					{
						Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - sending SOME_UNKOWN_COMMAND! - should never see this!"  );
										
						break;
					}
				}
									
			}
			catch (IOException e)
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - there was an error calling send[command type]()... did the gateway crash or close it's socket or something?? Error is: " + e );
			}
			catch ( NullPointerException e )
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - caught a NullPointerException on sendSSLCommand!", e );
			}

			if ( amountSent <= 0 )
			{
				Logger.error(TAG, zoneId + LOG_PREFIX + "sendSSLCommand( genericCommand ) - The send amount was 0 or below!!! amountSent == " + amountSent );
			}
		}
	}
			

    /**
     * Lets the next TRACK_CHANGED_COMMAND go out even if no ack was sent since the last one. It
     * holds the same instance lock as sendCommand, where sending the track change clears the flag.
     */
    synchronized void setTrackChangedErrorFlag()
    {
        mbWeCanSendTrackChangedCommandBecauseOfError = true;
        Logger.debug(TAG, zoneId + LOG_PREFIX + " set mbWeCanSendTrackChangedCommandBecauseOfError = " + mbWeCanSendTrackChangedCommandBecauseOfError );
    }

    // manual volume changes from the gateway are ignored for 800 ms after a volume request was sent
    private void markVolumeRequestSent()
    {
        // Removing the pending clear first makes each request restart the window. Example:
        // requests at 0 ms and 500 ms keep the flag set until 1300 ms, not 800 ms.
        mainHandler.removeCallbacks( clearVolumePendingRunnable );
        volumeRequestPending.set( true );
        mainHandler.postDelayed( clearVolumePendingRunnable, 800 );
    }

    /**
     * Read by the manual volume branch of readIncomingCommands on the receive thread, while the
     * main thread clears the flag, hence the atomic.
     */
    private boolean isVolumeRequestPending()
    {
        return volumeRequestPending.get();
    }
}
