/*
 * Checks the bytes EncodedFrame's builders produce by comparing each payload as a lowercase hex
 * string through the hex helper. For the multi-range ACK it also feeds the bytes through
 * DatagramEndpoint.parseFrames to see the ranges come back. It round-trips VarInt values at each
 * size boundary and checks which frame mixes Packet.isAckEliciting treats as needing an
 * acknowledgment. The tests share no state; each builds its frames fresh.
 */
package quic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.HexFormat;

import org.junit.Test;

public class FrameEncodingTest {
    /**
     * HexFormat.of() writes lowercase digits with no separators, so every expected string below is
     * lowercase hex.
     */
    private static String hex(EncodedFrame frame) {
        return HexFormat.of().formatHex(frame.payload);
    }

    /**
     * The delay 2500 exceeds 63 and so takes a two-byte varint: 0x4000 | 0x09c4 gives 49c4.
     * Range(5, 10) yields the first range 10 - 5 = 5.
     */
    @Test
    public void ackFrameWithOneRange() {
        // largest 10, delay 20 ms = 2500 in units of 8 microseconds, no further range, first range 5
        assertEquals("020a49c40005", hex(EncodedFrame.buildAckFrame(new Range[]{new Range(5, 10)}, 20)));
    }

    @Test
    public void ackFrameWithSeveralRangesWritesGapsAndLengths() throws TransportException {
        // Ranges are given in descending order, and each one after the first is written as a gap
        // and a length. After largest 10 and first range 10 - 9 = 1 come gap 9 - 7 - 2 = 0 with
        // length 7 - 5 = 2, then gap 5 - 1 - 2 = 2 with length 0.
        EncodedFrame frame = EncodedFrame.buildAckFrame(new Range[]{new Range(9, 10), new Range(5, 7), new Range(1, 1)}, 0);
        assertEquals("020a000201" + "0002" + "0200", hex(frame));
        // Parsing reverses the gap arithmetic, so the second range again starts at 5 and the third
        // ends at 1.
        AckFrame parsed = (AckFrame) DatagramEndpoint.parseFrames(ByteBuffer.wrap(frame.payload))[0];
        assertEquals(3, parsed.ranges().length);
        assertEquals(5, parsed.ranges()[1].from);
        assertEquals(1, parsed.ranges()[2].to);
    }

    @Test
    public void connectionCloseCarriesCodeAndReason() {
        // Type 1c is followed by the error code (0a here, 00 for NO_ERROR), a zero frame type, the
        // reason length and the reason's bytes. A null or blank reason is written as length 0.
        assertEquals("1c0a0003627965", hex(EncodedFrame.buildConnectionClose(new TransportException(ErrorCode.PROTOCOL_VIOLATION, "bye"))));
        assertEquals("1c000000", hex(EncodedFrame.buildConnectionClose(new TransportException(ErrorCode.NO_ERROR, null))));
        assertEquals("1c000000", hex(EncodedFrame.buildConnectionClose(new TransportException(ErrorCode.NO_ERROR, " \t "))));
    }

    @Test
    public void flowControlAndPaddingFrames() {
        // 1000 and 100 exceed 63 and so take two-byte varints (43e8, 4064). The boolean picks type
        // 12 for bidirectional against 13, and padding is one zero byte per requested byte, none
        // for 0.
        assertEquals("110443e8", hex(EncodedFrame.buildMaxStreamData(4, 1000)));
        assertEquals("124064", hex(EncodedFrame.buildMaxStreams(100, true)));
        assertEquals("1305", hex(EncodedFrame.buildMaxStreams(5, false)));
        assertEquals("000000", hex(EncodedFrame.buildPadding(3)));
        assertEquals(0, EncodedFrame.buildPadding(0).payload.length);
    }

    @Test
    public void varIntsTakeTheirShortestForm() {
        // Each pair straddles a size limit: 63, 16383 and 2^30 - 1 are the largest values of one,
        // two and four bytes, so the next value up needs the following size.
        long[] values = {63, 64, 16383, 16384, (1L << 30) - 1, 1L << 30};
        int[] sizes = {1, 2, 2, 4, 4, 8};
        for (int i = 0; i < values.length; i++) {
            ByteBuffer buffer = ByteBuffer.allocate(8);
            assertEquals(sizes[i], VarInt.writeLong(values[i], buffer));
            // flip turns the written bytes into the readable range, so read decodes what writeLong
            // wrote.
            buffer.flip();
            assertEquals(values[i], VarInt.read(buffer));
        }
    }

    @Test
    public void onlyAckPaddingAndCloseElicitNoAck() {
        // ACK, PADDING and CONNECTION_CLOSE frames together leave a packet not ack-eliciting,
        // while a PING beside the ACK makes it ack-eliciting.
        EncodedFrame ack = EncodedFrame.buildAckFrame(new Range[]{new Range(0, 0)}, 0);
        EncodedFrame close = EncodedFrame.buildConnectionClose(new TransportException(ErrorCode.NO_ERROR, ""));
        Packet quiet = new AppPacket(1, QuicVersion.PRIMARY, new byte[8], new EncodedFrame[]{ack, EncodedFrame.buildPadding(2), close});
        assertFalse(Packet.isAckEliciting(quiet));
        assertTrue(Packet.isAckEliciting(new AppPacket(1, QuicVersion.PRIMARY, new byte[8], new EncodedFrame[]{ack, EncodedFrame.PING})));
    }
}
