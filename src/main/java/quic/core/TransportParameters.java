/*
 * Serializes a set of transport parameters into a TLS extension. encode writes a two-byte
 * extension type chosen by version and a length placeholder, then each parameter as id, length and
 * value through the two put helpers, and finally patches the length once the body size is known.
 * Server-only parameters are written only when perspective is Server. equals, hashCode and
 * toString use version, parameters and perspective in that order.
 */
package quic.core;

import java.nio.ByteBuffer;
import java.util.Arrays;

import tls.Extension;

public final class TransportParameters extends ValueObject implements Extension {
   public final QuicVersion version;
   public final TransportParameterValues parameters;
   public final EndpointRole perspective;

   public TransportParameters(QuicVersion version, TransportParameterValues parameters, EndpointRole perspective) {
      this.version = version;
      this.parameters = parameters;
      this.perspective = perspective;
   }

   /**
    * On return the position sits just after the value; the buffer needs room for the trial write
    * as well as the final one.
    */
   public static void putVarIntParameter(ByteBuffer buffer, int id, long parameter) {
      VarInt.writeInt(wireId(id), buffer);
      // Encode the value once to learn its length, then write length and value over it.
      buffer.mark();
      int size = VarInt.writeLong(parameter, buffer);
      buffer.reset();
      VarInt.writeInt(size, buffer);
      VarInt.writeLong(parameter, buffer);
   }

   /**
    * The length prefix is the array length in bytes; a null array throws NullPointerException, so
    * optional values are checked before the call.
    */
   public static void putBytesParameter(ByteBuffer buffer, int id, byte[] data) {
      VarInt.writeInt(wireId(id), buffer);
      VarInt.writeInt(data.length, buffer);
      buffer.put(data);
   }

   /**
    * For the two listed version values the id 57 is the match; for any other version it is 65445.
    * E.g. version value 1 with id 57 gives true.
    */
   public static boolean isGreaseParameter(int id, QuicVersion version) {
      boolean known;
      if(version.value != 1 && version.value != 1889161412) {
         known = false;
      } else {
         known = true;
      }
      return known?id == 57:id == 65445;
   }

