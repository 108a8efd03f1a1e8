// Stand-in for the platform class atg.droplet.DropletFormException: a form error tied to one form property.
package atg.droplet;

/**
 * A form error about the property at a path such as /atg/Form.value.name.
 */
public class DropletFormException extends DropletException
{
  String mPropertyPath;

  public DropletFormException(String pMessage, String pPropertyPath) {
    super(pMessage);
    mPropertyPath = pPropertyPath;
  }

  public DropletFormException(String pMessage, Throwable pRootCause, String pPropertyPath) {
    super(pMessage, pRootCause);
    mPropertyPath = pPropertyPath;
  }

  public String getPropertyPath() {
    return mPropertyPath;
  }
}
