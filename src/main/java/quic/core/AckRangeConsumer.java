/*
 * Dispatches a packet's frames to a list of per-position handlers: the handler at index i receives
 * frame i, and entries equal to Consumers.NO_OP are skipped. Equality, hashing and the string form
 * all derive from the handler list alone.
 */
package quic.core;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public final class AckRangeConsumer extends ValueObject implements Consumer<Packet> {
   public final List handlers;


   public AckRangeConsumer(List handlers) {
      this.handlers = handlers;
   }

   @Override
   public void accept(Packet packet) {
      // The loop runs over the handlers, not the frames, so every non-NO_OP index must be below
      // the frame array's length or the access throws ArrayIndexOutOfBoundsException; frames past
      // the last handler are ignored.
      for(int i = 0; i < this.handlers.size(); ++i) {
         if(this.handlers.get(i) != Consumers.NO_OP) {
            EncodedFrame frame = packet.getFrames()[i];
            ((Consumer)this.handlers.get(i)).accept(frame);

         }
      }

   }

   @Override
   public boolean equals(final Object other) {
	   // Only an object of exactly this class can be equal; null gives false, and the handler
	   // lists compare with their own equals.
	   if(other != null){
		   Class<?> cls = other.getClass();
		   if(AckRangeConsumer.class == cls)
		   return Arrays.equals(new Object[] { this.handlers }, new Object[] { ((AckRangeConsumer)other).handlers });
	   }
	   return false;   
   }

   @Override
   public int hashCode() {
      return 31 * Arrays.hashCode(new Object[] { this.handlers }) + AckRangeConsumer.class.hashCode();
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
       appendName(AckRangeConsumer.class, sb, "[");
       for (int i = 0; i < names.length; ++i) {
           sb.append(names[i]);
           sb.append("=");
           sb.append(new Object[] { this.handlers }[i]);
           if (i != names.length - 1) {
               sb.append(", ");
           }
       }
       sb.append("]");
       return sb.toString();   
    }
}
