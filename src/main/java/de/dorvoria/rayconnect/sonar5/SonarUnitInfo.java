/*
 * Parses a unit-info message into type, serial number, software version, IP address and device
 * name, then turns those raw numbers into display strings. DecodeMessage fills the fields and the
 * getters read them, so the getters return zero or null until it has run. GetUnitName maps the
 * numeric unit type onto names held in a SupportedSounders table. GetSoftwareVersion renders the
 * stored version either as a plain number or as three packed fields.
 */
package de.dorvoria.rayconnect.sonar5;

public class SonarUnitInfo {
    /**
     * Used in DecodeMessage, where this type together with unit type 17 makes the decode return
     * false.
     */
    public static final int Sonar4_Unit_Info_Message = 1;

    private int UnitType;
    private int SoftwareVersion;
    private int SerialNumber;
    private String SerialNumberAsString;
    private String UnitIPAddress;
    private String DeviceName;


    /**
     * Lookup table whose index fields pick the names that GetUnitName returns.
     */
    private SupportedSounders SoundersSupported = new SupportedSounders();


    private  Sonar4Helper s4Help = new Sonar4Helper();


    // Raymarines Unit Types

    private int LNET_UNIT_TYPE_CP450c = 20;
    /**
     * These codes are compared with the unit type in GetUnitName. Dragonfly codes (61 to 68) and
     * Axiom codes (84 to 98) are matched as ranges, so a code inside a range is recognised without
     * a field of its own.
     */
    private int LNET_UNIT_TYPE_CP100 = 47;
    private int LNET_UNIT_TYPE_CP200 = 60;
    private int LNET_UNIT_TYPE_CP300 = 51;
    private int LNET_UNIT_TYPE_CP300_ON_SONAR2 = 2;
    private int LNET_UNIT_TYPE_CP570    = 59;
    private int LNET_UNIT_TYPE_DRAGONFLY = 61;
    private int LNET_UNIT_TYPE_DRAGONFLY7 = 62;
    private int LNET_UNIT_TYPE_WIFISH_DV = 63;
    private int LNET_UNIT_TYPE_DRAGONFLY_4DV = 64;
    private int LNET_UNIT_TYPE_DRAGONFLY_4DVS = 65;
    private int LNET_UNIT_TYPE_DRAGONFLY_5PRO = 66;
    private int LNET_UNIT_TYPE_DRAGONFLY_4PRO = 67;
    private int LNET_UNIT_TYPE_DRAGONFLY_5M = 68;
    private int LNET_UNIT_TYPE_CP370 = 69;
    private int LNET_UNIT_TYPE_CP470 = 70;
    private int LNET_UNIT_TYPE_DRAGONFLY_5DVS = 75;
    private int LNET_UNIT_TYPE_NEXT_GEN_SOUNDER = 79;


    private int LNET_UNIT_TYPE_AXIOM_GBS7500DV  = 85;
    private int LNET_UNIT_TYPE_AXIOM_GBS7       = 84;
    private int LNET_UNIT_TYPE_AXIOM_GBS7SF     = 86;
    private int LNET_UNIT_TYPE_AXIOM_GBS9       = 87;
    private int LNET_UNIT_TYPE_AXIOM_GBS9SF     = 88;
    private int LNET_UNIT_TYPE_AXIOM_GBS12      = 89;
    private int LNET_UNIT_TYPE_AXIOM_GBS12SF    = 90;
    private int LNET_UNIT_TYPE_AXIOM_HT7SF      = 91;

    private int LNET_UNIT_TYPE_AXIOM_9_1KW   = 92;
    private int LNET_UNIT_TYPE_AXIOM_12_1KW   = 93;
    private int LNET_UNIT_TYPE_AXIOM_16_1KW   = 94;

    private int LNET_UNIT_TYPE_AXIOM_9PROs        = 96;
    private int LNET_UNIT_TYPE_AXIOM_12PROs      = 97;
    private int LNET_UNIT_TYPE_AXIOM_16PROs       = 98;

    /**
     * Hornet codes 105 to 107 are matched as one range, and all of them map to the Sonar5 name.
     */
    private int LNET_UNIT_TYPE_HORNET_7RVLITE   = 105;
    private int LNET_UNIT_TYPE_HORNET_9RVLITE         = 106;
    private int LNET_UNIT_TYPE_HORNET_12RVLITE    = 107;
    
    private int LNET_UNIT_TYPE_RVX_BB    = 111;



