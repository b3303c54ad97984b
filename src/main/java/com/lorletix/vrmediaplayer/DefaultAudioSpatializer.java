package com.lorletix.vrmediaplayer;

import com.google.android.exoplayer.audio.AudioTrack;

import java.nio.ByteBuffer;

public class DefaultAudioSpatializer implements AudioTrack.Spatializer {

  int channelCount;
  int blockSize;

  public DefaultAudioSpatializer() {
    channelCount = 2;
    blockSize = 0;
  }

  @Override
  public void reconfigure(int channelCount, int sampleRate, int blockSize) {
    this.channelCount = channelCount;
    this.blockSize = blockSize;
  }

  // Copies the first two channels of each frame and skips the rest. A mono frame goes to both.
  @Override
  public void process(ByteBuffer input, ByteBuffer output) {
    // Reads blockSize * channelCount * 2 bytes and writes blockSize * 4. For example, 6 channels
    // with 256 frames reads 3072 bytes and writes 1024.
    for (int i = 0; i < blockSize; i++) {
      short first = input.getShort();
      output.putShort(first);
      output.putShort(channelCount > 1 ? input.getShort() : first);
      for (int chan = 2; chan < channelCount; chan++) {
        input.getShort();
      }
    }
  }
}
