// Stand-in for the platform class atg.adapter.gsa.GSAItem: an item of the in-memory repository.
package atg.adapter.gsa;

import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyConverterImpl;
import atg.beans.PropertyNotFoundException;
import atg.dtm.TransactionManagerImpl;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.content.FolderItem;
import atg.repository.dp.DerivedPropertyDescriptor;

import java.io.File;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * An item of a GSARepository: an id, an item descriptor and a map of property values.
 * Values are converted to the property's type when set; multi-valued properties
 * read as empty collections when unset. Writes to an added (non-transient) item in
 * a transaction log their undo with the transaction manager. "file" properties read
 * as the File at the item's folder path under the property's "root" attribute; renaming
 * or moving the item moves those files. Items are equal when they are versions of
 * the same item.
 */
public class GSAItem implements MutableRepositoryItem, FolderItem
{
  GSARepository mRepository;
  GSAItemDescriptor mDescriptor;
  String mId;
  Map<String, Object> mValues = new HashMap<>();
  boolean mTransient = true;

  public GSAItem(GSARepository pRepository, GSAItemDescriptor pDescriptor, String pId) {
    mRepository = pRepository;
    mDescriptor = pDescriptor;
    mId = pId;
  }

  public String getRepositoryId() {
    return mId;
  }

  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    return mDescriptor;
  }

  public Repository getRepository() {
    return mRepository;
  }

  public boolean isTransient() {
    return mTransient;
  }

  /** @return the value of the display property, or the id */
  public String getItemDisplayName() {
    String property = mDescriptor.getItemDisplayNameProperty();
    Object value = property == null ? null : getPropertyValue(property);
    return value == null ? mId : value.toString();
  }

  /** @return the value of the named property; null for an unknown name */
  public Object getPropertyValue(String pName) {
    RepositoryPropertyDescriptor pd = (RepositoryPropertyDescriptor) mDescriptor.getPropertyDescriptor(pName);
    if (pd == null)
      return null;
    if (pd.isIdProperty())
      return mId;
    if (pd instanceof DerivedPropertyDescriptor)
      return derivedValue((DerivedPropertyDescriptor) pd);
    if ("file".equals(pd.getTypeName()))
      return contentFile(pd);
    String name = pd.getName();
    if (!mValues.containsKey(name)) {
      Object initial = initialValue(pd);
      if (!(initial instanceof Collection || initial instanceof Map))
        return initial;
      mValues.put(name, initial);
    }
    Object value = mValues.get(name);
    if (value instanceof Collection || value instanceof Map)
      logUndo(name); // the caller may change the collection in place
    return value;
  }

  /**
   * Sets the named property, converting the value to the property's type.
   * @throws IllegalArgumentException for an unknown or derived property or a value
   * that cannot be converted
   */
  public void setPropertyValue(String pName, Object pValue) {
    RepositoryPropertyDescriptor pd = (RepositoryPropertyDescriptor) mDescriptor.getPropertyDescriptor(pName);
    if (pd == null)
      throw new IllegalArgumentException("No property " + pName + " in item descriptor " + mDescriptor.getItemDescriptorName());
    if (pd.isDerived() || "file".equals(pd.getTypeName()))
      throw new IllegalArgumentException("Property " + pName + " of " + mDescriptor.getItemDescriptorName() + " is computed");
    Object value = convert(pd, pValue);
    if (pd.isIdProperty()) {
      if (!mTransient && !mId.equals(value))
        throw new IllegalArgumentException("The id of an added item cannot change: " + this);
      mId = (String) value;
      return;
    }
    logUndo(pd.getName());
    Map<RepositoryPropertyDescriptor, File> files = isPathProperty(pd.getName()) ? contentFiles() : Map.of();
    mValues.put(pd.getName(), value);
    // a renamed or moved item takes the files of its "file" properties along
    files.forEach((filePd, before) -> {
      File after = contentFile(filePd);
      if (before.exists() && !after.exists()) {
        after.getParentFile().mkdirs();
        before.renameTo(after);
      }
    });
  }

  /** @return true if pName is the property naming the item in its folder, or its folder */
  boolean isPathProperty(String pName) {
    RepositoryPropertyDescriptor name = mDescriptor.getContentNameProperty();
    RepositoryPropertyDescriptor folder = mDescriptor.getFolderIdProperty();
    return (name != null && name.getName().equals(pName)) || (folder != null && folder.getName().equals(pName));
  }

  /** @return the files of the item's "file" properties, by property */
  Map<RepositoryPropertyDescriptor, File> contentFiles() {
    Map<RepositoryPropertyDescriptor, File> files = new HashMap<>();
    for (String name : mDescriptor.getPropertyNames()) {
      RepositoryPropertyDescriptor pd = (RepositoryPropertyDescriptor) mDescriptor.getPropertyDescriptor(name);
      if ("file".equals(pd.getTypeName()))
        files.put(pd, contentFile(pd));
    }
    return files;
  }

  /** @return the item's path in its folder tree: the parent folder's path, "/" and the item's name */
  public String getItemPath() {
    RepositoryPropertyDescriptor parentProperty = mDescriptor.getFolderIdProperty();
    RepositoryPropertyDescriptor nameProperty = mDescriptor.getContentNameProperty();
    Object parent = parentProperty == null ? null : getPropertyValue(parentProperty.getName());
    Object name = nameProperty == null ? null : getPropertyValue(nameProperty.getName());
    String parentPath = parent instanceof FolderItem ? ((FolderItem) parent).getItemPath() : "";
    if (parentPath.endsWith("/"))
      parentPath = parentPath.substring(0, parentPath.length() - 1);
    return parentPath + "/" + (name == null ? "" : name.toString().replaceFirst("^/+", "")); // the root is "/"
  }

  /** Marks the item as added to (or removed from) its repository */
  void setTransient(boolean pTransient) {
    mTransient = pTransient;
  }

  /**
   * Logs, once per property and transaction, the undo of a change to a property
   * of an added item: the old value and the old contents of a collection.
   */
  void logUndo(String pName) {
    if (mTransient || !TransactionManagerImpl.isInTransaction())
      return;
    boolean had = mValues.containsKey(pName);
    Object old = mValues.get(pName);
    Object contents = old instanceof Collection ? new ArrayList((Collection) old)
      : old instanceof Map ? new LinkedHashMap((Map) old) : null;
    TransactionManagerImpl.logUndo(this, pName, () -> {
      if (old instanceof Collection) {
        ((Collection) old).clear();
        ((Collection) old).addAll((Collection) contents);
      }
      else if (old instanceof Map) {
        ((Map) old).clear();
        ((Map) old).putAll((Map) contents);
      }
      if (had)
        mValues.put(pName, old);
      else
        mValues.remove(pName);
    });
  }

  Object convert(RepositoryPropertyDescriptor pPd, Object pValue) {
    if (pValue == null)
      return null;
    Class type = pPd.getPropertyType();
    if (!pPd.isMultiValued() && type != null && type.isInstance(pValue)) {
      checkEnumerated(pPd, pValue);
      return pValue;
    }
    Object value = DynamicPropertyConverterImpl.CONVERTER.convertValue(pPd, pValue);
    checkEnumerated(pPd, value);
    return value;
  }

  static void checkEnumerated(RepositoryPropertyDescriptor pPd, Object pValue) {
    Object options = pPd.getValue("values");
    if ("enumerated".equals(pPd.getTypeName()) && options != null && pValue != null
        && !Arrays.asList(options.toString().split("\\s*,\\s*")).contains(pValue.toString()))
      throw new IllegalArgumentException("Value " + pValue + " is not one of " + options + " of " + pPd.getName());
  }

  static Object initialValue(RepositoryPropertyDescriptor pPd) {
    Object value = pPd instanceof GSAPropertyDescriptor ? ((GSAPropertyDescriptor) pPd).getDefaultValue() : null;
    Class type = pPd.getPropertyType();
    if (value != null || type == null || !pPd.isMultiValued())
      return value;
    if (type.isArray())
      return Array.newInstance(type.getComponentType(), 0);
    if (Set.class.isAssignableFrom(type))
      return new LinkedHashSet();
    if (Map.class.isAssignableFrom(type))
      return new LinkedHashMap();
    return new ArrayList();
  }

  Object derivedValue(DerivedPropertyDescriptor pPd) {
    for (String path : pPd.getDerivedFrom()) {
      try {
        Object value = DynamicBeans.getSubPropertyValue(this, path);
        if (value != null)
          return value;
      }
      catch (PropertyNotFoundException e) {
        // not a path of this item: try the next one
      }
    }
    return null;
  }

  File contentFile(RepositoryPropertyDescriptor pPd) {
    Object root = pPd.getValue("root");
    return new File(root == null ? "." : root.toString(), getItemPath());
  }

  /**
   * @return true for an item of the same repository, type tree and id: a reference names
   * the same item whichever version of it (head, a workspace's copy) is read
   */
  public boolean equals(Object pOther) {
    if (!(pOther instanceof GSAItem))
      return false;
    GSAItem other = (GSAItem) pOther;
    return mRepository == other.mRepository && mId.equals(other.mId)
      && GSARepository.rootName(mDescriptor).equals(GSARepository.rootName(other.mDescriptor));
  }

  public int hashCode() {
    return mId.hashCode();
  }

  public String toString() {
    return mDescriptor.getItemDescriptorName() + ":" + mId;
  }
}
