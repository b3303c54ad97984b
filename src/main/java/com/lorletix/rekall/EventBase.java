package com.lorletix.rekall;

/**
 * Rekall event base.
 */
public class EventBase {
  // Hold the pointer as 'long' -- it's private to the native layer.
  private long cpp_;

  /**
   * Native init allocates the state cpp_ points to, so load the rekall library first.
   */
  public EventBase() {
    init();
  }

  private native void init();

  public native void loopForever();
  public native boolean loop();
  public native void terminateLoopSoon();
  public native void runInEventBaseThread(Runnable fn);

}
