/*
 * Reads primitive values from a byte stream through the DataInput interface, in little-endian
 * order, least significant byte first. Multi-byte reads fill one shared 8-byte buffer and build
 * the value from it, so an instance must not be read from two threads at once. Single bytes,
 * booleans and UTF strings are passed to DataInputStream unchanged.
 */
package com.renvomex.mmaps;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianDataInput implements DataInput {
    
    protected DataInputStream stream;
    protected InputStream rawStream;
    byte[] buffer;
    
    public LittleEndianDataInput(InputStream in) {
        rawStream = in;
        stream = new DataInputStream(in);
        buffer = new byte[8];
    }
    
    /**
     * Example: the bytes 0x00, 0x80 give 0x8000, which the cast turns into -32768.
     */
    public final short readShort() throws IOException {
        stream.readFully(buffer, 0, 2);
        return (short) (((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff));
    }
    
    /**
     * Same bytes as readShort but without the cast, so 0x00, 0x80 give 32768.
     */
    public final int readUnsignedShort() throws IOException {
        stream.readFully(buffer, 0, 2);
        return ((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff);
    }
    
    public final char readChar() throws IOException {
        stream.readFully(buffer, 0, 2);
        return (char) (((buffer[1] & 0xff) << 8) | (buffer[0] & 0xff));
    }
    
    public final int readInt() throws IOException {
        stream.readFully(buffer, 0, 4);
        // The top byte is not masked because its sign extension is shifted out. Example: the bytes
        // 0x01, 0x02, 0x00, 0x00 give 0x0201, that is 513.
        return (buffer[3] << 24)
        | ((buffer[2] & 0xff) << 16)
        | ((buffer[1] & 0xff) << 8)
        | (buffer[0] & 0xff);
    }
    
    public final long readLong() throws IOException {
        stream.readFully(buffer, 0, 8);
        // As in readInt, the top byte needs no mask because its sign bits are shifted past bit 63.
        return ((long) buffer[7] << 56)
        | ((long) (buffer[6] & 0xff) << 48)
        | ((long) (buffer[5] & 0xff) << 40)
        | ((long) (buffer[4] & 0xff) << 32)
        | ((long) (buffer[3] & 0xff) << 24)
        | ((long) (buffer[2] & 0xff) << 16)
        | ((long) (buffer[1] & 0xff) << 8)
        | ((long) (buffer[0] & 0xff));
    }

    public final float readFloat() throws IOException {
        // The float's bit pattern is read as a little-endian int, so its four bytes are reversed
        // as a unit.
        return Float.intBitsToFloat(readInt());
    }
    
    public final double readDouble() throws IOException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Bypasses the DataInputStream wrapper and returns -1 at end of stream instead of throwing.
     */
    public final int readRawByte() throws IOException {
        return rawStream.read();
    }
    
    public final void readFully(byte[] b) throws IOException
    {
        stream.readFully(b, 0, b.length);
    }
    
    public final void readFully(byte[] b, int offset, int amount) throws IOException
    {
        stream.readFully(b, offset, amount);
    }
    
    public final int skipBytes(int n) throws IOException
    {
        return stream.skipBytes(n);
    }
    
    // delegate operations for DataInputStream
    
    public final boolean readBoolean() throws IOException {
        return stream.readBoolean();
    }
    
    public final byte readByte() throws IOException {
        return stream.readByte();
    }
    
    public final int readUnsignedByte() throws IOException {
        return stream.readUnsignedByte();
    }
    
    public final String readUTF() throws IOException {
        // readUTF keeps DataInputStream's format, whose two-byte length prefix is big-endian.
        return stream.readUTF();
    }
    
    public final void close() throws IOException { stream.close(); }
    
}
