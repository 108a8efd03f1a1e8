package atg.web.assetmanager.editor;

import atg.adapter.secure.GenericSecuredRepository;
import atg.adapter.secure.GenericSecuredRepositoryItemDescriptor;
import atg.droplet.DropletException;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryView;
import atg.repository.content.ContentPropertyItemDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.vfs.FileChecksum;
import atg.web.assetmanager.AssetManagerResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;

import javax.servlet.ServletException;

/**
 *
 * An extension of {@link TreeAssetRepositoryFormHandler} that supports file 
 * creation, file content editing and file renaming.
 *
 * <p>
 *
 * The file's name and content (also referred to the file Asset's body) are
 * accessed as the values of <code>&quot;filename&quot;</code> and
 * <code>&quot;content&quot;</code> JavaBeans properties.
 * <code>&quot;filename&quot;</code> and <code>&quot;content&quot;</code> are
 * virtual properties used to manage a specific asset model.
 * <code>filename</code> property value is assigned to corresponding real asset's
 * property, which is returned by method
 * <code>{@link #getFilenamePropertyName getFilenamePropertyName}</code>.
 * <code>content</code> property corresponds to the property of the asset model,
 * returned by method
 * <code>{@link #getContentPropertyName getContentPropertyName}</code>. The
 * property's type defines what kind of resource holds the file content
 * (the body of a file Asset):
 * <ul>
 *   <li>If content property type is <code>&quot;String&quot;</code>,
 *       then Asset content will be saved to / updated from the
 *       database.</li>
 *   <li>If content property type is <code>&quot;File&quot;</code>,
 *       then Asset content will be saved to a file in the local
 *       filesystem.</li>
 * </ul>
 *
 * <p>
 *
 * When an asset is added or updated, the filename is checked for forbidden
 * characters and for duplicate names within the parent folder.
 *
 * <p>
 *
 * When the Asset content is updated, it is replaced either in the 
 * database or in a disk file, according to the type of the asset
 * descriptor's content property. The new value is 
 * returned by <code>{@link #getContent getContent}.</code>
 *
 * <p>
 *
 * Method <code>{@link #isModified isModified}</code> is overridden to detect 
 * changes of the <code>&quot;filename&quot;</code> property.
 *
 * <p>
 *
 * The parent folder must be in context for any file to be created.
 * Otherwise, FileAssetFormHandler generates an error during file creation.
 *
 * <p>
 *
 * If the content is stored in the filesystem, FileAssetFormHandler maintains
 * a checksum of the file's contents. See
 * <code>{@link #getChecksumPropertyName getChecksumPropertyName}</code>.
 *
 */

public class FileAssetFormHandler extends TreeAssetRepositoryFormHandler {

  //-------------------------------------
  // Static
  //-------------------------------------

 /**
  * Class version
  */
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/FileAssetFormHandler.java#2 $$Change: 651448 $";


  //-------------------------------------
  // Instance properties
  //-------------------------------------

  /** The file's contents. */
  private byte[] mContent;
  /** 
   * Gets the file's contents.
   *
   * @return The contents of the file, as an array of bytes, or 
   * <code>null</code> if the file contents have not been initialized.
   */
  public byte[] getContent() {
    return mContent;
  }

