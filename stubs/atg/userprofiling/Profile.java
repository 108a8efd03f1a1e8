// Stand-in for the platform class atg.userprofiling.Profile: the current user's profile (/atg/userprofiling/Profile).
package atg.userprofiling;

import atg.nucleus.GenericService;

import java.util.HashMap;
import java.util.Map;

/**
 * The profile of the session's user: its property values, set by configuration
 * (e.g. <code>expert=true</code>).
 */
public class Profile extends GenericService
{
  final Map<String, Object> mValues = new HashMap<>();

  /** @return the value of the named property, or null */
  public Object getPropertyValue(String pPropertyName) {
    return mValues.get(pPropertyName);
  }

  /** Sets whether the user is an expert (sees expert types and properties) */
  public void setExpert(boolean pExpert) {
    mValues.put("expert", Boolean.valueOf(pExpert));
  }

  /** @return true if the user is an expert */
  public boolean isExpert() {
    return Boolean.TRUE.equals(getPropertyValue("expert"));
  }
}
