// Stand-in for the platform class atg.nucleus.naming.ParameterName: an interned request parameter name.
package atg.nucleus.naming;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A parameter name, looked up once and shared.
 */
public class ParameterName
{
  static final ConcurrentHashMap<String, ParameterName> sNames = new ConcurrentHashMap<>();

  final String mName;

  ParameterName(String pName) {
    mName = pName;
  }

  /**
   * @return the shared ParameterName for pName
   */
  public static ParameterName getParameterName(String pName) {
    return sNames.computeIfAbsent(pName, ParameterName::new);
  }

  public String getName() {
    return mName;
  }

  public String toString() {
    return mName;
  }
}
