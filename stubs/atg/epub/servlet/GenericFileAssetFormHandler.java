// Stand-in for the platform class atg.epub.servlet.GenericFileAssetFormHandler: a form that creates, renames
// and saves a file asset of a virtual file system.
package atg.epub.servlet;

import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.dtm.TransactionManagerImpl;
import atg.nucleus.ServiceException;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileSystem;
import atg.vfs.VirtualPath;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;

/**
 * Edits a file of a virtual file system (<code>VFS</code>). Setting <code>assetURI</code> (a
 * file asset URI) loads the file; without one the form is transient and
 * <code>handleCreate</code> creates the file <code>fileName</code> in
 * <code>parentFolderPath</code>. <code>handleUpdate</code> renames the file if its name or
 * folder changed, then calls {@link #update()}, which subclasses implement to write the file.
 * Both run in a transaction that a form error rolls back.
 * The form's state is saved in and loaded from the form context of <code>assetInfo</code>.
 */
public class GenericFileAssetFormHandler extends GenericFormHandler
{
  static final String ASSET_URI_ATTRIBUTE = "fileAssetURI";
  static final String FILE_NAME_ATTRIBUTE = "fileAssetFileName";
  static final String PARENT_FOLDER_ATTRIBUTE = "fileAssetParentFolderPath";

  VirtualFileSystem mVFS;
  AssetInfo mAssetInfo;
  String mAssetURI;
  VirtualFile mFile;
  String mFileName;
  String mParentFolderPath;
  String mFileSeparator = "/";
  String mIllegalFileNameSubstitute = "_";

  //-------------------------------------
  // properties

  /** Sets the file system of the files edited */
  public void setVFS(VirtualFileSystem pVFS) { mVFS = pVFS; }

  /** @return the file system of the files edited */
  public VirtualFileSystem getVFS() { return mVFS; }

  /** Sets the asset info whose form context keeps this form's state */
  public void setAssetInfo(AssetInfo pAssetInfo) { mAssetInfo = pAssetInfo; }

  /** @return the asset info whose form context keeps this form's state */
  public AssetInfo getAssetInfo() { return mAssetInfo; }

  /** @return the file edited, or null for a new one */
  public VirtualFile getFile() { return mFile; }

  /** @return the folder of the file edited, or null */
  public VirtualFile getParentFile() { return mFile == null ? null : mFile.getParentFile(); }

  /** @return true if the form has no file yet (it creates one) */
  public boolean isTransient() { return mFile == null; }

  /** Sets the file's name */
  public void setFileName(String pFileName) { mFileName = pFileName; }

  /** @return the file's name */
  public String getFileName() { return mFileName; }

  /** Sets the path of the file's folder */
  public void setParentFolderPath(String pParentFolderPath) { mParentFolderPath = pParentFolderPath; }

  /** @return the path of the file's folder */
  public String getParentFolderPath() { return mParentFolderPath; }

  /** @return the separator of paths when there is no file system */
  public String getFileSeparator() { return mFileSeparator; }

  /** @return what replaces the characters not allowed in file names */
  public String getIllegalFileNameSubstitute() { return mIllegalFileNameSubstitute; }

  /**
   * Sets the file asset to edit and loads it: its name and folder; a different asset
   * than before starts with an empty form context and is {@link #reset()}.
   */
  public void setAssetURI(String pAssetURI) {
    boolean changed = pAssetURI == null ? mAssetURI != null : !pAssetURI.equals(mAssetURI);
    mAssetURI = pAssetURI;
    mFile = null;
    if (pAssetURI != null) {
      try {
        VirtualFile file = resolveFile(pAssetURI);
        if (file != null)
          setFile(file);
        else
          addFormException(new DropletException("No file asset " + pAssetURI));
      }
      catch (AssetResolverException e) {
        addFormException(new DropletException(e.getMessage(), e));
      }
    }
    if (changed && mAssetInfo != null) {
      mAssetInfo.clearContext();
      reset();
      saveContext(mAssetInfo.getContext());
    }
  }

  /** @return the URI of the file asset edited, or null */
  public String getAssetURI() { return mAssetURI; }

  /** @return the file that the asset URI pURI names, or null if it names no file */
  static VirtualFile resolveFile(String pURI) throws AssetResolverException {
    AssetWrapper asset = AssetUtils.getAssetResolver().resolveAsset(pURI);
    return asset != null && asset.getAsset() instanceof VirtualFile ? (VirtualFile)asset.getAsset() : null;
  }

  void setFile(VirtualFile pFile) {
    mFile = pFile;
    mFileName = pFile.getName();
    VirtualFile parent = pFile.getParentFile();
    mParentFolderPath = parent == null ? separator() : parent.getAbsolutePath();
  }

  String separator() {
    return getVFS() != null ? getVFS().separator() : getFileSeparator();
  }

  /** @return the editor bean of the form: the form itself unless a subclass has one */
  public Object getAssetEditor() {
    return this;
  }

  /** @return the contents of the file, empty for a new one */
  public byte[] getBinaryContents() throws IOException {
    if (mFile == null || !mFile.exists())
      return new byte[0];
    try (InputStream in = mFile.getInputStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      in.transferTo(out);
      return out.toByteArray();
    }
  }

  /** Adds a form exception; one that is not a DropletException is wrapped in one. */
  public void addFormException(ServletException pException) {
    addFormException(pException instanceof DropletException ? (DropletException)pException
                     : new DropletException(pException.getMessage(), pException));
  }

  //-------------------------------------
  // life cycle and context

