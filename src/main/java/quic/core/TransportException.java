/*
 * A checked exception carrying an ErrorCode beside its message; toString prints the code's string,
 * a space, then the message.
 */
package quic.core;

public final class TransportException extends Exception {
    public final ErrorCode errorCode;

    public TransportException(final ErrorCode errorCode, final String s) {
        super(s);
        this.errorCode = errorCode;
        if (errorCode != ErrorCode.NO_ERROR) {
            this.toString();
        }
    }

    @Override
    public final String toString() {
        return this.errorCode.toString() + " " + this.getMessage();
    }
}
