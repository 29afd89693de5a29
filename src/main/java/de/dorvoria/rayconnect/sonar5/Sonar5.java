package de.dorvoria.rayconnect.sonar5;

import android.util.Log;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.networking.RayUDPConnect;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Sonar5
{
	private int		m_MessagesRx;
	private int		m_MessagesTx;

	private CordovaSubscriptionHelper dataAvailableCallback = null;
	private int sonar5_spoke_data_type_callback_filter = Sonar5SpokeData.SpokeDataType_8BitConeVisionData;

	private ArrayList<Integer> lastPingIndexList = new ArrayList<>();

	private SupportedSounders		SoundersSupported;

	public static final short Impedance_Unknown = (short)0;		//!< Indicates that Transducer Impedance value is unknown.
	public static final short Temperature_Unknown = (short)0x8000;	//!< Indicates that Transducer Temperature value is unknown.
	public static final int Voltage_Unknown = 0xffff;				//!< Indicates that Transducer Voltage value is unknown.
	public static final int Current_Unknown = 0xffff;				//!< Indicates that Transducer Current value is unknown.
	public static final int Depth_Unknown = -0x7fffffff-1;			//!< Indicates that Water Depth is unknown.

	public static final short USpeed_Unknown = -1;					//!< Indicates that Several Units of Through Water Speed (Units, m/s, knots and km/h) are Unknown.
	public static final short SSpeed_Unknown = -0x7fff-1;			//!< Indicates that Several Units of Through Water Speed (Sounder, m/s, knots and km/h) are Unknown.
	public static final short Heading_Unknown = (short)0xffff;		//!< Indicates that the Heading is Unknown.

	// Constant values for the HeartbeatState message.
	public static final byte HeartbeatState_Starting=(byte)0;		//!< Sounder is Starting.
	public static final byte HeartbeatState_Running=(byte)1;		//!< Sounder is Running.
	public static final byte HeartbeatState_Production=(byte)2;	//!< Sounder is in Production.
	public static final byte HeartbeatState_Automatic = (byte)3;   //!< Sounder is in automatic mode.

	public static final int Sonar5_Unit_Info_Message  		= 0x00000001;
	public static final int Sonar5_Unit_Info_v2_Message		= 0x00000002;

	public static final int MESSAGE_NOT_FOUND = -1;
	public static final int MESSAGE_FOUND = 1;

	private boolean m_Sonar5Status;

	private final int Sonar5_Service_Info_Message				=									0x00000000;		///< Service Info message id.
	public final int Message_Id_Sonar5_Algorithm_Settings		=									0x002A010F;		///< Algorithm transducer Filter and processing Settings Record id.
	public final int Message_Id_Sonar5_Ping_Parameters			=									0x002A0102;		///< Message Id used by the Sonar 5 Ping Parameters record, this data is used to define the properties of each ping of the sounder.
	public final int Message_Id_Sonar5_Spoke_Data				=									0x002A0101;		///< Message Id used for the Sonar 5 Spoke Data record, a ping of sonar data arrives, this message is used to deliver a standardised spoke of sonar data between the sounder and the Server
	private final int Message_Id_Sonar5_begin					=									0x002A0100;		///<  Sonar 5 base number
	private final int Message_Id_Sonar5_System_Status_Data		=				        Message_Id_Sonar5_begin + 3;///<  Sonar 5 system status data
	private final int Message_Id_Sonar5_Heartbeat				=					    Message_Id_Sonar5_begin + 0;///< Message Id used for the Heartbeat record.
	private final int Message_Id_Sonar5_Debug_Record			=					    Message_Id_Sonar5_begin + 8;///< Sonar 5 Debug message.
 	private final int Message_Id_Sonar5_Command 				=				        Message_Id_Sonar5_begin + 12;///< Message Id used for Commands sent to the Sonar 5 Servers.
 	private final int Message_Id_Sonar5_SounderMode				=				        Message_Id_Sonar5_begin + 9;///< Sounder current mode.
 	private final int Message_Id_Sonar5_AHRS_Record				=				        Message_Id_Sonar5_begin + 10;///< Sonar 5 AHRS data.
 	private final int Message_Id_Sonar5_3D_Spoke_Data		    =				        Message_Id_Sonar5_begin + 11;///< Sonar 5 3D spoke data.
 	private final int Message_Id_Sonar5_Error_Results			=				        Message_Id_Sonar5_begin + 13;///< Sonar 5 Error Results record.
 	private final int Message_Id_Sonar5_System_Settings			=					    Message_Id_Sonar5_begin + 6;///< Message ID used for the System Settings record.
 	private final int Message_Id_Sonar5_System_Settings_Limits  =				        Message_Id_Sonar5_begin + 7;///< Message ID used for the System Settings Limits record.
 	private final int Message_Id_Sonar5_Recording_Status		=						Message_Id_Sonar5_begin + 14;///< Sonar 5 Recording Status.
 	private final int Message_Id_Sonar5_Master_Bottom_Record 	=				        Message_Id_Sonar5_begin + 16;///< Message ID used for the Sonar 5 Master Bottom Record.
 	private final int Message_Id_Sonar5_Primary_Connector_Data	=					    Message_Id_Sonar5_begin + 17;
 	private final int Message_Id_Sonar5_Primary_Connector_Control						=	Message_Id_Sonar5_begin + 4;
 	private final int Message_Id_Sonar5_Secondary_Connector_Data						=	Message_Id_Sonar5_begin + 18;
 	private final int Message_Id_Sonar5_Secondary_Connector_Control						=	Message_Id_Sonar5_begin + 5;


	public  int DestPortNumber;
	public int SourcePortNumber;
	public String DestIPAddress;
	public String SourceIPAddress;

	private boolean UnitV1Found;
	private boolean ServiceFound;
	private boolean UnitInfoFound;

	private int MAX_NO_UIP_LIMIT;

	private int Sonar5ServiceID = '*';

	private RayUDPConnect 			UdpInterface;
	private SonarServiceInfo		ServiceInfoMessage;

	private byte[] Ping;
	private byte[] Surface;

	public Sonar5HeartbeatMessage Heartbeat;
	private Sonar5SpokeData PingData;
	private Sonar5Helper s5Help;
	private Sonar5MasterDataRecord		MasterBottomRecord;
	public Sonar5SounderMode SounderMode;

	private Sonar5PingParameters 		PingParams;
	private SonarUnitInfo				UnitInfoMessage;
	private byte HeartbeatState;

	public String connectedUnitName = "(unk)";

	public void setDataAvailableCallback(CordovaSubscriptionHelper data, int filter) {
		dataAvailableCallback = data;
		sonar5_spoke_data_type_callback_filter = filter;
	}

	public CordovaSubscriptionHelper getDataAvailableCallback() {
		return dataAvailableCallback;
	}

	public int getSonar5_spoke_data_type_callback_filter() {
		return sonar5_spoke_data_type_callback_filter;
	}

	public void addToPingIndexList(int index) {
		if (!lastPingIndexList.contains(index)) {
			lastPingIndexList.add(index);
		}
	}

	public int[] getPingIndexList() {
		final int size = lastPingIndexList.size();
		int[] list = new int[size];
		for(int i = 0; i < size; i++) {
			list[i] = lastPingIndexList.get(i);
		}
		lastPingIndexList.clear();
		return list;
	}

	public void decimatePingData(final int samples) {
		if((PingData.GetPingDataType() == Sonar5SpokeData.SpokeDataType_8BitConeVisionData || PingData.GetPingDataType() == Sonar5SpokeData.SpokeDataType_8BitSideVisionData || PingData.GetPingDataType() == Sonar5SpokeData.SpokeDataType_8BitDownVisionData) && PingData.GetLengthOfPing() > samples)
		{
			float factor = (float) PingData.GetLengthOfPing() / samples;
			for (int i = 0; i < samples; i++)
			{
				int idx = (int) (factor * i);
				if (idx < PingData.GetLengthOfPing() && idx < Ping.length)
				{
					Ping[i] = Ping[idx];
				}
			}

			PingData.SetLengthOfPing(samples);
		}
	}

	public Sonar5SpokeData GetPingParameters() {
		return PingData;
	}

	public Sonar5MasterDataRecord GetMasterDataRecord() {
		return MasterBottomRecord;
	}

	public byte[] GetPingData() {
		return Ping;
	}

	private void sendDataToSubscriber(Sonar5SpokeData ping, byte[] rawData) throws JSONException {
		CordovaSubscriptionHelper callback = getDataAvailableCallback();
		if (callback == null) return;

		final int length = Math.max(0, Math.min(ping.GetLengthOfPing(), rawData.length));
		rawData = Arrays.copyOfRange(rawData, 0, length);

		JSONObject data = new JSONObject();
		data.put("length", length);
		data.put("pingIndex", ping.GetPingIndex());
		data.put("type", ping.GetPingDataType());
		data.put("rawData", new JSONArray(rawData));

		callback.publishData(data);
    }

	public Sonar5PingParameters GetPingParams(){
		return PingParams;
	}

	public Sonar5()
	{
		m_MessagesTx = 0x762FC;
		m_MessagesRx = 0;
		DestPortNumber = 0;
		SourcePortNumber = -1;
		DestIPAddress = "0.0.0.0";
		SourceIPAddress = null;
		MAX_NO_UIP_LIMIT = 3;
		UnitV1Found = false;
		ServiceFound = false;
		UnitInfoFound = false;
		Ping = new byte[0x8000];
		Surface = new byte[0x8000];
		m_Sonar5Status = false;

		SoundersSupported = new SupportedSounders();

		s5Help = new Sonar5Helper();
		UdpInterface = new RayUDPConnect();

		Sonar5ServiceID = '*';
		HeartbeatState = HeartbeatState_Automatic;

		ServiceInfoMessage = new SonarServiceInfo(Sonar5ServiceID);
		Heartbeat = new Sonar5HeartbeatMessage(Message_Id_Sonar5_Heartbeat, 0xDEADBEEF);
		PingData = new Sonar5SpokeData();
		MasterBottomRecord = new Sonar5MasterDataRecord();
		SounderMode = new Sonar5SounderMode(Message_Id_Sonar5_SounderMode);
		PingParams = new Sonar5PingParameters(Message_Id_Sonar5_Ping_Parameters);
		UnitInfoMessage = new SonarUnitInfo();
	}

	public int ExtractUnitInformation(byte[] Buffer, int SounderType)
	{
		int Status = MESSAGE_NOT_FOUND;
		int messageID = s5Help.GetMessageID(Buffer);

		if ((SounderType == SoundersSupported.SounderType_Sonar5))
		{
			UnitV1Found = true;
		}

		// Wait for Unit Info Message Before Going Any Further With the Sounder.
		if (messageID == Sonar5_Unit_Info_Message || messageID == Sonar5_Unit_Info_v2_Message)
		{
			Log.e("NMEAINFO", "Sonar5_Unit_Info_Message");

			if (UnitInfoMessage.DecodeMessage(Buffer)) {

				String UnitName = UnitInfoMessage.GetUnitName();
				if ((UnitInfoMessage.GetUnitName() == null) ? SoundersSupported.SounderSupportList[SounderType] == null : UnitName.equals(SoundersSupported.SounderSupportList[SounderType]))
				{
					connectedUnitName = UnitInfoMessage.GetUnitName();

					Log.e("NMEAINFO", "UnitInfoMessage Decoded: ");
					Heartbeat.SetSerialNumber(UnitInfoMessage.GetSerialNumber());
					SounderMode.SetSerialNumber(UnitInfoMessage.GetSerialNumber());
					UnitInfoFound = true;
				}
			}
		}

		if (messageID == Sonar5_Service_Info_Message)
		{
			if (ServiceInfoMessage.DecodeMessage(Buffer))
			{
				DestIPAddress = ServiceInfoMessage.GetDestIpAddress();
				DestPortNumber = ServiceInfoMessage.GetDestPortNumber();
				SourceIPAddress = ServiceInfoMessage.GetSourceIpAddress();
				SourcePortNumber= ServiceInfoMessage.GetSourcePortNumber();
				ServiceFound = true;
			}
		}

		if(UnitV1Found & ServiceFound & UnitInfoFound)
		{
			m_Sonar5Status = true;
			Status = MESSAGE_FOUND;
		}

		return Status;
	}


	public boolean HasFullRx()
	{
		final int correct = m_MessagesRx ^ m_MessagesTx;
		final int wrong = correct & m_MessagesTx;
		return (wrong == 0);
	}


	public int DecodeMessage(byte[] Buffer)
	{
		int MessageID = s5Help.GetMessageID(Buffer);

		if (MessageID >= Message_Id_Sonar5_begin && MessageID - Message_Id_Sonar5_begin < Integer.SIZE)
		{
			m_MessagesRx = (m_MessagesRx | (1 << (MessageID - Message_Id_Sonar5_begin)));

		}

		switch (MessageID) {

			case Message_Id_Sonar5_Spoke_Data:
				PingData.DecodeMessage(Buffer, Ping);
				addToPingIndexList(PingData.GetPingIndex());

				if (PingData.GetPingDataType() == Sonar5SpokeData.SpokeDataType_8BitConeVisionData || PingData.GetPingDataType() == Sonar5SpokeData.SpokeDataType_8BitDownVisionData || PingData.GetPingDataType() == Sonar5SpokeData.SpokeDataType_8BitSideVisionData) {
					int minRangeResolutionIdx = (int) ( PingData.GetHGainSearchStartDepth_m() / PingData.GetDepthPerSample() );
					new PingDataGain(
							Ping,
							PingData.GetHGainLevel(),
							PingData.GetHGainGradient(),
							PingData.GetHColourGainLevel(),
							PingData.GetHColourGainGradient(),
							PingData.GetHClutterGainLevel(),
							PingData.GetHClutterGainGradient(),
							HeartbeatState,
							minRangeResolutionIdx
					);
				}

				break;
			case Message_Id_Sonar5_Ping_Parameters:
				PingParams.DecodeMessage(Buffer);
				break;

			case Message_Id_Sonar5_Master_Bottom_Record:
				MasterBottomRecord.DecodeMessage(Buffer);
				break;
		}

		return MessageID;
	}

}
