// Stand-in for the platform class atg.core.exception.ContainerException: an exception that carries its source exception.
package atg.core.exception;

/**
 * An exception that wraps the exception that caused it.
 */
public class ContainerException extends Exception
{
  /** The exception that caused this one */
  Throwable mSourceException;

  public ContainerException() {
  }

  public ContainerException(String pMessage) {
    super(pMessage);
  }

  public ContainerException(Throwable pSourceException) {
    super(pSourceException == null ? null : pSourceException.toString(), pSourceException);
    mSourceException = pSourceException;
  }

  public ContainerException(String pMessage, Throwable pSourceException) {
    super(pMessage, pSourceException);
    mSourceException = pSourceException;
  }

  /**
   * @return the exception that caused this one, or null
   */
  public Throwable getSourceException() {
    return mSourceException;
  }
}
