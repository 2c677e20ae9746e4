/*
 * Encodes TransportParameters for each endpoint role from one set of values, then parses the
 * result back into an ordered map from parameter id to value bytes to check which parameters each
 * role writes. values() fills both client-side and server-only fields, so the client test shows
 * the encoder dropping the server-only ones on its own. Ids follow the QUIC transport parameter
 * registry: for example 0x00, 0x02 and 0x10 are the server-only original destination id, reset
 * token and retry source id.
 */
package quic.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class TransportParametersTest {

    private static TransportParameterValues values() {
        TransportParameterValues values = new TransportParameterValues();
        values.originalDestinationConnectionId = new byte[]{1, 2};
        values.statelessResetToken = new byte[16];
        values.retrySourceConnectionId = new byte[]{3};
        values.maxIdleTimeout = 30000;
        values.initialMaxData = 1 << 20;
        values.initialMaxStreamsBidi = 100;
        values.initialSourceConnectionId = new byte[]{9, 9};
        return values;
    }

    // id -> value bytes, after checking the extension type and its length
    private static Map<Long, byte[]> parse(byte[] encoded) {
        ByteBuffer in = ByteBuffer.wrap(encoded);
        // The encoding starts with the extension type 0x39 and a two-byte length that covers
        // everything after these four bytes.
        assertEquals(0x39, in.getShort());
        assertEquals(encoded.length - 4, in.getShort());
        Map<Long, byte[]> parameters = new LinkedHashMap<>();
        // Each parameter is a varint id, a varint length and that many value bytes. The
        // LinkedHashMap keeps them in written order.
        while (in.remaining() > 0) {
            long id = VarInt.read(in);
            byte[] value = new byte[(int) VarInt.read(in)];
            in.get(value);
            parameters.put(id, value);
        }
        return parameters;
    }

    private static long varint(byte[] value) {
        return VarInt.read(ByteBuffer.wrap(value));
    }

    @Test
    public void clientLeavesOutTheServerOnlyParameters() {
        Map<Long, byte[]> parameters = parse(new TransportParameters(QuicVersion.PRIMARY, values(), EndpointRole.Client).encode());
        assertFalse(parameters.containsKey(0x00L));
        assertFalse(parameters.containsKey(0x02L));
        assertFalse(parameters.containsKey(0x10L));
        assertEquals(30000, varint(parameters.get(0x01L)));
        assertEquals(1 << 20, varint(parameters.get(0x04L)));
        assertEquals(100, varint(parameters.get(0x08L)));
        // 0x0e is not set in values(), yet the encoder writes 2 for it.
        assertEquals(2, varint(parameters.get(0x0eL)));
        assertArrayEquals(new byte[]{9, 9}, parameters.get(0x0fL));
        // No version information is written when none is set.
        assertFalse(parameters.containsKey(0x11L));
    }

    @Test
    public void serverAddsItsOwnParametersAndVersionInformation() {
        TransportParameterValues values = values();
        values.versionInformation = new ProtectionKeySet(QuicVersion.PRIMARY, new QuicVersion[]{new QuicVersion(QuicVersion.VERSION_2)});
        Map<Long, byte[]> parameters = parse(new TransportParameters(QuicVersion.PRIMARY, values, EndpointRole.Server).encode());
        assertArrayEquals(new byte[]{1, 2}, parameters.get(0x00L));
        assertEquals(16, parameters.get(0x02L).length);
        assertArrayEquals(new byte[]{3}, parameters.get(0x10L));
        // Version information is the chosen version, 00000001 for PRIMARY, followed by the listed
        // available version, here VERSION_2. The 8 bytes show that the chosen version is not
        // repeated in the list.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x6b, 0x33, 0x43, (byte) 0xcf}, parameters.get(0x11L));
    }

    @Test
    public void optionalServerParametersAreLeftOutWhenUnset() {
        TransportParameterValues values = values();
        // With the token and retry id null, the server writes neither, but the original
        // destination id is still present.
        values.statelessResetToken = null;
        values.retrySourceConnectionId = null;
        Map<Long, byte[]> parameters = parse(new TransportParameters(QuicVersion.PRIMARY, values, EndpointRole.Server).encode());
        assertTrue(parameters.containsKey(0x00L));
        assertFalse(parameters.containsKey(0x02L));
        assertFalse(parameters.containsKey(0x10L));
    }
}
