/*
 * Runs a background loop that announces this controller on the local network with a UDP broadcast.
 * run() first waits one second, polls the singleton's getCurrentZone() until it yields a port
 * other than -1 (or falls back to 10108), and builds the announce message once from that port. It
 * then wakes every pulseInterval and sends the message to the singleton's broadcast address on
 * port 10102, but only while zone 0 is searching or has found unpaired devices and the controller
 * is not visible. terminate() sets a volatile flag that the loop checks once per pass, and the
 * socket is closed only after the loop ends.
 */
package com.solrovia.playfi.sdk.controller;

import com.solrovia.playfi.sdk.controller.PlayFiStates.DiscoveryState;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

import org.apache.commons.codec.binary.Hex;

/**
 * Broadcasts an announce pulse message once every 2 seconds when in SEARCHING_FOR_PLAYFI_DEVICES state.
 */
class AnnouncementBroadcaster implements Runnable {
    /**
     * Both log fields are joined with creationTime in every log call, so lines from different
     * broadcaster instances can be told apart.
     */
    private final String logTag = "sdk.announcementprotocol";
    private final String logPrefix = "AnnouncementBroadcasterThread - ";
    private final int pulseInterval = 2000;
    private final long creationTime = System.currentTimeMillis();

    private PlayFiSingleton playFiManager;
    /**
     * Written by terminate() on another thread and read by run(); volatile makes the change
     * visible to the loop without locking.
     */
    private volatile boolean terminated;
    private SSLSocketJNI sslSocketJni;
    private int listeningPort; // the port used by the listener

    AnnouncementBroadcaster() {
        playFiManager = PlayFiSingleton.getInstance();
        terminated = false;
        sslSocketJni = new SSLSocketJNI();
    }

    void terminate() {
        Logger.verbose(logTag+" "+creationTime, logPrefix+"terminate() - closing the socket");
        terminated = true;
    }

    @Override
    public void run() {
        DatagramSocket broadcasterSocket = null;

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // get the listening port, falling back to the default one after 1000 attempts
        int port = -1, iteration = 0;
        boolean getPort = false;
        // Polls with no delay between tries. The fallback check runs before iteration is
        // incremented, so it triggers when iteration reaches 1001, on the 1002nd failed poll.
        do {
            port = playFiManager.getCurrentZone();
            if (port != -1) {
                getPort = true;
            }

            Logger.debug(logTag+" "+creationTime, logPrefix+"Getting Port: "+port+", got the port? "+getPort+" Iteration: "+iteration);
            if (iteration > 1000 && !getPort) {
                port = 10108;
                Logger.error(logTag+" "+creationTime, logPrefix+"Failed to get the port! Setting to default "+port);
                break;
            }
            iteration++;
        } while (!getPort);
        listeningPort = port;
        Logger.info(logTag+" "+creationTime, logPrefix+"The port used by listener - "+port);

        // create the announcement message before starting the broadcast
        byte[] announceMessageBytes = sslSocketJni.createAnnounceMessage("garbage", "garbage", ""+port);
        if (announceMessageBytes == null) {
            return;
        }
        DatagramPacket datagramPacketOut = null;

        while (!terminated) {
            // The socket is created lazily inside the loop; if the constructor throws,
            // broadcasterSocket stays null and the next pass tries again.
            if (broadcasterSocket == null) {
                try {
                    Logger.warn(logTag+" "+creationTime, logPrefix+"about to open the broadcaster socket!");
                    broadcasterSocket = new DatagramSocket();
                    broadcasterSocket.setBroadcast(true);
                    broadcasterSocket.setReuseAddress(true);
                    broadcasterSocket.bind(new InetSocketAddress(10102));
                } catch (SocketException e) {
                    Logger.error(logTag + " " + creationTime, logPrefix + "SocketException when trying to create the DatagramSocket", e);
                }
            }

            // broadcast only while searching for devices and not visible
            if ((playFiManager.getZoneState(0) == DiscoveryState.SEARCHING_FOR_PLAYFI_DEVICES_STATE ||
                    playFiManager.getZoneState(0) == DiscoveryState.PLAYFI_DEVICES_FOUND_NOT_PAIRED_STATE) &&
                    !playFiManager.isVisible()) {
                try {
                    // The packet is built on the first pulse and rebuilt only when
                    // consumeAddressChange() returns true, so a new broadcast address is picked up
                    // without recreating the socket. Because of short-circuiting,
                    // consumeAddressChange() is not called while the packet is still null.
                    if (datagramPacketOut == null || playFiManager.consumeAddressChange()) {
                        datagramPacketOut = new DatagramPacket(announceMessageBytes, announceMessageBytes.length, playFiManager.getBroadcastAddress(), 10102);
                    }

                    // With no socket the pulse is simply skipped and the loop waits for the next
                    // interval.
                    if (datagramPacketOut != null && broadcasterSocket != null) {
                        Logger.verbose(logTag + " " + creationTime, logPrefix + "sending the broadcast pulse to: " + datagramPacketOut.getAddress() + ":" + datagramPacketOut.getPort() + ". Listening port: " + listeningPort);
                        Logger.verbose(logTag + " " + creationTime, logPrefix + new String(Hex.encodeHex(announceMessageBytes)));
                        broadcasterSocket.send(datagramPacketOut);
                        // Each successful send bumps the shared counter. Once it exceeds 14, which
                        // is the 15th pulse without a reset, zone 0 is forced back to searching
                        // and the network information is replaced with an empty one, and this
                        // repeats on every later pulse while the counter stays above 14.
                        playFiManager.incrementCounter();
                        if (playFiManager.getCounter() > 14) {
                            playFiManager.setZoneState(DiscoveryState.SEARCHING_FOR_PLAYFI_DEVICES_STATE, 0);
                            playFiManager.setNetworkInformation(new NetworkInformation(), false);
                        }
                    }
                } catch (IOException e) {
                    // A failed send resets the counter, so failures never move it toward the
                    // threshold.
                    playFiManager.resetCounter();
                    Logger.error(logTag + " " + creationTime, logPrefix + "IOException when trying to send the packet in the AnnouncementBroadcaster", e);
                }
            }

            try {
                // The sleep runs on every pass, even when nothing is sent, so terminate() takes
                // effect within about one interval. An interrupt is only logged and does not end
                // the loop.
                Thread.sleep(pulseInterval);
            } catch (InterruptedException e) {
                Logger.error(logTag + " " + creationTime, logPrefix + "InterruptedException when trying to Thread.sleep in the AnnouncementBroadcaster", e);
            }
        }

        // The only place the socket is closed, reached once the loop has exited.
        if (broadcasterSocket != null && !broadcasterSocket.isClosed()) {
            Logger.warn(logTag+" "+creationTime, logPrefix + "about to close the Broadcaster socket!");
            broadcasterSocket.close();
            Logger.warn(logTag+" "+creationTime, logPrefix+"Broadcaster socket successfully closed (e.g. socket.close() returned)!");
        }
    }
}
