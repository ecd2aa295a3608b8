/*
 * Sequential reader of primitive values that also reports a total size; running out of data
 * surfaces as EOFException.
 */
import java.io.EOFException;

public interface ByteSource {
   int size();

   boolean readBoolean() throws EOFException;

   byte readByte() throws EOFException;

   int readUnsignedByte() throws EOFException;

   short readShort() throws EOFException;

   int readInt() throws EOFException;
}
