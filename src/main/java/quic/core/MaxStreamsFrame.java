/*
 * Represents a frame carrying a stream limit and a direction flag as an immutable value tagged
 * FrameType.MaxStreamsFrame. values() boxes both fields in a fixed order that equals, hashCode and
 * toString all share.
 */
package quic.core;

import java.util.Arrays;

public final class MaxStreamsFrame extends ValueObject implements Frame {
   public final long maxStreams;
   public final boolean bidirectional;


   public MaxStreamsFrame(long maxStreams, boolean bidirectional) {
      this.maxStreams = maxStreams;
      this.bidirectional = bidirectional;
   }

   @Override
   public FrameType frameType() {
      return FrameType.MaxStreamsFrame;
   }

   @Override
   public boolean equals(Object other) {
      if (other != null){
         Class cls = other.getClass();
         if (MaxStreamsFrame.class == cls) {
        	 Object[] o1 = values();
        	 Object[] o2 = ((MaxStreamsFrame)other).values();
        	 // Both boxed entries compare by value, so two frames with the same limit and flag are
        	 // equal; any object not exactly of this class, null included, gives false.
        	 return Arrays.equals(o1, o2);
         }
      }
         return false;
      
   }

   @Override
   public int hashCode() {
	  Object[]  values = values();
      // Equal frames give equal hashes, e.g. (10, true) always hashes the same; the class hash is
      // added after multiplying by 31.
      int hash = Arrays.hashCode(values) * 31;
      return hash + MaxStreamsFrame.class.hashCode();
   }

   @Override
   public String toString() {
      Object[] values = this.values();
      String[] names;
      // One label per entry of values(), in the same order. After appendName's prefix this gives e.g.
      // "f=10, g=true]".
      if ("f;g".length() == 0) {
         names = new String[0];
      } else {
         names = "f;g".split(";");
      }
      StringBuilder builder = new StringBuilder();
      appendName(MaxStreamsFrame.class, builder, "[");

      for(int i = 0; i < names.length; ++i) {
         builder.append(names[i]);
         builder.append("=");
         builder.append(values[i]);
         if(i != names.length - 1) {
            builder.append(", ");
         }
      }

         return builder.append("]").toString();
      }

      private Object[] values(){
    	  return new Object[]{Long.valueOf(this.maxStreams), Boolean.valueOf(this.bidirectional)};
   }
}
