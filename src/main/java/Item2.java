/*
 * Holds item records parsed from a fixed binary layout and keeps them in static tables for lookup.
 * read builds one record from a stream, and findById, findByItemId and sumQuantity search
 * itemsById. serialize encodes the items that have a slot into a hex string.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class Item2 {
   public static Hashtable itemsById = new Hashtable();
   public static Hashtable itemsByKey = new Hashtable();
   public static final String[] typeNames = new String[]{"BUG", "用品", "任务", "技能书", "武器", "防具"};
   public static byte[] buffer;
   public int itemId;
   public byte type;
   public byte quantity;
   public int value;
   public byte level;
   public String name;
   public String description;
   public byte requiredAttribute;
   public short requiredValue;
   public byte slot = 0;

   /**
    * Fields are read in a fixed order, and the unnamed reads consume bytes the record ignores so
    * later fields stay aligned; name and description are length-prefixed modified UTF-8 strings.
    */
   public static Item2 read(DataInputStream in) throws IOException {
      Item2 item;
      (item = new Item2()).itemId = in.readShort();
      item.type = in.readByte();
      in.readByte();
      item.quantity = in.readByte();
      in.readShort();
      in.readShort();
      in.readShort();
      in.readByte();
      in.readByte();
      item.value = in.readInt();
      item.level = in.readByte();
      in.readByte();
      in.readShort();
      in.readShort();
      item.requiredAttribute = in.readByte();
      item.requiredValue = in.readShort();
      item.name = in.readUTF();
      item.description = in.readUTF();
      return item;
   }

   public static String serialize(Hashtable items) {
      byte count = 0;
      byte[] data = null;
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);

      try {
         // first byte is the entry count, filled in afterwards
         out.writeByte(0);
         Enumeration keys = items.keys();

         while(keys.hasMoreElements()) {
            Integer key = (Integer)keys.nextElement();
            Item2 item;
            // Only items with a positive slot are written, each as six bytes: key byte, slot byte,
            // int value; writeByte keeps only the low 8 bits of the key.
            if((item = (Item2)items.get(key)).slot > 0) {
               out.writeByte(key.intValue());
               out.writeByte(item.slot);
               out.writeInt(item.value);
               ++count;
            }
         }

         data = bytes.toByteArray();
         data[0] = count;
      } catch (Exception ignored) {
      }

      GameUtils.closeStream(out);
      GameUtils.closeStream(bytes);
      // Two slotted items give 1 + 2 × 6 = 13 bytes; with none the result is an empty string
      // rather than a lone count byte.
      return count <= 0?"":GameUtils.toHexString(data);
   }

   public static Item2 findById(int id) {
      return (Item2)itemsById.get(new Integer(id));
   }

   /**
    * Linear scan of itemsById that returns the first match in enumeration order, or null when no
    * record has that itemId.
    */
   public static Item2 findByItemId(int itemId) {
      Enumeration items = itemsById.elements();

      Item2 item;
      do {
         if(!items.hasMoreElements()) {
            return null;
         }
      } while((item = (Item2)items.nextElement()).itemId != itemId);

      return item;
   }

   public static int sumQuantity(int itemId) {
      Enumeration items = itemsById.elements();
      int total = 0;

      while(items.hasMoreElements()) {
         Item2 item = (Item2)items.nextElement();
         if(item.itemId == itemId) {
            total += item.quantity;
         }
      }

      return total;
   }

   /**
    * Maps an id to a rank by range: 7500 gives 1, 12000 gives 4, and anything below 500 or from
    * 25000 up gives 0.
    */
   public static byte rankFor(int id) {
      return (byte)(id >= 500 && id < 5000?2:(id >= 5000 && id < 10000?1:(id >= 10000 && id < 15000?4:(id >= 15000 && id < 20000?5:(id >= 20000 && id < 25000?3:0)))));
   }
}
