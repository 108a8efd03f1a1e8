// Stand-in for the platform class atg.web.util.AssetUtil: type helpers for fully qualified asset types.
package atg.web.util;

import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryItemDescriptorContainer;
import atg.service.asset.AssetUtils;

import java.util.ArrayList;

/**
 * Helpers for fully qualified types: <code>/nucleus/path/of/Repository:itemType</code>.
 */
public class AssetUtil
{
  /**
   * @return the display name of a fully qualified type (the type name if it has none),
   * or null if there is no such type
   */
  public static String getTypeDisplayNameForFullyQualifiedType(String pFullType) {
    RepositoryItemDescriptor desc = getItemDescriptor(pFullType);
    return desc == null ? null : AssetUtils.getRepositoryItemDescriptorDisplayName(desc);
  }

  /**
   * @return the fully qualified super-types of a fully qualified type, nearest first;
   * empty if it has none or there is no such type
   */
  public static ArrayList<String> getSuperTypesForType(String pFullType) {
    ArrayList<String> superTypes = new ArrayList<>();
    RepositoryItemDescriptor desc = getItemDescriptor(pFullType);
    if (desc == null)
      return superTypes;
    String container = pFullType.substring(0, pFullType.indexOf(':'));
    while (desc instanceof RepositoryItemDescriptorContainer
           && (desc = ((RepositoryItemDescriptorContainer)desc).getParentItemDescriptor()) != null)
      superTypes.add(container + ":" + desc.getItemDescriptorName());
    return superTypes;
  }

  static RepositoryItemDescriptor getItemDescriptor(String pFullType) {
    int colon = pFullType == null ? -1 : pFullType.indexOf(':');
    if (colon < 0)
      return null;
    Object repository = Nucleus.getGlobalNucleus().resolveName(pFullType.substring(0, colon));
    if (!(repository instanceof Repository))
      return null;
    try {
      return ((Repository)repository).getItemDescriptor(pFullType.substring(colon + 1));
    }
    catch (RepositoryException e) {
      return null;
    }
  }
}
