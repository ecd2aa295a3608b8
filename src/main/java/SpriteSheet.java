/*
 * Holds a drawable shape read from a binary stream: a list of id-tagged rectangles and a list of
 * draw commands that render replays onto the platform Surface. load parses both lists, in either a
 * compact layout of bytes or a wide layout of shorts. Each command is stored as an int array whose
 * first element is its type. render shifts the surface origin to the requested point, draws each
 * command and then restores the origin. getSize lazily builds an ImageCanvas sized by the
 * ResourceSet.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

public class SpriteSheet {
   private int originX;
   private int originY;
   private Frame[] segments;
   private int[][] commands;
   private ImageCanvas size;
   private ResourceSet dimensions;
   private static final Frame[] EMPTY_SEGMENTS;
   private static final int[][] EMPTY_COMMANDS;
   /**
    * Shared by every sheet: each decodeFrames call writes two ints here, which load copies out at
    * once.
    */
   private static int[] scratch;

   static {
      scratch = new int[2];
      EMPTY_SEGMENTS = new Frame[0];
      EMPTY_COMMANDS = new int[0][];
   }

   public SpriteSheet(boolean empty, ResourceSet dimensions) {
      // Empty sheets get shared zero-length arrays, so render and segmentById work without load.
      // Otherwise both lists stay null until load.
      if(empty) {
         this.segments = EMPTY_SEGMENTS;
         this.commands = EMPTY_COMMANDS;
      }

      this.dimensions = dimensions;
   }

   public void load(ByteSource source, boolean compact, boolean decodeFlag) throws EOFException {
      // Compact origins are unsigned bytes (0 to 255); wide ones are signed shorts.
      if(compact) {
         this.originX = source.readUnsignedByte();
         this.originY = source.readUnsignedByte();
      } else {
         this.originX = source.readShort();
         this.originY = source.readShort();
      }

      int segmentCount = source.readUnsignedByte();
      if(segmentCount == 0) {
         this.segments = EMPTY_SEGMENTS;
      } else {
         this.segments = new Frame[segmentCount];
      }

      for(int index = 0; index < segmentCount; ++index) {
         int id = source.readUnsignedByte();
         short left;
         short top;
         int width;
         int height;
         if(compact) {
            // Compact offsets are signed bytes (-128 to 127), while sizes are unsigned (0 to 255).
            left = source.readByte();
            top = source.readByte();
            width = source.readUnsignedByte();
            height = source.readUnsignedByte();
         } else {
            left = source.readShort();
            top = source.readShort();
            width = source.readShort();
            height = source.readShort();
         }

         this.segments[index] = new Frame(left, top, width, height, id);
      }

      // The command count is a signed short, unlike the byte-sized segment count.
      short commandCount = source.readShort();
      if(commandCount == 0) {
         this.commands = EMPTY_COMMANDS;
      } else {
         this.commands = new int[commandCount][];
      }

      for(int index = 0; index < commandCount; ++index) {
         int type = source.readUnsignedByte();
         int[] entry;
         // Type 1 is an image, stored as {1, x, y, and two values from decodeFrames}.
         if(type == 1) {
            entry = new int[5];
            if(compact) {
               entry[1] = source.readByte();
               entry[2] = source.readByte();
            } else {
               entry[1] = source.readShort();
               entry[2] = source.readShort();
            }

            int packed = source.readUnsignedByte();
            int resourceId = source.readInt();
            int frameIndex = source.readUnsignedByte();
            // packed holds two 4-bit fields: 0x25 passes 5 and 2+1 = 3.
            Sprite.decodeFrames(resourceId, frameIndex, packed & 15, (packed >> 4) + 1, decodeFlag, scratch);
            entry[3] = scratch[0];
            entry[4] = scratch[1];
         } else {
            // Other types are stored as {type, setting, four coordinates}. setting comes first in
            // the stream and is what render passes to setColor.
            int setting = source.readInt();
            entry = new int[6];
            if(compact) {
               entry[2] = source.readByte();
               entry[3] = source.readByte();
               // Line endpoints (type 4) are read as signed bytes. Other types read their last two
               // values unsigned, as a rectangle's width and height.
               if(type == 4) {
                  entry[4] = source.readByte();
                  entry[5] = source.readByte();
               } else {
                  entry[4] = source.readUnsignedByte();
                  entry[5] = source.readUnsignedByte();
               }
            } else {
               for(int offset = 0; offset < 4; ++offset) {
                  entry[2 + offset] = source.readShort();
               }
            }

            entry[1] = setting;
         }

         entry[0] = type;
         this.commands[index] = entry;
      }

   }

   public void render(int x, int y, int layer) {
      Surface surface = Platform.getSurface();
      int savedX = surface.getOriginX();
      int savedY = surface.getOriginY();
      // Commands are stored relative to the sheet, so shifting the origin places them at x, y; the
      // saved origin is put back afterwards.
      surface.setOrigin(x, y);
      int count = this.commands.length;

      for(int index = 0; index < count; ++index) {
         int[] entry = this.commands[index];
         int type = entry[0];
         if(type == 1) {
            int spriteX = entry[1];
            int spriteY = entry[2];
            // The image is looked up from the first value decodeFrames produced.
            ImageCanvas image = Sprite.imageFor(entry[3]);
            int flags = 0;
            int transform = 0;
            if((flags & 1) != 0) {
               transform = 1;
            }

            if((flags & 2) != 0) {
               transform |= 2;
            }

            surface.drawImage(image, spriteX, spriteY, transform, Graphics.TOP | Graphics.LEFT);
         } else {
            surface.setColor(entry[1]);
            // Only types 4 (line) and 2 (filled rectangle) draw; any other non-image type just
            // sets the color.
            if(type == 4) {
               surface.drawLine(entry[2], entry[3], entry[4], entry[5]);
            } else if(type == 2) {
               surface.fillRect(entry[2], entry[3], entry[4], entry[5]);
            }
         }
      }

      surface.setOrigin(savedX, savedY);
   }

   /**
    * Scans from the end, so with duplicate ids the later segment wins; returns null when no
    * segment matches.
    */
   public Frame segmentById(int id) {
      int index = this.segments.length;

      while(--index >= 0) {
         if(this.segments[index].getId() == id) {
            return this.segments[index];
         }
      }

      return null;
   }

   public int[][] getCommands() {
      // Returns the stored array itself, so changes made by a caller alter what render draws.
      return this.commands;
   }

   public ImageCanvas getSize() {
      // Built on first request from the ResourceSet's width and height, and cached until
      // clearSize.
      if(this.size == null) {
         this.size = this.readSize();
      }

      return this.size;
   }

   public boolean isAnimated() {
      return false;
   }

   public void clearSize() {
      if(this.size != null) {
         this.size = null;
      }

   }

   private ImageCanvas readSize() {
      int width = this.dimensions.getWidth();
      int height = this.dimensions.getHeight();
      return new ImageCanvas(width, height);
   }
}
