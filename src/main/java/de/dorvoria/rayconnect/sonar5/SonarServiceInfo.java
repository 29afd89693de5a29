/*
 * Decodes a service message into addresses, ports and an optional database path, but only when the
 * service ID at offset 8 equals the one given to the constructor. Callers run DecodeMessage first
 * and then read the getters. Before any match, the getters return null or zero.
 */
package de.dorvoria.rayconnect.sonar5;

public class SonarServiceInfo {
    private int ServiceIDNeeded;

    private String SourceIPAddress;
    private String DestIPAddress;
    private int SourcePortNumber;
    private int DestPortNumber;
    private int ServiceID;
    private String DatabasePath;

    private Sonar4Helper s4Help = new Sonar4Helper();

    public SonarServiceInfo(final int servicIDNeeded){
        ServiceIDNeeded = servicIDNeeded;
    }


    public boolean DecodeMessage(final byte[] Buffer){
        ServiceID = s4Help.ExtractIntFromBuffer(Buffer,8);

        // On a mismatch only ServiceID is overwritten, and the other fields keep the values from
        // an earlier matching message.
        if(ServiceID == ServiceIDNeeded) {
            DestPortNumber = s4Help.ExtractIntFromBuffer(Buffer,24);

            // Octets are taken in buffer order, so byte 28 becomes the first part of the dotted
            // address.
            SourceIPAddress = String.valueOf(s4Help.GetDataByte(Buffer[28])) + '.' +
                    String.valueOf(s4Help.GetDataByte(Buffer[29])) + '.' +
                    String.valueOf(s4Help.GetDataByte(Buffer[30])) + '.' +
                    String.valueOf(s4Help.GetDataByte(Buffer[31]));
            DestIPAddress = String.valueOf(s4Help.GetDataByte(Buffer[20])) + '.' +
                    String.valueOf(s4Help.GetDataByte(Buffer[21])) + '.' +
                    String.valueOf(s4Help.GetDataByte(Buffer[22])) + '.' +
                    String.valueOf(s4Help.GetDataByte(Buffer[23]));

            SourcePortNumber = s4Help.ExtractIntFromBuffer(Buffer,32);

            // if we have database info also grab it
            if (Buffer.length > 38){
                // The path length is a short at offset 36 and the text starts at 38, so the buffer
                // must be longer than 38 bytes for any path to be read. A length of 512 or more
                // leaves DatabasePath unchanged.
                final short extraStringLength = s4Help.ExtractShortFromBuffer(Buffer,36);

                if (extraStringLength < 512){
                    DatabasePath = new String(Buffer,38,extraStringLength);
                }
            }

            return true;
        }
        else
            return false;
    }


    public String GetSourceIpAddress(){
        return SourceIPAddress;
    }

    public String GetDestIpAddress(){
        return DestIPAddress;

    }

    public  int GetSourcePortNumber(){
        return SourcePortNumber;
    }

    public int GetDestPortNumber(){
        return DestPortNumber;
    }

    public int GetServiceID(){
        return ServiceID;
    }

    public String GetDatabasePath(){
        return DatabasePath;
    }



}
