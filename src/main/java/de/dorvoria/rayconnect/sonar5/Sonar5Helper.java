/*
 * Decodes and encodes little-endian values in raw sonar messages. GetDataByte turns a signed Java
 * byte into 0–255 so that bytes can be shifted and ORed together without sign extension. The
 * message header holds four 32-bit fields at offsets 0, 4, 8 and 12: id, size, version and serial.
 * A null buffer makes the decoders return zero or false. No decoder checks lengths, so a short
 * array throws ArrayIndexOutOfBoundsException.
 */
package de.dorvoria.rayconnect.sonar5;

import java.nio.ByteBuffer;

public class Sonar5Helper 
{
	public static int SupportedSonar5Version = 0xd0;
	
	public int GetMessageID(byte[] Buffer)
	{
		int ID = 0;
        if (Buffer != null)
        {
            // Byte 3 is the most significant. For example, bytes {0x01,0x01,0x2A,0x00} assemble to
            // 0x002A0101.
            ID = GetDataByte(Buffer[3]) << 8;
            ID |= GetDataByte(Buffer[2]);
            ID <<= 8;
            ID |= GetDataByte(Buffer[1]);
            ID <<= 8;
            ID |= GetDataByte(Buffer[0]);
        }
        return ID;
	}
	
	public int GetMessageSize(byte[] Buffer)
	{
        int Size = 0;
        if (Buffer != null)
        {
            // Same assembly as the id, but over bytes 4–7.
            Size = GetDataByte(Buffer[7]) << 8;
            Size |= GetDataByte(Buffer[6]);
            Size <<= 8;
            Size |= GetDataByte(Buffer[5]);
            Size <<= 8;
            Size |= GetDataByte(Buffer[4]);
        }
        return Size;
	}
	
	public int GetSonar5Version(byte[] Buffer)
	{
        int Version = 0;
        if (Buffer != null)
        {
            // Bytes 8–11. The values 1 and 202 print a notice to standard output but are still
            // returned.
            Version = GetDataByte(Buffer[11]) << 8;
            Version |= GetDataByte(Buffer[10]);
            Version <<= 8;
            Version |= GetDataByte(Buffer[9]);
            Version <<= 8;
            Version |= GetDataByte(Buffer[8]);
        }

        if (Version == 1)
            System.out.print("Version 1 of Sonar 5 requires an older version v3.08 of the JavaMMI\n");

        if (Version == 202)
            System.out.print("Version 2.02 of Sonar-5 requires a JavaMMI version between v3.08 and v3.19.\n");

        return Version;
	}

	public int GetSerialNumber(byte[] Buffer)
	{
        int Serial = 0;
        if (Buffer != null)
        {
            // Bytes 12–15.
            Serial = GetDataByte(Buffer[15]) << 8;
            Serial |= GetDataByte(Buffer[14]);
            Serial <<= 8;
            Serial |= GetDataByte(Buffer[13]);
            Serial <<= 8;
            Serial |= GetDataByte(Buffer[12]);
        }
        return Serial;
	}
	
	public int ExtractIntFromBuffer(byte[] Buffer, int startindex)
	{
        int IntValue = 0;

        if (Buffer != null)
        {
            // The same assembly as the header fields at any offset. It needs startindex+3 to be
            // inside the buffer.
            IntValue = GetDataByte(Buffer[startindex + 3]) << 8;
            IntValue |= GetDataByte(Buffer[startindex + 2]);
            IntValue <<= 8;
            IntValue |= GetDataByte(Buffer[startindex + 1]);
            IntValue <<= 8;
            IntValue |= GetDataByte(Buffer[startindex]);            
        }
        return IntValue;
	}
	
	public float ExtractFloatFromBuffer(byte[] Buffer, int startindex)
	{
        float FloatValue = 0;

        if (Buffer != null)
        {
        	int IntValue = ExtractIntFromBuffer(Buffer, startindex);
            // This reinterprets the raw bits and does not convert the number: bytes 00 00 80 3F
            // give 0x3F800000, which is 1.0f.
            FloatValue = Float.intBitsToFloat(IntValue);
        }
        return FloatValue;
	}
		
	public long ExtractLongFromBuffer(byte[] Buffer, int startindex)
	{
        long LongValue = 0;

        if (Buffer != null)
        {
            // The cast to long comes before the first shift, so the top byte lands in bits 56–63
            // instead of overflowing an int.
            LongValue = (long)GetDataByte(Buffer[startindex + 7]) << 8;
            LongValue |= GetDataByte(Buffer[startindex + 6]);
            LongValue <<= 8;
            LongValue |= GetDataByte(Buffer[startindex + 5]);
            LongValue <<= 8;
            LongValue |= GetDataByte(Buffer[startindex + 4]);
            LongValue <<= 8;
            LongValue |= GetDataByte(Buffer[startindex + 3]);
            LongValue <<= 8;
            LongValue |= GetDataByte(Buffer[startindex + 2]);
            LongValue <<= 8;
            LongValue |= GetDataByte(Buffer[startindex + 1]);
            LongValue <<= 8;
            LongValue |= GetDataByte(Buffer[startindex]);
        }
        return LongValue;
	}
	    
	public void ExtractByteArray(byte[] in, byte[] Out, int OutputOffset, int InputOffset)
	{
		// Copying goes on until Out is full from OutputOffset onward. The count depends only on
		// Out, so in must hold at least that many bytes after InputOffset.
		int index = Out.length - OutputOffset;int count = 0;
		
		while (count < index)
		{
			Out[count + OutputOffset] = in[count + InputOffset];
			count++;
		}
	}
	
