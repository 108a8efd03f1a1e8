// Stand-in for the platform class atg.nucleus.ServiceException: thrown when a service fails to start or run.
package atg.nucleus;

import atg.core.exception.ContainerException;

/**
 * Thrown when a Nucleus service cannot do its work.
 */
public class ServiceException extends ContainerException
{
  public ServiceException(String pMessage) {
    super(pMessage);
  }

  public ServiceException(Throwable pSourceException) {
    super(pSourceException);
  }

  public ServiceException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
  }
}
