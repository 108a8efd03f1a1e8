// Stand-in for the platform class atg.web.viewmapping.MappedItemView: one view (tab) of a mapped item, configured in config/.
package atg.web.viewmapping;

import java.util.HashMap;
import java.util.Map;

/**
 * One view of a mapped item, such as a tab of the asset editor: a name, a
 * display name, the context root of the web application that renders it and
 * the attributes of the mapping (such as a filter path).
 */
public class MappedItemView
{
  String mName;
  String mDisplayName;
  String mContextRoot;
  Map mAttributes = new HashMap();

  /** Sets the view's name */
  public void setName(String pName) {
    mName = pName;
  }

  /** @return the view's name */
  public String getName() {
    return mName;
  }

  /** Sets the name shown to the user */
  public void setDisplayName(String pDisplayName) {
    mDisplayName = pDisplayName;
  }

  /** @return the name shown to the user, or the name when none is set */
  public String getDisplayName() {
    return mDisplayName != null ? mDisplayName : mName;
  }

  /** Sets the context root of the web application that renders the view */
  public void setContextRoot(String pContextRoot) {
    mContextRoot = pContextRoot;
  }

  /** @return the context root of the web application that renders the view, or null */
  public String getContextRoot() {
    return mContextRoot;
  }

  /** Sets the attributes of the mapping */
  public void setAttributes(Map pAttributes) {
    mAttributes = pAttributes == null ? new HashMap() : pAttributes;
  }

  /** @return the attributes of the mapping, never null */
  public Map getAttributes() {
    return mAttributes;
  }

  public String toString() {
    return "MappedItemView:" + mName;
  }
}
