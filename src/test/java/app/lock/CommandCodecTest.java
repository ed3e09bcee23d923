/*
 * Feeds one SLIP frame to the decoder in three chunks, with both escape pairs split across chunk
 * boundaries, and checks the joined text.
 */
package app.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CommandCodecTest {

    @Test
    public void slipFrameIsJoinedAcrossChunksWithEscapesSplitBetweenThem() {
        CommandCodec.resetFreshDecode();
        assertFalse(CommandCodec.slipDecodeChunk(new byte[]{(byte) 0xC0, '0', ',', (byte) 0xDB, (byte) 0xDC, 'A', (byte) 0xDB}));
        assertFalse(CommandCodec.slipDecodeChunk(new byte[]{(byte) 0xDD, 'B', (byte) 0xDB}));
        // Only the chunk holding the closing 0xC0 returns true; 0xDB 0xDC decodes to 0xC0 and 0xDB
        // 0xDD to 0xDB, each appearing as one char in the result.
        assertTrue(CommandCodec.slipDecodeChunk(new byte[]{(byte) 0xDC, 'C', (byte) 0xC0}));
        assertEquals("0,\u00C0A\u00DBB\u00C0C", CommandCodec.decodeCommand(null, true));
    }
}