  /** Sets the file's contents.
   * @param pContent The desired contents of the file, as an array of bytes.
   */
  public void setContent(byte[] pContent) {
    mContent = pContent;
  }
  /** Keeps the name of the content property of the file asset.
   */
  private String mContentPropertyName;
  /**
   * Set the name of the property that is used as FileAsset's content property.
   * That property is used for storing actual FileAsset's content.
   * @param pContentPropertyName The name of FileAsset's content property.
   */
  public void setContentPropertyName(String pContentPropertyName) {
    mContentPropertyName=pContentPropertyName;
  }
  /**
   * Get the name of the property that is used as FileAsset's content property.
   * That property is used for storing actual FileAsset's content.
   * @return The name of FileAsset's content property.
   *
   */
  public String getContentPropertyName() {
    return mContentPropertyName;
  }
  /** Keeps the name of the checksum property of the file asset.
   */
  private String mChecksumPropertyName = "checksum";
  /**
   * Set the name of the checksum property of the file asset.
   * This property is used for checksum calculation if FileAsset's
   * content is stored in the file system.
   * @param pChecksumPropertyName The name of FileAsset's checksum property.
   */
  public void setChecksumPropertyName(String pChecksumPropertyName) {
    mChecksumPropertyName=pChecksumPropertyName;
  }
  /**
   * Get the name of the property of the asset that is used as FileAsset's
   * file checksum property.
   * @return The name of FileAsset's file checksum property.
   *
   */
  public String getChecksumPropertyName() {
    return mChecksumPropertyName;
  }
  /** The name of the associated file. */
  private String mFilename;
  /**
   * Gets the name of the associated file.
   * @return The current name of the file.
   */
  public String getFilename() {
    return mFilename;
  }
  /**
   * Sets the name of the associated file.
   * @param pFilename The desired name of the file.
   */
  public void setFilename(String pFilename) {
    mFilename = pFilename;
  }
  /** The name of the attribute that stores FileAsset's filename.*/
  private String mFilenamePropertyName = "filename";
  /**
   * Get the name of the FileAsset's property that stores the
   * asset's filename.
   * FileAssetFormHandler keeps its own copy of asset's filename and
   * synchronizes it with the value of Asset's filename property.
   *
   * @return The name of FileAsset's filename property.
   *
   */
  public String getFilenamePropertyName() {
    return mFilenamePropertyName;
  }
  /**
   * Set the name of the FileAsset's property that stores the
   * asset's filename.
   * FileAssetFormHandler keeps its own copy of asset's filename and
   * synchronizes it with the value of Asset's filename property.
   *
   * @param pFilenamePropertyName The desired name for FileAsset's filename property.
   **/
  public void setFilenamePropertyName(String pFilenamePropertyName) {
    mFilenamePropertyName=pFilenamePropertyName;
  }
  /** The name of the attribute that stores asset's last modification date and time.*/
  private String mLastModifiedPropertyName;
  /**
   * Get the name of the FileAsset's lastmodified property.
   * Returns the name of repository item property that is used
   * for storing asset's last modification date and time.
   *
   * @return The name of FileAsset's lastmodified property.
   *
   */
  public String getLastModifiedPropertyName() {
    return mLastModifiedPropertyName;
  }
  /**
   * Set the name of the FileAsset's lastmodified property.
   * This is used for storing asset's last modification
   * date and time.
   * 
   * @param pLastModifiedPropertyName The name of FileAsset's lastmodified property.
   **/
  public void setLastModifiedPropertyName(String pLastModifiedPropertyName) {
    mLastModifiedPropertyName=pLastModifiedPropertyName;
  }
  /** The type of attribute that stores asset's last modification date and time.
   */
  private String mLastModifiedPropertyType;
  /**
   * Get the type of the FileAsset's lastmodified property.
   * This property is used for storing asset's last modification
   * date and time.
   *
   * @return The type of FileAsset's lastmodified property.
   *
   */
  public String getLastModifiedPropertyType() {
    return mLastModifiedPropertyType;
  }
  /**
   * Set the type of the FileAsset's lastmodified property.
   * This property is used for storing asset's last modification
   * date and time.
   *
   * @param pLastModifiedPropertyType The type of FileAsset's lastmodified property.
   *
   */
  public void setLastModifiedPropertyType(String pLastModifiedPropertyType) {
    mLastModifiedPropertyType=pLastModifiedPropertyType;
  }

