// Stand-in for the platform class atg.droplet.GenericFormHandler: form exceptions and the redirect or
// forward that ends a form submit.
package atg.droplet;

import atg.nucleus.GenericService;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import javax.servlet.ServletException;
import java.io.IOException;
import java.util.Vector;

/**
 * The base class of form handlers: a page submits a form to a handleX method.
 */
public class GenericFormHandler extends GenericService
{
  Vector mFormExceptions = new Vector();
  boolean mUseForwards;

  /** Adds an error to show on the form. */
  public void addFormException(DropletException pException) {
    mFormExceptions.add(pException);
  }

  /** @return true when the form has an error */
  public boolean getFormError() {
    return !mFormExceptions.isEmpty();
  }

  /** @return the form's errors, DropletExceptions */
  public Vector getFormExceptions() {
    return mFormExceptions;
  }

  public void resetFormExceptions() {
    mFormExceptions.clear();
  }

  /** Called by the request pipeline before a submit's values are set; the submit goes on if it returns true */
  public boolean beforeSet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws DropletFormException {
    return true;
  }

  /** Called by the request pipeline after a submit's handler has run */
  public boolean afterSet(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws DropletFormException {
    return true;
  }

  /** When true, checkFormRedirect forwards instead of redirecting. */
  public void setUseForwards(boolean pUseForwards) {
    mUseForwards = pUseForwards;
  }

  public boolean isUseForwards() {
    return mUseForwards;
  }

  /**
   * Sends the page to pFailureURL when the form has errors, else to pSuccessURL.
   * @return false when the request was redirected or forwarded, true when the page goes on
   */
  public boolean checkFormRedirect(String pSuccessURL, String pFailureURL,
                                   DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    String url = getFormError() ? pFailureURL : pSuccessURL;
    if (url == null || url.length() == 0)
      return true;
    if (isUseForwards())
      pRequest.getRequestDispatcher(url).forward(pRequest, pResponse);
    else
      pResponse.sendRedirect(url);
    return false;
  }
}
