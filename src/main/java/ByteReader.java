/*
 * Reads big-endian primitive values one after another from a slice of a byte array through a
 * DataInputStream, implementing ByteSource. A reader can only be made through wrap, which fixes
 * the slice. Each read takes bytes from where the previous one stopped.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class ByteReader implements ByteSource {
   private boolean bounded;
   private int length;
   private int offset;
   private DataInputStream stream;
   private byte[] data;
   private ByteArrayOutputStream buffer;

   private ByteReader() {
   }

   /**
    * Reads data[offset] through data[offset+length-1]. It sets bounded, so size reports this
    * requested length rather than a buffer size.
    */
   public static ByteReader wrap(byte[] data, int offset, int length) {
      ByteReader reader = new ByteReader();
      ByteArrayInputStream input = new ByteArrayInputStream(data, offset, length);
      reader.stream = new DataInputStream(input);
      reader.data = data;
      reader.length = length;
      reader.offset = offset;
      reader.bounded = true;
      return reader;
   }

   public int size() {
      return this.bounded?this.length:this.buffer.size();
   }

   public boolean readBoolean() throws EOFException {
      try {
         return this.stream.readBoolean();
      } catch (EOFException e) {
         throw e;
      } catch (IOException e) {
         return false;
      }
   }

   public byte readByte() throws EOFException {
      try {
         return this.stream.readByte();
      } catch (EOFException e) {
         throw e;
      } catch (IOException e) {
         return 0;
      }
   }

   public int readUnsignedByte() throws EOFException {
      try {
         return this.stream.readUnsignedByte();
      } catch (EOFException e) {
         throw e;
      } catch (IOException e) {
         return 0;
      }
   }

   public short readShort() throws EOFException {
      try {
         return this.stream.readShort();
      } catch (EOFException e) {
         throw e;
      } catch (IOException e) {
         return 0;
      }
   }

   public int readInt() throws EOFException {
      try {
         return this.stream.readInt();
      } catch (EOFException e) {
         throw e;
      } catch (IOException e) {
         return 0;
      }
   }
}
