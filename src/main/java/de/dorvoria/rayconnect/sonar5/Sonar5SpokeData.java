/*
 * Decodes one Sonar 5 spoke message. DecodeMessage reads the header and checks the version, then
 * DecodeV112 pulls settings and measurements from fixed offsets and copies the sample payload that
 * follows the 420-byte header into the caller's Ping array. Fields keep the last decoded values,
 * and the getters, the gain selectors and AsString all read from them, so an instance describes
 * only the most recent message. AsString turns the raw integers into a readable report with unit
 * conversions. The static counters and printStats form a rate meter shared by all instances.
 */
package de.dorvoria.rayconnect.sonar5;

import android.util.Log;

import de.dorvoria.rayconnect.service2.Sonar5ConnectionManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Sonar5SpokeData {
	private Sonar5Helper s5Help = new Sonar5Helper();
	private int m_LostPackets = 0;

	
	/**
	 * Type codes stored in m_PingDataType; PingDataTypeToSampleSize maps each one to bytes per
	 * sample, and code 7 has no constant here.
	 */
	public static final int SpokeDataType_8BitRawADCData      	= 0;
	public static final int SpokeDataType_16BitRawADCData     	= 1;
	public static final int SpokeDataType_24BitRawADCData     	= 2;
	public static final int SpokeDataType_32BitRawADCData		= 3;
	public static final int SpokeDataType_40BitRawADCData		= 4;
	public static final int SpokeDataType_8BitDownVisionData  	= 5;
	public static final int SpokeDataType_8BitSideVisionData  	= 6;
	public static final int SpokeDataType_8BitConeVisionData  	= 8;
	public static final int SpokeDataType_PointCloud 			= 9;
	public static final int SpokeDataType_PointCloud_Bottom_Only= 10;
	public static final int SpokeDataType_Triangles            	= 11;
	public static final int PingDataType_Unknown           		= 0xFF;

	private int 	m_PingDataType = 0;
	/**
	 * Raw per-ping settings held as single signed bytes; AsString prints most of them followed by
	 * a % sign.
	 */
	private byte	CurrentElement = 0;
	private byte	CurrentRxBand = 0;
	private byte	CurrentCentreFrequency = 0;
	private byte	CurrentBandwidth = 0;
	private byte	CurrentPingPower = 0;
	private byte	CurrentColourGain = 0;
	private byte	CurrentGain = 0;
	private byte	CurrentClutter = 0;
	private byte	CurrentBurstLength = 0;
	private int	StartDepth = 0;
	private int	RangeDepth = 0;
	private int	BottomDepth = 0;
	private byte	BeamWidthPS = 0;
	private byte	BeamWidthFA = 0;
	private byte	BeamAngleTx = 0;
	private short	TransducerTemperature = 0;
	private int	BoostTime = 0;
	private int	Impedance = 0;
	private int	BatteryVoltage = 0;
	private int	BurstLength_us = 0;
	private int	VBoostSense = 0;
	private int	StartFreq = 0;
	private int	StopFreq = 0;
	private int	SamplesPerSpoke = 0;
	private int	RxSpokeNumber = 0;
	private int	TotalRxSpokes = 0;
	private int	ProvidedRxSpokes = 0;
	private int	TxBeamNumber = 0;
	private int	TotalTxBeams = 0;
	private int	ProvidedTxBeams = 0;
	/**
	 * Both start at -1 and keep that value until a supported message is decoded.
	 */
	private int	PingSeqNumber = -1;
	private int	SpokeSeqNumber = -1;

	/**
	 * Auto and manual level and gradient for gain, colour gain and clutter, plus a nudge for each;
	 * the getters below choose between auto and manual.
	 */
	private int		m_FPGATimestamp_ms = 0;
	private float	m_AutoGainLevel = 0;
	private float	m_ManualGainLevel = 0;
	private float	m_AutoGainGradient = 0;
	private float	m_ManualGainGradient = 0;
	private float	m_GainNudge = 0;
	private float	m_AutoColourGainLevel = 0;
	private float	m_ManualColourGainLevel = 0;
	private float	m_AutoColourGainGradient = 0;
	private float	m_ManualColourGainGradient = 0;
	private float	m_ColourGainNudge = 0;
	private float	m_AutoClutterGainLevel = 0;
	private float	m_ManualClutterGainLevel = 0;
	private float	m_AutoClutterGainGradient = 0;
	private float	m_ManualClutterGainGradient = 0;
	private float	m_ClutterGainNudge = 0;

	private int m_GainStartDepth_cm	= 0;
	/**
	 * With the -1 default, both 32-bit halves of m_GPSPosition are -1, which DMS treats as no
	 * value and renders as an empty string.
	 */
	private long	m_SytemDateTime = -1;
	private long	m_GPSPosition   = -1;

	/**
	 * Value 1 selects the auto gain values in the getters; any other value selects the manual
	 * ones.
	 */
	private byte	AutoColourGainSelect = 0;
	private byte	AutoGainSelect = 0;

	private int	MessageSize		= 0;
	private int	Sonar5Version	= 0;
	private int	PingIndex		= 0;
	private int	SerialNumber	= 0;

	// ----------------------------------------------------------------------------------------------
	// Ping data
	// ----------------------------------------------------------------------------------------------
	private int			m_lengthOfData	= 0;

	// Ping position offsets
	//
	private float	m_PingXoffset = 0;
	private float	m_PingYoffset = 0;
	private float	m_PingZoffset = 0;

	private static final int m_SizeOfPingHeader  = 420;

	/**
	 * Static, so every instance shares one counter and one reporting window.
	 */
	public static long lastMillis = 0L;
	public static int p26_ctr = 0;
	public static int _last_p26_ctr = 0;
	public static double perSec = 0;
	/**
	 * Reports at most once per 4 s; a call made sooner returns without touching the counters. The
	 * rate is new counts divided by elapsed seconds, so 200 counts over 5000 ms gives 40.0 per
	 * second. It is stored in both perSec and Sonar5ConnectionManager.lastStats. On the first call
	 * lastMillis is 0, so it divides by the whole time since the epoch and reports a rate near
	 * zero.
	 */
	public static void printStats() {
		long curr   = new Date().getTime();
		long diff   = curr - lastMillis;
		if (diff < 4000L) return;
		lastMillis = curr;
		int nreqs   = p26_ctr;
		int ndiff   = nreqs - _last_p26_ctr;
		_last_p26_ctr = nreqs;
		Sonar5ConnectionManager.lastStats = perSec = ndiff / (diff / 1000.0);
		Log.e("SounderServiceSpokeDataStats", String.format("Sonar5SpokeData::Stats - %f Rx/Sec\n", perSec));
	}
	// ----------------------------------------------------------------------------------------------
	// Ping data end
	// ----------------------------------------------------------------------------------------------

	public int DecodeMessage(byte[] Buffer, byte [] Ping)
	{
		// Stays -1 for an unsupported version. DecodeV112 returns 0 even when the payload is
		// rejected, so a 0 result does not mean Ping was filled; GetLengthOfPing shows whether it
		// was.
		int Result = -1;

		// ----------------------------------------------------------------------------------------
		// Start with header
		// ----------------------------------------------------------------------------------------
		ExtractHeader(Buffer);

		if (MessageSupported())
			Result = DecodeV112(Buffer, Ping);			
		else
			Log.e("NMEAINFO", "Sonar5PingData: Decode() Sonar 5 Version" + Sonar5Version + " Not Supported");

		return Result;
	}


	private void ExtractHeader(byte[] Buffer)
	{
		MessageSize		= s5Help.GetMessageSize(Buffer);
		Sonar5Version	= s5Help.GetSonar5Version(Buffer);
		SerialNumber	= s5Help.GetSerialNumber(Buffer);
	}

	private int DecodeV112(byte [] Buffer, byte [] Ping)
	{      
      // MessageSize 1444 gives 1024 payload bytes; a MessageSize under 420 gives a negative
      // length, which is rejected below.
      m_lengthOfData = MessageSize - m_SizeOfPingHeader;
		// Offsets follow the 16-byte header whose four ints sit at 0, 4, 8 and 12, as
		// Sonar5SounderMode.EncodeV112 lays them out. Bytes are signed, so a raw 200 read into an
		// int field such as RxSpokeNumber becomes -56.
		m_PingDataType         = s5Help.ExtractByteFromBuffer(Buffer, 16);
		SpokeSeqNumber         = s5Help.ExtractIntFromBuffer(Buffer, 17);
		PingSeqNumber          = s5Help.ExtractIntFromBuffer(Buffer, 21);
		PingIndex              = s5Help.ExtractByteFromBuffer(Buffer, 29);
		AutoColourGainSelect   = s5Help.ExtractByteFromBuffer(Buffer, 82);
		AutoGainSelect         = s5Help.ExtractByteFromBuffer(Buffer, 84);
		CurrentRxBand          = s5Help.ExtractByteFromBuffer(Buffer, 100);
		CurrentCentreFrequency = s5Help.ExtractByteFromBuffer(Buffer, 101);
		CurrentBandwidth       = s5Help.ExtractByteFromBuffer(Buffer, 102);
		CurrentPingPower       = s5Help.ExtractByteFromBuffer(Buffer, 103);
		CurrentColourGain      = s5Help.ExtractByteFromBuffer(Buffer, 104);
		CurrentGain            = s5Help.ExtractByteFromBuffer(Buffer, 105);
		CurrentClutter         = s5Help.ExtractByteFromBuffer(Buffer, 106);
		CurrentBurstLength     = s5Help.ExtractByteFromBuffer(Buffer, 107);
		StartDepth             = s5Help.ExtractIntFromBuffer(Buffer, 108);
		RangeDepth             = s5Help.ExtractIntFromBuffer(Buffer, 112);
		BottomDepth            = s5Help.ExtractIntFromBuffer(Buffer, 116);
		BeamWidthPS            = s5Help.ExtractByteFromBuffer(Buffer, 120);
		BeamWidthFA            = s5Help.ExtractByteFromBuffer(Buffer, 121);
		BeamAngleTx            = s5Help.ExtractByteFromBuffer(Buffer, 122);
		// Signed short, shown by AsString in hundredths of a degree C; the fields after it are
		// read as unsigned shorts, so they are never negative.
		TransducerTemperature  = s5Help.ExtractShortFromBuffer(Buffer, 123);
		BoostTime              = s5Help.ExtractUnsignedShortFromBuffer(Buffer, 125);
		Impedance              = s5Help.ExtractUnsignedShortFromBuffer(Buffer, 127);
		BatteryVoltage         = s5Help.ExtractUnsignedShortFromBuffer(Buffer, 129);
		BurstLength_us         = s5Help.ExtractUnsignedShortFromBuffer(Buffer, 131);
		VBoostSense            = s5Help.ExtractUnsignedShortFromBuffer(Buffer, 133);
		StartFreq              = s5Help.ExtractUnsignedShortFromBuffer(Buffer, 135);
		StopFreq               = s5Help.ExtractUnsignedShortFromBuffer(Buffer, 137);
		SamplesPerSpoke        = s5Help.ExtractUnsignedShortFromBuffer(Buffer, 139);
		RxSpokeNumber          = s5Help.ExtractByteFromBuffer(Buffer, 141);
		TotalRxSpokes          = s5Help.ExtractByteFromBuffer(Buffer, 142);
		ProvidedRxSpokes       = s5Help.ExtractByteFromBuffer(Buffer, 143);
		TxBeamNumber           = s5Help.ExtractByteFromBuffer(Buffer, 144);
		TotalTxBeams           = s5Help.ExtractByteFromBuffer(Buffer, 145);
		ProvidedTxBeams        = s5Help.ExtractByteFromBuffer(Buffer, 146);
		CurrentElement         = s5Help.ExtractByteFromBuffer(Buffer, 147);
		// Milliseconds since the epoch, as AsString formats it through Calendar.
		m_SytemDateTime        = s5Help.ExtractLongFromBuffer(Buffer, 148);
		// Two 32-bit angles packed in one long; AsString splits them into latitude and longitude.
		m_GPSPosition          = s5Help.ExtractLongFromBuffer(Buffer, 156);
		m_FPGATimestamp_ms     = s5Help.ExtractIntFromBuffer(  Buffer, 181);
		 
		// Gain settings
		m_AutoGainLevel              = s5Help.ExtractFloatFromBuffer(  Buffer, 185);
		m_ManualGainLevel            = s5Help.ExtractFloatFromBuffer(  Buffer, 189);
		m_AutoGainGradient           = s5Help.ExtractFloatFromBuffer(  Buffer, 193);
		m_ManualGainGradient         = s5Help.ExtractFloatFromBuffer(  Buffer, 197);
		m_GainNudge                  = s5Help.ExtractFloatFromBuffer(  Buffer, 201);
		m_AutoColourGainLevel        = s5Help.ExtractFloatFromBuffer(  Buffer, 205);
		m_ManualColourGainLevel      = s5Help.ExtractFloatFromBuffer(  Buffer, 209);
		m_AutoColourGainGradient     = s5Help.ExtractFloatFromBuffer(  Buffer, 213);
		m_ManualColourGainGradient   = s5Help.ExtractFloatFromBuffer(  Buffer, 217);
		m_ColourGainNudge            = s5Help.ExtractFloatFromBuffer(  Buffer, 221);
		m_AutoClutterGainLevel       = s5Help.ExtractFloatFromBuffer(  Buffer, 225);
		m_ManualClutterGainLevel     = s5Help.ExtractFloatFromBuffer(  Buffer, 229);
		m_AutoClutterGainGradient    = s5Help.ExtractFloatFromBuffer(  Buffer, 233);
		m_ManualClutterGainGradient  = s5Help.ExtractFloatFromBuffer(  Buffer, 237);
		m_ClutterGainNudge           = s5Help.ExtractFloatFromBuffer(  Buffer, 241);
		m_GainStartDepth_cm          = s5Help.ExtractIntFromBuffer(    Buffer, 245);

		// Ping position offsets
		m_PingXoffset = s5Help.ExtractFloatFromBuffer(  Buffer, 278);
		m_PingYoffset = s5Help.ExtractFloatFromBuffer(  Buffer, 282);
		m_PingZoffset = s5Help.ExtractFloatFromBuffer(  Buffer, 286);

		// Copy the ping data
		//
      
		if ( m_lengthOfData < 0 || Ping == null || m_lengthOfData > Ping.length )
		{
			Log.e("Sonar5SpokeData", "Invalid ping data length: " + m_lengthOfData);
			m_lengthOfData = 0;
		}
		else if ( (Buffer.length-m_SizeOfPingHeader) < m_lengthOfData )
		{
			Log.e("Sonar5SpokeData", "Not enough remaining bytes: " + (Buffer.length-m_SizeOfPingHeader) + " " + m_lengthOfData);
			m_lengthOfData = 0;
		}
		else
		{
			// Copies m_lengthOfData bytes, starting at the header size in Buffer, into Ping.
			s5Help.ExtractnByteArray(Buffer, Ping, 0, m_SizeOfPingHeader, m_lengthOfData);
		}

		return 0;
	}

	public int GetPingDataType()			{return m_PingDataType;}
	public int GetRxSpokeIndex()		{return RxSpokeNumber;}
	public int GetPingSeqNumber()			{return PingSeqNumber;}
	public int GetSpokeSeqNumber()		{return SpokeSeqNumber;}
	public int GetPingIndex()			{return PingIndex;}
	public int GetBottomDepth()			{return BottomDepth;}
	public short GetTransducerTemperature()	{return TransducerTemperature;}
	byte GetGain() {return CurrentGain;}
	byte GetColourGain() {return CurrentColourGain;}

	/**
	 * Uses the manual level unless AutoGainSelect is exactly 1. In that case the auto level is
	 * scaled by the nudge, auto*(1+nudge), so auto 20 with nudge 0.1 gives 22.
	 */
	public float GetHGainLevel() 			{  float level = m_ManualGainLevel;   if (AutoGainSelect == 1) {     level = m_AutoGainLevel      + (m_GainNudge * m_AutoGainLevel);}        return level;}
	/**
	 * The auto gradient is used as-is; the nudge only affects the level.
	 */
	public float GetHGainGradient()			{  float grad = m_ManualGainGradient; if (AutoGainSelect == 1) {     grad = m_AutoGainGradient;                                              }  return grad;}
	public float GetGainNudge()				{  return m_GainNudge; }
	/**
	 * Same selection as GetHGainLevel, using AutoColourGainSelect and the colour nudge.
	 */
	public float GetHColourGainLevel() 		{  float level = m_ManualColourGainLevel;   if (AutoColourGainSelect == 1) {     level = m_AutoColourGainLevel      + (m_ColourGainNudge * m_AutoColourGainLevel);            }  return level;}
	public float GetHColourGainGradient() 	{  float grad = m_ManualColourGainGradient; if (AutoColourGainSelect == 1) {     grad = m_AutoColourGainGradient;                                                                  }  return grad;}
	public float GetColourGainNudge()		{  return  m_ColourGainNudge; }
	/**
	 * The clutter getters always return the auto values; no selector or nudge applies.
	 */
	public float GetHClutterGainLevel() 	{  return m_AutoClutterGainLevel; }
	public float GetHClutterGainGradient() 	{  return m_AutoClutterGainGradient; }
	/**
	 * Centimetres to metres: 250 gives 2.5.
	 */
	public float GetHGainSearchStartDepth_m() {  return  m_GainStartDepth_cm / 100f; }


	/**
	 * The quotient keeps its fraction: range 1000 over length 300 gives 3.333. The length check
	 * avoids division by zero.
	 */
	public float GetDepthPerSample() {   if (GetLengthOfPing() > 0) { return GetRangeDepth() / (float) GetLengthOfPing();} else { return 0; }}
	public int GetLengthOfPing() {return m_lengthOfData;}
	/**
	 * Overrides the decoded payload length, which also changes what GetDepthPerSample returns.
	 */
	public void SetLengthOfPing(int newLength) {m_lengthOfData = newLength;}

	/**
	 * Returns bytes per sample for a data type. Codes with no case, such as 7 or 0xFF, are logged
	 * and give 0, which AsString prints as 0 Bytes/Sample.
	 */
	int PingDataTypeToSampleSize(int SpokeDataType)
	{
		switch (SpokeDataType)
		{
      case SpokeDataType_8BitRawADCData:      return 1;
      case SpokeDataType_16BitRawADCData:     return 2;
      case SpokeDataType_24BitRawADCData:     return 3;
      case SpokeDataType_32BitRawADCData:     return 4;
      case SpokeDataType_40BitRawADCData:     return 5;
      case SpokeDataType_8BitDownVisionData:  return 1;
      case SpokeDataType_8BitSideVisionData:  return 1;
      case SpokeDataType_8BitConeVisionData:  return 1;
      case SpokeDataType_PointCloud :           return 13;  
      case SpokeDataType_PointCloud_Bottom_Only:return 13;
      case SpokeDataType_Triangles:           return 17;
		}

    Log.e("NMEAINFO", String.format("Sonar5SpokeData::PingDataTypeToSampleSize unknown SpokeDataType %d\n", SpokeDataType));
		return 0;
	}

	/**
	 * Depths are in centimetres, with Integer.MIN_VALUE meaning unknown. 1234 gives " 12.34m" and
	 * -50 gives "-0.50m"; positive values are padded with a space.
	 */
	private String DepthAsString(int Depth)
	{
		if (Depth == Integer.MIN_VALUE)
			return "Unknown";
		else
			return new DecimalFormat(" 0.00;-0.00").format(Depth / 100.0) + "m";
	}
	
	// Converts an angle in 1e-7 degrees to degrees, minutes and seconds
	private String DMS(int Angle_6, String Dir){

	  // 10e6f equals 1e7, so 515000000 becomes 51.5 degrees; -1 means no value and produces an
	  // empty string.
	  float angle = (Angle_6 != -1) ? Angle_6 / 10e6f : Float.NaN;
	  String result = "";

	  if (!Float.isNaN(angle)) {
	    float degrees;
	    float minutes;
	    double seconds;
	    char retDir;

	    // The first character of Dir is used for non-negative angles and the second for negative
	    // ones, and a negative angle is then made positive.
	    if (angle >= 0) {
	      retDir = Dir.charAt(0);
	    } else {
	      retDir = Dir.charAt(1);
	      angle = Math.abs(angle);
	    }

	    // With 51.5: 51 degrees, 0.5*60 = 30 minutes and 0 seconds, giving "51°30'0.0N" for Dir
	    // "NS".
	    degrees = (int) (angle);
	    minutes = ((angle - degrees) * +6e1F);
	    seconds = (minutes - (int) minutes) * 6e1;

	    minutes = (int)(minutes);

	    result = Integer.toString((int)degrees) + "\u00B0" + Integer.toString((int)minutes) + 
	             "'" + Double.toString(seconds) + retDir;
	  }

	  return result;

	}

	/**
	 * Formats the last decoded values as a multi-line report. Fields never decoded print their
	 * defaults, for example a time just before the epoch from the -1 date.
	 */
	public String AsString() {
		// Dates
		//
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
		Calendar cal = Calendar.getInstance();

		cal.setTimeInMillis(m_SytemDateTime);


		// BoostTime is scaled by 0.03 for the ms field, so 1000 gives 30.000. Beam widths and
		// angle are in half-degree units, so 40 gives 20.00.
		String BoostTimeStr	= new DecimalFormat(" 0.000;-0.000").format(3e-5 * BoostTime * 1000);
		String BeamWidthPSStr = new DecimalFormat(" 0.00;-0.00").format(0.5 * BeamWidthPS);
		String BeamWidthFAStr = new DecimalFormat(" 0.00;-0.00").format(0.5 * BeamWidthFA);
		String BeamAngleTxStr = new DecimalFormat(" 0.00;-0.00").format(0.5 * BeamAngleTx);

		// Millivolts to volts (12600 gives 12.60), hundredths to degrees C (2345 gives 23.45), and
		// µs to ms (500 gives 0.50).
		String BatteryVoltStr	= new DecimalFormat(" 0.00;-0.00").format(1e-3 * BatteryVoltage);
		String TempStr			= new DecimalFormat(" 0.00;-0.00").format(TransducerTemperature / 100.0);
		String ImpedanceStr	    = new DecimalFormat(" 0.00;-0.00").format((double) Impedance);
		String BurstLength_usStr = new DecimalFormat(" 0.00;-0.00").format(1e-3 * BurstLength_us);
		// Integer division by 10 drops the last digit, so 2005 prints as 200.
		String StartFreqStr		= String.valueOf(StartFreq / 10);
		String StopFreqStr		= String.valueOf(StopFreq / 10);
		// The gain lines show the auto values even when manual gain is selected.
		String AutoGainLevelStr	= String.valueOf(m_AutoGainLevel);
		String AutoGainGradientStr	= String.valueOf(m_AutoGainGradient);
		String ColourGainLevelStr	= String.valueOf(m_AutoColourGainLevel);
		String ColourGainGradientStr	= String.valueOf(m_AutoColourGainGradient);
		String ClutterGainLevelStr	= String.valueOf(m_AutoClutterGainLevel);
		String ClutterGainGradientStr	= String.valueOf(m_AutoClutterGainGradient);
		String DateTime = df.format(cal.getTime());
		
		// Latitude in the low 32 bits, longitude in the high 32 bits
		int ddLatitude	          = (int) ((m_GPSPosition));
		int ddLongitude	          = (int) (Long.rotateRight(m_GPSPosition, 32));
		
		String position = DMS(ddLatitude, "NS") + " " + DMS(ddLongitude, "EW");		

		int SampleSize = 0;
	
		SampleSize = PingDataTypeToSampleSize(m_PingDataType);
	
		String RetStr = 
				"PingConfigIndex : " + PingIndex + "\n" +
				"Ping Data Type  : " + m_PingDataType + " (=" + SampleSize +"Bytes/Sample)" +"\n" +
				"Sequence        : " + PingSeqNumber + "/" + SpokeSeqNumber +" (Ping/Spoke)" +"\n" +
				"Element         : " + CurrentElement + "\n" +
				"Rx Band         : " + CurrentRxBand + "\n" +
				"Centre Freq     : " + CurrentCentreFrequency + "%\n" +
				"Bandwidth       : " + CurrentBandwidth + "%\n" +
				"Ping Power      : " + CurrentPingPower + "%\n" +
				"Colour Gain     : " + CurrentColourGain + "%\n" +
				"Gain            : " + CurrentGain + "%\n" +
				"Clutter         : " + CurrentClutter + "%\n" +
				"Burst Length    : " + CurrentBurstLength + "%\n" +
				"Burst Length    : " + BurstLength_usStr + "ms\n" +
				"StartFreq       : " + StartFreqStr + "KHz\n" +
				"StopFreq        : " + StopFreqStr + "KHz\n" +
				"Start Depth     : " + DepthAsString(StartDepth) + "\n" +
				"Range Depth     : " + DepthAsString(RangeDepth) + "\n" +
				"Bottom Depth    : " + DepthAsString(BottomDepth) + "\n" +
				"Beam Width P/S  : " + BeamWidthPSStr + "\u00B0" + "\n" +
				"Beam Width F/A  : " + BeamWidthFAStr + "\u00B0" + "\n" +
				"Beam Angle Tx   : " + BeamAngleTxStr + "\u00B0" + "\n" +
				"BoostTime       : " + BoostTimeStr + "ms\n" +
				"Supply Volts    : " + BatteryVoltStr + "V" + "\n" +
				"Transducer Temp : " + TempStr + "\u00B0" + "C\n" +
				"Transducer Imp  : " + ImpedanceStr + "\u03A9" + "\n" +
				"Rx Spoke        : " + RxSpokeNumber + "/" + ProvidedRxSpokes + "/" + TotalRxSpokes + "\n" +
				"Tx Beam         : " + TxBeamNumber + "/" + ProvidedTxBeams + "/" + TotalTxBeams + "\n" +				
				"SN              : " + Integer.toHexString(SerialNumber) +"\n" +
				"Date & Time   \t: " + DateTime + "\n" +
		        "Lat / Lon     \t: " + position + "\n" +
				"TimeStamp       : " + (m_FPGATimestamp_ms) + "ms" +"\n" + 
				"Gain Level+Grad+Nudge : " + AutoGainLevelStr + ", " + AutoGainGradientStr + ", " + m_GainNudge + "\n" + 
				"Colour Gain L+G+N : " + ColourGainLevelStr + ", " + ColourGainGradientStr + ", " + m_ColourGainNudge + "\n" + 
				"Clutter L+G     : " + ClutterGainLevelStr + ", " + ClutterGainGradientStr + "\n" + 
				"Gain Start Depth: " + m_GainStartDepth_cm + "cm" +"\n" +
				"Ping Position   : " + m_PingXoffset + ", " + m_PingYoffset + ", " + m_PingZoffset + "\n";  
		
		return RetStr;
	}

  
	/**
	 * Returns raw half-degree units, unlike AsString, which multiplies by 0.5.
	 */
	public double GetBeamWidthPS() {  return BeamWidthPS; };
	public int GetRangeDepth() { return RangeDepth; };
	public int GetStartDepth() { return StartDepth; };


		
	  
	/**
	 * Checks only the version, unlike Sonar5SounderMode, which also requires an exact size; here
	 * the size varies and sets the payload length.
	 */
	private boolean MessageSupported()
	{
		return (Sonar5Version == Sonar5Helper.SupportedSonar5Version);
	}
}
