/*
 * Runs a multi-step asset import from a web form. An uploaded file goes to a configured
 * ImportAsset, which checks the file header and validates a sample of the assets. Later requests
 * can then validate every asset, import them, or end the operation. The four handlers that touch
 * ImportAsset share one instance, and only handleUploadFile calls initialize, so the others act on
 * whatever file an earlier upload gave it. Each non-success header status becomes a localized
 * DropletException on the form. checkFormRedirect then sends the browser to the success or error
 * URL of that step.
 */
package atg.web.assetmanager.transfer;

import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.repository.servlet.RepositoryFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.UploadedFile;
import atg.web.assetmanager.AssetManagerConfiguration;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * <p>Form Handler for Import process</p>
 */

public class ImportFormHandler
  extends GenericFormHandler
{
  //-----------------------------------
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/ImportFormHandler.java#2 $$Change: 651448 $";

  //-------------------------------------
  //  Property: UploadFile
  //-------------------------------------
  private UploadedFile mUploadedFile = null;
  /** 
   * Set the UploadedFile property.
   * @param pValue - value to set property to.
   **/
  public void setUploadedFile(UploadedFile pValue) {
    mUploadedFile = pValue;
  }

  /** 
   * Return the UploadedFile property.
   * @return the value of the property.
   **/
  public UploadedFile getUploadedFile() {
    return mUploadedFile;
  }


  //-------------------------------------
  //  Property: SessionInfo (read-only)
  //-------------------------------------

  /** 
  * Return the SessionInfo property. 
  * @return the value of the property.
  **/
  public SessionInfo getSessionInfo() {
    // the SessionInfo is shared through the global asset manager configuration
    return AssetManagerConfiguration.getConfiguration().getSessionInfo();
  }
  
  //----------------------------------
  //  ImportAsset object for importing assets
  //----------------------------------
  /**
   *  import asset that does validation and actual import
   */
  ImportAsset mImportAsset = null;
  /**
   * Must be set before any handler except handleTest runs, because those handlers call it with no
   * null check. It holds the import state that later handlers reuse after handleUploadFile has
   * initialized it.
   */
  public void setImportAsset(ImportAsset pImportAsset) { mImportAsset = pImportAsset; }
  public ImportAsset getImportAsset() { return mImportAsset; }


  //----------------------------------
  //  import failure and success URLs before
  // the actual import begins ... basically all
  // of file selection, header validation
  //----------------------------------
  String mImportValidateSuccessUrl;
  String mImportValidateErrorUrl;

  /**
   * Redirect targets for the validation steps, read by handleTest, handleUploadFile and
   * handleValidateAll.
   */
  public String getImportValidateSuccessUrl() { return mImportValidateSuccessUrl; }
  public void setImportValidateSuccessUrl(String pImportValidateSuccessUrl) {
    mImportValidateSuccessUrl = pImportValidateSuccessUrl; 
  }

  public String getImportValidateErrorUrl() { return mImportValidateErrorUrl; }
  public void setImportValidateErrorUrl(String pImportValidateErrorUrl) { 
    mImportValidateErrorUrl = pImportValidateErrorUrl; 
  }


  //----------------------------------
  //  import failure and success URLs for actual processing of assets
  //----------------------------------
  String mImportAssetsSuccessUrl;
  String mImportAssetsErrorUrl;

  /**
   * Redirect targets read only by handleImportAssets, so import results and validation results can
   * go to different pages.
   */
  public String getImportAssetsSuccessUrl() { return mImportAssetsSuccessUrl; }
  public void setImportAssetsSuccessUrl(String pImportAssetsSuccessUrl) { 
    mImportAssetsSuccessUrl = pImportAssetsSuccessUrl; 
  }

  public String getImportAssetsErrorUrl() { return mImportAssetsErrorUrl; }
  public void setImportAssetsErrorUrl(String pImportAssetsErrorUrl) { 
    mImportAssetsErrorUrl = pImportAssetsErrorUrl; 
  }

  
  //----------------------------
  //  singleFormHandler 
  //----------------------------
  RepositoryFormHandler mSingleFormHandler;
  /**
   * handleUploadFile hands this to the ImportAsset just after initialize and before the file
   * header is validated.
   */
  public void setSingleFormHandler(RepositoryFormHandler pSingleFormHandler) { 
    mSingleFormHandler = pSingleFormHandler; 
  }
  public RepositoryFormHandler getSingleFormHandler() {  return mSingleFormHandler; }

  //----------------------------------
  //  number of items we want sampled during initial validation
  //----------------------------------
  int mInitialImportCount = 200;
  /**
   * Count handed to validateAssets only after a successful header check. It defaults to 200 and is
   * not range-checked here.
   */
  public void setInitialImportCount(int pInitialImportCount) { mInitialImportCount = pInitialImportCount; }
  public int getInitialImportCount() { return mInitialImportCount; }


  //----------------------------
  //----------------------------
  //----------------------------
  //  Handlers
  //----------------------------
  //----------------------------
  //----------------------------

  //----------------------------
  //  testing
  //----------------------------
  public boolean handleTest(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
    throws ServletException, IOException {

    // Does no import work. It prints both validation URLs to standard output and then redirects
    // exactly as handleUploadFile does, which makes it useful for checking that the URLs are
    // configured.
    System.out.println("HANDLE TEST");
    String successUrl = getImportValidateSuccessUrl();
    String errorUrl = getImportValidateErrorUrl();
    System.out.println("successUrl " + successUrl);
    System.out.println("errorUrl " + errorUrl);

    return checkFormRedirect(successUrl, errorUrl, pRequest, pResponse);
  }
    
  //----------------------------
  //  upload the file 
  //
  //  validates the file header and, if it is valid, an initial
  //  sample of the assets.
  //----------------------------
  public boolean handleUploadFile(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse) 
    throws ServletException, IOException {

    // A null ImportAsset property makes this line throw a NullPointerException before any
    // validation starts.
    ImportAsset importAsset = getImportAsset();
    importAsset.initialize(getUploadedFile());
    importAsset.setSingleFormHandler(getSingleFormHandler());
    ImportAsset.FileHeaderStatus status = null;
    // Any exception from header validation, checked or unchecked, is logged and turned into
    // GENERAL_FAILURE. The final else branch then reports it as a general validation error, so
    // both catch blocks have the same effect.
    try {
      status = importAsset.validateFileHeader(pRequest, pResponse);
    }
    catch (IOException ioe) {
      status = ImportAsset.FileHeaderStatus.GENERAL_FAILURE;
      if (isLoggingError()) {
        logError("error occured while validating file header " + ioe);
      }
    }
    catch (Exception e ) {
      status = ImportAsset.FileHeaderStatus.GENERAL_FAILURE;
      if (isLoggingError()) {
        logError("error occured while validating file header " + e);
      }
    }

    // Only a successful header leads to sample validation. If validateAssets returns normally,
    // this branch adds no form exception, and checkFormRedirect can pick the success URL.
    if (status == ImportAsset.FileHeaderStatus.SUCCESS) {
      try {
        // do the initial sample validation before proceeding to preview data
        importAsset.validateAssets(pRequest, pResponse, getInitialImportCount());
      }
      catch (IOException ioe) {
        // The IOException message fills the resource's argument, while the ServletException branch
        // below formats the same key without it. Exceptions of any other type from validateAssets
        // are not caught and leave the handler.
        addFormException(new DropletException(AssetManagerResources.format("error.import.errorValidate", ioe.getMessage(), pRequest)));
        if (isLoggingError()) {
          logError("error occured while validating file " + ioe);
        }
      }
      catch (ServletException se) {
        addFormException(new DropletException(AssetManagerResources.format("error.import.errorValidate", pRequest)));
        if (isLoggingError()) {
          logError("error occured while validating file " + se);
        }
      }
    }
    else if (status == ImportAsset.FileHeaderStatus.MISSING_FILE) {
      // Every failure status maps to its own resource key under error.import. The branches below
      // add the offending detail as an argument where ImportAsset exposes one.
      addFormException(new DropletException(AssetManagerResources.format("error.import.missingFile", pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.BAD_FILE_EXTENSION) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.badFileExtension", pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.NO_ID_COLUMN) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.noIdColumn", pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.DUPLICATE_ID_COLUMNS) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.duplicateIdColumns", pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.TOO_MANY_VERTICAL_PROPERTIES) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.tooManyVerticalProperties", pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.NOT_FOUND_PROPERTY_NAMES) {
      // The names are joined with commas and no trailing comma. For example, {"color","size"}
      // gives "color,size", and a null array gives an empty string, because the loop condition
      // stops before the first element.
      String[] notFoundProperties = importAsset.getNotFoundPropertyNames();
      StringBuffer buf = new StringBuffer();
      for (int i=0; notFoundProperties != null && i<notFoundProperties.length; i++) {
        buf.append(notFoundProperties[i]);
        if (i != notFoundProperties.length - 1) buf.append(",");
      }
      addFormException(new DropletException(AssetManagerResources.format("error.import.notFoundPropertyNames", buf.toString(), pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.NO_WRITE_PROPERTY_NAMES) {
      // Same comma joining as above, here for the properties that cannot be written.
      String[] noWriteProperties = importAsset.getNoWritePropertyNames();
      StringBuffer buf = new StringBuffer();
      for (int i=0; noWriteProperties != null && i<noWriteProperties.length; i++) {
        buf.append(noWriteProperties[i]);
        if (i != noWriteProperties.length - 1) buf.append(",");
      }
      addFormException(new DropletException(AssetManagerResources.format("error.import.noWritePropertyNames", buf.toString(), pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.MISSING_FULL_TYPE) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.missingFullType", pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.BAD_FULL_TYPE) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.badFullType", pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.BAD_REPOSITORY_PATH) {
      // Only the repository path part of the full type name goes into the message, split out by
      // Utils.getContainerPathFromFullType.
      addFormException(new DropletException(AssetManagerResources.format("error.import.badRepositoryPath", Utils.getContainerPathFromFullType(importAsset.getFullTypeName()), pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.REPOSITORY_NOT_IMPORTABLE) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.repositoryNotImportable", Utils.getContainerPathFromFullType(importAsset.getFullTypeName()), pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.BAD_TYPE) {
      // Only the item type part of the full type name is reported, via Utils.getTypeFromFullType.
      addFormException(new DropletException(AssetManagerResources.format("error.import.badType", Utils.getTypeFromFullType(importAsset.getFullTypeName()), pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.NO_WRITE_TYPE) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.noWriteType", Utils.getTypeFromFullType(importAsset.getFullTypeName()), pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.BAD_DATE_FORMAT) {
      // The configured date format string is echoed back so the user can see which pattern was
      // rejected.
      addFormException(new DropletException(AssetManagerResources.format("error.import.badDateFormat", importAsset.getDateFormatString(), pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.BAD_TIMESTAMP_FORMAT) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.badTimestampFormat", importAsset.getTimestampFormatString(), pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.MISSING_DATE_FORMAT) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.missingDateFormat", pRequest)));
    }
    else if (status == ImportAsset.FileHeaderStatus.MISSING_TIMESTAMP_FORMAT) {
      addFormException(new DropletException(AssetManagerResources.format("error.import.missingTimestampFormat", pRequest)));
    }
    else {
      // GENERAL_FAILURE or any other status
      addFormException(new DropletException(AssetManagerResources.format("error.import.generalValidateError", pRequest)));
    }

    // Every outcome ends here. checkFormRedirect chooses the error URL when any form exception was
    // added above, otherwise the success URL.
    String successUrl = getImportValidateSuccessUrl();
    String errorUrl = getImportValidateErrorUrl();
    return checkFormRedirect(successUrl, errorUrl, pRequest, pResponse);
  }



  //----------------------------
  //  validate all the assets
  //----------------------------
  public boolean handleValidateAll(DynamoHttpServletRequest pRequest, 
                                   DynamoHttpServletResponse pResponse) 
    throws ServletException, IOException {
    
    ImportAsset importAsset = getImportAsset();

    // Passes -1 in place of the sample count that handleUploadFile uses. initialize is not called
    // here, and an IOException or ServletException propagates to the caller instead of becoming a
    // form exception.
    importAsset.validateAssets(pRequest, pResponse, -1);
    
    String successUrl = getImportValidateSuccessUrl();
    String errorUrl = getImportValidateErrorUrl();
    return checkFormRedirect(successUrl, errorUrl, pRequest, pResponse);
  }
  
  
  //----------------------------
  //  import all the assets
  //----------------------------
  public boolean handleImportAssets(DynamoHttpServletRequest pRequest, 
                                    DynamoHttpServletResponse pResponse) 
    throws ServletException, IOException {
    
    // iterate through the file and import the assets
    ImportAsset importAsset = getImportAsset();
    // endFileImportOperation is reached only if importAssets returns normally.
    importAsset.importAssets(pRequest, pResponse);
    importAsset.endFileImportOperation();


    // Uses the assets URL pair rather than the validation pair.
    String successUrl = getImportAssetsSuccessUrl();
    String errorUrl = getImportAssetsErrorUrl();
    return checkFormRedirect(successUrl, errorUrl, pRequest, pResponse);
  }

  //----------------------------
  //  cancel
  //----------------------------
  public boolean handleCancel(DynamoHttpServletRequest pRequest, 
                              DynamoHttpServletResponse pResponse) {
    // Ends the shared import operation and returns true without redirecting, so the request goes
    // on to render the page that submitted the form.
    ImportAsset importAsset = getImportAsset();
    importAsset.endFileImportOperation();
    return true ;
  }

}
