// Stand-in for the platform interface atg.nucleus.logging.ApplicationLogging: the logging members of a service.
package atg.nucleus.logging;

/**
 * Logging by level.
 */
public interface ApplicationLogging
{
  public boolean isLoggingError();
  public boolean isLoggingWarning();
  public boolean isLoggingInfo();
  public boolean isLoggingDebug();

  public void logError(String pMessage);
  public void logError(Throwable pThrowable);
  public void logError(String pMessage, Throwable pThrowable);
  public void logWarning(String pMessage);
  public void logWarning(Throwable pThrowable);
  public void logWarning(String pMessage, Throwable pThrowable);
  public void logInfo(String pMessage);
  public void logInfo(Throwable pThrowable);
  public void logInfo(String pMessage, Throwable pThrowable);
  public void logDebug(String pMessage);
  public void logDebug(Throwable pThrowable);
  public void logDebug(String pMessage, Throwable pThrowable);
}
