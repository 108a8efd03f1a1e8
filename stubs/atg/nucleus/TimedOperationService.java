// Stand-in for the platform class atg.nucleus.TimedOperationService: a service whose operations the platform times.
package atg.nucleus;

/**
 * A service that times the requests it handles.
 */
public class TimedOperationService extends GenericService
{
  long mHandledRequestCount;
  long mTotalRequestTime;

  /** @return the time at which a request's handling starts */
  public long getRequestStartTime() {
    return System.currentTimeMillis();
  }

  /** Counts a handled request and the time it took since pStartTime. */
  public synchronized void notifyHandledRequest(long pStartTime) {
    mHandledRequestCount++;
    mTotalRequestTime += System.currentTimeMillis() - pStartTime;
  }
}
