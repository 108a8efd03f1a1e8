package atg.web.tree.file;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.secure.GenericSecuredRepository;
import atg.adapter.secure.GenericSecuredRepositoryItemDescriptor;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryUtils;
import atg.versionmanager.Asset;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.repository.RepositoryVirtualFile;
import atg.web.WebUIResources;
import atg.web.tree.CannotDeleteNonEmptyContainerException;
import atg.web.tree.LocalizedTreeException;
import atg.web.tree.TreeException;
import atg.web.tree.repository.MutableRepositoryTreeDefinition;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * Defines a tree where all of the nodes are files or folders, and all of
 * the files and folders are in a repository.
 * 
 */
public class FileTreeDefinition 
  extends MutableRepositoryTreeDefinition
{
  // -------------------------------------
  // Class version string
  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/tree/file/FileTreeDefinition.java#2 $$Change: 651448 $";

  // -------------------------------------
  // properties
  // -------------------------------------

  private boolean mUseCaseSensitiveDuplicateFilenameChecking;
  /**
   * Returns the UseCaseSensitiveDuplicateFilenameChecking property.
   */
  public boolean getUseCaseSensitiveDuplicateFilenameChecking() {
    return mUseCaseSensitiveDuplicateFilenameChecking;
  }

  /**
   * Sets the UseCaseSensitiveDuplicateFilenameChecking property.
   */
  public void setUseCaseSensitiveDuplicateFilenameChecking(boolean pUseCaseSensitiveDuplicateFilenameChecking) {
    mUseCaseSensitiveDuplicateFilenameChecking = pUseCaseSensitiveDuplicateFilenameChecking;
  }

  // -------------------------------------
  VersionManager mVersionManager;
  
  /**
   * Returns the VersionManager property.
   */
  public VersionManager getVersionManager() {
    return mVersionManager;
  }
  
  /**
   * Sets the VersionManager property.
   */
  public void setVersionManager(VersionManager pVersionManager) {
    mVersionManager = pVersionManager;
  }

  // -------------------------------------
  // methods
  // -------------------------------------

  /**
   * Copy an item to a parent, assigning pDestItem to the parent
   * folder of the new item, and setting the filename of the new asset
   * to a filename that isn't used under pDestItem.
   * <p>
   * A new filename is needed because two items cannot have the same
   * filename in a parent folder.  Folders cannot be cloned.
   */
  public RepositoryItem cloneItem(RepositoryItem pSourceItem,
                                  RepositoryItem pDestItem)
    throws RepositoryException, TreeException
  {
    // Folders are rejected before any repository work, so a failed clone leaves nothing behind.
    if (isFolder(pSourceItem)) {
      String msg = WebUIResources.format("tree.message.errorCannotCloneFolder");
      throw new LocalizedTreeException(msg);
    }
    
    // The free name is chosen against the destination's existing children before the clone is
    // created.
    String filename = getFilenameForClone(pSourceItem, pDestItem);
    MutableRepository repository = (MutableRepository) pSourceItem.getRepository();

    MutableRepositoryItem clone = 
      RepositoryUtils.cloneItem(pSourceItem, false, null, repository, null);

    // These values are overwritten on the clone so it does not collide with the source in the
    // destination folder, and it gets a fresh modification time.
    clone.setPropertyValue("filename", filename);
    clone.setPropertyValue("parentFolder", pDestItem);
    clone.setPropertyValue("lastModified", new Timestamp(System.currentTimeMillis()));

    Object srcContentValue = pSourceItem.getPropertyValue("content");
    Object dstContentValue = clone.getPropertyValue("content");
    
    // Bytes are copied only when both content values are File objects. Any other content type
    // keeps whatever the clone already holds.
    if ((srcContentValue instanceof File) &&
        (dstContentValue instanceof File)
        ){
      File srcFile = (File)srcContentValue;
      File dstFile = (File)dstContentValue;
      try {
        // Missing parent directories and the target file are created first. The boolean results
        // are not checked; a failure shows up when the stream is opened.
        if (!dstFile.getParentFile().exists()){
          dstFile.getParentFile().mkdirs();
        }
        if (!dstFile.exists()){
          dstFile.createNewFile();
        }
        InputStream in =
          new BufferedInputStream(new FileInputStream(srcFile));
        int b;
        int numBytes = 0;
        try {
          OutputStream out =
            new BufferedOutputStream(new FileOutputStream(dstFile));
          try {
            // The copy is byte by byte through buffered streams. numBytes only feeds the debug
            // message.
            for (;;) {
              if ((b = in.read()) < 0)
                break;
              out.write(b);
              numBytes++;
            }
          }
          finally {
            // The nested finally blocks close the output before the input, and each stream is
            // closed even if the other step throws.
            out.close();
          }
        }
        finally {
          in.close();
        }
        if (isLoggingDebug()){
          logDebug("Wrote " + numBytes + " bytes to file " + dstFile.getAbsolutePath());
        }
      }
      catch (IOException e){
        if (isLoggingError()){
          logError(e);
        }
        // On an I/O failure the clone is never added, but the destination file may already exist
        // or be partly written.
        throw new RepositoryException(e);
      }
    }
    
    // The clone becomes persistent only here, after its content has been copied.
    return repository.addItem(clone);
  }

  /**
   * Link an item to an existing parent folder item.
   * <p>
   * This method is overridden because in addition to checking for existing
   * links between parent and child, a filenaming conflict between the two
   * is also handled.
   */
  @Override
  public void linkItem(RepositoryItem pChild, RepositoryItem pParent)
    throws RepositoryException, TreeException
  {
    // The duplicate check runs before the superclass links anything, so a conflicting name never
    // reaches the folder.
    if (isDuplicateFilenameInParent(pChild, pParent)) {
      String msg = WebUIResources.format("tree.message.link.errorItemAlreadyExists");
      throw new LocalizedTreeException(msg);
    }

    super.linkItem(pChild, pParent);
  }

  /**
   * Move pChild from the parent folder item pOldParent, re-assigning it to
   * the new parent folder item, pNewParent.  Folders cannot be moved.
   * <p>
   * This method is overridden because in addition to checking for existing
   * links between parent and child, a filenaming conflict between the two
   * is also handled.
   */
  @Override
  public void moveItem(RepositoryItem pChild,
                       RepositoryItem pOldParent,
                       RepositoryItem pNewParent)
    throws RepositoryException, TreeException
  {
    // The folder check comes first, so a folder gets the cannot-move message even when its name
    // also conflicts.
    if (isFolder(pChild)) {
      String msg = WebUIResources.format("tree.message.errorCannotMoveFolder");
      throw new LocalizedTreeException(msg);
    }

    if (isDuplicateFilenameInParent(pChild, pNewParent)) {
      String msg = WebUIResources.format("tree.message.move.errorItemAlreadyExists");
      throw new LocalizedTreeException(msg);
    }

    super.moveItem(pChild, pOldParent, pNewParent);
  }

  // -------------------------------------
  /**
   * Checks that nonempty folders cannot be deleted.
   *
   * @param pItemToDelete the node to delete
   * @exception CannotDeleteNonEmptyContainerException if container is non-empty
   * @exception RepositoryException 
   */
  public void checkDeleteConstraints(RepositoryItem pItemToDelete)
      throws CannotDeleteNonEmptyContainerException, RepositoryException
  {
    // Get the Asset from the tree node (i.e. from the item)
    String uri = atg.epub.util.RepositoryUtils.getURIFromAsset(pItemToDelete);
    Asset asset = atg.epub.util.RepositoryUtils.getAssetFromURI(uri);
    String error = WebUIResources.format("tree.message.errorCannotDeleteNonEmptyFolder");

    // Get the virtual file and see if it's a folder and has children;
    // it's non-empty if there are more than zero children
    VersionManager vm = getVersionManager();
    AssetVersion av = null;
    RepositoryVirtualFile vf = null;
    try {
      // Only the main-branch version is checked. With no version or no virtual file there, the
      // delete is allowed.
      av = asset.getVersion(vm.getMainBranch());
      vf = av != null ? av.getVirtualFile() : null;
    } catch (VersionException ve) {
      if (isLoggingError()) {
        logError("Error checking delete constraints", ve);
      }      
      throw new RepositoryException(ve);
    }
    // Files, and folders with no entries, pass. One entry is enough to block deletion.
    if (vf != null && vf.isDirectory() && vf.list().length > 0) {
      // This message is logged only at debug level 2 or higher.
      if (isLoggingDebug() && getDebugLevel() >= 2) {
        logDebug("Cannot delete, virtual file folder has contents");
      }
      throw new CannotDeleteNonEmptyContainerException(error);
    }
  }
  
  
  // -------------------------------------
  // internal methods
  // -------------------------------------

  /**
   * Helper to determine whether or not pItem is an
   * instance of a folder descriptor.  It is assumed that all
   * non-folders are files.
   */
  public boolean isFolder(RepositoryItem pItem) throws RepositoryException {
    RepositoryItemDescriptor itemDesc = pItem.getItemDescriptor();
    // A secured descriptor is replaced by the same-named descriptor from this definition's
    // underlying repository, because only a GSA descriptor is asked whether it is a folder.
    if (itemDesc instanceof GenericSecuredRepositoryItemDescriptor) {
      Repository repository = getRepository();
      if (repository instanceof GenericSecuredRepository) {
        repository = ((GenericSecuredRepository) repository).getRepository();
      }
      itemDesc = repository.getItemDescriptor(itemDesc.getItemDescriptorName());
    }
    // Any descriptor that is not a GSA descriptor counts as a file.
    return itemDesc instanceof GSAItemDescriptor && ((GSAItemDescriptor) itemDesc).isFolder();
  }

  // -------------------------------------
  /**
   * Returns property name for the property on the item that contains
   * the filename or folder name.
   */
  public String getFilenamePropertyName(RepositoryItem pItem)
    throws RepositoryException
  {
    // Folders keep their name in "name" and files keep theirs in "filename". Either one is
    // compared in duplicate checks.
    return isFolder(pItem) ? "name" : "filename";
  }

  // -------------------------------------
  /**
   * Determines whether the filename already exists as a filename in
   * any of the children of the parent collection.
   */
  public boolean isDuplicateFilenameInParent(RepositoryItem pChild,
                                             RepositoryItem pParent)
    throws RepositoryException, TreeException
  {
    String proposedFilename =
      (String) pChild.getPropertyValue(getFilenamePropertyName(pChild));
    return folderContainsMatchingChild(pParent, proposedFilename);
  }

  // -------------------------------------
  public boolean folderContainsMatchingChild(RepositoryItem pFolder,
                                             String pFilename)
    throws RepositoryException, TreeException
  {
    // Files and folders share one namespace, so both child types are searched. The search stops at
    // the first match.
    if (folderContainsMatchingChild(pFolder, "fileAsset:parentFolder", pFilename))
    {
      return true;
    }
    if (folderContainsMatchingChild(pFolder, "fileFolder:parentFolder", pFilename))
    {
      return true;
    }
    return false;
  }

  // -------------------------------------
  public boolean folderContainsMatchingChild(RepositoryItem pFolder,
                                             String pChildAccessor,
                                             String pFilename)
    throws RepositoryException, TreeException
  {
    // The count is taken first so all children can be fetched in one range. An empty folder is
    // answered without a fetch.
    int numChildren = countChildrenForType(pFolder, pChildAccessor); 
    if (numChildren == 0) {
      return false;
    }
    List children =
      getChildrenForType(pFolder, pChildAccessor, 0, numChildren);
    if (children == null) {
      return false;
    }

    Iterator iter = children.iterator();
    while (iter.hasNext()) {
      RepositoryItem child = (RepositoryItem) iter.next();
      String value = (String) child.getPropertyValue(getFilenamePropertyName(child));
      // The property defaults to false, so matching is case-insensitive unless it is set. For
      // example, "Logo.PNG" then matches "logo.png".
      if (getUseCaseSensitiveDuplicateFilenameChecking()) {
        if (value.equals(pFilename)) {
          return true;
        }
      }
      else {
        if (value.equalsIgnoreCase(pFilename)) {
          return true;
        }
      }
    }
    return false;
  }
  
  // -------------------------------------
  /**
   * Compute filename for the child asset when it is copied
   * into the parent directory node.  The basic logic is to
   * decompose the name of the file specified by pChild into
   * pieces about the last '.' in the filename.  Then use
   * this as a base to append "_copy" and progressively higher
   * digits to form a unique name in pParent.
   */
  public String getFilenameForClone(RepositoryItem pChild, RepositoryItem pParent)
    throws RepositoryException, TreeException
  {
    String baseFilename = (String) pChild.getPropertyValue(getFilenamePropertyName(pChild));
    String basename, extension;
    // The name is split at the last dot. For example, "a.tar.gz" gives "a.tar" and ".gz", and
    // ".htaccess" gives an empty base and ".htaccess".
    int index = baseFilename.lastIndexOf('.');
    if (index < 0) {
      basename = baseFilename;
      extension = "";
    }
    else {
      basename = baseFilename.substring(0, index);
      extension = baseFilename.substring(index);
    }

    // The original name is tried first and returned unchanged if free. Otherwise the candidates
    // run "a_copy.txt", "a_copy2.txt", "a_copy3.txt" and so on, with a fresh folder lookup for
    // each one.
    String filename = baseFilename;
    int fileIndex = 1;
    StringBuffer buf = new StringBuffer();
    while (folderContainsMatchingChild(pParent, filename)) {
      buf.setLength(0);
      buf.append(basename).append("_copy");
      if (fileIndex > 1) {
        buf.append(fileIndex);
      }
      buf.append(extension);
      filename = buf.toString();
      fileIndex++;
    }
    return filename;
  } // end of getFilenameForClone()

} // end of class
