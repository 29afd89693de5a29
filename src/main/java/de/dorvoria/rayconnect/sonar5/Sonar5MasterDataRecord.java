/*
 * Decodes one Sonar 5 master bottom record from a raw byte buffer and renders its fields as text.
 * DecodeMessage reads the header fields through Sonar5Helper first. Only when the version and size
 * match does it read the payload at fixed offsets 16 to 35 into instance fields, clamping bottom
 * state and datum so they stay valid array indices. The getters and formatters read these fields
 * afterwards, so they show the last successful decode, or zeros before any.
 */
package de.dorvoria.rayconnect.sonar5;

import android.util.Log;

public class Sonar5MasterDataRecord {
	
	private Sonar5Helper s5Help=new Sonar5Helper();

	public String[] BOTTOM_DATUM_T	= new String[]	{   "Transducer", "Keel", "Waterline"    }; 
	private String[] m_UnitOfMeasure = new String[]{  "Feet",  "Metres", "Fathoms" };
	/**
	 * Factors per metre, in the same order as m_UnitOfMeasure, so one DepthUnits value indexes
	 * both arrays.
	 */
	private double[] m_UnitOfMeasureConvertion = new double[]{  3.28, 1, 0.54 };
	private String[] BOTTOM_STATE_T  = new String[]{  "NoLock",   "Potential",  "Lock", "Loosing",  "Unknown" }; 

	/**
	 * Bottom State (B8 - 1 byte) --- 0= NoLock   1= Potential   2= Lock  3= Loosing [ 255= ...Unknown] 
	 */
	private int MasterBottomState = 0;
	/**
	 * Filtered depth (S32 - 4 bytes) --- signed hundredth of a metre
	 */
	private int MasterFilteredDepth = 0;
	/**
	 * Bottom Datum (B8 – 1 byte) --- 0= Transducer   1= Keel   2= Water Line 
	 */
	private int MasterFilteredBottomDatum=0;
	/**
	 * Quality of Depth (B8 – 1 byte) --- {0= Lowest... 3= Best}
	 */
	private byte QualityOfDepth=0;
	/**
	 * Speed (U16 - 2 bytes) --- speed *10 
	 */
	private short MasterSpeed=0;
	/**
	 * Water Temp. (S16 - 2 bytes) --- temp. *100 
	 */
	private short MasterWaterTemp=0;

	/*
	16  	Header

	1   	Bottom State
	4   	Filtered Depth
	1   	Bottom Datum
	1   	Quality of depth
	2   	Speed
	2   	Water Temp
	4   	Log
	4   	Trip
	1	Source
	 */     
	private final int SIZE_OF_SONAR5_MASTER_BOTTOM = 36;

	/**
	 * Sonar5 protocol version
	 */
	private int Sonar5Version=0;
	//	Message size  
	private int MessageSize=0;
	//  	Serial Number  
	private int SerialNumber=0;
	/**
	 * Log (U32 - 4 bytes)
	 */
	private int LogNo=0;
	/**
	 * Trip (U32 - 4 bytes)
	 */
	private int Trip=0;
	/**
	 * Source (B8 - 1 byte)
	 */
	private byte Source=0;

	public boolean DecodeMessage( byte[] Buffer ) {
		// The header must be read before MessageSupported, because that check compares the version
		// and size stored here.
		ExtractHeader( Buffer ); 
		if( MessageSupported( ) ) {
			DecodeV112( Buffer );
			return true;
		} else {
			Log.e("NMEAINFO", "Sonar5MasterBottomRecord: Decode() Sonar 5 Version" + Sonar5Version + " Not Supported" );
			return false;
		}
	}

	private void ExtractHeader( byte[] Buffer ) {

		MessageSize = s5Help.GetMessageSize(Buffer);

		Sonar5Version = s5Help.GetSonar5Version(Buffer);  

		SerialNumber = s5Help.GetSerialNumber(Buffer);
	}

