package com.example.nativecameraunityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Runs against the NTP server that the ntp.server property names (the local chronyd). */
public class NtpTimeTest {
    @Test
    public void timeAgreesWithTheServerAfterJoin() {
        NtpTime.start();
        NtpTime.join();

        assertTrue(NtpTime.isFinished());
        assertEquals(System.currentTimeMillis(), NtpTime.getTime(), 1000);
    }
}
