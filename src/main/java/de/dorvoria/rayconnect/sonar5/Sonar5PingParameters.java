/*
 * Holds the fields of a ping-parameter message and converts them to and from a fixed 91-byte
 * layout. DecodeMessage reads the header through the Sonar5Helper and accepts the message only
 * when its version and size match. It then copies every field from fixed byte offsets.
 * CreateMessage packs the same fields back in the same order after raising the sequence number.
 * Because the support check reads the stored version and size, encoding only succeeds after a
 * decode has set them; between the two calls the getters and setters read and change the stored
 * fields.
 */
package de.dorvoria.rayconnect.sonar5;

import java.nio.ByteBuffer;

public class Sonar5PingParameters
{
    /**
     * Display labels indexed by a field value, for example IR_LEVEL_T[2] is "MED"; the tables
     * below follow the same pattern, so a two-entry table maps 0 and 1 and any other index throws.
     */
    public String IR_LEVEL_T[] =
    {
            "OFF",
            "LOW",
            "MED",
            "HIGH",
    };
    public String PING_CONFIG_BAND_T[] =
    {
            "AUTO",
            "BAND_LF",
            "BAND_MF",
            "BAND_HF",
    };
    public String PING_CONFIG_ACTIVE_T[] =
    {
            "OFF",
            "ON",
    };
    public String PING_CONFIG_PULSETYPE_T[] =
    {
            "CW",
            "FM",
    };
    public String PING_CONFIG_AUTORANGE_T[] =
    {
            "MANUAL",
            "AUTO",
    };
    public String PING_CONFIG_AUTOPOWER_T[] =
    {
            "MANUAL",
            "AUTO",
    };
    public String PING_CONFIG_AUTOCOLOURGAIN_T[] =
    {
            "MANUAL",
            "AUTO",
    };
    public String PING_CONFIG_AUTOGAIN_NOISEFLOOR_T[] =
    {
            "MANUAL",
            "AUTO",
    };
    public String PING_CONFIG_AUTO_PULSEWIDTH_T[] =
    {
            "MANUAL",
            "AUTO",
    };
    /**
     * Four entries, so indexes 0 to 3 have labels: 0 is "MANUAL" and 1 to 3 are levels.
     */
    public String PING_CONFIG_AUTO_TVG_T[] =
    {
            "MANUAL",
            "LOW",
            "MEDIUM",
            "HIGH",
    };
    public String PING_CONFIG_AUTO_IR_T[] =
    {
            "MANUAL",
            "AUTO",
    };
    public String PING_CONFIG_AUTO_DTVG_T[] =
    {
            "MANUAL",
            "AUTO",
    };
    public String FREQ_SELECTION_T[] =
    {
            "MANUAL",
            "AUTO",
    };

    public String PING_CONFIG_AUTOBANDWIDTH_T[] =
    {
            "MANUAL",
            "AUTO",
    };

    /**
     * Three entries, so only indexes 0, 1 and 2 have labels.
     */
    public String PING_CONFIG_ELEMENT_T[] =
    {
            "F1 (CH1-A)",
            "F2 (CH2-B)",
            "F3 (3D)",
    };

