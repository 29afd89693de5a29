/*
 * Builds the fixed-size heartbeat record sent to the sounder. The constructor and setters store
 * field values, and ConstructMessage encodes them into one reused byte array. The encoding is
 * little-endian and starts with the same header that Sonar5Helper reads: message id, size, version
 * and serial number. Each call to ConstructMessage also stamps the current time into the record.
 */
package de.dorvoria.rayconnect.sonar5;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Sonar5HeartbeatMessage 
{
	/**
	 * 54 is exactly the sum of the field widths that EncodeV112 writes:
	 * 4+4+4+4+1+4+8+8+4+2+2+2+2+2+1+2. If the layout changes, this must change with it.
	 */
	private final int SIZE_OF_HEARTBEAT = 54;
	
	private int m_Sonar5HeartbeatMessageId;
	private int SerialNumber;
	private int m_Sonar5HeartbeatSenderSerialNumber;
	private byte m_Sonar5HeartbeatState;
	private long m_SytemDateTime;
	private long m_GPSPosition;		
	private int m_ChartDepth;	

	private byte[] Sona5Heartbeat;
	private Sonar5Helper s5Help;
	
	public Sonar5HeartbeatMessage(int MessageId, int SendersSerialNumber)
	{
		m_Sonar5HeartbeatMessageId = 0;
		SerialNumber = 0;
		m_Sonar5HeartbeatSenderSerialNumber = 0;
		m_Sonar5HeartbeatState = 0;
		m_SytemDateTime = -1;
		m_GPSPosition = -1;
		// Chart depth starts as unknown, and SetChartDepth falls back to the same value.
		m_ChartDepth = Sonar5.Depth_Unknown;
		m_HDOP = 256;
		m_FixQuality = 0;
		m_SOG = -1;
		m_STW = -1;
		m_COG = -1;
		m_HDG = -1;
		m_Variation = -1;
		// This array is allocated once and returned by every ConstructMessage call, so a later
		// call overwrites the bytes an earlier caller still holds.
		Sona5Heartbeat = new byte[SIZE_OF_HEARTBEAT];
		s5Help = new Sonar5Helper();

		m_Sonar5HeartbeatMessageId = MessageId;
		m_Sonar5HeartbeatSenderSerialNumber = SendersSerialNumber;
	}
	
	public void SetHeartbeatState(byte HBState)
	{
		m_Sonar5HeartbeatState = HBState;
	}
	
	public void SetGPSPosition(long GPSPosition)
	{
		m_GPSPosition = GPSPosition;
	}

	public void SetChartDepth(int ChartDepth)
	{
		// A negative depth such as -5 is stored as Depth_Unknown, which is Integer.MIN_VALUE. Zero
		// and positive values pass through unchanged.
		m_ChartDepth = (ChartDepth >= 0) ? ChartDepth : Sonar5.Depth_Unknown;
	}
	
	public void SetSerialNumber(int sn) {
		SerialNumber = sn;
	}
	
	private short m_HDOP;
	private byte m_FixQuality;
	private short m_SOG; //Speed Over Ground, -1 when invalid
	private short m_STW; //Speed Through Water, -1 when invalid
	private short m_COG; //Course over ground, 0xFFFF when invalid
	private short m_HDG;
	private short m_Variation;
	
	public void SetHDOP(short hdop) {
		m_HDOP = hdop;
	}
	
	public void SetFixQuality(byte fq) {
		m_FixQuality = fq;
	}
	
	public void SetSpeed(short speed) {
		// One value feeds both speed over ground and speed through water.
		m_SOG = speed;
		m_STW = speed;
	}
	
	public void SetHeading(short heading) {
		m_COG = heading;
		m_HDG = heading;
		// Setting the heading also overwrites the variation with this fixed value every time.
		m_Variation = -139;
	}
	
	public byte[] ConstructMessage()
	{
		EncodeV112();
		return Sona5Heartbeat;
	}
	
	private void EncodeV112() {
		ByteBuffer buf = ByteBuffer.wrap(Sona5Heartbeat);
		buf.order(ByteOrder.LITTLE_ENDIAN);
		int index = 0;
		
		// The timestamp is refreshed on every encode, so it holds the epoch milliseconds of this
		// call and not of the last setter call.
		m_SytemDateTime = java.lang.System.currentTimeMillis(); 
		
		buf.putInt(index, m_Sonar5HeartbeatMessageId);index+=4;
		buf.putInt(index, SIZE_OF_HEARTBEAT);index+=4;
		buf.putInt(index, Sonar5Helper.SupportedSonar5Version);index+=4;
		buf.putInt(index, SerialNumber);index+=4;
		
		// The one-byte state sits at offset 16, so every later field starts at an odd, unaligned
		// offset.
		buf.put(index, m_Sonar5HeartbeatState);index+=1;
		
		buf.putInt(index, m_Sonar5HeartbeatSenderSerialNumber);index+=4;
		buf.putLong(index, m_SytemDateTime);index+=8;
		buf.putLong(index, m_GPSPosition);index+=8;
		buf.putInt(index, m_ChartDepth);index+=4;
		buf.putShort(index, m_SOG);index+=2;
		buf.putShort(index, m_STW);index+=2;
		buf.putShort(index, m_COG);index+=2;
		buf.putShort(index, m_HDG);index+=2;
		buf.putShort(index, m_HDOP);index+=2;
		buf.put(index, m_FixQuality);index+=1;
		// The last short goes at offset 52 and fills bytes 52–53, which ends the 54-byte buffer
		// exactly.
		buf.putShort(index, m_Variation);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(this.getClass().getName());
		sb.append(": ");

		// Reflection lists every declared field, including the buffer and the helper. A field that
		// cannot be read prints as "not available" instead of throwing.
		Field[] fields = this.getClass().getDeclaredFields();

		for (Field f : fields) {
			sb.append(f.getName());
			sb.append("=");

			String val = "not available";
			try {
				val = "" + f.get(this);
			} catch (Exception ignored) {
			}

			sb.append(val);
			sb.append(", ");
		}
		return sb.toString();
	}
}
