// Stand-in for the platform class atg.adapter.version.VersionItemDescriptor: an item type of a versioned repository.
package atg.adapter.version;

import atg.adapter.gsa.GSAId;
import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSAPropertyDescriptor;
import atg.adapter.gsa.GSAView;
import atg.adapter.gsa.query.Builder;
import atg.adapter.gsa.query.Clause;
import atg.beans.DynamicBeanDescriptor;
import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicPropertyDescriptor;
import atg.repository.Query;
import atg.repository.QueryOptions;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;

import java.util.ArrayList;
import java.util.List;

/**
 * An item type of a versioned repository: it describes the items as the type of the
 * head items does (to which it defers), and its queries ({@link #executeSingleQuery},
 * {@link #executeCountQuery}, over the wrapped descriptor: itself) run over the
 * working versions of all workspaces, whose workspace and version-editable columns
 * may be queried.
 */
public class VersionItemDescriptor extends GSAItemDescriptor
{
  VersionRepository mVersionRepository;
  GSAItemDescriptor mHeadDescriptor;

  VersionItemDescriptor(VersionRepository pRepository, GSAItemDescriptor pHeadDescriptor) {
    super(pRepository, pHeadDescriptor.getItemDescriptorName());
    mVersionRepository = pRepository;
    mHeadDescriptor = pHeadDescriptor;
  }

  /** @return the type of the head items */
  public GSAItemDescriptor getHeadDescriptor() {
    return mHeadDescriptor;
  }

  /** @return the descriptor whose queries run over the working versions: this one */
  public GSAItemDescriptor getWrappedDescriptor() {
    return this;
  }

  //-------------------------------------
  // as the head type

  public RepositoryView getRepositoryView() { return new VersionRepositoryView(mVersionRepository, mHeadDescriptor); }
  public GSAView getGSARepositoryView() { return mHeadDescriptor.getGSARepositoryView(); }
  public DynamicBeanDescriptor getBeanDescriptor() { return mHeadDescriptor.getBeanDescriptor(); }
  public DynamicPropertyDescriptor getPropertyDescriptor(String pName) { return mHeadDescriptor.getPropertyDescriptor(pName); }
  public DynamicPropertyDescriptor[] getPropertyDescriptors() { return mHeadDescriptor.getPropertyDescriptors(); }
  public String[] getPropertyNames() { return mHeadDescriptor.getPropertyNames(); }
  public boolean isInstance(Object pBean) { return mHeadDescriptor.isInstance(pBean); }
  public boolean areInstances(DynamicBeanInfo pBeanInfo) { return mHeadDescriptor.areInstances(pBeanInfo); }
  public String[] getItemDescriptorNames() { return mHeadDescriptor.getItemDescriptorNames(); }
  public RepositoryItemDescriptor getParentItemDescriptor() { return getSuperTypeDescriptor(); }
  public GSAItemDescriptor getSuperTypeDescriptor() { return mVersionRepository.wrap(mHeadDescriptor.getSuperTypeDescriptor()); }
  public GSAPropertyDescriptor getSubTypeProperty() { return mHeadDescriptor.getSubTypeProperty(); }
  public Object getSubTypeValue() { return mHeadDescriptor.getSubTypeValue(); }
  public List getSubTypeValues() { return mHeadDescriptor.getSubTypeValues(); }
  public String getItemDisplayNameProperty() { return mHeadDescriptor.getItemDisplayNameProperty(); }
  public boolean isFolder() { return mHeadDescriptor.isFolder(); }
  public boolean isContent() { return mHeadDescriptor.isContent(); }
  public RepositoryPropertyDescriptor getContentProperty() { return mHeadDescriptor.getContentProperty(); }
  public RepositoryPropertyDescriptor getContentLengthProperty() { return mHeadDescriptor.getContentLengthProperty(); }
  public RepositoryPropertyDescriptor getLastModifiedProperty() { return mHeadDescriptor.getLastModifiedProperty(); }
  public RepositoryPropertyDescriptor getContentPathProperty() { return mHeadDescriptor.getContentPathProperty(); }
  public RepositoryPropertyDescriptor getFolderIdProperty() { return mHeadDescriptor.getFolderIdProperty(); }
  public RepositoryPropertyDescriptor getContentNameProperty() { return mHeadDescriptor.getContentNameProperty(); }

