/*
 * Byte-copy helpers that move data through a shared 512-byte scratch array, plus a reader that
 * collects a JSON array of strings into a list.
 */
package co.brivalix.sdk;

import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Utilities
{

    private static final int BUFFER_SIZE = 512;

    public static void CopyByteBufferLength(ByteBuffer sourceBuffer, ByteBuffer destBuffer, int length)
    {
        byte[] byteBuffer = new byte[BUFFER_SIZE];
        // For length 1300: two full 512-byte chunks, then a remainder of 276. The source needs at
        // least length bytes remaining and the destination room for them, or the buffer calls
        // throw.
        int bigChunks = length / BUFFER_SIZE;
        int remainder = length % BUFFER_SIZE;

        for (int x = 0; x < bigChunks; x++)
        {
            sourceBuffer.get(byteBuffer);
            destBuffer.put(byteBuffer);
        }
        if (remainder > 0)
        {
            sourceBuffer.get(byteBuffer, 0, remainder);
            destBuffer.put(byteBuffer, 0, remainder);
        }
    }

    public static void CopyStream(InputStream inStream, OutputStream outStream) throws IOException
    {
        byte[] byteBuffer = new byte[BUFFER_SIZE];
        int bytesRead;
        // Stops when read returns -1 at end of stream. Neither stream is flushed or closed here.
        while ((bytesRead = inStream.read(byteBuffer, 0, BUFFER_SIZE)) > 0)
        {
            outStream.write(byteBuffer, 0, bytesRead);
        }
    }

    public static List<String> ReadJsonStringList(JsonReader reader) throws IOException
    {
        List<String> result = new ArrayList<String>();
        // The reader must be positioned at an array; on return it sits just past the array's end.
        reader.beginArray();
        while (reader.hasNext())
        {
            result.add(reader.nextString());
        }
        reader.endArray();
        return result;
    }
}