    public String TRUE_FALSE_T[] =
    {
            "FALSE",
            "TRUE",
    };
    /**
     * Read by GetPingConfiguredState with PingConfigured as the index, so stored values 0 to 4
     * have labels.
     */
    public String PingParamsConfigured[] =
    {
            "Unavailable",
            "System",
            "NotYetConfigured",
            "User",
            "ReservedForDepth",
    };
    /**
     * Whole message length: a 20-byte header of five ints, then the body, whose last int sits at
     * 87 to 90 and so ends at 91; MessageSupported also requires the received size to equal this.
     */
    private final int SIZE_OF_SONAR5_PING_PARAMETERS = 91;
    /**
     * Output buffer filled by EncodeV112 and returned as-is by CreateMessage, so each encode
     * overwrites the bytes a caller got from the previous one.
     */
    private byte Sonar5PingParams[] = new byte[SIZE_OF_SONAR5_PING_PARAMETERS];
    private Sonar5Helper s5Help = new Sonar5Helper();
    private int MessageSize = 0;
    private int Sonar5Version = 0;
    /**
     * Starts at -1. A decode sets it to the received value, and CreateMessage increments it before
     * writing, so the next encode sends the received value plus one.
     */
    private int MessageSequence = -1;
    private byte PingConfigIndex = 0;
    /**
     * Thirty-two chars, one per byte of the name field at offsets 21 to 52.
     */
    char PingName[] = new char[32];
    private byte PingConfigured = 0;
    private byte XdcrElementIndex = 0;
    private byte Active = 0;
    private byte AutoFrequency = 0;
    private byte CentreFrequency = 0;
    private byte RxBand = 0;
    private byte PulseType = 0;
    private byte AutoBandwidth = 0;
    private byte Bandwidth = 0;
    private byte AutoRange = 0;
    private int RangeShift = 0;
    private int RangeDepth = 0;
    private byte AutoPower = 0;
    private byte ManualPingPower = 0;
    private byte AutoColourGain = 0;
    private byte ManualColourGain = 0;
    private byte AutoGain = 0;
    private byte ManualGain = 0;
    private byte AutoTVG = 0;
    private byte ManualTVG = 0;
    private byte AutoPulseWidth = 0;
    private byte ManualBurstLength = 0;
    private byte AutoIR = 0;
    private byte ManualIR = 0;
    private byte AutoGainIntensity = 0;
    private byte AutoColourGainIntensity = 0;
    private byte AutoDigitalTVG = 0;
    private byte ManualDigitalTVG = 0;
    private int ActivePingID = 0;
    /**
     * Written as the first int of every encoded header; set only by the constructor.
     */
    private int m_Sonar5PingParamsMessageId = 0;
    private int m_previousSequenceNumber = -1;
    private int SerialNumber = 0;
    /**
     * One flag per config index 0 to 31. Each decode updates only the entry for the index it
     * received.
     */
    private boolean m_ActivePings[] = new boolean[32];

    /**
     * The id is used only when encoding; decoding does not compare against it.
     */
    public Sonar5PingParameters(int MessageId)
    {
        super();
        m_Sonar5PingParamsMessageId = MessageId;
    }

    /**
     * ExtractHeader runs first, so size, version and serial are overwritten even when the message
     * is then rejected. On rejection the other fields keep their earlier values and false is
     * returned.
     */
    public boolean DecodeMessage(byte[] Buffer)
    {
        boolean m_Decoded = false;
        ExtractHeader(Buffer);
        if (MessageSupported())
        {
            DecodeV112(Buffer);
            m_Decoded = true;
        } else
        {
            System.out.println("Sonar5PingParameters: Decode() Sonar 5 Version" + Sonar5Version + " Not Supported");
        }
        return m_Decoded;
    }

    /**
     * When the stored header is unsupported, nothing is encoded and the buffer is returned
     * unchanged: all zeros if no encode has run yet.
     */
    public byte[] CreateMessage()
    {
        if (MessageSupported())
            EncodeV112();
        else
            System.out.println("Sonar5PingParameters: Encode() Sonar 5 Version" + Sonar5Version + " Not Supported");
        return Sonar5PingParams;
    }

    /**
     * These three values feed MessageSupported and are written back into the header by EncodeV112.
     */
    private void ExtractHeader(byte[] Buffer)
    {
        MessageSize = s5Help.GetMessageSize(Buffer);
        Sonar5Version = s5Help.GetSonar5Version(Buffer);
        SerialNumber = s5Help.GetSerialNumber(Buffer);
    }

