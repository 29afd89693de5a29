/*
 * Decodes and encodes the Sonar 5 sounder-mode message, a fixed 17-byte frame of four header ints
 * followed by one mode byte. DecodeMessage reads the header into fields, checks version and size,
 * then reads the mode; CreateMessage writes the fields back into a reusable output array with each
 * int in reversed byte order. Both paths share the same fields, so a decode changes what the next
 * CreateMessage produces.
 */
package de.dorvoria.rayconnect.sonar5;

import android.util.Log;

import java.nio.ByteBuffer;

public class Sonar5SounderMode {
	/**
	 * Four 4-byte header ints at offsets 0, 4, 8 and 12 plus the mode byte at 16; MessageSupported
	 * also requires the decoded size to equal this value.
	 */
	private final int SIZE_OF_SONAR5_SOUNDER_MODE = 17;
	private Sonar5Helper s5Help = new Sonar5Helper();
	public String [] SounderMode_T = {"Normal", "Record", "Playback"};
	private int m_Sonar5SounderModeMessageId;
	
	public Sonar5SounderMode(int MessageId)
	{
		
		m_Sonar5SounderModeMessageId = MessageId;
	}

	public boolean DecodeMessage(byte [] Buffer)
	{
		// ----------------------------------------------------------------------------------------
		// Start with header
		// ----------------------------------------------------------------------------------------
		ExtractHeader(Buffer);

		// The size must be exactly 17 as well, so a longer or shorter message is rejected before
		// offset 16 is read.
		if (MessageSupported())
		{
			DecodeV112(Buffer);
			return true;			
		}
		else
		{
			Log.e("NMEAINFO", "Sonar5SounderMode: DecodeMessage() Sonar 5 Version " + Sonar5Version + " Not Supported");
			return false;
		}
	}

	public byte[] CreateMessage()
	{
		if (MessageSupported())
			EncodeV112();
		else
			Log.e("NMEAINFO", "Sonar5SounderMode: CreateMessage() Sonar 5 Version" + Sonar5Version + " Not Supported");			

		// The same array is returned on every call, so a later CreateMessage overwrites what an
		// earlier caller holds; when the check fails the array is not rewritten.
		return S5SounderMode;
	}


	private void ExtractHeader(byte[] Buffer)
	{
		MessageSize		= s5Help.GetMessageSize(Buffer);
		Sonar5Version	= s5Help.GetSonar5Version(Buffer);
		SounderSerialNumber		= s5Help.GetSerialNumber(Buffer);
	}

	private void DecodeV112(byte [] Buffer)
	{
		SounderMode = s5Help.ExtractByteFromBuffer(Buffer, 16);
	}

	private void EncodeV112()
	{
		ByteBuffer stream;

		// ByteBuffer is big-endian by default, and the copy below flips each int, so a size of 17
		// (0x00000011) goes out as 11 00 00 00.
		stream = ByteBuffer.allocate(SIZE_OF_SONAR5_SOUNDER_MODE);
		stream.putInt(0, m_Sonar5SounderModeMessageId);
		stream.putInt(4, MessageSize);
		stream.putInt(8, Sonar5Version);
		stream.putInt(12, SounderSerialNumber);
		stream.put(16, SounderMode);
		
		// Copy to the output buffer, reversing the byte order of each int
		//
		S5SounderMode[0] = stream.get(3);
		S5SounderMode[1] = stream.get(2);
		S5SounderMode[2] = stream.get(1);
		S5SounderMode[3] = stream.get(0);

		S5SounderMode[4] = stream.get(7);
		S5SounderMode[5] = stream.get(6);
		S5SounderMode[6] = stream.get(5);
		S5SounderMode[7] = stream.get(4);

		S5SounderMode[8] = stream.get(11);
		S5SounderMode[9] = stream.get(10);
		S5SounderMode[10] = stream.get(9);
		S5SounderMode[11] = stream.get(8);

		S5SounderMode[12] = stream.get(15);
		S5SounderMode[13] = stream.get(14);
		S5SounderMode[14] = stream.get(13);
		S5SounderMode[15] = stream.get(12);

		S5SounderMode[16] = stream.get(16);
	}

	// ----------------------------------------------------------------------------------------------
	// Data members
	// ----------------------------------------------------------------------------------------------
	private int		MessageSize           = SIZE_OF_SONAR5_SOUNDER_MODE; 
	/**
	 * These defaults let a freshly built object pass MessageSupported, so CreateMessage works
	 * without a prior decode; a decode overwrites them, so after an unsupported message
	 * CreateMessage logs and skips encoding.
	 */
	private int		Sonar5Version         = Sonar5Helper.SupportedSonar5Version;
	private int		SounderSerialNumber   = 0;
	// ----------------------------------------------------------------------------------------------
	// Output buffer if creating a message
	// ----------------------------------------------------------------------------------------------
	private byte [] S5SounderMode          = new byte [SIZE_OF_SONAR5_SOUNDER_MODE];
	private byte	SounderMode             = 0;


	public int GetMessageSize() {return MessageSize;}
	public int GetSonar5Version() {return Sonar5Version;}
	/**
	 * Hex without padding: 255 gives "ff".
	 */
	public String GetSerialNumber() {return Integer.toHexString(SounderSerialNumber);}
	public byte GetSounderMode() {return SounderMode;}
	/**
	 * The cast keeps only the low 8 bits: 258 is stored as 2.
	 */
	public void SetSounderMode(int value) {SounderMode = (byte) value;}
	public void SetSerialNumber(int SerialNumber) {SounderSerialNumber = SerialNumber;}


	private boolean MessageSupported()
	{
		return ((Sonar5Version == Sonar5Helper.SupportedSonar5Version) && (MessageSize == SIZE_OF_SONAR5_SOUNDER_MODE));
	}
}
