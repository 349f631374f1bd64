/*
 * Estimates network time in milliseconds by averaging, on a background thread, the difference
 * between an NTP server's receive timestamp and the local monotonic clock, then adding that offset
 * to the monotonic clock on each read. start() launches the measurement, and isFinished() or
 * join() tell callers when getTime() and getInitialTime() include the offset rather than 0. All
 * state is static and shared.
 */
package com.example.nativecameraunityplugin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.Duration;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

public class NtpTime {
    private static NTPUDPClient timeClient = new NTPUDPClient();
    private static InetAddress inetAddress;
    /**
     * Offset in milliseconds: network epoch time minus System.nanoTime() in milliseconds, or 0
     * until measured.
     */
    private static long time;

    /**
     * Never reset to null, so start() runs the measurement at most once.
     */
    private static Thread th;
    public static final String TIME_SERVER = System.getProperty("ntp.server", "time.windows.com");

    public static void start() {
        if (th != null) {
            return;
        }
        th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    timeClient = new NTPUDPClient();
                    // A lost reply ends the query after this long, instead of blocking forever.
                    timeClient.setDefaultTimeout(Duration.ofSeconds(1));
                    inetAddress = InetAddress.getByName(TIME_SERVER);
                    // Average the offset between network time and the local monotonic clock
                    int count = 200;
                    int samples = 0;
                    BigDecimal sum = new BigDecimal(0);
                    // Each query can wait up to the one-second timeout, so if every reply is lost
                    // the loop takes about 200 seconds.
                    for (int i = 0; i < count; i++) {
                        long curTimeNetwork = getNetworkTime();
                        if (curTimeNetwork == 0)
                            continue;
                        // For example, network 1,700,000,000,000 and local 5,000.25 give a sample
                        // offset of 1,699,999,994,999.75.
                        double curTimeLocal = System.nanoTime() / 1000000.0;
                        sum = sum.add(new BigDecimal(curTimeNetwork).subtract(new BigDecimal(curTimeLocal)));
                        samples++;
                     }
                    // The offset is stored only after all samples. If an exception occurs, or no
                    // query succeeded, it stays 0.
                    time = sum.divide(new BigDecimal(samples), MathContext.DECIMAL64).round(new MathContext(0)).longValue();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs even after a caught exception.
                timeClient.close();
            }
        });
        th.start();
    }

    /**
     * True once the worker has ended, whether or not it succeeded.
     */
    public static boolean isFinished() {
        if (th == null) {
            return false;
        }
        else if (th.getState() == Thread.State.TERMINATED) {
            return true;
        } else {
            return false;
        }
    }

    public static void join() {
        if (th == null) {
            return;
        }
        try {
            th.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static long getInitialTime() {
        return time;
    }

    /**
     * With offset 1,699,999,995,000 and local 6,000 ms, this returns 1,700,000,001,000.
     */
    public static long getTime() {
        long curTime = System.nanoTime() / 1000000;
        return time + curTime;
    }

    public static long getNetworkTime() {
        try {
            TimeInfo info = timeClient.getTime(inetAddress);
            // Uses the server's receive timestamp, converted to Java epoch milliseconds.
            return info.getMessage().getReceiveTimeStamp().getTime();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A failed query yields 0, which start() leaves out of the average.
        return 0;
    }
}
