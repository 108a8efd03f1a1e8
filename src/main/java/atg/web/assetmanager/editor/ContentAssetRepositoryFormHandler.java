package atg.web.assetmanager.editor;

import atg.adapter.secure.GenericSecuredRepository;
import atg.adapter.secure.GenericSecuredRepositoryItemDescriptor;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.epub.util.FileUtilities;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.content.ContentPropertyItemDescriptor;
import atg.repository.content.FolderItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.UploadedFile;
import atg.web.assetmanager.AssetManagerResources;

import java.io.IOException;
import java.sql.Timestamp;

import javax.servlet.ServletException;

/**
 * This form handler extends TreeAssetRepositoryFormHandler and adds some property
 * that refer to item descriptor that has properties conforming to the Content interface.
 * This form hander is responsible for for keeping the conent properties in the item
 * up to data.
 */
public class ContentAssetRepositoryFormHandler extends
  TreeAssetRepositoryFormHandler{
  
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/" +
    "editor/ContentAssetRepositoryFormHandler.java#2 $$Change: 651448 $";
  
  /**
   * Bytes per megabyte (1024 * 1024). maxFileSizeBytes is multiplied by this, so it is compared as
   * a count of megabytes.
   */
  private static int MEGABYTE = 1048576;
  
  /**
   * Gets the descriptor we are editing and, if it's a secure one, the repository
   * item descriptor for that
   */
  public ContentPropertyItemDescriptor getContentItemDescriptor () {
    // Any RepositoryException while resolving the descriptor yields null, so the property getters
    // below fall back to null instead of throwing.
    try {
      RepositoryItemDescriptor desc = 
        getItemDescriptor ();

      // A secured descriptor wraps the real one. The content property metadata is looked up on the
      // unwrapped repository's descriptor of the same name.
      if (desc instanceof GenericSecuredRepositoryItemDescriptor) {
        Repository repository = getRepository ();

        // Only a GenericSecuredRepository is unwrapped; any other repository is asked directly.
        if (repository instanceof GenericSecuredRepository) {
          repository = ((GenericSecuredRepository) repository).getRepository ();
        }
        
        desc = repository.getItemDescriptor
          (desc.getItemDescriptorName ());
      }
      
      // Descriptors that do not expose content properties give null, which the getters below treat
      // as "no such property".
      if (!(desc instanceof ContentPropertyItemDescriptor)) {
        return null;
      }
      
      return (ContentPropertyItemDescriptor) desc;
    } catch (RepositoryException re) {
      return null;
    }
  }

  String mContentProperty = null;
  /**
   * @beanproperty
   */
  public void setContentProperty (String pContentProperty) {
    mContentProperty = pContentProperty;
  }
  /**
   * The property of the repository item that holds its content.
   * If it's not set, it gets it from the Content interface
   *
   * @beanproperty
   */
  public String getContentProperty () {
    // An explicitly configured name always wins over the descriptor's. The other property getters
    // follow the same rule.
    if (mContentProperty != null) {
      return mContentProperty;
    } else {
      if (getContentItemDescriptor () != null && 
        getContentItemDescriptor ().getContentProperty () != null) {
        return getContentItemDescriptor ().getContentProperty ().getName ();
      } else { 
        return null;
      }
    } // getContentProperty
  }

  String mFolderIdProperty = null;
  /**
   * @beanproperty
   */
  public void setFolderIdProperty (String pFolderIdProperty) {
    mFolderIdProperty = pFolderIdProperty;
  }
  /**
   * This property is the property of this asset that refers to the folder
   * it's in. If it's not set, it gets it from the Content interface
   */
  public String getFolderIdProperty() {
    if (mFolderIdProperty != null) {
      return mFolderIdProperty;
    } else {
      if (getContentItemDescriptor () != null && 
        getContentItemDescriptor ().getFolderIdProperty () != null) {
        return getContentItemDescriptor ().getFolderIdProperty ().getName ();
      } else { 
        return null;
      }
    }
  }

  String mContentPathProperty = null;
  /**
   * @beanproperty
   */
  public void setContentPathProperty (String pContentPathProperty) {
    mContentPathProperty = pContentPathProperty;
  }
  /**
   * @beanproperty
   */
  public String getContentPathProperty() {
    if (mContentPathProperty != null) {
      return mContentPathProperty;
    } else {
      if (getContentItemDescriptor () != null && 
        getContentItemDescriptor ().getContentPathProperty () != null) {
        return getContentItemDescriptor ().getContentPathProperty ().getName ();
      } else { 
        return null;
      }
    }
  }

  String mContentNameProperty = null;
  /**
   * @beanproperty
   */
  public void setContentNameProperty (String pContentNameProperty) {
    mContentNameProperty = pContentNameProperty;
  }
  /**
   * The property of the asset that holds the content's file name.
   * If it's not set, it gets it from the Content interface
   * @beanproperty
   */
  public String getContentNameProperty() {
    if (mContentNameProperty != null) {
      return mContentNameProperty;
    } else {
      if (getContentItemDescriptor () != null && 
        getContentItemDescriptor ().getContentNameProperty () != null) {
        return getContentItemDescriptor ().getContentNameProperty ().getName ();
      } else { 
        return null;
      }
    }
  }

  String mLastModifiedProperty = null;
  /**
   * @beanproperty
   */
  public void setLastModifiedProperty (String pLastModifiedProperty) {
    mLastModifiedProperty = pLastModifiedProperty;
  }
  /**
   * If the asset is timestamped, this property refers
   * to the property of the asset that holds its last modified time
   * @beanproperty
   */
  public String getLastModifiedProperty() {
    if (mLastModifiedProperty != null) {
      return mLastModifiedProperty;
    } else {
      if (getContentItemDescriptor () != null && 
        getContentItemDescriptor ().getLastModifiedProperty () != null) {
        return getContentItemDescriptor ().getLastModifiedProperty ().getName ();
      } else { 
        return null;
      }
    }
  }

  String mContentLengthProperty = null;
  /**
   * @beanproperty
   */
  public void setContentLengthProperty (String pContentLengthProperty) {
    mContentLengthProperty = pContentLengthProperty;
  }
  /**
   * @beanproperty
   */
  public String getContentLengthProperty() {
    if (mContentLengthProperty != null) {
      return mContentLengthProperty;
    } else {
      if (getContentItemDescriptor () != null && 
        getContentItemDescriptor ().getContentLengthProperty () != null) {
        return getContentItemDescriptor ().getContentLengthProperty ().getName ();
      } else { 
        return null;
      }
    }
  }

  /**
   * The mime type property of the file.
   */
  String mMimeTypeProperty;
  
  /**
   * @beanproperty
   */
  public void setMimeTypeProperty (String pMimeTypeProperty) {
    mMimeTypeProperty = pMimeTypeProperty;
  }
  /**
   * @beanproperty
   */
  public String getMimeTypeProperty () {
    // Unlike the other property names, this one has no fallback to the descriptor. If it is unset,
    // no mime type is recorded.
    return mMimeTypeProperty;
  }
  
  private UploadedFile mUploadedFile = null;
  /** 
   * @beanproperty
   */
  public void setUploadedFile (UploadedFile pUploadedFile) {
    if (isLoggingDebug ()) {
      logDebug ("setting uploaded file");
    }
    
    mUploadedFile = pUploadedFile;
  }
  public UploadedFile getUploadedFile () { return mUploadedFile; }

  /**
   * -1 disables the limit. The value is scaled by MEGABYTE, so 2 rejects files larger than 2 *
   * 1048576 = 2097152 bytes.
   */
  int mMaxFileSizeBytes = -1;
  public void setMaxFileSizeBytes (int pMaxFileSizeBytes) {
    mMaxFileSizeBytes = pMaxFileSizeBytes;
  }
  public int getMaxFileSizeBytes () { return mMaxFileSizeBytes; }
  
  /**
   * Also clears the uploaded file.
   */
  public void clearForm () {
    // The upload is cleared so that isModified no longer counts an earlier file once the form is
    // reset.
    setUploadedFile (null);
    super.clearForm ();
  }

/**
 * Updates the content properties before the superclass
 * pre-update processing runs.
 */
protected void preUpdateItem (DynamoHttpServletRequest pRequest,
  DynamoHttpServletResponse pResponse) throws ServletException, IOException {
  
  if (isLoggingDebug ()) {
    logDebug ("ContentAssetRepositoryFormHandler.preUpdateItemProperties");
  }
  
  // Content properties are only derived when earlier steps left no errors. The superclass step
  // runs either way.
  if (!getFormError ()) {
  // set content properties based on valueDictionary
  // and the uploadedFile property
    try {
      // A repository failure here is turned into a form error instead of propagating, so the
      // superclass pre-update still runs.
      updateContentProperties (pRequest, pResponse);
    } catch (RepositoryException re) {
      if (isLoggingError ()) {
        logError (re);
      }
      String msg = AssetManagerResources.format ("contentAssetRepositoryFormHandler.error.contentProperties",pRequest);
      addFormException (new DropletException (msg, re));
    }
  } // end if !getFormError
  
  // Called last, after the derived content values are in the value dictionary.
  super.preUpdateItem (pRequest, pResponse);
}

/**
 * Updates the content properties before the superclass
 * pre-add processing runs.
 */
protected void preAddItem (DynamoHttpServletRequest pRequest,
  DynamoHttpServletResponse pResponse) throws ServletException, IOException {
  
  if (isLoggingDebug ()) {
    logDebug ("ContentAssetRepositoryFormHandler.preAddItem");
  }
  
  if (!getFormError ()) {
  // set content properties based on valueDictionary
  // and the uploadedFile property
    try {
      // Same handling as preUpdateItem: a repository failure becomes a form error, and the
      // superclass pre-add still runs.
      updateContentProperties (pRequest, pResponse);
    } catch (RepositoryException re) {
      if (isLoggingError ()) {
        logError (re);
      }
      String msg = AssetManagerResources.format ("contentAssetRepositoryFormHandler.error.contentProperties",pRequest);
      addFormException (new DropletException (msg, re));
    }
  } // end if formError
  super.preAddItem (pRequest, pResponse);
}

/**
 * Since we can upload files now, we have to also take this into account
 */
public boolean isModified () {
  boolean valueDictionaryModified = super.isModified ();
  
  if (isLoggingDebug ()) {
    logDebug ("SingleFormHandler:isImageModified? " + 
      (getUploadedFile () != null));
    }
  
  // An upload alone counts as a modification even when no form value changed. A zero-byte upload
  // also counts here.
  if (!valueDictionaryModified && getUploadedFile () == null) {
      return false;
  } else {
    return true;
  }
}

/**
 * This goes through and sets the proper properties in the parent class
 * for the content properties that relate to the item's contents
 */
public void updateContentProperties (
  DynamoHttpServletRequest pRequest,
  DynamoHttpServletResponse pResponse) 
  throws ServletException, IOException, RepositoryException {

  // The file name must be settled, first from the form value and then from the upload, before
  // setPathFromFolder builds the path from it.
  String fileName = null;
  if (!StringUtils.isBlank (getContentNameProperty ())) {
    fileName = (String) getValueProperty (getContentNameProperty ());
    if (isLoggingDebug ()) {
      logDebug ("ContentAssetRepositoryFormHandler: fileName from " +
      "property is " + fileName);
    }
  }

  // go through steps and set properties of file
  fileName = getDataFromUploadedFile (fileName, pRequest);

  // it will set the path property for you. this turns out
  // to be more useful in the long run that way
  setPathFromFolder (getFolderIdProperty (), getContentPathProperty (),
    fileName, getContentItemDescriptor ());
  
  // The timestamp is refreshed on every add or update through this handler, whether or not a file
  // was uploaded.
  if (!StringUtils.isBlank (getLastModifiedProperty ())) {
    setValueProperty (getLastModifiedProperty (), new Timestamp (System.currentTimeMillis()));
  }
  
}

/**
 * Gets the file name and sets properties from the uploadedFile
 * if it came in.
 * @return the file name of the uploaded file. Usually one will
 * use the getPath after this
 */
public String getDataFromUploadedFile (String pFileName, 
  DynamoHttpServletRequest pRequest) 
  throws ServletException, IOException, RepositoryException {

  // first get the right file depending on which way it was retrieved
  UploadedFile result = getUploadedFile ();
  String fileName = pFileName;

  // The size check runs first. It returns null for empty or oversized uploads, and the later steps
  // then skip mime type, name and content.
  result = setFileSizeFromUploadedFile 
    (getContentLengthProperty (), getContentProperty (), result, pRequest);

  setMimeTypeFromUploadedFile
    (getMimeTypeProperty (), result);

  fileName = setFileNameFromUploadedFile
    (fileName, getContentNameProperty (), result);

  setContentFromUploadedFile
    (getContentProperty (), result, pRequest);

  return fileName;
}

/**
 * Uploaded file is needed to help set the size property. 
 * This is also where the maxFileSize gets checked.
 *
 * @param pContentLengthProperty the length property, as used by the repository
 * @param pContentProperty the name of the property that is supposed to have 
 * a data stream in it.
 * @param pFile the uploadedFile. Uses getFileSize
 * @param pRequest the request used to format error messages
 * @return the resulting UploadedFile. This might be null if you wouldn't 
 * like to upload it from the uploadedFile
 */
public 
  UploadedFile setFileSizeFromUploadedFile (
    String pContentLengthProperty, String pContentProperty,
    UploadedFile pFile, DynamoHttpServletRequest pRequest)
  throws ServletException, IOException, RepositoryException {
    UploadedFile resultFile = pFile;
    int fileSize = 0;
    if (resultFile != null) {
      fileSize = resultFile.getFileSize ();
      if (isLoggingDebug ()) {
        logDebug ("File size = " + fileSize + " max size (MB) = " + 
          getMaxFileSizeBytes ());
      }
      // A zero-byte upload is treated as no upload, and no error is raised.
      if (fileSize == 0) {
        resultFile = null;
      } else if (getMaxFileSizeBytes () != -1 && 
        (fileSize > (getMaxFileSizeBytes () * MEGABYTE))) {
        // -1 means we don't care
        
        if (isLoggingDebug ()) {
          logDebug ("File larger than max size.  Rejecting");
        }
        // An oversized file raises a form error and is dropped, so none of its data reaches the
        // item.
        String msg = AssetManagerResources.format ("contentAssetRepositoryFormHandler.error.fileTooBig",pRequest);
        addFormException (new DropletException (msg));
        resultFile = null;
      } 
    }
    if (resultFile != null) {
      if (!StringUtils.isBlank (pContentLengthProperty)) {
        // The length is stored as an Integer here, whereas the text length below is stored as a
        // Long.
        setValueProperty (pContentLengthProperty, new Integer (fileSize));
      }
    } else {
      // With no usable file, the length comes from text content already in the form values;
      // "hello" gives 5. Non-String values leave the length untouched.
      if (!StringUtils.isBlank (pContentLengthProperty) && !StringUtils.isBlank (pContentProperty)) {
        Object newValue = getValueProperty  (pContentProperty);
        if (newValue instanceof String) {
          Long newLength = (newValue == null) ? null : new Long (((String) newValue).length ());
          if (isLoggingDebug ()) {
            logDebug ("length of text " + newLength);
          }
          setValueProperty (pContentLengthProperty, newLength);
        }
      }
    }
    return resultFile;
  } // end setFileSizeFromUploadedFile (


/**
 * Sets the property for the mimetype from the file
 * if there's a property and the file is there
 * @param pMimeTypeProperty the name of the mime type property
 * @param pFile the uploadedFile
 */
public 
  void setMimeTypeFromUploadedFile (
    String pMimeTypeProperty, UploadedFile pFile)
  throws ServletException, IOException, RepositoryException {
    
  UploadedFile resultFile = pFile;

  // Nothing is set when there is no file or no property name.
  if ((resultFile != null) && (!StringUtils.isBlank (pMimeTypeProperty))) {
    String mimeType = FileUtilities.getMimeType (resultFile);
    setValueProperty (pMimeTypeProperty, mimeType);
    if (isLoggingDebug ()) {
      logDebug ("Mime type for file is " + mimeType);
    }
  }
}

/**
 * Gets a filename and sets the file name property from the uploadedFile
 * if it came in.
 * @param pFileName the filename to go with the uploaded file, or null if it
 * doesn't matter
 * @param pFileNameProperty the name of the property that holds the file name
 * @param pFile the uploadedFile
 * @return the file name of the uploaded file. Usually one will
 * use the getPath after this
 */
public 
  String setFileNameFromUploadedFile (String pFileName, String pFileNameProperty,
    UploadedFile pFile)
  throws ServletException, IOException, RepositoryException {
    
  UploadedFile resultFile = pFile;
  String filename = pFileName;

  if (!StringUtils.isBlank (pFileNameProperty)) {
    // A name entered in the form takes precedence. The upload's name is used only when that name
    // is null or whitespace.
    if (resultFile != null && (filename == null || filename.trim().length() == 0)) {
      String fullfilename = resultFile.getFilename();
      // set filename based on the name we had
      if (isLoggingDebug ()) {
        logDebug ("FileAssetFormHandler: fileName from uploaded file is "
          + fullfilename);
      }
      // The uploaded name may carry a client path. Everything up to the last backslash, then up to
      // the last slash, is cut: "C:\docs\a.txt" becomes "a.txt".
      int ix = fullfilename.lastIndexOf('\\');
      
      filename = fullfilename;
      
      if (ix != -1) {
        filename = fullfilename.substring(ix + 1);
      }
      ix = filename.lastIndexOf('/');
      
      if (ix != -1) {
        filename = filename.substring(ix + 1);
      }
    } // end if resultFile != null && 
    //   (filename == null || filename.length() == 0))
    
    if (!StringUtils.isBlank (filename)) {
      if (isLoggingDebug ()) {
        logDebug ("setting property: " + pFileNameProperty +
          " from uploaded file name: " + filename);
      }
      
      setValueProperty (pFileNameProperty, filename);
    } // end if !StringUtils.isBlank (filename)

  } // end if !StringUtils.isBlank (pFileNameProperty)
  
  // When the property name is blank, this is just pFileName unchanged.
  return filename;
    
}

/**
 * Sets the content path property from the parent folder's path
 * and the file name
 * @param pFolderIdProperty the property that refers to the parent folder
 * @param pContentPathProperty the property that holds the content path
 * @param pFileName the file name
 * @param pContentItemDescriptor the content item descriptor
 */
public 
  void setPathFromFolder (String pFolderIdProperty,
    String pContentPathProperty, String pFileName,
    ContentPropertyItemDescriptor pContentItemDescriptor)
  throws ServletException, IOException, RepositoryException {
    
  if (isLoggingDebug ()) {
    logDebug ("setPathFromFolder " + pFolderIdProperty + " prop: " +
      pContentPathProperty + " file: " + pFileName + " desc: " +
      pContentItemDescriptor);
  }
  
  // Now set the path of the file if we can
  String folderPath = null;
  if (!StringUtils.isBlank (pFolderIdProperty) && !StringUtils.isBlank (pContentPathProperty)) {
    // The folder reference's id is read through a dotted sub-property path.
    String parentFolderId = (String) getValueProperty (pFolderIdProperty + "." +
      "repositoryId");
    if (isLoggingDebug ()) {
      logDebug ("with parentFolderId " + parentFolderId);
    }
    // A literal "null" string is treated the same as having no parent folder.
    if (!StringUtils.isBlank (parentFolderId) && (!"null".equals (parentFolderId))) {
      // Now get the folder path so we know the containing folder
      String folderItemDescriptorName = null;
      if (pContentItemDescriptor != null
        && pContentItemDescriptor.getFolderIdProperty() != null) {
        if (isLoggingDebug ())
          logDebug ("getFolderIdProperty = " + pContentItemDescriptor.getFolderIdProperty());

        // The folder descriptor name comes from the type the folder reference points to. If it
        // stays null, getItem is called with a null descriptor name.
        folderItemDescriptorName = pContentItemDescriptor.
          getFolderIdProperty().getPropertyItemDescriptor()
          .getItemDescriptorName();
      }
      if (isLoggingDebug ()) {
        logDebug ("folderItemDescriptorName is " + folderItemDescriptorName);
        logDebug ("contentItemDescriptor is " + pContentItemDescriptor);
      }
      RepositoryItem parentFolder = 
        getRepository ().getItem (parentFolderId, folderItemDescriptorName);
      // An item that is not a FolderItem leaves folderPath null.
      if (parentFolder != null && parentFolder instanceof FolderItem) {
        folderPath = ((FolderItem) parentFolder).getItemPath ();
      }
    
      if (isLoggingDebug ())
        logDebug ("folderPath is " + folderPath);
    } // end if !StringUtils.isBlank (parentFolderId)
    
    if (isLoggingDebug ()) {
      logDebug ("filename " + pFileName + " folderpath " + folderPath + 
        " setting " + pContentPathProperty + " to " + 
        FileUtilities.constructPath (pFileName, folderPath));
    }
    
    // The path property is written even without a parent folder, with folderPath null. The result
    // then depends on FileUtilities.constructPath.
    setValueProperty (pContentPathProperty, FileUtilities.constructPath
      (pFileName, folderPath));

  } // end if folder id and content path properties are set
  
} // end setPathFromFolder
  


/**
 * Sets the content property from the uploadedFile
 * if it came in.
 * @param pContentProperty the name of the property that holds the content
 * @param pFile the uploadedFile
 * @param pRequest the request used to format error messages
 */
public 
  void setContentFromUploadedFile (
    String pContentProperty,
    UploadedFile pFile, DynamoHttpServletRequest pRequest)
  throws ServletException, IOException, RepositoryException {
    
  UploadedFile resultFile = pFile;
  
  if (resultFile != null &&
    !StringUtils.isBlank (pContentProperty)) {
    try {
      if (isLoggingDebug ()) {
        logDebug ("setting uploaded file to:" + getContentProperty ());
      }
      // The whole upload is read into memory as a byte array.
      setValueProperty (pContentProperty, resultFile.toByteArray ());
    } catch (IOException ioe) {
      // An I/O failure becomes a form error, and the content property is left unset.
      String msg = AssetManagerResources.format ("contentAssetRepositoryFormHandler.error.errorUpload",pRequest);
      addFormException (new DropletException (msg));
    }
  }
  
}

} // end class ContentAssetRepositoryFormHandler
