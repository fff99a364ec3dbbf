/*
 * Listens on a local TCP port for speakers that connect back after an announce. Each connection
 * gets one line read; if SSLSocketJNI accepts the text as a complete message and parses it, the
 * result goes to PlayFiSingleton and zone 0 moves from searching to found. The run loop calls
 * processConnection on every pass, which creates the server socket if none exists, then calls
 * acceptClient, then readResponse. The server socket is kept across passes, while the client
 * socket and reader are closed after each ready read. terminate runs on another thread and closes
 * the sockets so a blocked accept or read returns.
 */
package com.solrovia.playfi.sdk.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.channels.IllegalBlockingModeException;

/**
 * Accepts TCP connections from speakers answering an announce and reads one line per connection.
 * Each parsed response goes to PlayFiSingleton as network information. Runs until terminate sets
 * killThread.
 */
class AnnouncementListenerThread implements Runnable {
    private final String logTag = "sdk.announcementprotocol";
    private final String logPrefix = "AnnouncementListenerThread - ";
    /**
     * Added to every log tag so log lines from separate listener instances can be told apart.
     */
    private final long createdTime;
    /**
     * Set by createLocalServerSocket to 10108 or to a fallback from 10100 down to 10001, and also
     * passed to setCurrentZone.
     */
    private int listenPort;
    private ServerSocket serverSocket;
    /**
     * At most one speaker connection is open at a time. While clientSocket is non-null,
     * acceptClient accepts nothing, and the same connection is polled again on later passes.
     */
    private Socket clientSocket;
    private BufferedReader clientReader;
    /**
     * Counts passes where the reader had no data. It is reset only by a ready read or by reaching
     * the threshold, not when a new connection is accepted.
     */
    private int notReadyCounter;
    private PlayFiSingleton controllerSdk;
    private SSLSocketJNI sslSocket;
    /**
     * Volatile because terminate writes it from another thread while run reads it at the top of
     * every pass.
     */
    private volatile boolean killThread;
    /**
     * Holds the text read from the current connection until it is checked and parsed. Both
     * outcomes empty it before the next read.
     */
    private String pendingBuffer;
    /**
     * Rises once per connection that was read.
     */
    private int packetCount;

    AnnouncementListenerThread() {
        this.createdTime = System.currentTimeMillis();

        Logger.info(logTag + " " + this.createdTime, logPrefix + "AnnouncementListenerThread() constructor...");

        // Create references
        this.controllerSdk = PlayFiSingleton.getInstance();
        this.sslSocket = new SSLSocketJNI();

        // Create variables
        this.killThread = false;
        this.pendingBuffer = "";
        this.packetCount = 0;
    }

    @Override
    public void run() {
        Logger.info(logTag + " " + this.createdTime, logPrefix + "AnnouncementListenerThread()::run()...");

        // resetCounter is called once here and again after every successfully parsed response.
        this.controllerSdk.resetCounter();
        while (!this.killThread) {
            this.processConnection();
            // acceptClient sets visible to true on each new connection, so visibility stays true
            // only for the pass in which a connection was accepted.
            this.controllerSdk.setVisible(false);
        }

        Logger.info(logTag + " " + this.createdTime, logPrefix + "- about to be terminated so, closing mLocalServerListeningSocket!");
        // The reader is closed first, because closing it closes the socket input stream and with
        // it the socket. closeClientSocket then mainly clears the field.
        this.closeReader();
        this.closeClientSocket();
        this.closeServerSocket();
        Logger.info(logTag + " " + this.createdTime, logPrefix + "- TERMINATED!");
    }

