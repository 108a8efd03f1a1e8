// Stand-in for the platform's repository file system (atg.vfs.repository.ContentRepositoryVFS): the
// folder and file items of a repository (name/filename, parentFolder, content) seen as virtual files.
package atg.vfs.repository;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualPath;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The folders and files of a repository as a virtual file system.  A
 * folder item (of a GSA folder type) has a "name", a file item a "filename"; both refer to their
 * folder by "parentFolder"; a file's "content" is a File, a String or
 * bytes.  A folder without parent named "/" (or "") is the root; other
 * items without parent are directly under the root.
 */
public class RepositoryVirtualFileSystem extends GenericService implements VirtualFileSystem
{
  /** The property that refers to an item's folder */
  public static final String PARENT_FOLDER = "parentFolder";
  /** The name property of a file item */
  public static final String FILENAME = "filename";
  /** The name property of a folder item */
  public static final String NAME = "name";
  /** The contents property of a file item */
  public static final String CONTENT = "content";

  Repository mRepository;
  String mFolderItemType = "fileFolder";
  String mFileItemType = "fileAsset";

  public RepositoryVirtualFileSystem() {
  }

  /**
   * @param pRepository the repository of the folders and files
   */
  public RepositoryVirtualFileSystem(Repository pRepository) {
    mRepository = pRepository;
  }

  /** Sets the repository of the folders and files. */
  public void setRepository(Repository pRepository) {
    mRepository = pRepository;
  }

  /** @return the repository of the folders and files */
  public Repository getRepository() {
    return mRepository;
  }

  /** Sets the item type of new folders. */
  public void setFolderItemType(String pFolderItemType) {
    mFolderItemType = pFolderItemType;
  }

  /** @return the item type of new folders */
  public String getFolderItemType() {
    return mFolderItemType;
  }

  /** @return the item type of new files */
  public String getFileItemType() {
    return mFileItemType;
  }

  public String separator() {
    return "/";
  }

  //-------------------------------------
  // items

  /** @return true if pItem is a folder (a GSA folder type; else a type without "filename") */
  public boolean isFolder(RepositoryItem pItem) throws RepositoryException {
    return isFolderType(pItem.getItemDescriptor());
  }

  static boolean isFolderType(RepositoryItemDescriptor pDesc) {
    if (pDesc instanceof GSAItemDescriptor)
      return ((GSAItemDescriptor) pDesc).isFolder();
    return !pDesc.hasProperty(FILENAME);
  }

  /** @return the name of pItem */
  public String getItemName(RepositoryItem pItem) throws RepositoryException {
    return (String) pItem.getPropertyValue(isFolder(pItem) ? NAME : FILENAME);
  }

  /** @return true if pItem is the root folder (a folder without parent named "/" or "") */
  public boolean isRoot(RepositoryItem pItem) throws RepositoryException {
    if (pItem.getPropertyValue(PARENT_FOLDER) != null || !isFolder(pItem))
      return false;
    String name = getItemName(pItem);
    return name == null || name.length() == 0 || "/".equals(name);
  }

  /** @return the path of pItem */
  public VirtualPath getItemPath(RepositoryItem pItem) throws RepositoryException {
    List<String> names = new ArrayList<String>();
    RepositoryItem item = pItem;
    int depth = 0;
    while (item != null && !isRoot(item) && depth++ < 1000) {
      names.add(0, getItemName(item));
      Object parent = item.getPropertyValue(PARENT_FOLDER);
      item = parent instanceof RepositoryItem ? (RepositoryItem) parent : null;
    }
    return new VirtualPath(names.toArray(new String[names.size()]), separator());
  }

  /**
   * @return the items directly in pFolder (null for the root), the items
   * of every type that has a "parentFolder"
   */
  public List<RepositoryItem> getChildItems(RepositoryItem pFolder) throws RepositoryException {
    List<RepositoryItem> children = new ArrayList<RepositoryItem>();
    for (String type : mRepository.getItemDescriptorNames()) {
      RepositoryItemDescriptor desc = mRepository.getItemDescriptor(type);
      if (desc == null || !desc.hasProperty(PARENT_FOLDER))
        continue;
      for (RepositoryItem item : getItemsOfType(type)) {
        // sub-types are visited with their own type
        if (!type.equals(item.getItemDescriptor().getItemDescriptorName()))
          continue;
        Object parent = item.getPropertyValue(PARENT_FOLDER);
        if (pFolder == null ? parent == null : parent instanceof RepositoryItem && sameItem((RepositoryItem) parent, pFolder)) {
          if (pFolder == null && isRoot(item))
            children.addAll(getChildItems(item));
          else
            children.add(item);
        }
      }
    }
    return children;
  }

