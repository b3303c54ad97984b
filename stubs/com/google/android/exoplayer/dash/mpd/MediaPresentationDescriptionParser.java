/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.dash.mpd;

import android.util.Base64;
import android.util.Xml;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.DashSegmentIndex;
import com.google.android.exoplayer.util.ManifestParser;
import com.google.android.exoplayer.util.Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a DASH manifest: periods, adaptation sets (type, ContentProtection), representations
 * (id, mimeType, width, height, bandwidth, audioSamplingRate, AudioChannelConfiguration's value;
 * the last four may come from the adaptation set) and their segments (BaseURL, SegmentBase or a
 * SegmentTemplate with a fixed duration), and the MPD's type, duration and live timing.
 */
public class MediaPresentationDescriptionParser
    implements ManifestParser<MediaPresentationDescription> {

  /**
   * No years or months are accepted, so a value like P1Y fails to match and the parse ends in an
   * IOException; ExoPlayer's xs:duration parsing also takes years and months.
   */
  private static final Pattern DURATION = Pattern.compile(
      "P(?:(\\d+)D)?(?:T(?:(\\d+)H)?(?:(\\d+)M)?(?:([\\d.]+)S)?)?");

  private final String contentId;

  /** @param contentId names the content in the representations' cache keys. */
  public MediaPresentationDescriptionParser(String contentId) {
    this.contentId = contentId;
  }

  @Override
  public MediaPresentationDescription parse(String connectionUrl, InputStream inputStream)
      throws IOException {
    try {
      XmlPullParser xpp = Xml.newPullParser();
      xpp.setInput(inputStream, null);
      if (xpp.nextTag() != XmlPullParser.START_TAG || !"MPD".equals(name(xpp))) {
        throw new IOException("Not a DASH manifest");
      }
      return parseMpd(xpp, connectionUrl);
    } catch (XmlPullParserException | RuntimeException e) {
      throw new IOException("Malformed DASH manifest", e);
    }
  }

  private MediaPresentationDescription parseMpd(XmlPullParser xpp, String baseUrl)
      throws XmlPullParserException, IOException {
    boolean dynamic = "dynamic".equals(xpp.getAttributeValue(null, "type"));
    long durationMs = parseDurationMs(xpp.getAttributeValue(null, "mediaPresentationDuration"));
    long timeShiftBufferDepthMs =
        parseDurationMs(xpp.getAttributeValue(null, "timeShiftBufferDepth"));
    String start = xpp.getAttributeValue(null, "availabilityStartTime");
    long availabilityStartTimeMs = start == null ? -1 : ZonedDateTime.parse(start,
        DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC)).toInstant().toEpochMilli();
    List<Period> periods = new ArrayList<>();
    while (next(xpp, "MPD")) {
      if ("BaseURL".equals(name(xpp))) {
        baseUrl = Util.resolve(baseUrl, xpp.nextText().trim());
      } else if ("Period".equals(name(xpp))) {
        long periodDurationMs = parseDurationMs(xpp.getAttributeValue(null, "duration"));
        periods.add(parsePeriod(xpp, baseUrl, periodDurationMs != -1 ? periodDurationMs
            : durationMs));
      }
    }
    return new MediaPresentationDescription(dynamic, durationMs, availabilityStartTimeMs,
        timeShiftBufferDepthMs, periods);
  }

  private Period parsePeriod(XmlPullParser xpp, String baseUrl, long durationMs)
      throws XmlPullParserException, IOException {
    List<AdaptationSet> adaptationSets = new ArrayList<>();
    while (next(xpp, "Period")) {
      if ("BaseURL".equals(name(xpp))) {
        baseUrl = Util.resolve(baseUrl, xpp.nextText().trim());
      } else if ("AdaptationSet".equals(name(xpp))) {
        adaptationSets.add(parseAdaptationSet(xpp, baseUrl, durationMs));
      }
    }
    return new Period(adaptationSets);
  }

  private AdaptationSet parseAdaptationSet(XmlPullParser xpp, String baseUrl, long durationMs)
      throws XmlPullParserException, IOException {
    String contentType = xpp.getAttributeValue(null, "contentType");
    Format defaults = new Format(null, xpp.getAttributeValue(null, "mimeType"),
        parseInt(xpp, "width", -1), parseInt(xpp, "height", -1), -1,
        parseInt(xpp, "audioSamplingRate", -1), 0);
    Template template = new Template(null);
    Map<UUID, byte[]> contentProtections = null;
    List<Representation> representations = new ArrayList<>();
    while (next(xpp, "AdaptationSet")) {
      String name = name(xpp);
      if ("BaseURL".equals(name)) {
        baseUrl = Util.resolve(baseUrl, xpp.nextText().trim());
      } else if ("SegmentTemplate".equals(name)) {
        template = new Template(null).parse(xpp);
      } else if ("ContentProtection".equals(name)) {
        if (contentProtections == null) {
          contentProtections = new HashMap<>();
        }
        parseContentProtection(xpp, contentProtections);
      } else if ("AudioChannelConfiguration".equals(name)) {
        defaults = new Format(null, defaults.mimeType, defaults.width, defaults.height,
            parseInt(xpp, "value", -1), defaults.audioSamplingRate, 0);
      } else if ("Representation".equals(name)) {
        representations.add(parseRepresentation(xpp, baseUrl, durationMs, defaults, template,
            representations.size()));
      }
    }
    String mimeType = contentType != null ? contentType + "/"
        : defaults.mimeType != null ? defaults.mimeType
        : representations.isEmpty() ? "" : representations.get(0).format.mimeType;
    int type = mimeType.startsWith("video/") ? AdaptationSet.TYPE_VIDEO
        : mimeType.startsWith("audio/") ? AdaptationSet.TYPE_AUDIO
        : mimeType.startsWith("text/") || mimeType.equals("application/ttml+xml")
            ? AdaptationSet.TYPE_TEXT : AdaptationSet.TYPE_UNKNOWN;
    return new AdaptationSet(type, representations, contentProtections);
  }

  private static void parseContentProtection(XmlPullParser xpp, Map<UUID, byte[]> out)
      throws XmlPullParserException, IOException {
    String scheme = xpp.getAttributeValue(null, "schemeIdUri");
    String tag = xpp.getName();
    while (next(xpp, tag)) {
      if ("pssh".equals(name(xpp)) && scheme != null && scheme.startsWith("urn:uuid:")) {
        out.put(UUID.fromString(scheme.substring(9)),
            Base64.decode(xpp.nextText().trim(), Base64.DEFAULT));
      }
    }
  }

  private Representation parseRepresentation(XmlPullParser xpp, String baseUrl, long durationMs,
      Format defaults, Template template, int index) throws XmlPullParserException, IOException {
    String id = xpp.getAttributeValue(null, "id");
    String mimeType = xpp.getAttributeValue(null, "mimeType");
    int width = parseInt(xpp, "width", defaults.width);
    int height = parseInt(xpp, "height", defaults.height);
    int channels = defaults.numChannels;
    int sampleRate = parseInt(xpp, "audioSamplingRate", defaults.audioSamplingRate);
    int bandwidth = parseInt(xpp, "bandwidth", 0);
    RangedUri initializationRange = null;
    RangedUri indexRange = null;
    while (next(xpp, "Representation")) {
      String name = name(xpp);
      if ("BaseURL".equals(name)) {
        baseUrl = Util.resolve(baseUrl, xpp.nextText().trim());
      } else if ("SegmentTemplate".equals(name)) {
        template = new Template(template).parse(xpp);
      } else if ("SegmentBase".equals(name)) {
        indexRange = parseRange(baseUrl, xpp.getAttributeValue(null, "indexRange"));
      } else if ("Initialization".equals(name)) {
        initializationRange = parseRange(baseUrl, xpp.getAttributeValue(null, "range"));
      } else if ("AudioChannelConfiguration".equals(name)) {
        channels = parseInt(xpp, "value", -1);
      }
    }
    Format format = new Format(id != null ? id : Integer.toString(index),
        mimeType != null ? mimeType : defaults.mimeType, width, height, channels, sampleRate,
        bandwidth);
    long durationUs = durationMs == -1 ? -1 : durationMs * 1000;
    DashSegmentIndex segmentIndex;
    RangedUri initializationUri = initializationRange;
    // A SegmentTemplate with no duration, such as one driven by a SegmentTimeline, falls back to
    // one segment at the base URL, and SegmentList is not read at all; ExoPlayer's parser builds a
    // segment index from both.
    if (template.media != null && template.duration > 0) {
      segmentIndex = new DashSegmentIndex(baseUrl, template.media, format.id,
          template.startNumber, template.duration * 1000000 / template.timescale, durationUs);
      if (template.initialization != null) {
        initializationUri = new RangedUri(baseUrl,
            template.initialization.replace("$RepresentationID$", format.id), 0, -1);
      }
    } else {
      segmentIndex = new DashSegmentIndex(baseUrl, null, format.id, 0, 0, durationUs);
    }
    return new Representation(contentId, format, initializationUri, indexRange, segmentIndex);
  }

  /** SegmentTemplate attributes; a Representation's template inherits its set's. */
  private static final class Template {
    String media;
    String initialization;
    long timescale = 1;
    long duration;
    int startNumber = 1;

    Template(Template parent) {
      if (parent != null) {
        media = parent.media;
        initialization = parent.initialization;
        timescale = parent.timescale;
        duration = parent.duration;
        startNumber = parent.startNumber;
      }
    }

    Template parse(XmlPullParser xpp) {
      String value = xpp.getAttributeValue(null, "media");
      media = value != null ? value : media;
      value = xpp.getAttributeValue(null, "initialization");
      initialization = value != null ? value : initialization;
      timescale = parseInt(xpp, "timescale", (int) timescale);
      duration = parseInt(xpp, "duration", (int) duration);
      startNumber = parseInt(xpp, "startNumber", startNumber);
      return this;
    }
  }

  /** A "first-last" byte range of the base URL, or null. */
  private static RangedUri parseRange(String baseUrl, String range) {
    if (range == null) {
      return null;
    }
    String[] bounds = range.split("-");
    long first = Long.parseLong(bounds[0].trim());
    return new RangedUri(baseUrl, null, first, Long.parseLong(bounds[1].trim()) - first + 1);
  }

  /** Moves to the next start tag inside the element named endTag; false at its end. */
  private static boolean next(XmlPullParser xpp, String endTag)
      throws XmlPullParserException, IOException {
    int event;
    do {
      event = xpp.next();
      if (event == XmlPullParser.END_DOCUMENT) {
        throw new XmlPullParserException("Unexpected end of manifest");
      }
      if (event == XmlPullParser.END_TAG && endTag.equals(xpp.getName())) {
        return false;
      }
    } while (event != XmlPullParser.START_TAG);
    return true;
  }

  /** The element name without its namespace prefix. */
  private static String name(XmlPullParser xpp) {
    String name = xpp.getName();
    return name.substring(name.indexOf(':') + 1);
  }

  private static int parseInt(XmlPullParser xpp, String attribute, int defaultValue) {
    String value = xpp.getAttributeValue(null, attribute);
    return value == null ? defaultValue : Integer.parseInt(value.trim());
  }

  /** An xs:duration (days, hours, minutes, seconds) in ms, or -1 if absent. */
  private static long parseDurationMs(String value) {
    if (value == null) {
      return -1;
    }
    Matcher m = DURATION.matcher(value.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("Bad duration: " + value);
    }
    double seconds = (m.group(1) == null ? 0 : Long.parseLong(m.group(1)) * 86400)
        + (m.group(2) == null ? 0 : Long.parseLong(m.group(2)) * 3600)
        + (m.group(3) == null ? 0 : Long.parseLong(m.group(3)) * 60)
        + (m.group(4) == null ? 0 : Double.parseDouble(m.group(4)));
    return Math.round(seconds * 1000);
  }
}
