/*
 * Represents a frame announcing a connection id with its sequence number, retire-prior-to value
 * and reset token, as an immutable value of FrameType.NewConnectionIdFrame. values() fixes the
 * field order used by equals, hashCode and toString.
 */
package quic.core;

import java.util.Arrays;

public final class NewConnectionIdFrame extends ValueObject implements Frame {
   public final int sequenceNumber;
   public final int retirePriorTo;
   public final byte[] connectionId;
   public final byte[] statelessResetToken;


   public NewConnectionIdFrame(int sequenceNumber, int retirePriorTo, byte[] connectionId, byte[] statelessResetToken) {
      this.sequenceNumber = sequenceNumber;
      this.retirePriorTo = retirePriorTo;
      this.connectionId = connectionId;
      this.statelessResetToken = statelessResetToken;
   }

   @Override
   public FrameType frameType() {
      return FrameType.NewConnectionIdFrame;
   }

   @Override
   public boolean equals(final Object other) {
	   if(other != null){
		   Class<?> cls = other.getClass();
		   if(NewConnectionIdFrame.class == cls){
			   // The two int fields compare by value, but connectionId and statelessResetToken
			   // compare by array identity, since Arrays.equals on Object[] uses each element's
			   // equals.
			   return Arrays.equals(values(), ((NewConnectionIdFrame)other).values());
		   }
	   }
	   return false;
	   
   }

   @Override
   public int hashCode() {
      return 31 * Arrays.hashCode(values()) + NewConnectionIdFrame.class.hashCode();
   }

   @Override
   public String toString() {
       final String[] names;
       if ("f;g;h;i".length() == 0) {
           names = new String[0];
       } else {
           names = "f;g;h;i".split(";");
       }
       final StringBuilder sb = new StringBuilder();
       appendName(NewConnectionIdFrame.class, sb, "[");
       for (int i = 0; i < names.length; ++i) {
           sb.append(names[i]);
           sb.append("=");
           // values() is rebuilt on each pass, and the byte arrays print in the default Object
           // form of an array, not as their contents.
           sb.append(values()[i]);
           if (i != names.length - 1) {
               sb.append(", ");
           }
       }
       sb.append("]");
       return sb.toString();   
    }

   private Object[] values() {
	   Integer i1 = Integer.valueOf(this.sequenceNumber);
	   Integer i2 = Integer.valueOf(this.retirePriorTo);
      return new Object[]{i1, i2, this.connectionId, this.statelessResetToken};
   }
}