    private void DecodeV112(byte[] Buffer)
    {
        // Body fields start at offset 16 with the four-byte sequence, which puts the config index
        // at 16 + 4 = 20.
        int CursorPosition = 16;
        s5Help.ExtractIntFromBuffer(Buffer, CursorPosition);
        CursorPosition += 4;
        // Index and active flag are kept in locals only to update m_ActivePings at the end.
        int m_PingConfigIndex = s5Help.ExtractByteFromBuffer(Buffer, CursorPosition);
        boolean m_Active = (s5Help.ExtractByteFromBuffer(Buffer, 55) != 0);
        // Clean the string before writing to it
        for (int i = 0; i < PingName.length; i++)
        {
            // Zeroing first means that positions the extraction does not write hold zero chars
            // rather than characters of an earlier, longer name.
            PingName[i] = (char) (0x00);
        }
        MessageSequence = s5Help.ExtractIntFromBuffer(Buffer, 16);
        PingConfigIndex = s5Help.ExtractByteFromBuffer(Buffer, 20);
        // Name chars are copied from buffer offset 21 into PingName starting at 0; the next field
        // is at 53 = 21 + 32.
        s5Help.ExtractCharArray(Buffer, PingName, 0, 21);
        PingConfigured = s5Help.ExtractByteFromBuffer(Buffer, 53);
        XdcrElementIndex = s5Help.ExtractByteFromBuffer(Buffer, 54);
        Active = s5Help.ExtractByteFromBuffer(Buffer, 55);
        AutoFrequency = s5Help.ExtractByteFromBuffer(Buffer, 56);
        CentreFrequency = s5Help.ExtractByteFromBuffer(Buffer, 57);
        RxBand = s5Help.ExtractByteFromBuffer(Buffer, 58);
        PulseType = s5Help.ExtractByteFromBuffer(Buffer, 59);
        AutoBandwidth = s5Help.ExtractByteFromBuffer(Buffer, 60);
        Bandwidth = s5Help.ExtractByteFromBuffer(Buffer, 61);
        AutoRange = s5Help.ExtractByteFromBuffer(Buffer, 62);
        // Int fields take four bytes, so RangeDepth follows at 63 + 4 = 67 and the next byte field
        // at 71.
        RangeShift = s5Help.ExtractIntFromBuffer(Buffer, 63);
        RangeDepth = s5Help.ExtractIntFromBuffer(Buffer, 67);
        AutoPower = s5Help.ExtractByteFromBuffer(Buffer, 71);
        ManualPingPower = s5Help.ExtractByteFromBuffer(Buffer, 72);
        AutoColourGain = s5Help.ExtractByteFromBuffer(Buffer, 73);
        ManualColourGain = s5Help.ExtractByteFromBuffer(Buffer, 74);
        AutoGain = s5Help.ExtractByteFromBuffer(Buffer, 75);
        ManualGain = s5Help.ExtractByteFromBuffer(Buffer, 76);
        AutoTVG = s5Help.ExtractByteFromBuffer(Buffer, 77);
        ManualTVG = s5Help.ExtractByteFromBuffer(Buffer, 78);
        AutoPulseWidth = s5Help.ExtractByteFromBuffer(Buffer, 79);
        ManualBurstLength = s5Help.ExtractByteFromBuffer(Buffer, 80);
        AutoIR = s5Help.ExtractByteFromBuffer(Buffer, 81);
        ManualIR = s5Help.ExtractByteFromBuffer(Buffer, 82);
        AutoGainIntensity = s5Help.ExtractByteFromBuffer(Buffer, 83);
        AutoColourGainIntensity = s5Help.ExtractByteFromBuffer(Buffer, 84);
        AutoDigitalTVG = s5Help.ExtractByteFromBuffer(Buffer, 85);
        ManualDigitalTVG = s5Help.ExtractByteFromBuffer(Buffer, 86);
        // The last int covers 87 to 90, ending exactly at the 91-byte message size.
        ActivePingID = s5Help.ExtractIntFromBuffer(Buffer, 87);

        m_previousSequenceNumber = MessageSequence;
        // The index is a signed byte, so a received value of 32 or more, or one of 128 to 255 that
        // reads as negative, throws ArrayIndexOutOfBoundsException here.
        m_ActivePings[m_PingConfigIndex] = m_Active;
    }

