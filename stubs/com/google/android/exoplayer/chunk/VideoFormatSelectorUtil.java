/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.chunk;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Picks the video formats that suit the device. */
public final class VideoFormatSelectorUtil {

  private VideoFormatSelectorUtil() {}

  /**
   * Returns the indices of the formats whose size fits the default display in either orientation
   * (a format of unknown size fits), or of the smallest format if none fits.
   *
   * @param allowedContainerMimeTypes the mime types to keep, or null for all.
   * @param filterHdFormats whether to leave out formats of 720 lines or more.
   */
  public static int[] selectVideoFormatsForDefaultDisplay(Context context,
      List<? extends FormatWrapper> formatWrappers, String[] allowedContainerMimeTypes,
      boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
    Point display = new Point();
    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
        .getSize(display);
    int displayLong = Math.max(display.x, display.y);
    int displayShort = Math.min(display.x, display.y);
    List<Integer> selected = new ArrayList<>();
    int smallest = -1;
    long smallestPixels = Long.MAX_VALUE;
    for (int i = 0; i < formatWrappers.size(); i++) {
      Format format = formatWrappers.get(i).getFormat();
      // ExoPlayer's version also drops formats the device's decoders cannot play, and treats 1280
      // or more wide or 720 or more high as HD; this stub checks only mime type and size, and
      // never throws the declared exception.
      if ((allowedContainerMimeTypes != null
          && !Arrays.asList(allowedContainerMimeTypes).contains(format.mimeType))
          || (filterHdFormats && Math.min(format.width, format.height) >= 720)) {
        continue;
      }
      long pixels = (long) format.width * format.height;
      if (pixels < smallestPixels) {
        smallest = i;
        smallestPixels = pixels;
      }
      if (format.width <= 0 || format.height <= 0
          || (Math.max(format.width, format.height) <= displayLong
          && Math.min(format.width, format.height) <= displayShort)) {
        selected.add(i);
      }
    }
    if (selected.isEmpty() && smallest != -1) {
      selected.add(smallest);
    }
    int[] indices = new int[selected.size()];
    for (int i = 0; i < indices.length; i++) {
      indices[i] = selected.get(i);
    }
    return indices;
  }
}
