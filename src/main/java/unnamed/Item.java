/*
 * Keeps one shared Item per kind and id, built on first request from names, so every get with the
 * same pair returns the same object and the same count.
 */
package unnamed;

/**
 * Kind 0 is equipment, kind 1 items; count is how many the player has.
 */
public final class Item {
   static String[][] names;
   private static Item[][] items;
   private final String name;
   public int count;

   private Item(String name) {
      this.name = name;
   }

   /**
    * The tables are sized from names, so names must be filled before the first call.
    */
   public static final Item get(short kind, int id) {
      if(items == null) {
         items = new Item[names.length][];
      }

      if(items[kind] == null) {
         items[kind] = new Item[names[kind].length];
      }

      if(items[kind][id] == null) {
         items[kind][id] = new Item(names[kind][id]);
      }

      return items[kind][id];
   }

   public final String getName() {
      return name;
   }
}
