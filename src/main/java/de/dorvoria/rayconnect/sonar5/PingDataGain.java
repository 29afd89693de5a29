/*
 * Applies running gain, colour gain and clutter gain curves, in place, to one ping of 8-bit
 * samples. The constructor first sets the sample index where the bottom starts, then walks the
 * samples once. Each curve level moves by its gradient at every sample, and the result is clamped
 * to 0..255.
 */
package de.dorvoria.rayconnect.sonar5;

public class PingDataGain {

    public int m_StartOfBottom_samples = Integer.MAX_VALUE;


    public PingDataGain(byte[] Ping,
                        float HGainLevel,
                        float HGainGradient,
                        float HColourGainLevel,
                        float HColourGainGradient,
                        float HClutterGainLevel,
                        float HClutterGainGradient,
                        byte HeartbeatState,
                        int StartOfBottom_samples_old) {
        SetStartOfBottom(StartOfBottom_samples_old);
        ApplyHistoricGains(Ping, HGainLevel, HGainGradient, HColourGainLevel, HColourGainGradient, HClutterGainLevel, HClutterGainGradient);
    }


    // Sample index from which the gain gradient applies; non-positive values disable it
    public void SetStartOfBottom(int HGainSearchStartDepth_samples) {
        m_StartOfBottom_samples = HGainSearchStartDepth_samples;
        if (m_StartOfBottom_samples <= 0) {
            // Integer.MAX_VALUE puts the start beyond any sample, so the bottom check in the loop
            // is never true.
            m_StartOfBottom_samples = Integer.MAX_VALUE;
        }
    }

    public void ApplyHistoricGains(byte[] Ping, // raw sonar return data, modified in place
                                   float HGainLevel,
                                   float HGainGradient,
                                   float HColourGainLevel,
                                   float HColourGainGradient,
                                   float HClutterGainLevel,
                                   float HClutterGainGradient) {
        int NumSamples = Ping.length;

        for (int i = 0; i < NumSamples; ++i) {

            int sample = Ping[i] & 0xFF; // keep unsigned

            // Levels change before they are used, so sample 0 is already scaled by the level plus
            // one gradient step. The float parameters are copies, so the caller's values stay
            // unchanged.
            HColourGainLevel += HColourGainGradient;

            if (i >= m_StartOfBottom_samples) {
                // gain gradient only applies from the bottom onwards
                HGainLevel -= HGainGradient;
            }

            HClutterGainLevel = Math.max(HClutterGainLevel - HClutterGainGradient, 0);
            // Example: sample 200, gain level 20, clutter 8 after its step and colour 1.01 give
            // 172 * 1.01 = 173.72, stored as the byte for 173.
            double newval = ((double) sample - (HGainLevel + HClutterGainLevel)) * HColourGainLevel;
            newval = newval < 0 ? 0 : newval;
            newval = newval > 255 ? 255 : newval;

            Ping[i] = (byte) newval;
        }
    }
}
