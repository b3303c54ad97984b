/* Stand-in for a device's Widevine MediaDrm (android.media.MediaDrm), as a Robolectric shadow (see stubs/README.md). */
package shadows;

import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.UnsupportedSchemeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * A Widevine device: sessions, key requests built from the init data, key responses that give a
 * key set id derived from the license, offline key sets kept on the device for restoreKeys, and
 * properties.
 */
@Implements(MediaDrm.class)
public class ShadowMediaDrm {

  private static final UUID WIDEVINE_UUID = new UUID(0xEDEF8BA979D64ACEL, 0xA3C827DCD51D21EDL);

  /** The offline key set ids this device gave, kept across MediaDrm instances. */
  private static final Set<ByteBuffer> offlineKeySetIds = new HashSet<>();
  private static int sessionCount;

  /** Open sessions: id to the key type of the last key request (-1 for none). */
  private final Map<ByteBuffer, Integer> sessions = new HashMap<>();
  private final Map<String, String> properties = new HashMap<>();

  @Resetter
  public static synchronized void reset() {
    offlineKeySetIds.clear();
    sessionCount = 0;
  }

  @Implementation
  protected static boolean isCryptoSchemeSupportedNative(byte[] uuid, String mimeType,
      int securityLevel) {
    // The mime type and security level are ignored, so any mime type gives true for Widevine,
    // unlike Android, which also checks the mime type.
    return Arrays.equals(uuid, toBytes(WIDEVINE_UUID));
  }

  @Implementation
  protected void native_setup(Object weakThis, byte[] uuid, String appPackageName)
      throws UnsupportedSchemeException {
    if (!Arrays.equals(uuid, toBytes(WIDEVINE_UUID))) {
      throw new UnsupportedSchemeException("Unsupported scheme");
    }
    // Only securityLevel is defined; properties a real device reports, such as vendor and version,
    // throw here until a test sets them.
    properties.put("securityLevel", "L3");
  }

  @Implementation
  protected byte[] openSession() {
    byte[] sessionId;
    synchronized (ShadowMediaDrm.class) {
      sessionId = ("session-" + (++sessionCount)).getBytes();
    }
    synchronized (this) {
      sessions.put(ByteBuffer.wrap(sessionId), -1);
    }
    return sessionId;
  }

  @Implementation
  protected synchronized void closeSession(byte[] sessionId) {
    checkSession(sessionId);
    sessions.remove(ByteBuffer.wrap(sessionId));
  }

  /** The request data is the init data, as the license server gets it. */
  @Implementation
  protected synchronized MediaDrm.KeyRequest getKeyRequest(byte[] scope, byte[] init,
      String mimeType, int keyType, HashMap<String, String> optionalParameters) {
    checkSession(scope);
    if (init == null || init.length == 0) {
      throw new IllegalArgumentException("No init data");
    }
    // On Android a release request takes a key set id as scope, but here the scope must be an open
    // session.
    sessions.put(ByteBuffer.wrap(scope), keyType);
    try {
      Constructor<MediaDrm.KeyRequest> constructor =
          MediaDrm.KeyRequest.class.getDeclaredConstructor();
      constructor.setAccessible(true);
      // The request data is the init data itself, not a license challenge as Android's MediaDrm
      // builds it.
      MediaDrm.KeyRequest request = constructor.newInstance();
      set(request, "mData", init.clone());
      set(request, "mDefaultUrl", "");
      set(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
      return request;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Gives the key set id of an offline license (an empty array for a streaming one). An empty
   * response is denied.
   */
  @Implementation
  protected synchronized byte[] provideKeyResponse(byte[] scope, byte[] response)
      throws DeniedByServerException {
    checkSession(scope);
    int keyType = sessions.get(ByteBuffer.wrap(scope));
    if (keyType == -1) {
      throw new IllegalStateException("No key request pending");
    }
    if (response == null || response.length == 0) {
      throw new DeniedByServerException("Empty key response");
    }
    if (keyType != MediaDrm.KEY_TYPE_OFFLINE) {
      return new byte[0];
    }
    byte[] keySetId = Arrays.copyOf(sha256(response), 16);
    synchronized (ShadowMediaDrm.class) {
      offlineKeySetIds.add(ByteBuffer.wrap(keySetId));
    }
    return keySetId;
  }

  /** Accepts only key set ids that this device gave. */
  @Implementation
  protected synchronized void restoreKeys(byte[] sessionId, byte[] keySetId) {
    checkSession(sessionId);
    synchronized (ShadowMediaDrm.class) {
      if (keySetId == null || !offlineKeySetIds.contains(ByteBuffer.wrap(keySetId))) {
        throw new IllegalArgumentException("Unknown key set id");
      }
    }
  }

  @Implementation
  protected synchronized String getPropertyString(String propertyName) {
    String value = properties.get(propertyName);
    if (value == null) {
      throw new IllegalArgumentException("Unknown property " + propertyName);
    }
    return value;
  }

  @Implementation
  protected synchronized void setPropertyString(String propertyName, String value) {
    properties.put(propertyName, value);
  }

  private void checkSession(byte[] sessionId) {
    if (sessionId == null || !sessions.containsKey(ByteBuffer.wrap(sessionId))) {
      throw new IllegalStateException("Session not opened");
    }
  }

  private static void set(Object target, String name, Object value)
      throws ReflectiveOperationException {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  private static byte[] toBytes(UUID uuid) {
    return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
        .putLong(uuid.getLeastSignificantBits()).array();
  }

  private static byte[] sha256(byte[] data) {
    try {
      return MessageDigest.getInstance("SHA-256").digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
