// Stand-in for the platform class atg.servlet.DynamoHttpServletResponse: wraps an in-memory servlet response.
package atg.servlet;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * The response of a request served by the page-script host.
 */
public class DynamoHttpServletResponse extends HttpServletResponseWrapper
{
  public DynamoHttpServletResponse(HttpServletResponse pResponse) {
    super(pResponse);
  }
}