   @Override
   public final byte[] encode() {
      // The fixed 1024-byte buffer must hold every parameter; a longer encoding throws
      // BufferOverflowException.
      ByteBuffer buffer = ByteBuffer.allocate(1024);
      // Versions that are neither PRIMARY nor secondary get extension type 65445, the rest 57; the
      // cast keeps the low 16 bits, and putShort writes them big-endian.
      boolean grease = !this.version.equals(QuicVersion.PRIMARY) && !this.version.isSecondary();
      short extensionType = (short)(grease ? 65445:57);
      buffer.putShort(extensionType);
      // Placeholder for the two-byte body length, patched at the end.
      buffer.putShort((short)0);
      boolean emitServerParameters = this.perspective == EndpointRole.Server;
      TransportParameterValues values = this.parameters;
      if(emitServerParameters) {
         byte[] data = values.originalDestinationConnectionId;
         // The server writes parameter 1 unconditionally, so originalDestinationConnectionId must
         // be non-null there.
         putBytesParameter(buffer, 1, data);
      }

      // Parameters go out in the order written here: ids 1 to 12, then 19, 15, 16, 17 and 18, with
      // 1, 3 and 17 limited to the server and 3, 17 and 18 skipped when their value is null.
      long data1 = values.maxIdleTimeout;
      putVarIntParameter(buffer, 2, data1);
      if(emitServerParameters) {
         byte[] resetToken = values.statelessResetToken;
         if(resetToken != null) {
            putBytesParameter(buffer, 3, resetToken);
         }
      }

      long maxUdpPayloadSize = values.maxUdpPayloadSize;
      putVarIntParameter(buffer, 4, maxUdpPayloadSize);
      long maxData = values.initialMaxData;
      putVarIntParameter(buffer, 5, maxData);
      long bidiLocal = values.initialMaxStreamDataBidiLocal;
      putVarIntParameter(buffer, 6, bidiLocal);
      long bidiRemote = values.initialMaxStreamDataBidiRemote;
      putVarIntParameter(buffer, 7, bidiRemote);
      long uniData = values.initialMaxStreamDataUni;
      long bidiStreams = values.initialMaxStreamsBidi;
      putVarIntParameter(buffer, 8, uniData);
      putVarIntParameter(buffer, 9, bidiStreams);
      long parameterId = values.initialMaxStreamsUni;
      putVarIntParameter(buffer, 10, parameterId);
      long parameter = values.ackDelayExponent;
      putVarIntParameter(buffer, 11, parameter);
      long maxAckDelay = values.maxAckDelay;
      putVarIntParameter(buffer, 12, maxAckDelay);
      long additionalLimit = values.additionalLimit;
      putVarIntParameter(buffer, 19, additionalLimit);
      long connectionIdLimit = values.activeConnectionIdLimit;
      putVarIntParameter(buffer, 15, connectionIdLimit);
      putBytesParameter(buffer, 16, values.initialSourceConnectionId);
      if(emitServerParameters) {
         byte[] retryId = values.retrySourceConnectionId;
         if(retryId != null) {
            putBytesParameter(buffer, 17, retryId);
         }
      }

      ProtectionKeySet versionInformation = values.versionInformation;
      if(versionInformation != null) {
         QuicVersion[] alternatives = versionInformation.alternates();
         // Room for four bytes per version, the primary plus each alternate: e.g. two alternates
         // give 12 bytes.
         int capacity = alternatives.length * 4 + 4;
         ByteBuffer buffer1 = ByteBuffer.allocate(capacity);
         byte[] id = versionInformation.primary().toBytes();
         buffer1.put(id);
         QuicVersion entry = null;
         int length = alternatives.length;

         for (int start = 0; start < length; ++start) {
            entry = alternatives[start];
            byte[] possibleParameterId = entry.toBytes();
            buffer1.put(possibleParameterId);
         }

         // array() returns the whole backing array, so the parameter length equals the capacity.
         putBytesParameter(buffer, 18, buffer1.array());
      }

      // The body length excludes the four header bytes: e.g. position 104 gives 104 - 2 - 2 = 100,
      // stored at offset 2 over the placeholder.
      int position = buffer.position();
      buffer.limit(position);
      int size = position - 2;
      int contentLength = size - 2;
      // The absolute put leaves the position unchanged, so flip then exposes exactly position
      // bytes for the copy.
      buffer.putShort(2, (short)contentLength);
      byte[] bs = new byte[position];
      buffer.flip();
      buffer.get(bs);
      return bs;
   }

   @Override
   public boolean equals(final Object other) {
	   if(other != null){
		   final Class<?> cls = other.getClass();
		   if(TransportParameters.class == cls){
			   TransportParameters that = (TransportParameters)other;

			   // Comparison delegates to the equals of version, parameters and perspective in
			   // order; null fields are allowed and match only null.
			   Object[] one = new Object[]{this.version, this.parameters, this.perspective};
			   Object[] two = new Object[]{that.version, that.parameters, that.perspective};
			   return Arrays.equals(one, two);
		   }
	   }
	   
	   return false;
   }

   @Override
   public int hashCode() {
      return 31 * Arrays.hashCode(new Object[] { this.version, this.parameters, this.perspective }) + TransportParameters.class.hashCode();
   }

   @Override
   public String toString() {
       final String[] names;
       if ("f;g;h".length() == 0) {
           names = new String[0];
       } else {
           names = "f;g;h".split(";");
       }
       final StringBuilder sb = new StringBuilder();
       appendName(TransportParameters.class, sb, "[");
       for (int i = 0; i < names.length; ++i) {
           sb.append(names[i]);
           sb.append("=");
           sb.append(new Object[] { this.version, this.parameters, this.perspective }[i]);
           if (i != names.length - 1) {
               sb.append(", ");
           }
       }
       sb.append("]");
       return sb.toString();   
    }
}
