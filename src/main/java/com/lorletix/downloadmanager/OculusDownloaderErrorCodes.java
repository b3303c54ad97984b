/*
 * Download error codes, such as the failure reason when the download service won't start.
 */
package com.lorletix.downloadmanager;

public class OculusDownloaderErrorCodes {

  public static final int ERROR_START_DOWNLOAD_SERVICE = 1055;
  public static final int ERROR_USER_CANCELED_DOWNLOAD = 1056;
  public static final int ERROR_UNKNOWN = 1057;
}
