// Stand-in for the platform class atg.droplet.DropletException: an error that a form handler reports to the page.
package atg.droplet;

import javax.servlet.ServletException;

/**
 * A form or droplet error shown to the user.
 */
public class DropletException extends ServletException
{
  public DropletException(String pMessage) {
    super(pMessage);
  }

  public DropletException(String pMessage, Throwable pRootCause) {
    super(pMessage, pRootCause);
  }
}
