/*
 * Checks that NtpTime's clock agrees with the local one, once against the configured server and
 * once against a local server that drops the first reply. NtpTime is driven through static start,
 * join, isFinished and getTime and keeps one sample per loaded class, so the second test loads a
 * separate copy through its own class loader after changing ntp.server. Both tests accept a result
 * within 1000 ms of System.currentTimeMillis.
 */
package com.example.nativecameraunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;
import org.junit.Test;

/** The first test runs against the NTP server that the ntp.server property names (the local chronyd). */
public class NtpTimeTest {
    @Test
    public void timeAgreesWithTheServerAfterJoin() {
        NtpTime.start();
        NtpTime.join();

        assertTrue(NtpTime.isFinished());
        assertEquals(System.currentTimeMillis(), NtpTime.getTime(), 1000);
    }

    /**
     * A server on 127.0.0.2 (port 123, so this runs as root) that loses its first reply. NtpTime
     * samples once per class, so a class loader of its own loads it with ntp.server pointing there.
     */
    @Test(timeout = 30000)
    public void lostReplyIsLeftOutOfTheOffset() throws Exception {
        String server = System.getProperty("ntp.server");
        // Only NtpTime's and commons-net's locations, with a null parent, so the NtpTime already
        // loaded by this test stays out of view.
        URL[] classPath = {NtpTime.class.getProtectionDomain().getCodeSource().getLocation(),
                NTPUDPClient.class.getProtectionDomain().getCodeSource().getLocation()};
        // Bound before NtpTime starts so its requests find a listening port; closing it here ends
        // the answering thread.
        try (DatagramSocket socket = new DatagramSocket(123, InetAddress.getByName("127.0.0.2"));
             URLClassLoader loader = new URLClassLoader(classPath, null)) {
            new Thread(() -> answerAllButTheFirst(socket)).start();
            // Set before loadClass so the new copy uses this server; finally puts the old value
            // back for other tests.
            System.setProperty("ntp.server", "127.0.0.2");
            Class<?> ntpTime = loader.loadClass(NtpTime.class.getName());
            ntpTime.getMethod("start").invoke(null);
            ntpTime.getMethod("join").invoke(null);

            assertEquals(System.currentTimeMillis(), (long) ntpTime.getMethod("getTime").invoke(null), 1000);
        } finally {
            System.setProperty("ntp.server", server);
        }
    }

    /**
     * The first receive takes a request and sends nothing; each later request gets a server-mode
     * reply whose originate timestamp echoes the request's transmit timestamp, sent back to the
     * requester.
     */
    private static void answerAllButTheFirst(DatagramSocket socket) {
        NtpV3Packet request = new NtpV3Impl();
        try {
            socket.receive(request.getDatagramPacket());
            while (true) {
                socket.receive(request.getDatagramPacket());
                NtpV3Packet reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setOriginateTimeStamp(request.getTransmitTimeStamp());
                reply.setReceiveTimeStamp(TimeStamp.getCurrentTime());
                DatagramPacket packet = reply.getDatagramPacket();
                packet.setSocketAddress(request.getDatagramPacket().getSocketAddress());
                socket.send(packet);
            }
        } catch (IOException e) {
            // the test closed the socket
        }
    }
}
