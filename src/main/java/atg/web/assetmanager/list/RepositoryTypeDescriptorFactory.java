package atg.web.assetmanager.list;

import atg.core.util.StringUtils;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.web.assetmanager.Utils;

/**
 * Builds a RepositoryTypeDescriptor from a repository path and an item type. It returns null for
 * anything that cannot be resolved or is read only.
 */
public class RepositoryTypeDescriptorFactory
  extends GenericService
  implements TypeDescriptorFactory
{
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/RepositoryTypeDescriptorFactory.java#2 $$Change: 651448 $";


  /**
   * Given an arbitrary string representing a type, create a RepositoryTypeDescriptor.
   *
   * @param pFullyQualifiedTypeName - a string of the form [repository path]:[type]
   * @return a RepositoryTypeDescriptor
   */
  public TypeDescriptor makeTypeDescriptor(String pFullyQualifiedTypeName) {
    if (isLoggingDebug())
      logDebug("makeTypeDescriptor for: " + pFullyQualifiedTypeName);

    // The input must contain a colon. For example, "/atg/Repo:product" gives path "/atg/Repo" and
    // type "product".
    String[] tempArray = StringUtils.splitStringAtCharacter(pFullyQualifiedTypeName, ':');

    String     repPath   = tempArray[0];
    String     typeName  = tempArray[1];
    // The overload takes the type first and the path second.
    return makeTypeDescriptor(typeName, repPath);
  }

  /**
   * Create a RepositoryTypeDescriptor for the given type in the given repository.
   *
   * @param pTypeName The item descriptor name
   * @param pRepositoryPath The nucleus path of the repository
   * @return A RepositoryTypeDescriptor, or null if the repository or type is not found or the type is read only
   */
  public TypeDescriptor makeTypeDescriptor(String pTypeName, String pRepositoryPath) {
    try {
      if (isLoggingDebug())
        logDebug("makeTypeDescriptor for: " + pTypeName + " and " + pRepositoryPath);

      // Get the repository
      Repository rep = null;
      Object obj = Nucleus.getGlobalNucleus().resolveName(pRepositoryPath);
      // The instanceof check turns a wrong path, or a non-repository component, into a warning and
      // null instead of a ClassCastException.
      if (obj != null && obj instanceof Repository) {
        rep = (Repository)obj;
      }
      if (rep == null) {
        if (isLoggingWarning())
          logWarning("couldn't find repository for : " + pRepositoryPath);
        return null;
      }

      // use the full component path of the repository
      String repPath = ((GenericService)rep).getAbsoluteName();

      // check to see if the item descriptor exists
      RepositoryItemDescriptor rid = rep.getItemDescriptor(pTypeName);
      if (rid == null) {
        if (isLoggingWarning())
          logWarning("item descriptor for type " + pTypeName + " in repository " + repPath + " doesn't exist.");
        return null;
      }

      // check to see if the item is read only
      if (Utils.isItemDescReadOnly(rid)) {
        if (isLoggingDebug())
          logDebug("item descriptor for type " + pTypeName + " in repository " + repPath + " is readonly");
        return null;
      }

      return new RepositoryTypeDescriptor(repPath, rid);

    } catch (RepositoryException e) {
      // Swallowed after logging; the method then returns null.
      if (isLoggingError())
        logError(e);
    }

    return null;
  }
}
