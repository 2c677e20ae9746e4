/*
 * Applies a string to a connection by kind: 0 parses it as an ALPN, appends it to the TLS
 * settings' protocol list and returns it unchanged; any other kind updates protocolName through a
 * ConstantStringOperator and returns the updated value.
 */
package quic.core;

import java.util.function.Function;

import tls.ALPN;

 public final class StringMapper implements Function<String, String> {

		public final int kind;
		public final QuicConnection connection;

		public StringMapper(QuicConnection connection, int kind) {
			this.kind = kind;
			this.connection = connection;
		}

		@Override
		public String apply(String value) {
			switch (kind) {
			case 0:
				ALPN alpn = ALPN.of(value);
				connection.tlsSettings.alpnProtocols.add(alpn);
				return value;
			default:
			case 1:
				String current = value;
				final ConstantStringOperator nextState = new ConstantStringOperator(current);
				return connection.protocolName.updateAndGet(nextState);
			}
		}
 }
