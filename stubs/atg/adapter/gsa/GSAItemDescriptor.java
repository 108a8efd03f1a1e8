// Stand-in for the platform class atg.adapter.gsa.GSAItemDescriptor: an item type of the in-memory repository.
package atg.adapter.gsa;

import atg.adapter.gsa.query.Builder;
import atg.adapter.gsa.query.Clause;
import atg.beans.DynamicBeanDescriptor;
import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicPropertyDescriptor;
import atg.repository.Query;
import atg.repository.QueryOptions;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryItemDescriptorContainer;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;
import atg.repository.content.ContentPropertyItemDescriptor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An item type of a GSARepository, made from its definition file: the properties
 * (its own after those of its super-type), the display property, the super-type and
 * sub-types (with the sub-type property and values), and the folder/content roles
 * with their content, length, last-modified, path and parent-folder properties.
 */
public class GSAItemDescriptor implements RepositoryItemDescriptor, RepositoryItemDescriptorContainer,
                                          ContentPropertyItemDescriptor
{
  String mName;
  GSARepository mRepository;
  DynamicBeanDescriptor mBeanDescriptor;
  Map<String, RepositoryPropertyDescriptor> mProperties = new LinkedHashMap<>();
  GSAItemDescriptor mSuperType;
  List<GSAItemDescriptor> mSubTypes = new ArrayList<>();
  String mDisplayPropertyName;
  boolean mFolder;
  boolean mContent;
  String mContentPropertyName;
  String mContentLengthPropertyName;
  String mLastModifiedPropertyName;
  String mContentPathPropertyName;
  String mFolderIdPropertyName;
  String mContentNamePropertyName;
  String mSubTypePropertyName;
  Object mSubTypeValue;
  GSAView mView;

  public GSAItemDescriptor(GSARepository pRepository, String pName) {
    mRepository = pRepository;
    mName = pName;
    mBeanDescriptor = new DynamicBeanDescriptor(pName);
    mView = new GSAView(this);
  }

  //-------------------------------------
  // RepositoryItemDescriptor

  public String getItemDescriptorName() {
    return mName;
  }

  public Repository getRepository() {
    return mRepository;
  }

  public RepositoryView getRepositoryView() {
    return mView;
  }

  /** @return the view over the items of this type */
  public GSAView getGSARepositoryView() {
    return mView;
  }

  /** @return a builder of queries over the items of this type */
  public Builder getBuilder() {
    return new Builder(this);
  }

  //-------------------------------------
  // DynamicBeanInfo

  public DynamicBeanDescriptor getBeanDescriptor() {
    return mBeanDescriptor;
  }

  /** @return the property named pName, else the one named so in another case ("ID" finds "id"), or null */
  public DynamicPropertyDescriptor getPropertyDescriptor(String pName) {
    if (pName != null && !mProperties.containsKey(pName)) {
      for (String name : mProperties.keySet()) {
        if (name.equalsIgnoreCase(pName))
          return mProperties.get(name);
      }
    }
    return mProperties.get(pName);
  }

  public DynamicPropertyDescriptor[] getPropertyDescriptors() {
    return mProperties.values().toArray(new DynamicPropertyDescriptor[0]);
  }

  public String[] getPropertyNames() {
    return mProperties.keySet().toArray(new String[0]);
  }

  public boolean hasProperty(String pName) {
    return mProperties.containsKey(pName);
  }

  public boolean isInstance(Object pBean) {
    try {
      return pBean instanceof RepositoryItem && areInstances(((RepositoryItem) pBean).getItemDescriptor());
    }
    catch (RepositoryException e) {
      return false;
    }
  }

  /** @return true if pBeanInfo is this type or one of its sub-types */
  public boolean areInstances(DynamicBeanInfo pBeanInfo) {
    Object desc = pBeanInfo;
    while (desc instanceof RepositoryItemDescriptor) {
      RepositoryItemDescriptor d = (RepositoryItemDescriptor) desc;
      if (d == this || (d.getItemDescriptorName().equals(mName) && d.getRepository() == mRepository))
        return true;
      desc = d instanceof RepositoryItemDescriptorContainer
        ? ((RepositoryItemDescriptorContainer) d).getParentItemDescriptor() : null;
    }
    return false;
  }

  //-------------------------------------
  // super-type and sub-types

  /** @return the names of the immediate sub-types */
  public String[] getItemDescriptorNames() {
    String[] names = new String[mSubTypes.size()];
    for (int i = 0; i < names.length; i++)
      names[i] = mSubTypes.get(i).getItemDescriptorName();
    return names;
  }

  public RepositoryItemDescriptor getParentItemDescriptor() {
    return mSuperType;
  }

  /** @return the super-type, or null */
  public GSAItemDescriptor getSuperTypeDescriptor() {
    return mSuperType;
  }

  /** @return all the sub-types, immediate and indirect, depth first */
  public GSAItemDescriptor[] getSubTypeDescriptors() {
    List<GSAItemDescriptor> all = new ArrayList<>();
    addSubTypes(all);
    return all.toArray(new GSAItemDescriptor[0]);
  }

  void addSubTypes(List<GSAItemDescriptor> pAll) {
    for (GSAItemDescriptor sub : mSubTypes) {
      pAll.add(sub);
      sub.addSubTypes(pAll);
    }
  }

  /** @return the property that tells the sub-types apart, or null */
  public GSAPropertyDescriptor getSubTypeProperty() {
    String name = getSubTypePropertyName();
    return name == null ? null : (GSAPropertyDescriptor) mProperties.get(name);
  }

  String getSubTypePropertyName() {
    return mSubTypePropertyName != null ? mSubTypePropertyName
      : mSuperType != null ? mSuperType.getSubTypePropertyName() : null;
  }

  /** @return this type's value of the sub-type property, or null */
  public Object getSubTypeValue() {
    return mSubTypeValue;
  }

  /** @return the sub-type property values of all the sub-types */
  public List getSubTypeValues() {
    List values = new ArrayList();
    for (GSAItemDescriptor sub : getSubTypeDescriptors()) {
      if (sub.getSubTypeValue() != null)
        values.add(sub.getSubTypeValue());
    }
    return values;
  }

  //-------------------------------------
  // display, folder and content

  /** @return the name of the property whose value names an item, or null */
  public String getItemDisplayNameProperty() {
    return mDisplayPropertyName != null ? mDisplayPropertyName
      : mSuperType != null ? mSuperType.getItemDisplayNameProperty() : null;
  }

  /** @return true if the items are folders */
  public boolean isFolder() {
    return mFolder;
  }

  /** @return true if the items are content (file-like) items */
  public boolean isContent() {
    return mContent;
  }

  public RepositoryPropertyDescriptor getContentProperty() {
    return property(mContentPropertyName);
  }

  public RepositoryPropertyDescriptor getContentLengthProperty() {
    return property(mContentLengthPropertyName);
  }

  public RepositoryPropertyDescriptor getLastModifiedProperty() {
    return property(mLastModifiedPropertyName);
  }

  public RepositoryPropertyDescriptor getContentPathProperty() {
    return property(mContentPathPropertyName);
  }

  public RepositoryPropertyDescriptor getFolderIdProperty() {
    return property(mFolderIdPropertyName);
  }

  /** @return the property holding the item's own name within its folder, or null */
  public RepositoryPropertyDescriptor getContentNameProperty() {
    return property(mContentNamePropertyName);
  }

  RepositoryPropertyDescriptor property(String pName) {
    return pName == null ? null : mProperties.get(pName);
  }

  //-------------------------------------
  // queries

  /**
   * @return the ids (GSAId) of the items of this type matching pQuery, sorted and in
   * the range pStartIndex (inclusive) to pEndIndex (exclusive, -1 for no end)
   */
  public List executeSingleQuery(Clause pQuery, SortDirectives pSortDirectives, int pStartIndex,
                                 int pEndIndex, QueryOptions pOptions) throws RepositoryException {
    List<GSAId> ids = new ArrayList<>();
    RepositoryItem[] items = mView.executeQuery(pQuery, pStartIndex, pEndIndex, pSortDirectives);
    if (items != null) {
      for (RepositoryItem item : items) {
        GSAId id = new GSAId(item.getRepositoryId());
        if (pOptions == null || !pOptions.isIgnoreDuplicates() || !ids.contains(id))
          ids.add(id);
      }
    }
    return ids;
  }

  /** @return the number of items of this type matching pQuery */
  public int executeCountQuery(Query pQuery) throws RepositoryException {
    return mView.executeCountQuery(pQuery);
  }

  public String toString() {
    return "GSAItemDescriptor:" + mRepository.getRepositoryName() + ":" + mName;
  }
}
