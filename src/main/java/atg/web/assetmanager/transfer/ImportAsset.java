package atg.web.assetmanager.transfer;

import atg.repository.servlet.RepositoryFormHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.UploadedFile;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Imports assets from an uploaded file. validateFileHeader sets the type and property inputs that
 * the later validation and import calls work from.
 */
public interface ImportAsset
{
  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/ImportAsset.java#2 $$Change: 651448 $";

  /**
   * SUCCESS is the only passing value; every other value names why the header was rejected. The
   * names listed for NOT_FOUND_PROPERTY_NAMES and NO_WRITE_PROPERTY_NAMES are read through
   * getNotFoundPropertyNames and getNoWritePropertyNames.
   */
  public enum FileHeaderStatus {SUCCESS,
                                MISSING_FILE,
                                BAD_FILE_EXTENSION,
                                NO_ID_COLUMN,
                                DUPLICATE_ID_COLUMNS,
                                TOO_MANY_VERTICAL_PROPERTIES,
                                NOT_FOUND_PROPERTY_NAMES,
                                NO_WRITE_PROPERTY_NAMES,
                                MISSING_FULL_TYPE,
                                BAD_FULL_TYPE,
                                BAD_REPOSITORY_PATH,
                                REPOSITORY_NOT_IMPORTABLE,
                                BAD_TYPE,
                                NO_WRITE_TYPE,
                                BAD_DATE_FORMAT,
                                BAD_TIMESTAMP_FORMAT,
                                MISSING_DATE_FORMAT,
                                MISSING_TIMESTAMP_FORMAT,
                                GENERAL_FAILURE};

  /**
   * validates the file header info and the import types and properties.
   * It will set the type and property inputs as required for future iterative
   * processing of the input file
   */
  public FileHeaderStatus validateFileHeader(DynamoHttpServletRequest pRequest,
                                            DynamoHttpServletResponse pResponse)
    throws IOException, ServletException;

  /**
   * Validates up to pNumEntries entries of the asset data,
   * starting at its next entry.
   */
  public void validateAssets(DynamoHttpServletRequest pRequest,
                             DynamoHttpServletResponse pResponse, int pNumEntries)
    throws IOException, ServletException;

  /**
   * import all of the assets into the system
   */
  public void importAssets(DynamoHttpServletRequest pRequest,
                           DynamoHttpServletResponse pResponse)
    throws IOException, ServletException;

  /**
   *
   * initializes the ImportAsset for use on a specific UploadedFile
   */
  public void initialize(UploadedFile pUploadedFile);


  /**
   *
   * Sets the repository form handler that contains the input data
   */
  public void setSingleFormHandler(RepositoryFormHandler pSingleFormHandler);

  /**
   * this method returns the propety names that are not found in the
   * input file validated by validateFileHeader
   */
  public String[] getNotFoundPropertyNames();

  /**
   * this method returns the propety names that are not writeable
   * but are found in the input file validated by validateFileHeader
   */
  public String[] getNoWritePropertyNames();

  /**
   * this method returns the full type name of the input file validated by validateFileHeader
   */
  public String getFullTypeName();

  /**
   * this method allows the UI to callback into the Repository form handler hierarchy
   * to inform the end of the file.
   */
  public void endFileImportOperation();

    /**
     * This method returns the date format that was validated before import.
     */
    String getDateFormatString();

    /**
     * This method returns the datetime format that was validated before import.
     */
    String getTimestampFormatString();
}
