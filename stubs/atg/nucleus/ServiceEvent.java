// Stand-in for the platform class atg.nucleus.ServiceEvent: tells a service what starts it.
package atg.nucleus;

import java.util.EventObject;

/**
 * The event with which a service is started.
 */
public class ServiceEvent extends EventObject
{
  Object mService;
  Nucleus mNucleus;
  Configuration mServiceConfiguration;

  public ServiceEvent(Object pSource, Object pService, Nucleus pNucleus, Configuration pServiceConfiguration) {
    super(pSource);
    mService = pService;
    mNucleus = pNucleus;
    mServiceConfiguration = pServiceConfiguration;
  }

  public Object getService() { return mService; }
  public Nucleus getNucleus() { return mNucleus; }
  public Configuration getServiceConfiguration() { return mServiceConfiguration; }
}
