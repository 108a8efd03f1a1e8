// Stand-in for the platform class atg.servlet.DynamoServlet: the base class of droplets.
package atg.servlet;

import atg.nucleus.GenericService;

import javax.servlet.ServletException;
import java.io.IOException;

/**
 * A droplet: a component that a page services with parameters and open parameters.
 */
public class DynamoServlet extends GenericService
{
  public void service(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
  }
}
