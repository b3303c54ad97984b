/* Stand-in for the app's native layer, which receives FacebookAPI's callbacks (see stubs/README.md). */
package shadows;

import com.lorletix.cinema.FacebookAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** Records the request ids that FacebookAPI reports as succeeded or failed, in arrival order. */
@Implements(FacebookAPI.class)
public class ShadowFacebookAPI {
  private static final BlockingQueue<Integer> succeeded = new LinkedBlockingQueue<>();
  private static final BlockingQueue<Integer> failed = new LinkedBlockingQueue<>();

  @Implementation
  protected static void nativeOnAPISuccess(int requestID) {
    succeeded.add(requestID);
  }

  @Implementation
  protected static void nativeOnAPIFailure(int requestID) {
    failed.add(requestID);
  }

  /** Ids of succeeded requests; callbacks arrive on OkHttp's threads, so a test polls with a timeout. */
  public static BlockingQueue<Integer> succeededRequests() {
    return succeeded;
  }

  public static BlockingQueue<Integer> failedRequests() {
    return failed;
  }

  /** The ids outlive a test: a test clears them first. */
  public static void reset() {
    succeeded.clear();
    failed.clear();
  }
}