  /** @return the item at pPath, or null if there is none (the root folder item for "/" if any) */
  public RepositoryItem getItem(VirtualPath pPath) throws RepositoryException {
    String[] names = pPath.getNames();
    if (names.length == 0)
      return getRootItem();
    RepositoryItem item = null;
    for (String name : names) {
      RepositoryItem found = null;
      for (RepositoryItem child : getChildItems(item)) {
        if (name.equals(getItemName(child))) {
          found = child;
          break;
        }
      }
      if (found == null)
        return null;
      item = found;
    }
    return item;
  }

  /** @return the root folder item, or null if the root has no item */
  public RepositoryItem getRootItem() throws RepositoryException {
    for (String type : mRepository.getItemDescriptorNames()) {
      RepositoryItemDescriptor desc = mRepository.getItemDescriptor(type);
      if (desc == null || !desc.hasProperty(PARENT_FOLDER) || !isFolderType(desc))
        continue;
      for (RepositoryItem item : getItemsOfType(type)) {
        if (isRoot(item))
          return item;
      }
    }
    return null;
  }

  /** @return every item of pType and its sub-types */
  RepositoryItem[] getItemsOfType(String pType) throws RepositoryException {
    RepositoryView view = mRepository.getView(pType);
    RepositoryItem[] items = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
    return items == null ? new RepositoryItem[0] : items;
  }

  static boolean sameItem(RepositoryItem pOne, RepositoryItem pOther) {
    return pOne.getRepositoryId().equals(pOther.getRepositoryId());
  }

  /** @return a new item of pType named pName in pFolder (null for the root), added */
  MutableRepositoryItem createItem(String pType, String pName, RepositoryItem pFolder) throws RepositoryException {
    MutableRepository repository = (MutableRepository) mRepository;
    MutableRepositoryItem item = repository.createItem(pType);
    item.setPropertyValue(item.getItemDescriptor().hasProperty(FILENAME) ? FILENAME : NAME, pName);
    item.setPropertyValue(PARENT_FOLDER, pFolder != null ? pFolder : getRootItem());
    return (MutableRepositoryItem) RepositoryUtils.getMutableRepositoryItem(repository.addItem(item));
  }

  //-------------------------------------
  // VirtualFileSystem

  public VirtualFile getFile(VirtualPath pPath) {
    try {
      return new RepositoryVirtualFile(this, getItem(pPath), pPath);
    }
    catch (RepositoryException e) {
      if (isLoggingError())
        logError("Cannot resolve " + pPath, e);
      return new RepositoryVirtualFile(this, null, pPath);
    }
  }

  public VirtualFile getFile(String pPath) {
    return getFile(new VirtualPath(pPath, separator()));
  }

  public VirtualFile mkdirs(VirtualPath pPath) throws IOException {
    try {
      RepositoryItem folder = null;
      VirtualPath path = new VirtualPath("/", separator());
      for (String name : pPath.getNames()) {
        path = path.getChildPath(name);
        RepositoryItem item = getItem(path);
        if (item == null)
          item = createItem(mFolderItemType, name, folder);
        else if (!isFolder(item))
          throw new IOException("Not a folder: " + path);
        folder = item;
      }
      return new RepositoryVirtualFile(this, folder, pPath);
    }
    catch (RepositoryException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public VirtualFile renameTo(VirtualFile pFile, VirtualPath pNewPath) throws IOException {
    try {
      RepositoryItem item = getItem(pFile.getPath());
      if (item == null)
        throw new IOException("No file " + pFile.getPath());
      if (getItem(pNewPath) != null)
        throw new IOException("File exists: " + pNewPath);
      VirtualPath parentPath = pNewPath.getParentPath();
      RepositoryItem parent = parentPath == null || parentPath.getNames().length == 0
        ? getRootItem() : getItem(parentPath);
      if (parentPath != null && parentPath.getNames().length > 0 && parent == null)
        parent = getItem(mkdirs(parentPath).getPath());
      MutableRepositoryItem mutable = RepositoryUtils.getMutableRepositoryItem(item);
      mutable.setPropertyValue(isFolder(item) ? NAME : FILENAME, pNewPath.getName());
      mutable.setPropertyValue(PARENT_FOLDER, parent);
      ((MutableRepository) mRepository).updateItem(mutable);
      return new RepositoryVirtualFile(this, mutable, pNewPath);
    }
    catch (RepositoryException e) {
      throw new IOException(e.getMessage(), e);
    }
  }
}