  public GSAItemDescriptor[] getSubTypeDescriptors() {
    GSAItemDescriptor[] subTypes = mHeadDescriptor.getSubTypeDescriptors();
    for (int i = 0; i < subTypes.length; i++)
      subTypes[i] = mVersionRepository.wrap(subTypes[i]);
    return subTypes;
  }

  //-------------------------------------
  // queries over the working versions

  /** @return true for the head type's properties and the workspace and version-editable columns */
  public boolean hasProperty(String pName) {
    return mHeadDescriptor.hasProperty(pName) || pName.equals(mVersionRepository.getWorkspaceColumnName())
      || pName.equals(mVersionRepository.getVersionEditableColumnName());
  }

  /**
   * @return the ids (GSAId) of the working versions of this type (and sub-types) that match
   * pQuery, sorted, from pStartIndex (inclusive) to pEndIndex (exclusive, -1 for no end)
   */
  public List executeSingleQuery(Clause pQuery, SortDirectives pSortDirectives, int pStartIndex,
                                 int pEndIndex, QueryOptions pOptions) throws RepositoryException {
    // This stub fetches every working version and filters them in memory with Clause.matches. The
    // platform's versioned repository instead runs the query as SQL against its version tables.
    List<GSAId> ids = new ArrayList<>();
    for (RepositoryItem item : page(matching(pQuery), pSortDirectives, pStartIndex, pEndIndex)) {
      GSAId id = new GSAId(item.getRepositoryId());
      if (pOptions == null || !pOptions.isIgnoreDuplicates() || !ids.contains(id))
        ids.add(id);
    }
    return ids;
  }

  /** @return the number of working versions of this type (and sub-types) that match pQuery */
  public int executeCountQuery(Query pQuery) throws RepositoryException {
    return matching(pQuery).size();
  }

  List<RepositoryItem> matching(Query pQuery) throws RepositoryException {
    if (!(pQuery instanceof Clause))
      throw new RepositoryException("Not a query of repository " + mVersionRepository.getRepositoryName() + ": " + pQuery);
    List<RepositoryItem> items = new ArrayList<>();
    for (RepositoryItem item : mVersionRepository.getWorkingItems()) {
      if (areInstances(item.getItemDescriptor()) && ((Clause)pQuery).matches(item))
        items.add(item);
    }
    return items;
  }

  /**
   * @return pItems sorted by pSortDirectives (none if null), from pStartIndex (inclusive)
   * to pEndIndex (exclusive, -1 for no end)
   */
  static List<RepositoryItem> page(List<RepositoryItem> pItems, SortDirectives pSortDirectives,
                                   int pStartIndex, int pEndIndex) {
    if (pSortDirectives != null)
      sort(pItems, pSortDirectives.getDirectives());
    int start = Math.max(0, pStartIndex);
    int end = pEndIndex < 0 ? pItems.size() : Math.min(pEndIndex, pItems.size());
    return start >= end ? new ArrayList<>() : pItems.subList(start, end);
  }

  static void sort(List<RepositoryItem> pItems, SortDirective[] pDirectives) {
    pItems.sort((pA, pB) -> {
      for (SortDirective directive : pDirectives) {
        Object a = value(pA, directive.getPropertyName());
        Object b = value(pB, directive.getPropertyName());
        int c;
        if (a == null || b == null)
          c = a == b ? 0 : (a == null ? 1 : -1);
        else {
          Integer compared = a instanceof String && b instanceof String
            ? Integer.valueOf(((String)a).compareToIgnoreCase((String)b)) : Builder.compareValues(a, b);
          c = compared == null ? 0 : compared.intValue();
        }
        if (c != 0)
          return directive.getDirection() == SortDirective.DIR_DESCENDING ? -c : c;
      }
      return 0;
    });
  }

  static Object value(RepositoryItem pItem, String pPath) {
    Object value = pItem;
    for (String name : pPath.split("\\.")) {
      if (!(value instanceof RepositoryItem))
        return null;
      value = ((RepositoryItem)value).getPropertyValue(name);
    }
    return value;
  }

  public String toString() {
    return "VersionItemDescriptor:" + mVersionRepository.getRepositoryName() + ":" + getItemDescriptorName();
  }
}
