/*
 * Turns the current ping of a Sonar5 unit into a JSON object and publishes it to a Cordova
 * subscriber. Sonar5DataSockets calls sendPingDataToSubscriber after it decodes a spoke message
 * for the enabled ping index.
 */
package de.dorvoria.rayconnect.service2;

import android.util.Log;

import de.dorvoria.rayconnect.helper.CordovaSubscriptionHelper;
import de.dorvoria.rayconnect.sonar5.Sonar5;
import de.dorvoria.rayconnect.sonar5.Sonar5MasterDataRecord;
import de.dorvoria.rayconnect.sonar5.Sonar5SpokeData;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class CordovaResultHelper {

    private static final String TAG = "CordovaResultHelper";

    public static void sendPingDataToSubscriber(Sonar5 unitInfo, CordovaSubscriptionHelper sub) {

        // If either argument is missing there is nothing to publish, so the call does nothing and
        // reports nothing.
        if(unitInfo == null || sub == null) {
            return;
        }
        unitInfo.decimatePingData(1024);
        byte[] txBufferData = unitInfo.GetPingData();
        Sonar5SpokeData pingParams = unitInfo.GetPingParameters();
        Sonar5MasterDataRecord master = unitInfo.GetMasterDataRecord();
        // Only the first GetLengthOfPing() bytes of the ping buffer are used, so the copy is cut
        // to that length before conversion.
        byte[] resultArrayBytes = Arrays.copyOfRange(txBufferData, 0, pingParams.GetLengthOfPing());

        int[] resultArrayUnsigned = new int[resultArrayBytes.length];
        for (int i=0; i<resultArrayBytes.length; i++) {
            // Java bytes are signed, and masking with 0xff maps them to 0..255. For example, byte
            // -1 becomes 255 and -128 becomes 128, so the JSON array holds unsigned sample values.
            resultArrayUnsigned[i] = resultArrayBytes[i]&0xff;
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("length", pingParams.GetLengthOfPing());
            jsonObject.put("pingIndex", pingParams.GetPingIndex());
            jsonObject.put("type", pingParams.GetPingDataType());
            jsonObject.put("pingData", new JSONArray(resultArrayUnsigned));
            jsonObject.put("rangeDepth", pingParams.GetRangeDepth());
            jsonObject.put("startDepth", pingParams.GetStartDepth());
            jsonObject.put("rxSpokeIndex", pingParams.GetRxSpokeIndex());
            jsonObject.put("spokeSeqNumber", pingParams.GetSpokeSeqNumber());
            jsonObject.put("pingSeqNumber", pingParams.GetPingSeqNumber());
            jsonObject.put("bottomDepth", pingParams.GetBottomDepth());
            jsonObject.put("masterTemperature", master.GetWaterTemp());

            sub.publishData(jsonObject);
        } catch (Exception e) {
            Log.e(TAG, "Exception during JSON generation");
        }
    }
}
