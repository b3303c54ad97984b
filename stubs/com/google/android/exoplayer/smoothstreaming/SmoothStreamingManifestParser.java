/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.smoothstreaming;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest.StreamElement;
import com.google.android.exoplayer.smoothstreaming.SmoothStreamingManifest.TrackElement;
import com.google.android.exoplayer.util.ManifestParser;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Parses a SmoothStreaming manifest: the Type, Url and chunks (c) of each StreamIndex, and the
 * MaxWidth, MaxHeight and Bitrate of its QualityLevels.
 */
public final class SmoothStreamingManifestParser
    implements ManifestParser<SmoothStreamingManifest> {

  @Override
  public SmoothStreamingManifest parse(String connectionUrl, InputStream inputStream)
      throws IOException {
    try {
      Element media = DocumentBuilderFactory.newInstance().newDocumentBuilder()
          .parse(inputStream).getDocumentElement();
      long timeScale = media.getAttribute("TimeScale").isEmpty() ? 10000000
          : Long.parseLong(media.getAttribute("TimeScale"));
      NodeList streams = media.getElementsByTagName("StreamIndex");
      StreamElement[] streamElements = new StreamElement[streams.getLength()];
      for (int i = 0; i < streamElements.length; i++) {
        Element stream = (Element) streams.item(i);
        String type = stream.getAttribute("Type");
        // A text stream gets -1 here, because this stub's StreamElement has no text type, while
        // the library's manifest has one.
        int streamType = "audio".equalsIgnoreCase(type) ? StreamElement.TYPE_AUDIO
            : "video".equalsIgnoreCase(type) ? StreamElement.TYPE_VIDEO : -1;
        NodeList levels = stream.getElementsByTagName("QualityLevel");
        TrackElement[] tracks = new TrackElement[levels.getLength()];
        for (int j = 0; j < tracks.length; j++) {
          Element level = (Element) levels.item(j);
          tracks[j] = new TrackElement(new Format(Integer.toString(j),
              streamType == StreamElement.TYPE_AUDIO ? "audio/mp4" : "video/mp4",
              intAttribute(level, "MaxWidth"), intAttribute(level, "MaxHeight"), -1, -1,
              intAttribute(level, "Bitrate")));
        }
        NodeList chunks = stream.getElementsByTagName("c");
        long[] chunkStartTimes = new long[chunks.getLength() + 1];
        for (int j = 0; j < chunks.getLength(); j++) {
          Element chunk = (Element) chunks.item(j);
          if (!chunk.getAttribute("t").isEmpty()) {
            chunkStartTimes[j] = Long.parseLong(chunk.getAttribute("t"));
          }
          chunkStartTimes[j + 1] = chunk.getAttribute("d").isEmpty()
              ? Long.parseLong(media.getAttribute("Duration"))
              : chunkStartTimes[j] + Long.parseLong(chunk.getAttribute("d"));
        }
        streamElements[i] = new StreamElement(streamType, tracks, connectionUrl,
            stream.getAttribute("Url"), chunkStartTimes, timeScale);
      }
      return new SmoothStreamingManifest(streamElements);
    } catch (Exception e) {
      throw e instanceof IOException ? (IOException) e : new IOException(e);
    }
  }

  /** The attribute's value, or -1 if it is missing. */
  private static int intAttribute(Element element, String name) {
    String value = element.getAttribute(name);
    return value.isEmpty() ? -1 : Integer.parseInt(value);
  }
}
