/*
 * Implements a family of filters in one Predicate, the check being selected by kind. Kinds 0 to 3
 * test a RawPacket's offset, kinds 4, 7 to 13 and 15 to 19 test an extension's type, and the rest
 * test a list, a string or a signature scheme. A null input throws for the kinds that dereference
 * it, while for the extension kinds instanceof yields false, so kinds 10 and 13 return true.
 */
package quic.core;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.security.auth.x500.X500Principal;

import tech.kwik.agent15.TlsConstants.SignatureScheme;
import tech.kwik.agent15.extension.ApplicationLayerProtocolNegotiationExtension;
import tech.kwik.agent15.extension.EarlyDataExtension;
import tech.kwik.agent15.extension.Extension;
import tech.kwik.agent15.extension.KeyShareExtension;
import tech.kwik.agent15.extension.PreSharedKeyExtension;
import tech.kwik.agent15.extension.ServerNameExtension;
import tech.kwik.agent15.extension.SignatureAlgorithmsExtension;
import tech.kwik.agent15.extension.SupportedVersionsExtension;
import tech.kwik.agent15.extension.UnknownExtension;
import tls.ClientEngine;
import tls.ServerEngine;
import tls.TlsEngine;
import util.NameFilter;

public final class ValidationPredicate implements Predicate {
	public final int kind;

	public ValidationPredicate(int kind) {
		this.kind = kind;
	}

	@Override
	public boolean test(Object obj) {
		switch (kind) {

		case 0:
			// Kind 0 rejects offsets 1 and 4 and accepts every other, e.g. offset 2 gives true.
			switch (((RawPacket) obj).offset) {
			case 1:
			case 4:
				return false;
			default:
				return true;
			}
		case 1: {
			// Kind 1 expects a Map.Entry whose value is a RawPacket and keeps the entry unless
			// that offset is 4; kind 2 applies the same rule to a bare packet.
			boolean same = ((RawPacket) ((Map.Entry) obj).getValue()).offset == 4;
			return !same;
		}

		case 2:
			return ((RawPacket) obj).offset != 4;

		case 3: {
			RawPacket rawPacket = (RawPacket) obj;
			int limit = PacketLog.limit;
			// Kind 3 accepts only offset 1, one of the two offsets kind 0 rejects.
			return rawPacket.offset == 1;
		}

		case 4: {
			Extension extension = (Extension) obj;
			
			SecureRandom secureRandom = TlsEngine.random;
			return extension instanceof KeyShareExtension;
		}
		case 5: {
			List<Integer> values = (List<Integer>) obj;
			// An empty list throws IndexOutOfBoundsException; otherwise the first element must
			// equal Integer 2.
			return values.get(0).equals(2);
		}
		case 6: {
			String str = (String) obj;
			// The prefix test is case-sensitive, so "cn=x" gives false.
			return str.startsWith("CN=");
		}
		case 7: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			return extension instanceof PreSharedKeyExtension;
		}
		case 8: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			// Kind 8 accepts key-share and supported-versions extensions; kind 10 accepts exactly
			// what kinds 7 and 8 both reject.
			return (extension instanceof KeyShareExtension) || (extension instanceof SupportedVersionsExtension);
		}
		case 9: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			return extension instanceof PreSharedKeyExtension;
		}
		case 10: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			return !(extension instanceof PreSharedKeyExtension) && !(extension instanceof KeyShareExtension) && !(extension instanceof SupportedVersionsExtension);
		}
		case 11: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			return extension instanceof SupportedVersionsExtension;
		}
		case 12: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			return extension instanceof SignatureAlgorithmsExtension;
		}
		case 13: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			// kind 13 keeps every extension except UnknownExtension.
			return !(extension instanceof UnknownExtension);
		}
		case 14: {
			SignatureScheme scheme = (SignatureScheme) obj;
			// True marks a scheme the server does not list in supportedSchemes.
			return !ServerEngine.supportedSchemes.contains(scheme);
		}
		case 15: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			return extension instanceof ServerNameExtension;
		}
		case 16: {
			Extension extension = (Extension) obj;
			X500Principal[] authorities = ServerEngine.certificateAuthorities;
			return extension instanceof ApplicationLayerProtocolNegotiationExtension;
		}
		case 17: {
			Extension extension = (Extension) obj;
			SignatureScheme[] schemes = ClientEngine.signatureSchemes;
			return extension instanceof ServerNameExtension;
		}
		case 18: {
			Extension extension = (Extension) obj;
			SignatureScheme[] schemes = ClientEngine.signatureSchemes;
			return extension instanceof EarlyDataExtension;
		}
		case 19: {
			Extension extension = (Extension) obj;
			SignatureScheme[] schemes = ClientEngine.signatureSchemes;
			return extension instanceof SupportedVersionsExtension;
		}
		default: {
			String str = (String) obj;
			int flags = NameFilter.flags;
			// Every kind outside 0 to 19, negatives included, expects a String and accepts it when
			// it holds a dot: "a.b" gives true, "localhost" false.
			return str.contains(".");
		}
		}
	}

}
