/*
 * Reads little-endian integer fields from a message buffer and copies byte ranges between arrays.
 * The fixed getters read a 16-byte header made of four 32-bit fields at offsets 0, 4, 8 and 12.
 * ExtractIntFromBuffer and the short and byte readers do the same at any offset. Each read passes
 * bytes through GetDataByte so they count as unsigned before shifting, and a null buffer yields 0
 * or false instead of an exception.
 */
package de.dorvoria.rayconnect.sonar5;

public class Sonar4Helper {

    public int SupportedSonar4Version = 116;

    public int GetMessageID(byte[] Buffer) {
        int ID = 0;
        if (Buffer != null) {
            // Bytes 01 02 00 00 give 0x0201 = 513. A buffer shorter than four bytes throws
            // ArrayIndexOutOfBoundsException.
            ID = (GetDataByte(Buffer[0])) | (GetDataByte(Buffer[1]) << 8) | (GetDataByte(Buffer[2]) << 16) | (GetDataByte(Buffer[3]) << 24);
        }
        return ID;
    }

    public int GetMessageSize(byte[] Buffer) {
        int Size = 0;
        if (Buffer != null) {
            Size = (GetDataByte(Buffer[4])) | (GetDataByte(Buffer[5]) << 8) | (GetDataByte(Buffer[6]) << 16) | (GetDataByte(Buffer[7]) << 24);
        }
        return Size;
    }

    public int GetSonar4Version(byte[] Buffer) {
        int Version = 0;
        if (Buffer != null) {
            Version = (GetDataByte(Buffer[8])) | (GetDataByte(Buffer[9]) << 8) | (GetDataByte(Buffer[10]) << 16) | (GetDataByte(Buffer[11]) << 24);
        }
        return Version;
    }

    public int GetSerialNumber(byte[] Buffer) {
        int Serial = 0;
        if (Buffer != null) {
            Serial = (GetDataByte(Buffer[12])) | (GetDataByte(Buffer[13]) << 8) | (GetDataByte(Buffer[14]) << 16) | (GetDataByte(Buffer[15]) << 24);
        }
        return Serial;
    }

    public int ExtractIntFromBuffer(byte[] Buffer, int startindex) {
        int returnValue = 0;
        if (Buffer != null) {
            // With startindex 4 this reads the same field as GetMessageSize. startindex + 3 must
            // lie inside the buffer.
            returnValue = (GetDataByte(Buffer[startindex])) | (GetDataByte(Buffer[startindex + 1]) << 8) | (GetDataByte(Buffer[startindex + 2]) << 16) | (GetDataByte(Buffer[startindex + 3]) << 24);
        }
        return returnValue;
    }

    /**
     * Fills Out from OutputOffset to its end, so the size of Out sets the count. in needs
     * InputOffset + Out.length - OutputOffset bytes.
     */
    public void ExtractByteArray(byte[] in, byte[] Out, int OutputOffset, int InputOffset) {
        int length = Out.length - OutputOffset;
        for (int i = 0; i < length; i++) {
            Out[i + OutputOffset] = in[i + InputOffset];
        }
    }

    /**
     * Fills Out from OutputOffset to its end. Each byte is widened to a char.
     */
    public void ExtractCharArray(byte[] in, char[] Out, int OutputOffset, int InputOffset) {
        int length = Out.length - OutputOffset;
        for (int i = 0; i < length; i++) {
            if (in[i + InputOffset] == 0) {
                Out[i + OutputOffset] = (char) in[i + InputOffset];
            } else {
                // A negative byte sign-extends, so -1 becomes the char U+FFFF rather than U+00FF.
                Out[i + OutputOffset] = ((char) (in[i + InputOffset]));
            }
        }
    }

    /**
     * Reads Out.length chars from in and keeps the low 8 bits of each, so U+0141 becomes 0x41.
     */
    public void CharArrayToByteArray(char[] in, byte[] Out) {
        int length = Out.length;
        for (int i = 0; i < length; i++) {
            Out[i] = (byte) in[i];
        }
    }

    /**
     * Copies exactly length bytes. Both arrays must reach their offset plus length.
     */
    public void ExtractnByteArray(byte[] in, byte[] Out, int OutputOffset, int InputOffset, int length) {
        for (int i = 0; i < length; i++) {
            Out[i + OutputOffset] = in[i + InputOffset];
        }
    }

    public short ExtractShortFromBuffer(byte[] Buffer, int startindex) {
        short ShortValue = 0;
        if (Buffer != null) {
            // The cast to short makes the result signed: FF FF gives -1, while
            // ExtractUnsignedShortFromBuffer gives 65535 for the same bytes.
            ShortValue = (short) ((GetDataByte(Buffer[startindex])) | (GetDataByte(Buffer[startindex + 1]) << 8));
        }
        return ShortValue;
    }

    public int ExtractUnsignedShortFromBuffer(byte[] Buffer, int startindex) {
        int value = 0;
        if (Buffer != null) {
            value = ((GetDataByte(Buffer[startindex])) | (GetDataByte(Buffer[startindex + 1]) << 8));
        }
        return value;
    }

    public boolean ExtractBooleanFromBuffer(byte[] Buffer, int startindex) {
        boolean BooleanValue = false;
        if (Buffer != null) {
            BooleanValue = (GetDataByte(Buffer[startindex]) != 0);
        }
        return BooleanValue;
    }

    public byte ExtractByteFromBuffer(byte[] Buffer, int startindex) {
        int ByteValue = 0;
        if (Buffer != null) {
            // The round trip through the unsigned int gives back the original byte unchanged.
            ByteValue = GetDataByte(Buffer[startindex]);
        }
        return (byte) ByteValue;
    }

    public int GetDataByte(byte BufferValue) {
        int ByteValue = BufferValue;
        // Maps -128..-1 to 128..255, so 0xFF reads as 255 and a later shift cannot spread sign
        // bits.
        if (ByteValue < 0) ByteValue += 256;
        return ByteValue;
    }
}
