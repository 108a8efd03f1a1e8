// Stand-in for the platform class atg.droplet.DropletFormException: a form error tied to one form property.
package atg.droplet;

/**
 * A form error about the property at a path such as /atg/Form.value.name (the
 * stand-in shows the message only).
 */
public class DropletFormException extends DropletException
{
  /**
   * Both constructors drop pPropertyPath in this stub, unlike the platform class, which keeps it
   * for getPropertyPath.
   */
  public DropletFormException(String pMessage, String pPropertyPath) {
    super(pMessage);
  }

  public DropletFormException(String pMessage, Throwable pRootCause, String pPropertyPath) {
    super(pMessage, pRootCause);
  }
}
