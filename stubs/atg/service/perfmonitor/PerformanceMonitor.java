// Stand-in for the platform class atg.service.perfmonitor.PerformanceMonitor: marks the start and
// end of named operations for the platform's performance monitor (the stand-in records nothing).
package atg.service.perfmonitor;

/**
 * Operation markers for performance monitoring; the stand-in has no
 * monitor, so the markers do nothing.
 */
public class PerformanceMonitor
{
  /** Marks the start of the operation pOperationName. */
  public static void startOperation(String pOperationName) {
  }

  /** Marks the end of the operation pOperationName. */
  public static void endOperation(String pOperationName) {
  }
}
