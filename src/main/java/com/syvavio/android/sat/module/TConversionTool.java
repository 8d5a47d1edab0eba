package com.syvavio.android.sat.module;

/**
 * G.711 mu-law encoding of 16-bit PCM.
 */
public class TConversionTool {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    /**
     * Encodes sampleCount 16-bit samples from inBuffer into one mu-law byte each in outBuffer.
     */
    public static void pcm162ulaw(byte[] inBuffer, int inByteOffset, byte[] outBuffer, int outByteOffset,
                                  int sampleCount, boolean bigEndian) {
        for (int i = 0; i < sampleCount; i++) {
            int hi = inBuffer[inByteOffset + (bigEndian ? 0 : 1)];
            int lo = inBuffer[inByteOffset + (bigEndian ? 1 : 0)] & 0xff;
            outBuffer[outByteOffset++] = linear2ulaw((hi << 8) | lo);
            inByteOffset += 2;
        }
    }

    private static byte linear2ulaw(int sample) {
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (sample >> (exponent + 3)) & 0x0f;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }
}