  /** Loads the form's state from the form context of the asset info. */
  public void doStartService() throws ServiceException {
    if (mAssetInfo != null)
      loadContext(mAssetInfo.getContext());
  }

  /** Saves the form's state in pContext. */
  protected void saveContext(AssetFormContext pContext) {
    pContext.setAttribute(ASSET_URI_ATTRIBUTE, mAssetURI);
    pContext.setAttribute(FILE_NAME_ATTRIBUTE, mFileName);
    pContext.setAttribute(PARENT_FOLDER_ATTRIBUTE, mParentFolderPath);
  }

  /** Loads the form's state from pContext. */
  protected void loadContext(AssetFormContext pContext) {
    String uri = (String)pContext.getAttribute(ASSET_URI_ATTRIBUTE);
    if (uri != null && !uri.equals(mAssetURI)) {
      mAssetURI = uri;
      try {
        mFile = resolveFile(uri);
      }
      catch (AssetResolverException e) {
        mFile = null;
      }
    }
    if (pContext.getAttribute(FILE_NAME_ATTRIBUTE) != null)
      mFileName = (String)pContext.getAttribute(FILE_NAME_ATTRIBUTE);
    if (pContext.getAttribute(PARENT_FOLDER_ATTRIBUTE) != null)
      mParentFolderPath = (String)pContext.getAttribute(PARENT_FOLDER_ATTRIBUTE);
  }

  /** Called when a new asset is loaded: subclasses initialize their editor from the file. */
  public void reset() {
  }

  //-------------------------------------
  // create, rename, update

  /** @return the path of the file to create: fileName in parentFolderPath */
  public VirtualPath getCreatePath() {
    String separator = separator();
    String folder = getParentFolderPath() == null ? separator : getParentFolderPath();
    if (!folder.endsWith(separator))
      folder += separator;
    return new VirtualPath(folder + getFileName(), separator);
  }

  /** Writes the form's values to the file; subclasses implement it. */
  public void update() throws IOException, ServletException {
  }

  /**
   * Moves the file to fileName in parentFolderPath if either changed.
   * @return false if the file could not be moved (a form exception says why)
   */
  protected boolean rename() throws ServletException {
    if (mFile == null || getVFS() == null || getFileName() == null)
      return true;
    VirtualPath target = getCreatePath();
    if (target.getAbsolutePath().equals(mFile.getAbsolutePath()))
      return true;
    VirtualFile existing = getVFS().getFile(target);
    if (existing != null && existing.exists()) {
      addFormException(new DropletException("A file " + target.getAbsolutePath() + " exists"));
      return false;
    }
    try {
      mFile = getVFS().renameTo(mFile, target);
      mAssetURI = AssetUtils.createAssetURI(mFile, null, null, null, null, null, null);
      return true;
    }
    catch (IOException | AssetResolverException e) {
      addFormException(new DropletException(e.getMessage(), e));
      return false;
    }
  }

  /** One step of a submit, run by runInTransaction */
  interface FileOperation
  {
    void run() throws ServletException, IOException;
  }

  /**
   * Runs pOperation in a transaction; a form error rolls its writes back, and the form
   * keeps the file it edited before.
   */
  void runInTransaction(FileOperation pOperation) throws ServletException, IOException {
    VirtualFile file = mFile;
    String uri = mAssetURI;
    TransactionDemarcation td = new TransactionDemarcation();
    try {
      td.begin(new TransactionManagerImpl(), TransactionDemarcation.REQUIRED);
      pOperation.run();
    }
    catch (TransactionDemarcationException e) {
      throw new ServletException(e);
    }
    finally {
      if (getFormError()) {
        mFile = file;
        mAssetURI = uri;
      }
      try {
        td.end(getFormError());
      }
      catch (TransactionDemarcationException e) {
        if (isLoggingError())
          logError(e);
      }
    }
  }

  /**
   * Creates the file fileName in parentFolderPath, then writes the form's values to it.
   * @return true: the page goes on
   */
  public boolean handleCreate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (getVFS() == null)
      addFormException(new DropletException("No file system to create the file in"));
    else if (getFileName() == null || getFileName().trim().length() == 0)
      addFormException(new DropletException("No file name"));
    if (!getFormError()) runInTransaction(() -> {
      VirtualPath path = getCreatePath();
      VirtualFile file = getVFS().getFile(path);
      if (file != null && file.exists())
        addFormException(new DropletException("A file " + path.getAbsolutePath() + " exists"));
      else {
        if (path.getParentPath() != null)
          getVFS().mkdirs(path.getParentPath());
        try (OutputStream out = getVFS().getFile(path).getOutputStream()) {
          // an empty file, written by update()
        }
        try {
          mFile = getVFS().getFile(path);
          mAssetURI = AssetUtils.createAssetURI(mFile, null, null, null, null, null, null);
        }
        catch (AssetResolverException e) {
          addFormException(new DropletException(e.getMessage(), e));
        }
        if (!getFormError())
          update();
      }
    });
    if (mAssetInfo != null)
      saveContext(mAssetInfo.getContext());
    return true;
  }

  /**
   * Renames the file if its name or folder changed, then writes the form's values to it.
   * @return true: the page goes on
   */
  public boolean handleUpdate(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException
  {
    if (mFile == null)
      addFormException(new DropletException("No file to update"));
    if (!getFormError()) runInTransaction(() -> {
      if (rename())
        update();
    });
    if (mAssetInfo != null)
      saveContext(mAssetInfo.getContext());
    return true;
  }
}