    /**
     * Needs at least 52 bytes, because the device name is read as 32 bytes from offset 20, and a
     * shorter buffer makes the String constructor throw. Returns false only for a unit-info
     * message (type 1) whose unit type is 17, and true for everything else. Every field is filled
     * in both cases.
     */
    public boolean DecodeMessage(final  byte[] Buffer){
        final int messageType = s4Help.ExtractIntFromBuffer(Buffer,0);
        UnitType = s4Help.ExtractIntFromBuffer(Buffer,4);
        SoftwareVersion = s4Help.ExtractIntFromBuffer(Buffer,12);
        SerialNumber = s4Help.ExtractIntFromBuffer(Buffer,8);
        // Shown in lowercase hex without padding, e.g. 255 becomes "ff".
        SerialNumberAsString = Integer.toHexString(SerialNumber);
        // Octets are read from byte 19 down to byte 16, so byte 19 becomes the first part of the
        // dotted address.
        UnitIPAddress = String.valueOf(s4Help.GetDataByte(Buffer[19])) + '.' + String.valueOf(s4Help.GetDataByte(Buffer[18])) + '.' +
                String.valueOf(s4Help.GetDataByte(Buffer[17])) + '.' + String.valueOf(s4Help.GetDataByte(Buffer[16]));


        // Trimming removes padding spaces and control characters, including zero bytes, from both
        // ends of the 32-byte field.
        DeviceName = new String(Buffer,20,32).trim();

        if((messageType == Sonar4_Unit_Info_Message) && (UnitType == 17))
            return false;
        else
            return true;
    }


    /**
     * A positive value is read as a version times 100, e.g. 312 gives "3.12". The remainder is not
     * zero-padded, so 305 gives "3.5".
     */
    public String GetSoftwareVersion(){
        if(SoftwareVersion > 0){
            int intPart = SoftwareVersion / 100;
            int fractPart = SoftwareVersion - (intPart * 100);

            return String.valueOf(intPart) + '.' + String.valueOf(fractPart);
        }
        else{
            // Zero or negative values are split into three packed fields: bits 24 to 30 (the mask
            // 127 drops the sign bit), bits 16 to 23, and the low 16 bits. Zero gives "0.0.0".
            int day, mon, year;

            day = (SoftwareVersion >> 24) & 127;
            mon = (SoftwareVersion >> 16) & 255;
            year = (SoftwareVersion & 65535);

            return String.valueOf(day) + '.' + String.valueOf(mon) + '.' + String.valueOf(year);
        }
    }

    public  int GetUnitType(){
        return UnitType;
    }

    /**
     * The checks run in order, and the first match wins. Any value from 84 to 98 takes the Axiom
     * branch, including undefined codes such as 95. Within it, only 84, 87 and 89 give "Axiom".
     */
    public String GetUnitName(){
        String UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_None];

        // Exact codes are tested first, e.g. 2 selects index 9 and returns "Sonar2".
        if(UnitType == LNET_UNIT_TYPE_CP100)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_CP100];
        else if (UnitType == LNET_UNIT_TYPE_CP200)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_CP200];
        else if (UnitType == LNET_UNIT_TYPE_CP300)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_CP300];
        else if (UnitType == LNET_UNIT_TYPE_CP450c)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_CP450c];
        else if (UnitType == LNET_UNIT_TYPE_CP300_ON_SONAR2)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_CP300_Sonar2];
        else if (UnitType == LNET_UNIT_TYPE_CP570)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_CP570];
        else if (UnitType == LNET_UNIT_TYPE_CP470)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_CP470];
        else if (UnitType == LNET_UNIT_TYPE_CP370)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_CP370];
        else if (((UnitType >= LNET_UNIT_TYPE_DRAGONFLY) && (UnitType <= LNET_UNIT_TYPE_DRAGONFLY_5M)) || (UnitType == LNET_UNIT_TYPE_WIFISH_DV))
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_Dragonfly];
        else if (UnitType == LNET_UNIT_TYPE_NEXT_GEN_SOUNDER)
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_Sonar5];
        else if (UnitType == LNET_UNIT_TYPE_RVX_BB)
        	UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_Sonar5];
        else if( (UnitType >= LNET_UNIT_TYPE_AXIOM_GBS7) && (UnitType <= LNET_UNIT_TYPE_AXIOM_16PROs) ) {

            if(
                    (UnitType == LNET_UNIT_TYPE_AXIOM_GBS7)
                 || (UnitType == LNET_UNIT_TYPE_AXIOM_GBS9)
                 || (UnitType == LNET_UNIT_TYPE_AXIOM_GBS12) )
                UnitName = "Axiom";
            else
                UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_Sonar5];
        }
        else if( (UnitType >= LNET_UNIT_TYPE_HORNET_7RVLITE) && (UnitType <= LNET_UNIT_TYPE_HORNET_12RVLITE) ){
            UnitName = SoundersSupported.SounderSupportList[SoundersSupported.SounderType_Sonar5];
        }
        else
            UnitName = "Unknown (" + GetDeviceName() + " UnitType " + Integer.toString(UnitType) + ')';
        // Any code not matched above, e.g. 17, comes back as "Unknown (" followed by the device
        // name and "UnitType 17)". The device name is only filled once DecodeMessage has run.
        return UnitName;
    }

    public String GetSerialNumberAsString(){
        return SerialNumberAsString;
    }

    public int GetSerialNumber(){
        return SerialNumber;

    }

    public String GetUnitIPAddress(){
        return UnitIPAddress;
    }


    public String GetDeviceName(){
        return DeviceName;
    }
}
