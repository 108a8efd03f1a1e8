// Stand-in for the platform class atg.servlet.ServletUtil: the request being served on this thread.
package atg.servlet;

import atg.naming.NameContext;
import atg.nucleus.ComponentFolder;
import atg.nucleus.Nucleus;

import javax.servlet.http.HttpSession;

/**
 * Request utilities.
 */
public class ServletUtil
{
  static final ThreadLocal<DynamoHttpServletRequest> sCurrentRequest = new ThreadLocal<>();

  /** @return the request being served on this thread, or null */
  public static DynamoHttpServletRequest getCurrentRequest() {
    return sCurrentRequest.get();
  }

  /** Makes pRequest the request being served on this thread. */
  public static void setCurrentRequest(DynamoHttpServletRequest pRequest) {
    sCurrentRequest.set(pRequest);
  }

  /**
   * @return the root folder of the session scope of pSession
   */
  public static NameContext getSessionNameContext(Object pCurrent, HttpSession pSession, Nucleus pNucleus) {
    return new ComponentFolder(DynamoHttpServletRequest.sessionScope(pSession), "");
  }
}
