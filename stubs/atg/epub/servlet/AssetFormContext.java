// Stand-in for the platform class atg.epub.servlet.AssetFormContext: the state an asset form keeps between requests.
package atg.epub.servlet;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values that an asset form handler saves and loads between requests.
 */
public class AssetFormContext
{
  final Map<String, Object> mAttributes = new HashMap<>();

  /** Sets a named value (removes it if pValue is null) */
  public void setAttribute(String pName, Object pValue) {
    if (pValue == null)
      mAttributes.remove(pName);
    else
      mAttributes.put(pName, pValue);
  }

  /** @return the named value, or null */
  public Object getAttribute(String pName) {
    return mAttributes.get(pName);
  }
}