  /** The name of the property that is used as an asset's content size property.
   */
  private String mSizePropertyName;
  /**
   * Get the name of the Asset's size property. This property is used for storing
   * asset's content size.
   *
   * @return The name of Asset's size property.
   *
   */
  public String getSizePropertyName() {
    return mSizePropertyName;
  }
  /**
   * Set the name of the Asset's size property. This property is used for
   * storing asset's content size.
   * @param pSizePropertyName The name of Asset's size property.
   **/
  public void setSizePropertyName(String pSizePropertyName) {
    mSizePropertyName=pSizePropertyName;
  }
  /** The type of generic property that is used as an asset's content size property.
   */
  private String mSizePropertyType;
  /**
   * Get the type of the Asset's size property. This property is used for storing
   * asset's content size.
   *
   * @return The type of Asset's size property.
   *
   */
  public String getSizePropertyType() {
    return mSizePropertyType;
  }
  /**
   * Set the type of the Asset's size property. This property is used for
   * storing asset's content size.
   * @param pSizePropertyType The type of Asset's size property.
   **/
  public void setSizePropertyType(String pSizePropertyType) {
    mSizePropertyType=pSizePropertyType;
  }

  /**
   * Indicates if files' filenames should be compared in case-sensitive
   * or not using method <code>equals()</code> or <code>equalsIgnoreCase()</code>
   * respectively. The default value is '<code>false</code>'.
   */
  private boolean mUseCaseSensitiveDuplicateFilenameChecking = false;

  /**
   * Indicates if files' filenames should be compared in case-sensitive
   * or not using method <code>equals()</code> or <code>equalsIgnoreCase()</code>
   * respectively. The default value is '<code>false</code>'.
   *
   * @param pUseCaseSensitiveDuplicateFilenameChecking
   *        If '<code>true</code>', the filename duplicates are checked in the
   *        case-sensitive mode, if '<code>false</code>', a filename duplicate
   *        is detected if created file name and an existing file name are
   *        equivalent ignoring cases of both strings.
   */
  public void setUseCaseSensitiveDuplicateFilenameChecking(
          boolean pUseCaseSensitiveDuplicateFilenameChecking) {
    mUseCaseSensitiveDuplicateFilenameChecking =
            pUseCaseSensitiveDuplicateFilenameChecking;
  }

  /**
   * Indicates if files' filenames should be compared in case-sensitive
   * or not using method <code>equals()</code> or <code>equalsIgnoreCase()</code>
   * respectively. The default value is '<code>false</code>'.
   *
   * @return '<code>true</code>' if the filename duplicates are checked in the
   *          case-sensitive mode, if '<code>false</code>', a filename duplicate
   *          is detected if created file name and an existing file name are
   *          equivalent ignoring cases of both strings.
   */
  public boolean getUseCaseSensitiveDuplicateFilenameChecking() {
    return mUseCaseSensitiveDuplicateFilenameChecking;
  }

  /** Whether the file contents is stored in the filesystem. */
  private boolean mUsesFileSystem;

  /** The file's contents as read from the item by setRepositoryId, to tell whether they changed. */
  private byte[] mLoadedContent;



  //-------------------------------------
  // Methods
  //-------------------------------------

  /*-----------------*/
  /* Public Methods  */
  /*-----------------*/

