// Stand-in for the platform class atg.servlet.DynamoHttpServletRequest: wraps an in-memory servlet
// request and adds page parameters, open-parameter rendering and Nucleus name resolution by scope.
package atg.servlet;

import atg.naming.NameResolver;
import atg.nucleus.Nucleus;
import atg.nucleus.naming.ParameterName;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A request as the platform serves it to form handlers and droplets.
 */
public class DynamoHttpServletRequest extends HttpServletRequestWrapper implements NameResolver
{
  static final String SESSION_SCOPE = "atg.nucleus.sessionScope";
  static final String SESSION_CONFIRMATION = "atg.servlet.sessionConfirmationNumber";

  /** The page parameters: those of the page and those a droplet sets */
  final Map<String, Object> mParameters = new HashMap<>();
  /** The parameters set by the component being serviced, in the order set */
  final Map<String, Object> mSetParameters = new LinkedHashMap<>();
  /** Each open parameter rendered, with the parameters set at that time */
  final List<Map.Entry<String, Map<String, Object>>> mRendered = new ArrayList<>();
  final Map<String, Object> mRequestScope = new ConcurrentHashMap<>();
  DynamoHttpServletResponse mResponse;

  public DynamoHttpServletRequest(HttpServletRequest pRequest) {
    super(pRequest);
  }

  /** @return the components of this request's scope, by absolute name */
  public Map<String, Object> getRequestScope() {
    return mRequestScope;
  }

  /** @return the components of this request's session scope, by absolute name */
  public Map<String, Object> getSessionScope() {
    return sessionScope(getSession());
  }

  static synchronized Map<String, Object> sessionScope(HttpSession pSession) {
    Map<String, Object> scope = (Map<String, Object>)pSession.getAttribute(SESSION_SCOPE);
    if (scope == null) {
      scope = new ConcurrentHashMap<>();
      pSession.setAttribute(SESSION_SCOPE, scope);
    }
    return scope;
  }

  public DynamoHttpServletResponse getResponse() { return mResponse; }
  public void setResponse(DynamoHttpServletResponse pResponse) { mResponse = pResponse; }

  //-------------------------------------
  // parameters

  /** @return a page parameter as a string, else the request's query parameter */
  public String getParameter(String pName) {
    Object value = mParameters.get(pName);
    return value != null ? value.toString() : super.getParameter(pName);
  }

  /** @return a page parameter, else the request's query parameter */
  public Object getObjectParameter(String pName) {
    Object value = mParameters.get(pName);
    return value != null ? value : super.getParameter(pName);
  }

  public Object getObjectParameter(ParameterName pName) {
    return getObjectParameter(pName.getName());
  }

  /** Sets a page parameter for the open parameters rendered next. */
  public void setParameter(String pName, Object pValue) {
    mParameters.put(pName, pValue);
    mSetParameters.put(pName, pValue);
  }

  /**
   * Renders an open parameter: the page-script host prints it with the parameters set for it.
   * @return true, the host's pages define every open parameter
   */
  public boolean serviceParameter(String pName, ServletRequest pRequest, ServletResponse pResponse) {
    mRendered.add(new AbstractMap.SimpleEntry<>(pName, new LinkedHashMap<>(mSetParameters)));
    return true;
  }

  public boolean serviceParameter(ParameterName pName, ServletRequest pRequest, ServletResponse pResponse) {
    return serviceParameter(pName.getName(), pRequest, pResponse);
  }

  public boolean serviceLocalParameter(String pName, ServletRequest pRequest, ServletResponse pResponse) {
    return serviceParameter(pName, pRequest, pResponse);
  }

  public boolean serviceLocalParameter(ParameterName pName, ServletRequest pRequest, ServletResponse pResponse) {
    return serviceParameter(pName.getName(), pRequest, pResponse);
  }

  /** @return each open parameter rendered so far, with its parameters */
  public List<Map.Entry<String, Map<String, Object>>> getRenderedParameters() {
    return mRendered;
  }

  //-------------------------------------
  // names and session

  /** Resolves a Nucleus name in this request's scopes. */
  public Object resolveName(String pName) {
    return Nucleus.getGlobalNucleus().resolveName(pName, "/", this);
  }

  public Object resolveName(String pName, boolean pCreate) {
    return resolveName(pName);
  }

  /** @return the number that forms of this session carry against forgery */
  public long getSessionConfirmationNumber() {
    HttpSession session = getSession();
    Long number = (Long)session.getAttribute(SESSION_CONFIRMATION);
    if (number == null) {
      number = Long.valueOf(new Random().nextLong() & Long.MAX_VALUE);
      session.setAttribute(SESSION_CONFIRMATION, number);
    }
    return number.longValue();
  }
}