	public void ExtractCharArray(byte[] in, char[] Out, int OutputOffset, int InputOffset)
	{
        int index = Out.length - OutputOffset;
        int count = 0;
        while (count < index)
       	{
        	// Both branches do the same thing, so zero bytes are copied like any other byte.
        	if (in[count + InputOffset] == 0)
        		Out[count + OutputOffset] = (char) in[count + InputOffset];
        	else
        		Out[count + OutputOffset] = (char) in[count + InputOffset];

        	count++;
        }
	}
	
	public void CharArrayToByteArray(char[] in, byte[] Out)
	{
        // The loop bound comes from Out, so in must be at least as long. Each char keeps only its
        // low 8 bits.
        int index = Out.length;
        int count = 0;

        while (count < index)
        {
            Out[count] = (byte) in[count];  
            count++;
        }
	}
	
	public void ExtractnByteArray(byte[] in, byte[] Out, int OutputOffset, int InputOffset, int n)
	{
		int count = 0;
		
        // If either range would run past its array, nothing is copied and there is no error. With
        // n equal to zero, nothing is copied.
        if (InputOffset+n > in.length)
            return;

        if (OutputOffset+n > Out.length)
            return;

        while (count < n)
        {
            Out[count + OutputOffset] = in[count + InputOffset];
            count++;
        }
	}
	
	public short ExtractShortFromBuffer(byte[] Buffer, int startindex)
	{
        short ShortValue = 0;
        
        if (Buffer != null)
        {
            // The compound shift narrows to short. Bytes FE FF give 255<<8, which is -256, then OR
            // 254 gives -2.
            ShortValue = (short) GetDataByte(Buffer[startindex + 1]);
            ShortValue <<= 8;            
            ShortValue |= GetDataByte(Buffer[startindex]);                        
        }
        return ShortValue;
	}	
	
	public int ExtractUnsignedShortFromBuffer(byte[] Buffer, int startindex)
	{
        int ShortValue = 0;
        
        if (Buffer != null)
        {
            // The unsigned variant keeps the value in an int, so the same bytes FE FF give 65534.
            ShortValue = GetDataByte(Buffer[startindex + 1]);
            ShortValue <<= 8;
            ShortValue |= GetDataByte(Buffer[startindex]);
        }
        return ShortValue;
	}

	public boolean ExtractBooleanFromBuffer(byte[] Buffer, int startindex)
	{
        if (Buffer != null)
        {
            // Any non-zero byte counts as true.
            if (GetDataByte(Buffer[startindex]) != 0)
                return true;
        }
        return false;
	}
	
	public byte ExtractByteFromBuffer(byte[] Buffer, int startindex)
	{
        byte ByteValue = 0 ;
        
        if (Buffer != null)
        {
            // Casting the 0–255 value back to byte gives the original byte.
            ByteValue = (byte) GetDataByte(Buffer[startindex]);
        }
        return ByteValue;
	}
	
	/**
	 * Writes exactly 32 bytes at absolute positions, so in needs at least 32 entries. Returns the
	 * index after the name for chained writes.
	 */
	public int putName(ByteBuffer out, byte[] in,int index){
		int counter = 0;
		while (counter < 32) {
			out.put(index, in[counter]); index++; counter++;
		}
		
		return index;
	}
	
	public int putName(ByteBuffer out, char[] in,int index){
		int counter = 0;
		while (counter < 32) {
			// Each char is truncated to its low byte.
			out.put(index, (byte)in[counter]); index++; counter++;
		}
		
		return index;
	}
	
	public int putString(ByteBuffer out, String in, int index){
		// Uses the platform default charset. The string is written at its own length, with no
		// padding or terminator.
		byte[] inB = in.getBytes();
			
		int counter = 0;
		while (counter < inB.length) {
			out.put(index, inB[counter]); index++; counter++;
		}
		
		return index;
	}
	
	public int putInt(ByteBuffer out, int in, int index){
		// Absolute puts do not move the buffer position, so the returned index is how callers
		// chain fields.
		out.putInt(index, in);
		return (index+4);
	}
	
	public int putShort(ByteBuffer out, short in, int index){
		out.putShort(index, in);
		return (index+2);
	}
	
	public int putByte(ByteBuffer out, byte in, int index){
		out.put(index, in);
		return (index+1);
	}
	
	public int genMessageName(ByteBuffer in, byte[] out, int index){
		int counter = 0;
		while (counter < 32) {
			// Reads and writes the same index, so the 32 bytes keep their offset from buffer to
			// array.
			out[index] = in.get(index); counter++; index++;
		}
		return index;
	}
	
	// Copies four bytes in reversed order.
	public int genMessageInt(ByteBuffer in, byte[] out, int index){
		// Reversing the byte order swaps endianness: bytes 01 02 03 04 at index come out as 04 03
		// 02 01.
		out[index] = in.get(index + 3);
		out[index + 1] = in.get(index + 2);
		out[index + 2] = in.get(index + 1);
		out[index + 3] = in.get(index);
		return index + 4;
	}
	
	// Copies two bytes in reversed order.
	public int genMessageShort(ByteBuffer in, byte[] out, int index){
		out[index] = in.get(index + 1);
		out[index + 1] = in.get(index);
		return index + 2;
	}
	
	public int genMessageByte(ByteBuffer in, byte[] out, int index){
		out[index] = in.get(index);
		return index + 1;
	}

	public int GetDataByte(byte BufferValue)
	{
		// Maps -128..-1 to 128..255; for example, -1 becomes 255 and 127 stays 127.
		if (BufferValue < 0)
			return BufferValue+256;
		return BufferValue;
	}
}
