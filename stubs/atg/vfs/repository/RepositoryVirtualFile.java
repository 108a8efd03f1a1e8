// Stand-in for the platform class atg.vfs.repository.RepositoryVirtualFile: a folder or file item of a
// repository seen as a virtual file.
package atg.vfs.repository;

import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileDescriptor;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualPath;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;

/**
 * A folder or file item of a repository as a virtual file (see
 * RepositoryVirtualFileSystem for the item properties).  A file whose
 * path has no item does not exist; writing it creates the item.
 */
public class RepositoryVirtualFile implements VirtualFile
{
  final RepositoryVirtualFileSystem mFileSystem;
  RepositoryItem mItem;
  final VirtualPath mPath;

  /**
   * The file of pItem, in the file system of pItem's repository.
   */
  public RepositoryVirtualFile(RepositoryItem pItem) throws RepositoryException {
    mFileSystem = new RepositoryVirtualFileSystem(pItem.getRepository());
    mItem = pItem;
    mPath = mFileSystem.getItemPath(pItem);
  }

  /**
   * @param pFileSystem the file system
   * @param pItem the item at pPath, or null if there is none
   * @param pPath the path of the file
   */
  public RepositoryVirtualFile(RepositoryVirtualFileSystem pFileSystem, RepositoryItem pItem, VirtualPath pPath) {
    mFileSystem = pFileSystem;
    mItem = pItem;
    mPath = pPath;
  }

  public String getName() { return mPath.getName(); }
  public String getAbsolutePath() { return mPath.getAbsolutePath(); }
  public VirtualPath getPath() { return mPath; }
  public VirtualFileSystem getFileSystem() { return mFileSystem; }

  public VirtualFile getParentFile() {
    VirtualPath parent = mPath.getParentPath();
    return parent == null ? null : mFileSystem.getFile(parent);
  }

  /** The type is the item type ("folder" for a root without item, the new-file type for a missing file). */
  public VirtualFileDescriptor getFileDescriptor() {
    if (mItem == null)
      return new VirtualFileDescriptor(mPath.getNames().length == 0 ? "folder" : mFileSystem.getFileItemType());
    try {
      return new VirtualFileDescriptor(mItem.getItemDescriptor().getItemDescriptorName());
    }
    catch (RepositoryException e) {
      return null;
    }
  }

  public boolean exists() {
    return mItem != null || mPath.getNames().length == 0;
  }

  /** @return true if this is a folder (the root, or a folder item) */
  public boolean isDirectory() {
    try {
      return mItem == null ? mPath.getNames().length == 0 : mFileSystem.isFolder(mItem);
    }
    catch (RepositoryException e) {
      return false;
    }
  }

  /** @return true if this is a file item */
  boolean isFile() {
    return mItem != null && !isDirectory();
  }

  public boolean canWrite() {
    return mFileSystem.getRepository() instanceof MutableRepository;
  }

  /** @return the names of a folder's children, sorted (empty for a file) */
  public String[] list() {
    if (!isDirectory())
      return new String[0];
    try {
      List<RepositoryItem> children = mFileSystem.getChildItems(mItem);
      String[] names = new String[children.size()];
      for (int i = 0; i < names.length; i++)
        names[i] = mFileSystem.getItemName(children.get(i));
      java.util.Arrays.sort(names, (pOne, pOther) -> String.valueOf(pOne).compareTo(String.valueOf(pOther)));
      return names;
    }
    catch (RepositoryException e) {
      return new String[0];
    }
  }

  public InputStream getInputStream() throws IOException {
    if (!isFile())
      throw new IOException("Not a file: " + mPath);
    Object content = mItem.getPropertyValue(RepositoryVirtualFileSystem.CONTENT);
    if (content instanceof File)
      return new FileInputStream((File) content);
    if (content instanceof byte[])
      return new ByteArrayInputStream((byte[]) content);
    if (content instanceof String)
      return new ByteArrayInputStream(((String) content).getBytes(StandardCharsets.UTF_8));
    return new ByteArrayInputStream(new byte[0]);
  }

  /**
   * @return a stream whose bytes replace the contents when it is closed
   * (the item is created first if the file does not exist)
   */
  public OutputStream getOutputStream() throws IOException {
    if (isDirectory())
      throw new IOException("Not a file: " + mPath);
    return new ByteArrayOutputStream() {
      boolean mClosed;

      public void close() throws IOException {
        if (mClosed)
          return;
        mClosed = true;
        writeContents(toByteArray());
      }
    };
  }

  /** Replaces the contents with pBytes. */
  void writeContents(byte[] pBytes) throws IOException {
    try {
      if (mItem == null) {
        VirtualPath parentPath = mPath.getParentPath();
        RepositoryItem folder = parentPath == null || parentPath.getNames().length == 0
          ? null : mFileSystem.getItem(mFileSystem.mkdirs(parentPath).getPath());
        mItem = mFileSystem.createItem(mFileSystem.getFileItemType(), mPath.getName(), folder);
      }
      MutableRepositoryItem mutable = RepositoryUtils.getMutableRepositoryItem(mItem);
      Object content = mutable.getPropertyValue(RepositoryVirtualFileSystem.CONTENT);
      if (content instanceof File) {
        File file = (File) content;
        if (file.getParentFile() != null)
          file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
          out.write(pBytes);
        }
      }
      else if (content instanceof byte[])
        mutable.setPropertyValue(RepositoryVirtualFileSystem.CONTENT, pBytes);
      else
        mutable.setPropertyValue(RepositoryVirtualFileSystem.CONTENT, new String(pBytes, StandardCharsets.UTF_8));
      if (mutable.getItemDescriptor().hasProperty("lastModified"))
        mutable.setPropertyValue("lastModified", new Timestamp(System.currentTimeMillis()));
      ((MutableRepository) mutable.getRepository()).updateItem(mutable);
      mItem = mutable;
    }
    catch (RepositoryException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  public boolean equals(Object pOther) {
    return pOther instanceof RepositoryVirtualFile
      && ((RepositoryVirtualFile) pOther).mPath.equals(mPath)
      && ((RepositoryVirtualFile) pOther).mFileSystem.getRepository() == mFileSystem.getRepository();
  }

  public int hashCode() {
    return mPath.hashCode();
  }

  public String toString() {
    return getAbsolutePath();
  }
}
