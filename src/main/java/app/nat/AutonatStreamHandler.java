/*
 * A stream callback that sends one prepared AutoNAT message and turns the peer's reply into a
 * CompletableFuture result. onProtocol sends the message once the autonat protocol is confirmed,
 * and onMessage completes the future with the parsed reply. onError and onClose fail the future. A
 * future completes only once, so whichever of these events comes first decides the outcome.
 */
package app.nat;

import autonat.pb.Autonat;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import o5.MultistreamCodec;

import quic.core.Connection;
import quic.core.QuicStream;
import quic.core.ValueObject;

public final class AutonatStreamHandler extends ValueObject implements Connection {
    public final CompletableFuture<Autonat.Message> future;
    public final MessageLite message;

    public AutonatStreamHandler(CompletableFuture<Autonat.Message> future, Autonat.Message message) {
        this.future = future;
        this.message = message;
    }

    @Override
    public void onClose(QuicStream stream) {
        // Only a still-pending future is failed, so closing the stream after a reply has arrived
        // keeps that reply.
        if (!future.isDone()) {
            future.completeExceptionally(new Throwable("stream terminated"));
        }
    }

    @Override
    public void onMessage(QuicStream stream, byte[] block) throws InvalidProtocolBufferException {
        // A block that does not parse throws here and leaves the future pending until a close or
        // an error.
        future.complete(Autonat.Message.parseFrom(block));
    }

    @Override
    public void onError(Throwable throwable) {
        future.completeExceptionally(throwable);
    }

    @Override
    public void onProtocol(QuicStream stream, String protocol) throws Exception {
        List<String> protocols = Arrays.asList(
                "/multistream/1.0.0",
                "/libp2p/autonat/1.0.0");
        // Any token other than the two listed aborts with an exception; the multistream token is
        // accepted but sends nothing.
        if (!protocols.contains(protocol)) {
            throw new Exception("Token " + protocol + " not supported");
        }

        if (protocol.equals("/libp2p/autonat/1.0.0")) {
            byte[] block = MultistreamCodec.encode(message);
            stream.write(block);
            stream.openStream();
        }

    }

    @Override
    public boolean equals(Object o) {
        if (o != null && AutonatStreamHandler.class == o.getClass()) {
            AutonatStreamHandler other = (AutonatStreamHandler) o;
            // Equal only to an object of exactly this class holding an equal future and an equal
            // message, compared element by element.
            return Arrays.equals(new Object[]{future, message}, new Object[]{other.future, other.message});
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = Arrays.hashCode(new Object[]{future, message}) * 31;
        return AutonatStreamHandler.class.hashCode() + hash;
    }

    @Override
    public String toString() {
        Object[] values = {future, message};
        String[] names;
        // The two values print as f=<future> and g=<message>, in that order, separated by a comma.
        if ("f;g".length() == 0) {
            names = new String[0];
        } else {
            names = "f;g".split(";");
        }
        StringBuilder builder = new StringBuilder();
        ValueObject.appendName(AutonatStreamHandler.class, builder, "[");
        for (int i = 0; i < names.length; i++) {
            builder.append(names[i]);
            builder.append("=");
            builder.append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }
        return builder.append("]").toString();
    }
}
