/*
 * One BiConsumer used as a whenComplete callback, with its behaviour chosen by kind. Kind 0 turns
 * an AutoNAT reply into a Peer, and kind 1 finishes a stream request and stops sending on the
 * stream. Kind 2 records a probe response in a session, and any other kind closes a connection on
 * failure. first and second hold the two captured objects, and the casts in accept fix their
 * expected types, so a caller must pair each kind with matching objects.
 */
package app.nat;

import autonat.pb.Autonat;

import autonat.pb.Autonat.Message.ResponseStatus;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import k5.StreamRequest;

import n5.LocalPeer;
import n5.Peer;

import o5.ProbeResponse;

import u5.ProbeSession;

import quic.core.QuicConnection;
import quic.core.ErrorCode;
import quic.core.QuicStream;

public final class CallbackAdapter implements BiConsumer<Object, Object> {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * The parameter order differs from the other constructor: here the future comes second.
     */
    public CallbackAdapter(Object second, CompletableFuture first, int kind) {
        this.kind = kind;
        this.second = second;
        this.first = first;
    }

    public CallbackAdapter(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public void accept(Object request, Object throwable) {
        switch (kind) {
            case 0:
                // whenComplete passes the result first and the failure second.
                handleCallback0(this, (CompletableFuture) first, (LocalPeer) second, (Autonat.Message) request, (Throwable) throwable);
                break;
            case 1:
                handleCallback1(this, (StreamRequest) first, (QuicStream) second, (QuicStream) request, (Throwable) throwable);
                break;
            case 2:
                handleCallback2(this, (ProbeSession) second, (CompletableFuture) first, (ProbeResponse) request, (Throwable) throwable);
                break;
            default:
                handleCallback3(this, (QuicConnection) second, (CompletableFuture) first, (ProbeResponse) request, (Throwable) throwable);
        }
    }

    private static void handleCallback0(CallbackAdapter adapter, CompletableFuture future,
                                        LocalPeer host, Autonat.Message request, Throwable exception) {
        Throwable throwable = null;
        int index = AutonatProbes.initialValue;
        // A reply without a dial response completes nothing here. For an OK status the returned
        // address bytes are turned into a Peer with the host. A failed conversion, a non-OK status
        // (failing with its status text) or a missing status all fail the future.
        if (exception != null) {
            future.completeExceptionally(exception);
        } else if (request.hasDialResponse()) {
            Autonat.Message.DialResponse dialResponse = request.getDialResponse();

            if (dialResponse.hasStatus()) {
                if (dialResponse.getStatus() == ResponseStatus.OK) {
                    try {
                        Peer remotePeer = Peer.create(host, dialResponse.getAddr().toByteArray());
                        // A null peer throws here and is handled like any failed conversion.
                        Objects.requireNonNull(remotePeer);
                        future.complete(remotePeer);
                        return;
                    } catch (Throwable e) {
                        throwable = e;
                    }
                } else {
                    throwable = new Exception(dialResponse.getStatusText());
                }
            } else {
                throwable = new Exception("invalid status");
            }
            future.completeExceptionally(throwable);
        }
    }

    private static void handleCallback1(CallbackAdapter adapter, StreamRequest prev,
                                        QuicStream stream, QuicStream respStream, Throwable throwable) {
        CompletableFuture<Void> future = prev.future;
        ErrorCode error = ErrorCode.NO_ERROR;
        if (throwable != null) {
            error = ErrorCode.APPLICATION_ERROR;
            future.completeExceptionally(throwable);
        } else {
            future.complete(null);
        }
        // Stop-sending is signalled on the stream in both cases, with NO_ERROR on success and
        // APPLICATION_ERROR on failure.
        stream.onStopSending(error);
    }

    private static void handleCallback2(CallbackAdapter adapter, ProbeSession session,
                                        CompletableFuture future, ProbeResponse resp, Throwable e) {
        if (e != null) {
            int i = ProbeSession.sessionLimit;
            future.completeExceptionally(e);
        } else {
            // The response is recorded before completion, so code waiting on the future already
            // finds it in the session.
            session.responses.add(resp);
            future.complete(resp);
        }
    }

    private static void handleCallback3(CallbackAdapter adapter, QuicConnection conn,
                                        CompletableFuture future, ProbeResponse resp, Throwable e) {
        int i = y5.ProbeDefaults.limit;
        if (e != null) {
            // The connection is closed before the future is failed.
            conn.close();
            future.completeExceptionally(e);
        } else {
            future.complete(resp);
        }
    }
}
