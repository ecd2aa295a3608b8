/**
 * entryLength returns 3 when GameTables.typeTable[row][column] is zero and 2 for any other value.
 */
class TileCost {
   public static boolean debugEnabled = false;
   private boolean visible = false;
   private int offsetX = 0;
   private int offsetY = 0;
   private boolean dirty = false;
   private boolean locked = false;

   public static int entryLength(int row, int column) {
      return GameTables.typeTable[row][column] == 0?3:2;
   }
}
