// Stand-in for the platform class atg.nucleus.GenericService: a Nucleus component with a name, a start and logging.
package atg.nucleus;

import atg.naming.NameContext;
import atg.naming.NameResolver;
import atg.nucleus.logging.ApplicationLogging;

/**
 * The base class of Nucleus services: Nucleus names it, configures it and
 * starts it; it logs by level to the standard error stream.
 */
public class GenericService implements ApplicationLogging, NameResolver
{
  String mName;
  String mAbsoluteName;
  Nucleus mNucleus;
  NameContext mNameContext;
  Configuration mServiceConfiguration;

  boolean mLoggingError = true;
  boolean mLoggingWarning = true;
  boolean mLoggingInfo = true;
  boolean mLoggingDebug = false;

  /**
   * Called once the service is configured.
   */
  public void doStartService() throws ServiceException {
  }

  /**
   * Called when the service stops.
   */
  public void doStopService() throws ServiceException {
  }

  /**
   * Starts the service with the Nucleus and configuration of pEvent.
   */
  public void startService(ServiceEvent pEvent) throws ServiceException {
    mNucleus = pEvent.getNucleus();
    mServiceConfiguration = pEvent.getServiceConfiguration();
    doStartService();
  }

  /** @return the last part of the component's name */
  public String getName() {
    return mName;
  }

  /** @return the component's full Nucleus name */
  public String getAbsoluteName() {
    return mAbsoluteName;
  }

  /** @return the Nucleus that created this component */
  public Nucleus getNucleus() {
    return mNucleus == null ? Nucleus.getGlobalNucleus() : mNucleus;
  }

  /** @return the folder that holds this component */
  public NameContext getNameContext() {
    return mNameContext;
  }

  /** @return the configuration this component was made from */
  public Configuration getServiceConfiguration() {
    return mServiceConfiguration;
  }

  /**
   * Resolves a name relative to this component's folder.
   */
  public Object resolveName(String pName) {
    return getNucleus().resolveName(pName, mAbsoluteName);
  }

  //-------------------------------------
  // logging

  public void setLoggingError(boolean pLoggingError) { mLoggingError = pLoggingError; }
  public boolean isLoggingError() { return mLoggingError; }
  public void setLoggingWarning(boolean pLoggingWarning) { mLoggingWarning = pLoggingWarning; }
  public boolean isLoggingWarning() { return mLoggingWarning; }
  public void setLoggingInfo(boolean pLoggingInfo) { mLoggingInfo = pLoggingInfo; }
  public boolean isLoggingInfo() { return mLoggingInfo; }
  public void setLoggingDebug(boolean pLoggingDebug) { mLoggingDebug = pLoggingDebug; }
  public boolean isLoggingDebug() { return mLoggingDebug; }

  public void logError(String pMessage) { log("Error", pMessage, null); }
  public void logError(Throwable pThrowable) { log("Error", null, pThrowable); }
  public void logError(String pMessage, Throwable pThrowable) { log("Error", pMessage, pThrowable); }
  public void logWarning(String pMessage) { log("Warning", pMessage, null); }
  public void logWarning(Throwable pThrowable) { log("Warning", null, pThrowable); }
  public void logWarning(String pMessage, Throwable pThrowable) { log("Warning", pMessage, pThrowable); }
  public void logInfo(String pMessage) { log("Info", pMessage, null); }
  public void logInfo(Throwable pThrowable) { log("Info", null, pThrowable); }
  public void logInfo(String pMessage, Throwable pThrowable) { log("Info", pMessage, pThrowable); }
  public void logDebug(String pMessage) { log("Debug", pMessage, null); }
  public void logDebug(Throwable pThrowable) { log("Debug", null, pThrowable); }
  public void logDebug(String pMessage, Throwable pThrowable) { log("Debug", pMessage, pThrowable); }

  void log(String pLevel, String pMessage, Throwable pThrowable) {
    System.err.println("**** " + pLevel + "\t" + getAbsoluteName() + "\t"
                       + (pMessage == null ? "" : pMessage));
    if (pThrowable != null)
      pThrowable.printStackTrace();
  }
}
