package n5;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

import address.AddressRecord;

/**
 * A peer's address as an AutoNAT dial request lists it: id is the binary multiaddr.
 */
public final class Peer {
    public final byte[] id;
    public final AddressRecord address;

    public Peer(byte[] id) {
        this.id = id;
        this.address = new AddressRecord(id);
    }

    /**
     * The peer at addr, as a dial response to host reports it.
     */
    public static Peer create(LocalPeer host, byte[] addr) {
        return new Peer(addr);
    }

    /**
     * The QUIC address of a socket, as a dial request lists this host's own addresses.
     */
    public static Peer at(InetSocketAddress address) {
        return new Peer(AddressRecord.of(address.getAddress(), address.getPort()).data);
    }

    public InetAddress getAddress() throws UnknownHostException {
        return address.getInetAddress();
    }

    public int getPort() {
        return address.getPort();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Peer && Arrays.equals(id, ((Peer) o).id);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(id);
    }

    @Override
    public String toString() {
        return address.toString();
    }
}
