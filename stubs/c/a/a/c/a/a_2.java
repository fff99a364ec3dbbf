/*
 * Stand-in for the shrunk NTP time client of an outside library (obfuscated c.a.a.c.a.a_2, with
 * the reply chain a(host).b().k().b() giving the server's transmit time in epoch milliseconds),
 * handed on to commons-net NTPUDPClient.
 */
package c.a.a.c.a;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

@SuppressWarnings("deprecation")
public class a_2 {
    private final NTPUDPClient client = new NTPUDPClient();

    /** Timeout in milliseconds for the socket opened later. */
    public void a(int timeoutMillis) {
        client.setDefaultTimeout(timeoutMillis);
    }

    public void a() throws SocketException {
        client.open();
    }

    public void b() {
        client.close();
    }

    public boolean c() {
        return client.isOpen();
    }

    /** Asks the NTP server at host for the time. */
    public Reply a(InetAddress host) throws IOException {
        return new Reply(client.getTime(host));
    }

    public static class Reply {
        private final TimeInfo info;

        Reply(TimeInfo info) {
            this.info = info;
        }

        public Packet b() {
            return new Packet(info.getMessage());
        }
    }

    public static class Packet {
        private final NtpV3Packet packet;

        Packet(NtpV3Packet packet) {
            this.packet = packet;
        }

        /** The server's transmit time stamp. */
        public Stamp k() {
            return new Stamp(packet.getTransmitTimeStamp());
        }
    }

    public static class Stamp {
        private final TimeStamp stamp;

        Stamp(TimeStamp stamp) {
            this.stamp = stamp;
        }

        /** Epoch milliseconds. */
        public long b() {
            return stamp.getTime();
        }
    }
}