	private void DecodeV112( byte[] Buffer ) {

		// Masking with 0xFF reads the byte as 0 to 255 instead of a signed value.
		MasterBottomState = s5Help.ExtractByteFromBuffer(Buffer, 16) & 0xFF;  

		MasterFilteredDepth = s5Help.ExtractIntFromBuffer(Buffer, 17);

		MasterFilteredBottomDatum = s5Help.ExtractByteFromBuffer(Buffer, 21) & 0xFF;  

		QualityOfDepth = s5Help.ExtractByteFromBuffer(Buffer, 22);

		// Maps 255 to index 4 ("Unknown") and any value from 4 to 254 down to 3, so
		// GetMasterBottomState never indexes past BOTTOM_STATE_T.
		if( MasterBottomState            < 0   ) MasterBottomState		= 0;
		else if( MasterBottomState      == 255 ) MasterBottomState		= 4; 
		else if( MasterBottomState       > 3   ) MasterBottomState		= 3;

		// Any datum above 2 becomes 2 (Waterline), which keeps the lookup in GetMasterDepth in
		// range.
		if( MasterFilteredBottomDatum    < 0 ) MasterFilteredBottomDatum = 0;
		if( MasterFilteredBottomDatum    > 2 ) MasterFilteredBottomDatum = 2;

		MasterSpeed =s5Help.ExtractShortFromBuffer(Buffer, 23);
		MasterWaterTemp=s5Help.ExtractShortFromBuffer(Buffer, 25);
		LogNo=s5Help.ExtractIntFromBuffer(Buffer, 27); 

		Trip=s5Help.ExtractIntFromBuffer(Buffer, 31);   
		//B8 1 Byte
		Source=s5Help.ExtractByteFromBuffer(Buffer, 35);   

	}

	/**
	 * Example: a raw depth of 1234 is 12.34 m. With DepthUnits 0 this gives 12.34 × 3.28 × 100 =
	 * 4047.52, which is cut to 4047 and shown as 40.47. A DepthUnits value outside 0 to 2 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private String GetDepthAsString( byte DepthUnits ) {
		if( MasterFilteredDepth == Sonar5.Depth_Unknown ) return "Depth: " + "Unknown" ;
		double value = MasterFilteredDepth / 100.0;
		value = value *  m_UnitOfMeasureConvertion[DepthUnits] * 100.0;
		int value_int = (int) value;
		value = value_int / 100.0;
		return "Depth: " + value;
	}

	private String GetSpeedAsString( ) {
		if( MasterSpeed < 0 ) return "Speed: " + "Unknown" ;
		// The raw value is tenths, so 57 becomes 5.7. Scaling by 100 and casting to int truncates
		// the result to two decimals.
		double value = MasterSpeed / 10.0;
		int value_int = (int) (value * 100.0);
		value = value_int / 100.0;

		return "Speed: " + value + " m/s";
	}

	private String GetWaterTempAsString( ) {
		// Any negative raw value is reported as Unknown.
		if( MasterWaterTemp < 0 ) return "Water: " + "Unknown" ;
		// The raw value is hundredths, so 1850 shows as 18.5.
		double value =  MasterWaterTemp / 100.0;
		int value_int = (int) (value * 100.0);
		value = value_int / 100.0;

		return "Water: " + value + " °C";
	}
	
	public short GetWaterTemp() {
		return MasterWaterTemp;
	}

	/**
	 * @param DepthUnits 0=Feet,1=Metric,2=Fathom
	 */
	public String GetMasterData( byte DepthUnits ) {
		// Returns one line per field, joined with newlines, in a fixed order.
		return GetMasterDepth(DepthUnits) + "\n" + GetSpeedAsString() + "\n" + GetWaterTempAsString() + "\n" + GetQualityAsString() + "\n" + GetLogAsString() + "\n" + GetTripAsString() + "\n" + GetSourceAsString();
	}
	/**
	 * @return the depth in m, NaN if invalid
	 */
	public float GetMasterDepth_metres() {
		// Depth_Unknown becomes NaN. Otherwise 1234 returns 12.34f.
		if( MasterFilteredDepth == Sonar5.Depth_Unknown ) return Float.NaN ;
		return MasterFilteredDepth / 100.0f;
	}
	public String GetMasterDepth( byte DepthUnits ) {
		return GetDepthAsString(DepthUnits) + " " + m_UnitOfMeasure[DepthUnits] + " below " + BOTTOM_DATUM_T[MasterFilteredBottomDatum];
	}
	public String GetMasterBottomState() {
		return BOTTOM_STATE_T[MasterBottomState]; 
	}
	private String GetQualityAsString() {
		return "Quality: " + Integer.toString(QualityOfDepth) + " {0=Lowest .. 3=Best}";
	}
	private String GetLogAsString() {
		return "Log: " + Integer.toString(LogNo) + " m";
	}    
	private String GetTripAsString() {
		return "Trip:" + Integer.toString(Trip) + " m";
	}
	private String GetSourceAsString() {
		String source;
		if(Source == 1) {
			source="Secondary";
		} else if (Source == (byte) 255) {
			source = "Unknown";
		} else {
			source = Integer.toString( Source );
		}
		return "Source: " + source;
	}
	private int GetSerialNumber( ) {
		return SerialNumber;
	}
	private boolean MessageSupported() {
		// Both the protocol version and the exact 36-byte size (16 header bytes plus 20 payload
		// bytes) must match before the fixed offsets are read.
		return (Sonar5Version == Sonar5Helper.SupportedSonar5Version) &&  ( MessageSize == SIZE_OF_SONAR5_MASTER_BOTTOM ) ;
	}
}
