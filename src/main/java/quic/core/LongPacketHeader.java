/*
 * Holds the fields of a long packet header as an immutable value. values() lists them in one fixed
 * order, and equals, hashCode and toString all read that array, so the three stay consistent.
 */
package quic.core;

import java.util.Arrays;

/**
 * Long packet header fields. packetType is a PacketNumberSpace and version is a QuicVersion, as
 * declared.
 */
public final class LongPacketHeader extends ValueObject {
   public final PacketNumberSpace packetType;
   public final QuicVersion version;
   public final byte flags;
   public final byte[] destinationConnectionId;
   public final byte[] sourceConnectionId;
   public final byte[] token;


   public LongPacketHeader(PacketNumberSpace packetType, QuicVersion version, byte flags,
		   byte[] destinationConnectionId, byte[] sourceConnectionId, byte[] token) {
      this.packetType = packetType;
      this.version = version;
      this.flags = flags;
      this.destinationConnectionId = destinationConnectionId;
      this.sourceConnectionId = sourceConnectionId;
      this.token = token;
   }

   @Override
   public boolean equals(final Object other) {
	   if(other != null){
		   Class<?> cls = other.getClass();
		   if(LongPacketHeader.class == cls) {
			   // Arrays.equals calls equals on each element, so the two connection ids and the
			   // token match only when they are the same array objects; equal contents in distinct
			   // arrays are not enough.
			   return Arrays.equals(values(), ((LongPacketHeader)other).values());
		   }
	   }
	   return false;

   }

   @Override
   public int hashCode() {
	      // The class hash is added after multiplying the field hash by 31, so equal headers
	      // always give equal hashes.
	      return 31 * Arrays.hashCode(values()) + LongPacketHeader.class.hashCode();   }

   @Override
   public String toString() {
       final String[] names;
       if ("f;g;h;i;j;k".length() == 0) {
           names = new String[0];
       } else {
           names = "f;g;h;i;j;k".split(";");
       }
       final StringBuilder sb = new StringBuilder();
       appendName(LongPacketHeader.class, sb, "[");
       for (int i = 0; i < names.length; ++i) {
           sb.append(names[i]);
           sb.append("=");
           sb.append(values()[i]);
           if (i != names.length - 1) {
               sb.append(", ");
           }
       }
       sb.append("]");
       return sb.toString();   
    }

   /**
    * The order here must match the six labels in toString, so adding a field means extending both.
    * flags is boxed so it compares by value.
    */
   private Object[] values() {
	   Object[] o1 = new Object[]{this.packetType, this.version, Byte.valueOf(this.flags), this.destinationConnectionId, this.sourceConnectionId, this.token};
      return o1;
   }
}