    private void processConnection() {
        // The short-circuit makes createLocalServerSocket run only while no server socket exists.
        // If all its ports fail, this pass sleeps one second and the next pass tries again.
        if (this.serverSocket != null || this.createLocalServerSocket()) {
            this.acceptClient();
            // clientSocket is null here when accept threw. The pass ends and the next pass tries
            // again.
            if (this.clientSocket == null) {
                Logger.info(logTag + " " + this.createdTime, logPrefix + "in receiveBroadcastPulseResponses()... mCommunications socket is now null!?!");
            } else {
                // A reader already exists when the previous pass found no data ready. In that case
                // the same connection is polled again instead of a new one being accepted.
                if (this.clientReader == null) {
                    try {
                        // If the socket was accepted, let's create a BufferedReader connected to the socket InputStream so that we can read the bytes from it
                        this.clientReader = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()), 32768);
                        Logger.info(logTag + " " + this.createdTime, logPrefix + "just read packet from IP address: " + this.clientSocket.getInetAddress().getHostAddress());
                    } catch (final IOException ioE) {
                        Logger.error(logTag + " " + this.createdTime, logPrefix + "run()-new BufferedReader() failed - " + ioE.getMessage());
                        // Returning leaves clientSocket open and clientReader null. The next pass
                        // therefore skips accept and retries creating the reader on the same
                        // socket.
                        return;
                    } catch (final NullPointerException npE) {
                        Logger.error(logTag + " " + this.createdTime, logPrefix + "run()-new BufferedReader() failed - due to a NullPointerException" + npE.getMessage());
                        return;
                    }
                }

                this.readResponse();
                if (this.controllerSdk == null) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "in receiveBroadcastPulseResponses()... mSingleton became null!?!");
                }
            }
        } else {
            try {
                Thread.sleep(1000);
            } catch (final InterruptedException ie) {
                Logger.error(logTag + " " + this.createdTime, logPrefix + "InterruptedException (0) when trying to Thread.sleep in the AnnouncementListener", ie);
            }
        }
    }

    /**
     * Polls the connection once. If data is ready, it reads one line, parses it, closes the
     * connection and counts it. readLine can block up to the 10 s socket timeout set in
     * acceptClient. If no data is ready, it counts the miss and closes the connection only at the
     * threshold. Any IOException, including a read timeout, closes the reader and socket.
     */
    private void readResponse() {
        String lineToRead;
        try {

            if (this.clientReader == null) {
                Logger.error(logTag + " " + this.createdTime, logPrefix + "mBufferedReaderFromClient is null!!  It shouldn't be!");
            } else {
                if (this.clientReader.ready()) {
                    String theXmlPacketToParse = "";
                    Logger.info(logTag + " " + this.createdTime, logPrefix + "YES!... it's ready!!... Listening port: " + this.listenPort);
                    // Only the first line is read. Any further lines sent on this connection are
                    // dropped when it is closed below.
                    lineToRead = this.clientReader.readLine();
                    notReadyCounter = 0;
                    // Runs at most once, because lineToRead is set to null at the end of the body.
                    while (lineToRead != null) {
                        // Which means there's got to be something read to parse!
                        theXmlPacketToParse += lineToRead;
                        // A bare newline gives an empty string. It skips parsing and is only
                        // logged.
                        if (theXmlPacketToParse.length() >= 1) {
                            this.pendingBuffer = theXmlPacketToParse;
                            // Both paths below empty pendingBuffer, so this body runs at most once.
                            while (this.pendingBuffer.length() > 0) {
                                Logger.verbose(logTag + " " + this.createdTime, logPrefix + "in 'listenForAnAnnouncePulseResponse()... lineToRead != null && mBufferForBytesFromTCPAsAString.length() > 0 - it's: " + this.pendingBuffer.length());

                                // An incomplete message is discarded rather than kept for a later
                                // read, since this connection is closed right after.
                                if (!this.sslSocket.checkCompleteMessage(this.pendingBuffer)) {
                                    this.pendingBuffer = "";
                                    lineToRead = null;
                                    continue;
                                }

                                theXmlPacketToParse = this.pendingBuffer;
                                this.pendingBuffer = "";

                                if (theXmlPacketToParse.length() == 0) {
                                    Logger.error(logTag + " " + this.createdTime, logPrefix + "theXmlPacketToParse.length() == 0 ... but, probably shouldn't ever be!");
                                }
                                // A null result is only logged. The connection is still closed and
                                // counted below.
                                final NetworkInformation info = this.sslSocket.parseAnnounceResponse(theXmlPacketToParse);
                                if (info == null) {
                                    Logger.error(logTag + " " + this.createdTime, logPrefix + "THERE WAS AN ERROR in parseAnnounceResponseMessage()... FIX THIS!!");
                                } else {
                                    // Everything seems to have worked!
                                    this.controllerSdk.resetCounter();
                                    this.controllerSdk.setNetworkInformation(info, false);

                                    // Only zone 0 is checked, and only the searching state is
                                    // advanced. Any other state is left unchanged.
                                    if (this.controllerSdk.getZoneState(0) == PlayFiStates.DiscoveryState.SEARCHING_FOR_PLAYFI_DEVICES_STATE) {
                                        this.controllerSdk.setZoneState(PlayFiStates.DiscoveryState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE, 0);
                                    }

                                    this.controllerSdk.notifyVolumeChanged(ControllerEvent.FOUND_DEVICES, null, 0);
                                }
                            }

                        } else {
                            Logger.info(logTag + " " + this.createdTime, logPrefix + "the string received from the speaker was null.... probably shouldn't see this unless the socket was just started or something...");
                        }

                        lineToRead = null;
                    }
                    // Closed after every ready read, whether or not parsing worked, so each
                    // speaker reply arrives on its own connection.
                    this.closeReader();
                    this.closeClientSocket();
                    this.packetCount++;
                } else {
                    // Compares the count before incrementing it
                    if (this.notReadyCounter++ >= 10000) {
                        Logger.error(logTag + " " + this.createdTime, logPrefix + "mNotReadyCounter passed threshold! Closing reader and socket!");
                        this.notReadyCounter = 0;
                        this.closeReader();
                        this.closeClientSocket();
                    }
                }
            }
        } catch (final IOException e) {
            // A SocketTimeoutException from readLine after the 10 s socket timeout also lands
            // here, since it is an IOException.
            Logger.error(logTag + " " + this.createdTime, logPrefix + "IOException error..." + e);
            this.closeReader();
            this.closeClientSocket();
        }
    }

    /**
     * Blocks in accept until a speaker connects, because no accept timeout is set on the server
     * socket. It does nothing while a connection is still open. A new client socket gets a 10 s
     * read timeout. If terminate closes the server socket, a pending accept throws, and that is
     * caught below as an IOException.
     */
    private void acceptClient() {
        if (this.serverSocket != null) {
            if (this.clientSocket == null) {
                try {
                    Logger.debug(logTag + " " + this.createdTime, logPrefix + "about to call mLocalServerListeningSocket.accept()");
                    this.clientSocket = this.serverSocket.accept();

                    this.controllerSdk.setVisible(true);
                    this.controllerSdk.getQosDscp();

                    // Set other parameters
                    this.clientSocket.setSoTimeout(10000);
                    this.clientSocket.setReuseAddress(true);
                } catch (final SecurityException se) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "run()-mLocalServerListeningSocket.accept() failed with an SecurityException - " + se.getMessage());
                } catch (final SocketTimeoutException ste) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "run()-mLocalServerListeningSocket.accept() failed with an SocketTimeoutException - " + ste.getMessage());
                } catch (final IllegalBlockingModeException sme) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "run()-mLocalServerListeningSocket.accept() failed with an IllegalBlockingModeException - " + sme.getMessage());
                } catch (final IOException ioE) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "run()-mLocalServerListeningSocket.accept() failed with an IOException - " + ioE.getMessage());
                } catch (final NullPointerException npE) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "run()-mLocalServerListeningSocket.accept() failed due to a NullPointerException, Socket [" + this.clientSocket + "]");
                }
            }
        } else {
            Logger.error(logTag + " " + this.createdTime, logPrefix + "The mLocalServerListeningSocket should never ever be null!!");
        }

    }

    /**
     * Tries port 10108 first, then port 10101 - loopCounter. loopCounter 1 gives 10100 and
     * loopCounter 100 gives 10001, so there are 101 attempts in all with no pause between them. On
     * success it reports the port through setCurrentZone and returns true. After the last failure
     * it sets serverSocket to null and returns false. success only ends the loop; localSuccess is
     * the result.
     */
    private boolean createLocalServerSocket() {
        boolean localSuccess = false;
        boolean success = false;
        int loopCounter = 0;
        while (!success) {
            try {
                if (loopCounter == 0) {
                    // Make the announce listener socket, where the speak sends a response to!
                    Logger.verbose(logTag + " " + this.createdTime, logPrefix + "createTheLocalServerSocket() (creating a *LOCAL* (I am the server) TCP server socket on port 10108)");
                    this.listenPort = 10108;
                } else {
                    // If we couldn't create a listening socket on the main port, fall back to ports counting down from 10100
                    this.listenPort = 10101 - loopCounter;
                    Logger.warning(logTag + " " + this.createdTime, logPrefix + "ANNOUNCE_RESPONSE_LISTENER_PORT 10108 failed! Trying port: " + this.listenPort);
                }
                Logger.info(logTag + " " + this.createdTime, logPrefix + "Using " + this.listenPort + " for ServerSocket port!!");
                // Create the local server "listener" socket to wait for responses from the network in response to the announce!
                this.serverSocket = new ServerSocket(this.listenPort);
                this.serverSocket.setReuseAddress(true);
                this.controllerSdk.setCurrentZone(this.listenPort);
                localSuccess = true;
                success = true;
            } catch (final IOException ioE_1) {
                Logger.error(logTag + " " + this.createdTime, logPrefix + "run()-new ServerSocket() failed - not sure why but, going to close the socket to try to allow it to be created.. Error = " + ioE_1.getMessage());
                try {
                    // The socket is non-null here if it was created but a later call in the try
                    // threw. It is closed before the next port is tried.
                    if (this.serverSocket != null) {
                        // If the problem here was that the socket we're trying to create already exists, then to prevent it we need to kill it
                        if (!this.serverSocket.isClosed()) {
                            this.serverSocket.close();
                        }
                    }
                } catch (final IOException e) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "couldn't close the socket (2). Error =" + e);
                }
            }
            loopCounter++;
            // Stops after the attempt with loopCounter 100, which is port 10001.
            if (!localSuccess && loopCounter > 100) {
                success = true;
                localSuccess = false;
                this.serverSocket = null;
            }
        }
        return localSuccess;
    }

    /**
     * The field is cleared even if close fails, so the next connection gets a fresh reader.
     */
    private void closeReader() {
        if (this.clientReader != null) {
            try {
                this.clientReader.close();
            } catch (final IOException e) {
                Logger.error(logTag + " " + this.createdTime, logPrefix + "error closing the mBufferedReaderFromClient... error = " + e);
            }
            this.clientReader = null;
        }

    }

    /**
     * Clears the field even if close fails, which is what lets acceptClient accept the next
     * connection.
     */
    private void closeClientSocket() {
        if (this.clientSocket != null) {
            if (!this.clientSocket.isClosed()) {
                try {
                    this.clientSocket.close();
                } catch (final IOException e) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "error closing the mCommunicationsSocket... error = " + e);
                }
            }
            this.clientSocket = null;
        }
    }

    /**
     * Closes the socket but leaves the field set. processConnection therefore does not create a
     * new server socket afterwards.
     */
    private void closeServerSocket() {
        if (this.serverSocket != null) {
            if (!this.serverSocket.isClosed()) {
                try {
                    Logger.info(logTag + " " + this.createdTime, logPrefix + "about to close the localserverlistening socket!");
                    this.serverSocket.close();
                    Logger.info(logTag + " " + this.createdTime, logPrefix + "localserverlistening socket was successfully closed! (i.e. mLocalServerListeningSocket.close() returned)");
                } catch (final IOException e) {
                    Logger.error(logTag + " " + this.createdTime, logPrefix + "error closing the mLocalServerListeningSocket... error = " + e);
                }
            }
        }
    }

    /**
     * Called from another thread. Closing the client and server sockets first makes a blocked
     * accept or readLine in run return. Setting killThread last ends the loop at its next check,
     * and run's own cleanup then closes the reader.
     */
    void terminate() {
        // Make sure that we are to no longer be visible!
        this.controllerSdk.setVisible(false);

        Logger.verbose(logTag + " " + this.createdTime, logPrefix + "terminate() - call 'closeTheSocket'...");
        this.closeClientSocket();
        Logger.verbose(logTag + " " + this.createdTime, logPrefix + "terminate() - call 'closeTheServerSocket'...");
        this.closeServerSocket();

        // This will stop the while( mKillTheThread ) loop and thus, the thread.
        Logger.verbose(logTag + " " + this.createdTime, logPrefix + "terminate() - about to kill the thread by setting mKillTheThread = true");
        this.killThread = true;
    }
}
