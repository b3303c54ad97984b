/* Stand-in for the app's native audio layer behind AudioSpatializer (see stubs/README.md). */
package shadows;

import com.lorletix.cinema.AudioSpatializer;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The native methods of {@link AudioSpatializer}, as a plain spatializer: each output frame is the
 * first two channels of the input frame. Like native code, it reads and writes the buffers by
 * index and leaves their positions alone.
 */
@Implements(AudioSpatializer.class)
public class ShadowAudioSpatializer {

  private static int channelCount = 2;
  private static int blockSize;

  @Implementation
  protected static void nativeSetInputFormat(int channels, int sampleRate, int frames) {
    channelCount = channels;
    blockSize = frames;
  }

  /** Processes one block of input frames, starting at index {@code start} of {@code in}. */
  @Implementation
  protected static void nativeProcess(long appPointer, ByteBuffer in, int start, ByteBuffer out) {
    for (int frame = 0; frame < blockSize; frame++) {
      for (int i = 0; i < 4; i++) {
        out.put(out.position() + frame * 4 + i, in.get(start + frame * channelCount * 2 + i));
      }
    }
  }

  @Resetter
  public static void reset() {
    channelCount = 2;
    blockSize = 0;
  }
}
