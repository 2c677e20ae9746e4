/*
 * Represents a frame that carries a single token byte array, as an immutable value tagged
 * FrameType.NewTokenFrame.
 */
package quic.core;

import java.util.Arrays;

public final class NewTokenFrame extends ValueObject implements Frame {
   public final byte[] token;

   public NewTokenFrame(byte[] token) {
      this.token = token;
   }

   @Override
   public FrameType frameType() {
      return FrameType.NewTokenFrame;
   }

   @Override
   public boolean equals(final Object other) {
	   if(other != null){
		   final Class<?> cls = other.getClass();
		   if(NewTokenFrame.class == cls){
			   // Wrapping the token in a one-element array makes Arrays.equals call the array's
			   // own equals, which is identity: two frames with equal token bytes in separate
			   // arrays are not equal.
			   return Arrays.equals(new Object[] { this.token }, new Object[] { ((NewTokenFrame)other).token });
		   }
	   }
	   return false;
   }

   @Override
   public int hashCode() {
      // Likewise the hash follows the array's identity hash, matching equals.
      return 31 * Arrays.hashCode(new Object[] { this.token }) + NewTokenFrame.class.hashCode();
   }

   @Override
   public String toString() {
       final String[] names;
       if ("f".length() == 0) {
           names = new String[0];
       } else {
           names = "f".split(";");
       }
       final StringBuilder sb = new StringBuilder();
       appendName(NewTokenFrame.class, sb, "[");
       for (int i = 0; i < names.length; ++i) {
           sb.append(names[i]);
           sb.append("=");
           sb.append(new Object[] { this.token }[i]);
           if (i != names.length - 1) {
               sb.append(", ");
           }
       }
       sb.append("]");
       return sb.toString();   
    }
}