    private void EncodeV112()
    {
        // Encoding runs in two phases: fields are first written into this staging buffer, then
        // copied field by field into Sonar5PingParams.
        ByteBuffer b = ByteBuffer.allocate(SIZE_OF_SONAR5_PING_PARAMETERS);
        byte textBytes[] = new byte[32];
        int CursorPosition = 0;

        // Converts the 32-char name into the 32 bytes that putName writes at offsets 21 to 52.
        s5Help.CharArrayToByteArray(this.PingName, textBytes);
        this.MessageSequence++;                     //bump the sequence
        // Create the buffer to send
        CursorPosition = s5Help.putInt(b, m_Sonar5PingParamsMessageId, CursorPosition);
        // Echoes the size from the last decode, which MessageSupported has required to be 91.
        CursorPosition = s5Help.putInt(b, MessageSize, CursorPosition);
        CursorPosition = s5Help.putInt(b, Sonar5Version, CursorPosition);
        CursorPosition = s5Help.putInt(b, SerialNumber, CursorPosition);
        CursorPosition = s5Help.putInt(b, MessageSequence, CursorPosition);
        CursorPosition = s5Help.putByte(b, PingConfigIndex, CursorPosition);
        CursorPosition = s5Help.putName(b, textBytes, CursorPosition);
        CursorPosition = s5Help.putByte(b, PingConfigured, CursorPosition);
        CursorPosition = s5Help.putByte(b, XdcrElementIndex, CursorPosition);
        CursorPosition = s5Help.putByte(b, Active, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoFrequency, CursorPosition);
        CursorPosition = s5Help.putByte(b, CentreFrequency, CursorPosition);
        CursorPosition = s5Help.putByte(b, RxBand, CursorPosition);
        CursorPosition = s5Help.putByte(b, PulseType, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoBandwidth, CursorPosition);
        CursorPosition = s5Help.putByte(b, Bandwidth, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoRange, CursorPosition);
        // RangeShift and RangeDepth are the only four-byte body fields before ActivePingID, at 63
        // and 67.
        CursorPosition = s5Help.putInt(b, RangeShift, CursorPosition);
        CursorPosition = s5Help.putInt(b, RangeDepth, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoPower, CursorPosition);
        CursorPosition = s5Help.putByte(b, ManualPingPower, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoColourGain, CursorPosition);
        CursorPosition = s5Help.putByte(b, ManualColourGain, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoGain, CursorPosition);
        CursorPosition = s5Help.putByte(b, ManualGain, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoTVG, CursorPosition);
        CursorPosition = s5Help.putByte(b, ManualTVG, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoPulseWidth, CursorPosition);
        CursorPosition = s5Help.putByte(b, ManualBurstLength, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoIR, CursorPosition);
        CursorPosition = s5Help.putByte(b, ManualIR, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoGainIntensity, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoColourGainIntensity, CursorPosition);
        CursorPosition = s5Help.putByte(b, AutoDigitalTVG, CursorPosition);
        CursorPosition = s5Help.putByte(b, ManualDigitalTVG, CursorPosition);
        // Ends the staging data at 87 + 4 = 91 bytes, filling the allocated buffer.
        CursorPosition = s5Help.putInt(b, ActivePingID, CursorPosition);
        // Translate the message into the byte array that is the encoded
        //  message sent back to the Sonar 5
        CursorPosition = s5Help.genMessageInt(b, Sonar5PingParams, 0);
        CursorPosition = s5Help.genMessageInt(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageInt(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageInt(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageInt(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageName(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        // These two int copies correspond to RangeShift and RangeDepth in the put sequence.
        CursorPosition = s5Help.genMessageInt(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageInt(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        CursorPosition = s5Help.genMessageByte(b, Sonar5PingParams, CursorPosition);
        // Final copy of ActivePingID completes the 91 bytes.
        CursorPosition = s5Help.genMessageInt(b, Sonar5PingParams, CursorPosition);
    }

    /* ******************************************************************************
     ********************************************************************************
     GET / SET of stored values
     ********************************************************************************
     ****************************************************************************** */
    public int GetMessageSize()
    {
        return MessageSize;
    }

    public int GetMessageSequence()
    {
        return MessageSequence;
    }

    public int GetSonar5Version()
    {
        return Sonar5Version;
    }

    public String GetSerialNumber()
    {
        // Hex without leading zeros, so 255 gives "ff"; a negative serial gives eight digits in
        // two's complement, so -1 gives "ffffffff".
        return Integer.toHexString(SerialNumber);
    }

    public String GetPingName()
    {
        // Converts all 32 chars, so the result always has length 32 and a short name ends in zero
        // chars.
        return String.valueOf(PingName);
    }

    public String GetPingConfiguredState()
    {
        // A stored value of 3 gives "User"; a value outside 0 to 4 throws
        // ArrayIndexOutOfBoundsException.
        return PingParamsConfigured[PingConfigured];
    }

    public byte GetPingConfigIndex()
    {
        return PingConfigIndex;
    }

    public int GetActivePingID()
    {
        return ActivePingID;
    }

    public void SetMessageSequence(int value)
    {
        // The next CreateMessage increments before writing, so setting 9 sends sequence 10.
        this.MessageSequence = value;
    }

    public void SetPingConfigIndex(final int value)
    {
        // The cast keeps only the low 8 bits, so 300 becomes 44 and 200 becomes -56.
        this.PingConfigIndex = (byte) value;
        m_previousSequenceNumber = -1;
    }

    public byte GetXdcrElementIndex()
    {
        return XdcrElementIndex;
    }

    /**
     * Like the other int-to-byte setters here, it keeps only the low 8 bits; EncodeV112 writes
     * that byte unchanged.
     */
    public void SetXdcrElementIndex(final int value)
    {
        this.XdcrElementIndex = (byte) value;
    }

    public byte GetActive()
    {
        return Active;
    }

    /**
     * Changes only the field sent on encode. m_ActivePings is updated from received messages, not
     * by this setter.
     */
    public void SetActive(final int value)
    {
        this.Active = (byte) value;
    }

    public byte GetAutoFrequency()
    {
        return AutoFrequency;
    }

    public void SetAutoFrequency(final int value)
    {
        this.AutoFrequency = (byte) value;
    }

    public byte GetCentreFrequency()
    {
        return CentreFrequency;
    }

    public void SetCentreFrequency(final int value)
    {
        this.CentreFrequency = (byte) value;
    }

    public byte GetRxBand()
    {
        return RxBand;
    }

    public void SetRxBand(final int value)
    {
        this.RxBand = (byte) value;
    }

    public byte GetPulseType()
    {
        return PulseType;
    }

    public void SetPulseType(final int value)
    {
        this.PulseType = (byte) value;
    }

    public byte GetAutoBandwidth()
    {
        return AutoBandwidth;
    }

    public void SetAutoBandwidth(final int value)
    {
        this.AutoBandwidth = (byte) value;
    }

    public byte GetBandwidth()
    {
        return Bandwidth;
    }

    public void SetBandwidth(final int value)
    {
        this.Bandwidth = (byte) value;
    }

    public byte GetAutoRange()
    {
        return AutoRange;
    }

    public void SetAutoRange(final int value)
    {
        this.AutoRange = (byte) value;
    }

    public int GetRangeShift()
    {
        return RangeShift;
    }

    /**
     * Stored as a full int and written as four bytes, so no narrowing happens here, unlike the
     * byte setters.
     */
    public void SetRangeShift(final int value)
    {
        this.RangeShift = value;
    }

    public int GetRangeDepth()
    {
        return RangeDepth;
    }

    /**
     * Also a full int, written at offset 67 of the encoded message.
     */
    public void SetRangeDepth(final int value)
    {
        this.RangeDepth = value;
    }

    public byte GetAutoPower()
    {
        return AutoPower;
    }

    public void SetAutoPower(final int value)
    {
        this.AutoPower = (byte) value;
    }

    public byte GetManualPingPower()
    {
        return ManualPingPower;
    }

    public void SetManualPingPower(final int value)
    {
        this.ManualPingPower = (byte) value;
    }

    public byte GetAutoColourGain()
    {
        return AutoColourGain;
    }

    public void SetAutoColourGain(final int value)
    {
        this.AutoColourGain = (byte) value;
    }

    public byte GetManualColourGain()
    {
        return ManualColourGain;
    }

    public void SetManualColourGain(final int value)
    {
        this.ManualColourGain = (byte) value;
    }

    public byte GetAutoGain()
    {
        return AutoGain;
    }

    public void SetAutoGain(final int value)
    {
        this.AutoGain = (byte) value;
    }

    public byte GetManualGain()
    {
        return ManualGain;
    }

    public void SetManualGain(final int value)
    {
        this.ManualGain = (byte) value;
    }

    public byte GetAutoTVG()
    {
        return AutoTVG;
    }

    public void SetAutoTVG(final int value)
    {
        this.AutoTVG = (byte) value;
    }

    public byte GetManualTVG()
    {
        return ManualTVG;
    }

    public void SetManualTVG(final int value)
    {
        this.ManualTVG = (byte) value;
    }

    public byte GetAutoPulseWidth()
    {
        return AutoPulseWidth;
    }

    public void SetAutoPulsewidth(final int value)
    {
        this.AutoPulseWidth = (byte) value;
    }

    public byte GetManualBurstLength()
    {
        return ManualBurstLength;
    }

    public void SetManualBurstLength(final int value)
    {
        this.ManualBurstLength = (byte) value;
    }

    public byte GetAutoIR()
    {
        return AutoIR;
    }

    public void SetAutoIR(final int value)
    {
        this.AutoIR = (byte) value;
    }

    public byte GetManualIR()
    {
        // Masks to the low four bits, so a stored 0x23 reads back as 3. The setter and the encoder
        // still keep all 8 bits.
        return (byte) (ManualIR & 0x0F);
    }

    /**
     * Stores all 8 bits; only GetManualIR applies the four-bit mask.
     */
    public void SetManualIR(final int value)
    {
        this.ManualIR = (byte) value;
    }

    public byte GetAutoGainIntensity()
    {
        return AutoGainIntensity;
    }

    public byte GetAutoColourGainIntensity()
    {
        return AutoColourGainIntensity;
    }

    public byte GetAutoDigitalTVG()
    {
        return AutoDigitalTVG;
    }

    public byte GetManualDigitalTVG()
    {
        return ManualDigitalTVG;
    }

    public boolean[] GetActivePings()
    {
        // Returns the field array itself, so later decodes change what a caller holds, and writes
        // by the caller change the stored flags.
        return m_ActivePings;
    }

    public void SetAutoGainIntensity(final int value)
    {
        this.AutoGainIntensity = (byte) value;
    }

    public void SetAutoColourGainIntensity(final int value)
    {
        this.AutoColourGainIntensity = (byte) value;
    }

    public void SetAutoDigitalTVG(final int value)
    {
        this.AutoDigitalTVG = (byte) value;
    }

    public void SetManualDigitalTVG(final int value)
    {
        this.ManualDigitalTVG = (byte) value;
    }

    /* ******************************************************************************
     ********************************************************************************
     Private Class Functions
     ********************************************************************************
     ****************************************************************************** */
    private boolean MessageSupported()
    {
        // Both conditions must hold. A new object has size 0 and fails until a decode stores a
        // header reporting 91 bytes with the supported version.
        return (Sonar5Version == Sonar5Helper.SupportedSonar5Version &&
                MessageSize == SIZE_OF_SONAR5_PING_PARAMETERS);
    }
}
