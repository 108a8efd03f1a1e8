package atg.web.assetmanager.configuration;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.repository.RepositoryException;
import atg.web.assetmanager.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The registry of the operations forbidden on some asset types.
 * <p>
 * The property <code>forbiddenOperations</code> maps an operation name
 * (e.g. <code>export</code>, <code>delete</code>) to the fully qualified
 * types ([container path]:[type]) it is forbidden on, separated by '|'.
 * An operation forbidden on a type is forbidden on its sub-types too.
 */
public class ForbiddenOperationRegistry
  extends GenericService
{

  /** The separator of the types of an operation. */
  public static final char TYPE_SEPARATOR = '|';

  //-------------------------------------
  // property: forbiddenOperations

  protected Map<String, String> mForbiddenOperations;

  /**
   * Sets the map of operation names to the types they are forbidden on.
   */
  public void setForbiddenOperations(Map<String, String> pForbiddenOperations)
  {
    mForbiddenOperations = pForbiddenOperations;
  }

  public Map<String, String> getForbiddenOperations()
  {
    return mForbiddenOperations;
  }

  //-------------------------------------

  /**
   * Returns the fully qualified types the operation is forbidden on.
   */
  public List getForbiddenTypes(String pOperation)
  {
    List types = new ArrayList();
    if (mForbiddenOperations == null || pOperation == null) {
      return types;
    }
    String value = mForbiddenOperations.get(pOperation);
    if (StringUtils.isBlank(value)) {
      return types;
    }
    String[] parts = StringUtils.splitStringAtCharacter(value, TYPE_SEPARATOR);
    for (int i = 0; i < parts.length; i++) {
      String type = parts[i].trim();
      if (type.length() > 0) {
        types.add(type);
      }
    }
    return types;
  }

  /**
   * Returns true if the operation is forbidden on some type.
   */
  public boolean containsOperation(String pOperation)
  {
    return !getForbiddenTypes(pOperation).isEmpty();
  }

  /**
   * Returns true if the operation is forbidden on the fully qualified type
   * ([container path]:[type]) or on one of its super-types.
   */
  public boolean checkOperationForbiddenForType(String pType, String pOperation)
  {
    if (pType == null) {
      return false;
    }
    Iterator iter = getForbiddenTypes(pOperation).iterator();
    while (iter.hasNext()) {
      String forbidden = (String)iter.next();
      if (forbidden.equals(pType)) {
        return true;
      }
      try {
        if (Utils.isSubType(pType, forbidden)) {
          return true;
        }
      } catch (RepositoryException e) {
        if (isLoggingError()) {
          logError(e);
        }
      }
    }
    return false;
  }

  /**
   * Returns true if the operation is forbidden on the type of any of the
   * assets.
   *
   * @param pAssetURIs the asset URIs
   * @param pOperation the operation name
   */
  public boolean checkOperationForbidden(List pAssetURIs, String pOperation)
  {
    if (pAssetURIs == null || !containsOperation(pOperation)) {
      return false;
    }
    Iterator iter = pAssetURIs.iterator();
    while (iter.hasNext()) {
      String uri = (String)iter.next();
      String type = Utils.getItemType(uri);
      if (type == null) {
        continue;
      }
      if (checkOperationForbiddenForType(Utils.getContainerPath(uri) + ":" + type, pOperation)) {
        if (isLoggingDebug()) {
          logDebug("Operation " + pOperation + " is forbidden on " + uri);
        }
        return true;
      }
    }
    return false;
  }

}
