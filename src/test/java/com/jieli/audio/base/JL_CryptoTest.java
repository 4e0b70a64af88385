package com.jieli.audio.base;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

// Robolectric, like the other tests of libjlaudio: the library can be bound to one class loader only.
@RunWith(RobolectricTestRunner.class)
public class JL_CryptoTest {
    @Test
    public void crc16OfKnownBytesAndCarriedOnAcrossBuffers() {
        byte[] data = "123456789".getBytes(StandardCharsets.US_ASCII);
        // 0x31C3 over the nine digits is the CRC-16/XMODEM check value.
        assertEquals(0x31C3, JL_Crypto.CRC16(data));

        byte[] a = Arrays.copyOfRange(data, 0, 4);
        byte[] b = Arrays.copyOfRange(data, 4, data.length);
        // Passing the CRC of the first part as start value gives the CRC of the whole buffer.
        assertEquals(0x31C3, JL_Crypto.CRC16(b, JL_Crypto.CRC16(a)));
        // the given start value is used as it is, not reset
        assertEquals(0x29B1, JL_Crypto.CRC16(data, 0xFFFF));
    }
}
