/*
 * Hands audio buffers from the player's audio track to native code. reconfigure stores the channel
 * count and block size and passes the input format on to native code. process checks both buffers
 * against those values before calling nativeProcess with the pointer given at construction.
 */
package com.lorletix.cinema;

import android.util.Log;

import com.google.android.exoplayer.audio.AudioTrack;

import java.nio.ByteBuffer;

public class AudioSpatializer implements AudioTrack.Spatializer {


    public final String TAG = "AudioSpatializer";
    int channelCount = 2;
    /**
     * Stays 0 until reconfigure runs, so before then both size checks in process pass for any
     * buffers.
     */
    int blockSize = 0;
    long appPointer = 0;

    public static AudioSpatializer instance;
    native public static void nativeProcess(long appPointer, ByteBuffer in, int size, ByteBuffer out);

    native public static void nativeSetInputFormat(int channels, int sampleRate, int blockSize);

    public AudioSpatializer(long app) {
        appPointer = app;
    }

    @Override
    public void reconfigure(int channels, int sampleRate, int frameSize) {
        channelCount = channels;
        blockSize = frameSize;
        nativeSetInputFormat(channelCount, sampleRate, frameSize);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        int outputLength = out.capacity()/4;
        // For example, 6 channels and a block size of 256 need at least 1536 input bytes and 512
        // output bytes; short buffers are only logged, and nativeProcess is not called.
        if (in.remaining() < (blockSize * channelCount)) {
            Log.e(TAG, "Error bad intput buffer " + in.remaining() + " < " + (blockSize * channelCount));
        } else if (out.remaining() < (blockSize * 2)) {
            Log.e(TAG, "Error bad output buffer " + out.remaining() + " < " + (blockSize * 2));
        } else {
            nativeProcess(appPointer, in, in.position(), out);
        }
    }

}
