/*
 * Native conversion of content IDs to and from their URL-encoded form.
 */
package com.lorletix.rekall;

public class Encoding {

    public static native String encodeForContentIDURL(String contentID);

    public static native String decodeFromContentIDURL(String encoded);

}