  /**
   * Specifies the repository item to be updated.
   * When this item is set, the file contents are read from the repository.
   * If the content property is of type <code>File</code>, then the file's
   * content is read from the file system into a byte array and accessible
   * via <code>getContent</code>.
   *
   * @param pId The id of the repository item for the file.
   */
  @Override
  public void setRepositoryId(String pId) {
    super.setRepositoryId(pId);

    // Every call clears the filename, the content and the loaded snapshot. A handler reused for
    // another item therefore never keeps the previous item's values, even when a lookup below
    // fails and returns early.
    setFilename(null);
    setContent(null);
    mLoadedContent = null;

    // With a null id nothing more is read. The content, lastModified and size property names and
    // mUsesFileSystem keep whatever the previous item set.
    if (pId == null)
      return;

    // get the item descriptor for the asset

    ContentPropertyItemDescriptor desc = null;
    try {
      RepositoryItemDescriptor itemDescriptor = getItemDescriptor();

      // A secured descriptor is replaced by the descriptor of the same name from the underlying
      // repository. The ContentPropertyItemDescriptor check below is then made on the unwrapped
      // descriptor, not on the secured one.
      if (itemDescriptor instanceof GenericSecuredRepositoryItemDescriptor) {
        Repository repository = getRepository();
        if (repository instanceof GenericSecuredRepository) {
          repository = ((GenericSecuredRepository)repository).getRepository();
        }
        itemDescriptor = repository.
          getItemDescriptor(itemDescriptor.getItemDescriptorName());
      }

      // Any other descriptor type is logged and ends the load, with filename and content left
      // null.
      if (itemDescriptor instanceof ContentPropertyItemDescriptor) {
        desc = (ContentPropertyItemDescriptor) itemDescriptor;
      } else {
        if (isLoggingError()) {
          logError(AssetManagerResources.  
                   format("fileAssetFormHandler.error.invalidType",
                          itemDescriptor.getItemDescriptorName()));
        }
        return;
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e);
      }
      return;
    }

    // get name of content property

    RepositoryPropertyDescriptor pd = desc.getContentProperty();
    // Without a content property the load stops before the filename is read, so getFilename stays
    // null.
    if (pd == null) {
      if (isLoggingError()) {
          try {
              logError(AssetManagerResources.
                       format("fileAssetFormHandler.error.noContentProp",
                              getItemDescriptor().getItemDescriptorName()));
          } catch (RepositoryException e) {
              logError(e);
          }
      }
      return;
    }
    setContentPropertyName(pd.getName());

    // check by the property type if we are using the file system

    mUsesFileSystem = pd.getPropertyType().equals(File.class);

    // get lastModified property if specified

    pd = desc.getLastModifiedProperty();
    // These are cleared when absent so that a reused handler does not write a time into the
    // previous item type's property.
    if (pd != null) {
      setLastModifiedPropertyName(pd.getName());
      setLastModifiedPropertyType(pd.getTypeName());
    }
    else {
      // clear existing values... if someone reassigns this fh via setRepositoryId
      setLastModifiedPropertyName(null);
      setLastModifiedPropertyType(null);
    }

    // get content-length property if specified

    pd = desc.getContentLengthProperty();
    // Cleared for the same reason; updateContentProperties writes a size only when both the name
    // and the type are set.
    if (pd != null){
      setSizePropertyName(pd.getName());
      setSizePropertyType(pd.getTypeName());
    }
    else {
      setSizePropertyName(null);
      setSizePropertyType(null);
    }

    // the filename from the item is the name of the file

    setFilename((String) getValueProperty(getFilenamePropertyName()));

    // read the file content if the file uses the file system

