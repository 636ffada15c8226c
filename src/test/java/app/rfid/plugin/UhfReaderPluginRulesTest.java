/*
 * Calls three of the plugin's helpers directly, with no reader bound. The cases pin down the flag
 * bits produced for each bank and condition pair, how hex text becomes bytes, and how a byte range
 * becomes upper-case hex.
 */
package app.rfid.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UhfReaderPluginRulesTest {

    private final UhfReaderPlugin plugin = new UhfReaderPlugin();

    @Test
    public void computeMaskFlagsSetsTheBankBitsOfEachCondition() {
        assertEquals(1 << 19, plugin.computeMaskFlags((byte) 0, (byte) 0));
        assertEquals((1 << 17) | (1 << 6), plugin.computeMaskFlags((byte) 1, (byte) 1));
        assertEquals((1 << 11) | (1 << 1), plugin.computeMaskFlags((byte) 4, (byte) 2));
        // 0xC030 sets bits 15, 14, 5 and 4, so bank 2 with condition 3 turns on four flag bits.
        assertEquals(0xC030, plugin.computeMaskFlags((byte) 2, (byte) 3));
        // A bank of 5 or a condition of 4 sets no bit at all, so the result is 0.
        assertEquals(0, plugin.computeMaskFlags((byte) 5, (byte) 3));
        assertEquals(0, plugin.computeMaskFlags((byte) 0, (byte) 4));
    }

    @Test
    public void hexToBytesReadsLowerCaseDropsAnOddDigitAndGivesNullForEmpty() {
        assertArrayEquals(new byte[] {0x0A, (byte) 0xFF}, UhfReaderPlugin.hexToBytes("0aff"));
        assertArrayEquals(new byte[] {0x0A}, UhfReaderPlugin.hexToBytes("0a1"));
        assertNull(UhfReaderPlugin.hexToBytes(""));
        assertNull(UhfReaderPlugin.hexToBytes(null));
    }

    @Test
    public void bytesToHexPadsUpperCaseAndClampsTheLength() {
        byte[] bytes = {0x0A, (byte) 0xFF, 0x01};
        assertEquals("0AFF01", plugin.bytesToHex(bytes, 0, 3));
        // Starting at index 1, only two bytes remain, so the asked length of 19 is cut down to
        // those two: "FF01".
        assertEquals("FF01", plugin.bytesToHex(bytes, 1, 19));
    }
}
