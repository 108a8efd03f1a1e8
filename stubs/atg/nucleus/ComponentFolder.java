// Stand-in for the platform's Nucleus folders (NameContext implementation): a folder of one scope
// (global, a session or a request), its components kept by absolute name in the scope's map.
package atg.nucleus;

import atg.naming.NameContext;

import java.util.Map;

/**
 * A folder of one Nucleus scope.
 */
public class ComponentFolder implements NameContext
{
  final Map<String, Object> mScopeComponents;
  final String mPath;

  /**
   * @param pScopeComponents the components of the scope, by absolute name
   * @param pPath the folder's absolute name, "" for the root
   */
  public ComponentFolder(Map<String, Object> pScopeComponents, String pPath) {
    mScopeComponents = pScopeComponents;
    mPath = pPath;
  }

  /** @return the folder's absolute name ("" for the root) */
  public String getAbsoluteName() {
    return mPath;
  }

  public Object getElement(String pName) {
    return mScopeComponents.get(mPath + "/" + pName);
  }

  /**
   * Binds pElement in this folder; a service learns its name and folder.
   */
  public void putElement(String pName, Object pElement) {
    mScopeComponents.put(mPath + "/" + pName, pElement);
    if (pElement instanceof GenericService) {
      GenericService service = (GenericService)pElement;
      service.mName = pName;
      service.mAbsoluteName = mPath + "/" + pName;
      service.mNameContext = this;
    }
  }
}
