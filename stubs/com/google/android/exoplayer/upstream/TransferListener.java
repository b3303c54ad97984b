/* Stand-in for the ExoPlayer fork this project builds against (see stubs/README.md). */
package com.google.android.exoplayer.upstream;

/** Hears of data transfers. The fork adds the request callbacks. */
public interface TransferListener {

  void onTransferStart();

  void onBytesTransferred(int bytesTransferred);

  void onTransferEnd();

  /** A request was sent; returns an id for it. */
  int onRequestSent();

  /** The response to the request with this id arrived. */
  void onResponseReceived(int requestId);

  /** The request with this id failed. */
  void onRequestFailed(int requestId);
}