    if (mUsesFileSystem) {
      // don't read the content if the name wasn't found
      if (getFilename() != null) {
        // The file comes from the item's content property. A null file leaves the content null and
        // logs no error.
        File file = (File) getValueProperty(getContentPropertyName());
        if (file != null) {
          try {
            FileInputStream stream = new FileInputStream(file);
            int fileSize = (int)file.length();
            byte[] content = new byte[fileSize];
            int numBytes;
            try {
              numBytes = stream.read(content);
            }
            finally {
              // Closed in a finally block so the stream is released even when the read throws.
              stream.close();
            }

            // One read call must fill the whole array. A short read leaves the content null and
            // logs an incomplete read rather than keeping partial bytes. A zero-length file reads
            // 0 bytes, which matches fileSize 0, so the content becomes an empty array rather than
            // null.
            if (numBytes == fileSize) {
              setContent(content);
              if (isLoggingDebug()) {
                  logDebug("Got " + numBytes +
                           " bytes from file " + file.getAbsolutePath());
              }
            }
            else {
              if (isLoggingError()) {
                  logError(AssetManagerResources.
                           format("fileAssetFormHandler.error.incompleteRead",
                                  file.getAbsolutePath()));
              }
            }
          }
          catch (IOException e) {
            // Read failures are only logged; the handler continues with null content and a null
            // snapshot.
            if (isLoggingError()) {
                logError(AssetManagerResources.
                         format("fileAssetFormHandler.error.fileRead",
                                file.getAbsolutePath()));
            }
          }
        }
      }
    }
    // read the file content if the file uses the repository
    else {
      // Repository-held text is turned into bytes with the platform default charset.
      // updateContentProperties converts back with the same default, so both directions use the
      // same charset.
      String content = (String) 
        getValueProperty(getContentPropertyName());
      if (content != null) {
        setContent(content.getBytes());
      }
    }
    // The snapshot is the same array as the content, not a copy. isModified sees a content change
    // only after setContent supplies an array whose bytes differ.
    mLoadedContent = getContent();
  }

  
  /**
   * Called before the form is validated for add.  Checks the form values for
   * consistency and updates the content properties.
   *
   * @param pRequest The request associated with the form's submission.
   * @param pResponse The response associated with the form's submission.
   */

  @Override
  protected void preAddItem(DynamoHttpServletRequest pRequest,
                            DynamoHttpServletResponse pResponse) 
    throws IOException, ServletException {

    // Forbidden characters are checked first. Any form error skips the parent check, the duplicate
    // checks and the content update.
    checkFilename();
    if (!getFormError()) {
      // Get the parent item, if it doesn't exist, we'll have a null parent.
      RepositoryItem parent = getParentRepositoryItem();
      // A new file needs a parent in context. Without one the add fails before super.preAddItem
      // runs.
      if (parent == null) {
          addFormException(new DropletException(AssetManagerResources.
                                                format("fileAssetFormHandler" +
                                                       ".error.noParent")));
        return;
      }
      else {
        // Check with repository for an item with the same name having the
        // given parent.

        String filename = getFilename();
        // Folders and files share one namespace in the parent. A folder's "name" and a file's
        // "filename" are both compared, so a file cannot take an existing folder's name. A null
        // filename never matches, since equals and equalsIgnoreCase return false for null.
        if (containsDuplicateChildItems(parent,
                                        "fileFolder",
                                        "parentFolder",
                                        "name",
                                        filename) ||
            containsDuplicateChildItems(parent,
                                        "fileAsset",
                                        "parentFolder",
                                        "filename",
                                        filename)) {
          addFormException(new DropletException(AssetManagerResources.
                                                format("fileAssetFormHandler" +
                                                       ".error.fileExists")));
          return;
        }

        // The superclass step runs only after all the file-specific checks pass.
        super.preAddItem(pRequest, pResponse);
      }
    }
    // Content properties are written last, and only when neither the checks nor the superclass
    // added a form error.
    if (! getFormError()) updateContentProperties(pRequest);
  }

  /**
   * Called before the form is validated for update.  Checks the form values for
   * consistency.  If the file name has been changed, the parent folder is
   * checked for an item with the same name.  Then the content properties
   * are updated.
   *
   * @param pRequest The request associated with the form's submission.
   * @param pResponse The response associated with the form's submission.
   */

  @Override
  protected void preUpdateItem(DynamoHttpServletRequest pRequest,
                               DynamoHttpServletResponse pResponse)
    throws IOException, ServletException {

    checkFilename();

    if (getFormError()) {
      return;
    }
    
    // The stored filename comes from the value property and the requested one from the form field.
    // The duplicate check runs only when they differ; two nulls count as unchanged.
    String oldFilename = (String) getValueProperty(getFilenamePropertyName());
    String newFilename = getFilename();
    if ((oldFilename == null && newFilename != null) ||
        (oldFilename != null && !oldFilename.equals(newFilename))) {
        // The filename has been modified.  We need to prevent duplicate
        // filenames.  The parentFolder might not be set.
        RepositoryItem parent = 
          (RepositoryItem) getRepositoryItem().getPropertyValue("parentFolder");
        // With no parentFolder there is nothing to compare against, so the rename is accepted
        // without a duplicate check. Renaming "Readme.txt" to "README.txt" with case-insensitive
        // checking still runs the check, but the edited item is skipped, so no conflict is found.
        if (parent != null &&
            (containsDuplicateChildItems(parent,
                                         "fileFolder",
                                         "parentFolder",
                                         "name",
                                         newFilename) ||
             containsDuplicateChildItems(parent,
                                         "fileAsset",
                                         "parentFolder",
                                         "filename",
                                         newFilename))) {
            addFormException(new DropletException(AssetManagerResources.
                                                  format("fileAssetFormHandler" +
                                                         ".error.fileExists")));
        }
    }
    // A duplicate stops both the superclass step and the content update.
    if (!getFormError()) {
      super.preUpdateItem(pRequest, pResponse);
    }

    if (! getFormError()) {
      updateContentProperties(pRequest);
    }
  }

  /**
   * If the item has been updated and uses the file system, then the file's
   * content is written to disk. If necessary, the containing folders are
   * created. A file that already exists is not overwritten for a transient
   * item; in that case a <code>DropletException</code> is added to the form
   * errors. Write failures are logged.
   *
   * @param pItem The item that will be updated.
   */

  @Override
  protected void postUpdateItemProperties(MutableRepositoryItem pItem)
    throws ServletException, IOException {

    // update the rest of the item's properties if there weren't any errors

    super.postUpdateItemProperties(pItem);

    // Nothing is written to disk when the update has any form error, including one raised by the
    // superclass.
    if (getFormError()) {
      return;
    }

    // if the file system is being used, update the contents on the disk

    if (mUsesFileSystem) {
      
      File file = (File) getValueProperty(getContentPropertyName());

      if (file != null) {
        try {
            // For a transient item, an existing file is not overwritten.
            if (getTransientItem() == null || ! file.exists()) {
                File parent = file.getParentFile();

                // Missing parent folders are created so that the FileOutputStream below can open
                // the file.
                if (!parent.exists()) {
                    file.getParentFile().mkdirs();
                }
                // write the contents

                if (! file.exists())
                  file.createNewFile();
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    // Null content still opens and closes the stream, which leaves an empty file
                    // on disk.
                    if (getContent() != null)
                        stream.write(getContent());
                }
                finally {
                    stream.close();
                }

                if (isLoggingDebug()) {
                    int numBytes = 0;
                    if (getContent() != null)
                        numBytes = getContent().length;
                    logDebug("Wrote " + numBytes +
                             " bytes to file " + file.getAbsolutePath());

                }
            } else {
                // Reached only for a transient item whose file already exists on disk; the
                // existing file is left as it is.
                addFormException(new DropletException(AssetManagerResources.
                                                      format("fileAssetFormHandler" +
                                                             ".error.fileExists")));
            }
        } catch (IOException e) {
            // Write failures are only logged; no form exception is added here.
            if (isLoggingError()) {
                logError(AssetManagerResources.
                         format("fileAssetFormHandler.error.fileWrite",
                                file.getAbsolutePath()));
            }
        }
      } else {
          // A null file from the content property is logged, and nothing is written.
          if (isLoggingError()) {
              logError(AssetManagerResources.
                       format("fileAssetFormHandler.error.noOutputFile"));
          }
      }
    }
  }

  /**
   * After the item is updated, renames the file if it uses the file system
   * and its filename has changed. The new filename is set on the item
   * with setPropertyValue and stored with repository.updateItem.
   * Failures are added to the form errors.
   * @param pRequest
   * @param pResponse
   * @throws javax.servlet.ServletException
   * @throws java.io.IOException
   */
  @Override
  protected void postUpdateItem(DynamoHttpServletRequest pRequest,
                                DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    super.postUpdateItem(pRequest, pResponse);
    // Only disk-stored files defer the filename change to this step. Repository-held content had
    // its filename written in updateContentProperties.
    if (!mUsesFileSystem) {
      return;
    }

    String oldFilename = (String) getValueProperty(getFilenamePropertyName());
    String newFilename = getFilename();
   
    // Nothing to do when the item has no stored filename, because updateContentProperties then set
    // it directly, or when the name is unchanged.
    if (oldFilename == null || oldFilename.equals(newFilename)) {
      return;
    }

    if (isLoggingDebug()) {
        logDebug("Renaming " + oldFilename + " to " + newFilename);
    }

    try {
      MutableRepository rep = getRepository();
      // Only the item's filename property is updated here, through a separate getItemForUpdate and
      // updateItem. The file on disk is not moved by this method.
      MutableRepositoryItem item = 
        rep.getItemForUpdate(getRepositoryId(),
                             getItemDescriptorName());
      item.setPropertyValue(getFilenamePropertyName(), newFilename);
      rep.updateItem(item);
    }
    catch (Exception e) {
      // Any failure becomes a form exception carrying the exception's message, and is also logged.
      String msg = 
        AssetManagerResources.
          format("fileAssetFormHandler.error.rename", e.getMessage(),
                 pRequest);
      DropletException de = new DropletException(msg);
      addFormException(de);
      if (isLoggingError()) {
          logError(e);
      }
    }
  }
  
  
  @Override
  public boolean isModified() {
    // Adds two checks to the superclass result: a changed filename and changed content bytes.
    if (super.isModified()) {
      return true;
    }
    if (isLoggingDebug()) {
        logDebug("FileAssetFormHandler.isModified");
    }
    // check for this class's form fields
    String oldFilename = (String) getValueProperty(getFilenamePropertyName());
    String newFilename = getFilename();

    if ((oldFilename == null && newFilename != null) || 
        (oldFilename != null && !oldFilename.equals(newFilename))) {
        if (isLoggingDebug()) {
            logDebug("Modified: key=filename old=" + oldFilename + " new=" + newFilename);
        }
      return true;
    }
    // and the content, against the content read from the item
    if (!Arrays.equals(mLoadedContent, getContent())) {
      if (isLoggingDebug()) {
        logDebug("Modified: content");
      }
      return true;
    }
    if (isLoggingDebug()) {
        logDebug("Not modified");
    }
    return false;
  }

  /**
   * Update the filename, last modified and size properties with
   * the value of the <code>&quot;filename&quot;</code> form field, the 
   * current time, and the length (in bytes) of the
   * <code>&quot;content&quot;</code> form field, respectively.
   * For file system content the checksum property is updated,
   * otherwise the content is stored in the content property.
   *
   * @param pRequest The request associated with the form's submission.
   */

  private void updateContentProperties(DynamoHttpServletRequest pRequest) {
    
    // update the filename property if it hasn't been set or this is a 
    // DB file being updated
    // otherwise, the prop is handled in postUpdateItem()

    if (!mUsesFileSystem || 
        getValueProperty(getFilenamePropertyName()) == null) {
      setValueProperty(getFilenamePropertyName(), getFilename());
    }

    // update the date property, if specified

    if (getLastModifiedPropertyName() != null &&
        getLastModifiedPropertyType() != null) {
      String type = getLastModifiedPropertyType();
      Object time = null;

      // Date prop gets set to current date and time.
      long currentTime = System.currentTimeMillis();
      // Only the type names "long", "date" and "timestamp" are handled. Any other type leaves the
      // lastModified property untouched.
      if ("long".equals(type))
        time = new Long(currentTime);
      else if ("date".equals(type))
        time = new Date(currentTime);
      else if ("timestamp".equals(type))
        time = new Timestamp(currentTime);

      if (time != null) {
        setValueProperty(getLastModifiedPropertyName(), time);
      }
    }

    // if there is a content-length property, update it

    if (getSizePropertyName() != null && 
        getSizePropertyType() != null) {
      String type = getSizePropertyType();
      Object size = null;

      int currentSize = 0; 
      if (getContent() != null)
        currentSize = getContent().length;

      // The size is the byte count of the content, or 0 when it is null; a 12-byte body stores 12
      // as a Long or an Integer. A size type other than "long" or "int" still sets the property,
      // to null.
      if ("long".equals(type))
        size = new Long(currentSize);
      else if ("int".equals(type))
        size = new Integer(currentSize);

      setValueProperty(getSizePropertyName(), size);

    }

    if (mUsesFileSystem) {
      // Calculate & store checksum
      long checksum = 0;
      if (getContent() != null) {
        // A null body is stored with checksum 0 rather than a computed value.
        checksum = FileChecksum.calculateChecksum(getContent());
      }
      setValueProperty(getChecksumPropertyName(), new Long(checksum));
    }

    // This branch and the one above are exclusive. Disk content stores only a checksum, while
    // repository content stores the body itself.
    if (!mUsesFileSystem) {
      // Store the file content in the database.
      String content = null;
      if (getContent() != null) {
        // Decoded with the platform default charset, matching the getBytes call in
        // setRepositoryId.
        content = new String(getContent());
      }
      
      setValueProperty(getContentPropertyName(), content);
    }
  }

  // adds a form exception if the filename contains forbidden characters
  protected void checkFilename() {

    // A null filename passes unchecked; the duplicate checks then treat it as matching nothing.
    String filename = getFilename();

    // fail gracefully on null pointer
    if (filename == null) 
      return;

    String forbiddenChars;
    // The forbidden set follows the os.name of the JVM running this handler, so the same filename
    // can pass on one server OS and fail on another.
    if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
      forbiddenChars = AssetManagerResources.
        format("fileAssetFormHandler.invalidFilenameCharsWindows");
    } else {
      forbiddenChars = AssetManagerResources.
        format("fileAssetFormHandler.invalidFilenameCharsUnix");
    }

    for(int i=0;i<filename.length();i++){
      char c = filename.charAt(i);
      if(forbiddenChars.indexOf(c) != -1){
        String msg  = AssetManagerResources.
          format("fileAssetFormHandler.error.invalidFilenameChars");
        addFormException(new DropletException(msg));
        // Only one error is added, however many forbidden characters occur.
        break;
      }
    }
  }

  /**
   * Determine if the given parentItem contains a child element of type
   * childType, referencing it at parentPropName, whose filenamePropName
   * value matches childName, other than the item being edited.
   * Returns <code>true</code> if it does.
   */
  private boolean containsDuplicateChildItems(RepositoryItem parentItem,
                                              String childType,
                                              String parentPropName,
                                              String filenamePropName,
                                              String childName) {
    try {
      // All children of the given type under the parent are fetched, and their names are compared
      // here rather than in the query, so the case-insensitive option can apply.
      RepositoryView view = getRepository().getView(childType);
      QueryBuilder b = view.getQueryBuilder();
      QueryExpression propExp = b.createPropertyQueryExpression(parentPropName);
      QueryExpression itemExp = b.createConstantQueryExpression(parentItem);
      Query q = b.createComparisonQuery(propExp,itemExp,QueryBuilder.EQUALS);
      RepositoryItem[] items = view.executeQuery(q);

      if (items != null) {
        int numItems = items.length;
        for (int i = 0; i < numItems; i++) {
          // The edited item is skipped, so keeping its own name, or changing only its case, is not
          // reported as a duplicate.
          if (items[i].equals(getRepositoryItem())) {
            continue;
          }
          String filename = 
            (String) items[i].getPropertyValue(filenamePropName);
          if (getUseCaseSensitiveDuplicateFilenameChecking()) {
            if (filename.equals(childName)) {
              return true;
            }
          } else {
            if (filename.equalsIgnoreCase(childName)) {
              return true;
            }
          }
        }
      }
    }
    catch (RepositoryException e) {
        // A repository error is logged and treated as no duplicate, so the check does not block
        // the form.
        if (isLoggingError()) {
            logError(e);
        }
    }
    return false;
  }
}
