package atg.web.assetmanager.transfer;

import atg.adapter.secure.GenericSecuredRepository;
import atg.adapter.secure.WrappedRepositoryPropertyDescriptor;
import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.SecuredRepositoryItem;
import atg.repository.SecuredRepositoryItemDescriptor;
import atg.repository.servlet.RepositoryFormData;
import atg.repository.servlet.RepositoryFormHandler;
import atg.repository.servlet.RepositoryFormHashtable;
import atg.repository.servlet.RepositoryFormList;
import atg.repository.servlet.RepositoryFormMap;
import atg.security.StandardAccessRights;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.transfer.AssetFileImportOperation;
import atg.service.transfer.FileImportOperation;
import atg.service.transfer.FileRow;
import atg.service.transfer.csv.AssetCSVFileImportOperation;
import atg.service.transfer.csv.CSVFileHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.UploadedFile;
import atg.vfs.VirtualFile;
import atg.web.assetmanager.AssetManagerConfiguration;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.SessionInfo;
import atg.web.assetmanager.Utils;
import atg.web.assetmanager.editor.SingleAssetRepositoryFormHandler;
import atg.web.assetmanager.transfer.validators.CollectionFieldValidator;
import atg.web.assetmanager.transfer.validators.FieldValidator;
import atg.web.assetmanager.transfer.validators.ValidateDate;
import atg.web.assetmanager.transfer.validators.ValidateRepItemList;
import atg.web.assetmanager.transfer.validators.ValidateTimestamp;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;

/**
 * Imports repository assets from an uploaded XLS or CSV file: validates the
 * file header, validates the asset rows and finally imports them.
 */

public class ImportAssetImpl extends RepositoryTransferService implements ImportAsset {
    //--------------------------------------------------
    /** Class version string */

    public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/ImportAssetImpl.java#2 $$Change: 651448 $";

    /**
     * Extension of Microsoft Excel files expected by this implementation of the
     * ImportAsset interface
     */
    static String XLS_EXTENSION = new String(".xls");
    /**
     * Extension of Comma Separated Variable (CSV) files expected by this
     * implementation of the ImportAsset interface
     */
    static String CSV_EXTENSION = new String(".csv");
    /** Value of a column header or cell which indicates that it should be ignored */
    static String IGNORE = new String("IGNORE");
    /** Value of the ID column indicating that the row is for a new item */
    static String NEW_ITEM = new String("NEW");
    /** The DynamicPropertyConverter we are using */
    static final DynamicPropertyConverter CONVERTER = DynamicPropertyConverterImpl.CONVERTER;
    /** Value of the FORMAT= free form entry which indicates that the file is formatted vertically */
    private static final String VERTICAL = "itemized";
    //-------------------------------------
    // Property: file
    //-------------------------------------

    /** The uploaded file */
    private UploadedFile mUploadedFile = null;

    /**
     * The uploaded file to be imported. The temporary file of a previously
     * set uploaded file is deleted.
     */

    public void setUploadedFile(UploadedFile pUploadedFile) {
        // The old temporary file is deleted before the reference is replaced, so a replaced upload
        // leaves no file behind. Passing the file already held deletes its temporary file as well.
        if(mUploadedFile != null) {
            mUploadedFile.deleteTemporaryFile();
        }
        if (isLoggingDebug())
            logDebug("setting uploaded file");
        this.mUploadedFile = pUploadedFile;
    }

    /**
     * Provides the uploaded file
     *
     * @see #setUploadedFile
     */
    public UploadedFile getUploadedFile() {
        return mUploadedFile;
    }

    //
    // SessionInfo Property
    //

    /**
     * Provides the AssetManagerConfiguration SessionInfo bean
     */
    public SessionInfo getSessionInfo() {
        return AssetManagerConfiguration.getConfiguration().getSessionInfo();
    }


    //-------------------------------------
    // Property: FileSize
    //-------------------------------------

    private int mFileSize = 0;

    /**
     * Provides the size of the uploaded file, in bytes
     *
     */

    public int getFileSize() {
        return this.mFileSize;
    }

    //-------------------------------------
    // Property: FileName
    //-------------------------------------

    private String mFileName = null;

    /**
     * Provides the name of the uploaded file
     *
     */

    public String getFileName() {
        return this.mFileName;
    }

    //-------------------------------------
    // Property: ValidateModifiedCount
    //-------------------------------------

    private int mValidateModifiedCount = 0;

    /**
     * Provides the number of items which are considered "modified" in this file.
     * Items with a validation warning or error are counted as modified.
     *
     * This field is set by validateAssets.
     *
     */

    public int getValidateModifiedCount() {
        return this.mValidateModifiedCount;
    }

    //-------------------------------------
    // Property: ValidateNewCount
    //-------------------------------------

    private int mValidateNewCount = 0;

    /**
     * Provides the number of items which are considered to be new in this file.
     * This field is set by validateAssets.
     *
     */

    public int getValidateNewCount() {
        return this.mValidateNewCount;
    }

    //-------------------------------------
    // Property: ValidateUnchangedCount
    //-------------------------------------

    private int mValidateUnchangedCount = 0;

    /**
     * Provides the number of items which are considered to be unmodified in this file.
     * This field is set by validateAssets.
     *
     */

    public int getValidateUnchangedCount() {
        return this.mValidateUnchangedCount;
    }

    //-------------------------------------
    // Property: ValidateErrorCount
    //-------------------------------------

    private int mValidateErrorCount = 0;

    /**
     * Provides the number of items in this file that
     * contain a validation error.
     * This field is set by validateAssets.
     *
     */

    public int getValidateErrorCount() {
        return this.mValidateErrorCount;
    }

    //-------------------------------------
    // Property: ValidateWarningCount
    //-------------------------------------

    private int mValidateWarningCount = 0;

    /**
     * Provides the number of items in this file that
     * contain a validation warning.
     * This field is set by validateAssets.
     *
     */

    public int getValidateWarningCount() {
        return this.mValidateWarningCount;
    }

    //-------------------------------------
    // Property: TotalAssetCount
    //-------------------------------------

    private int mTotalAssetCount = 0;

    /**
     * Provides the number of items in this file
     * This field is set by validateAssets.
     *
     */

    public int getTotalAssetCount() {
        return this.mTotalAssetCount;
    }

    //-------------------------------------
    // Property: FinishedValidation
    //-------------------------------------

    private boolean mFinishedValidation = false;

    /**
     * Provides a way of determining if the validation of the file
     * is complete.
     *
     */

    public boolean getFinishedValidation() {
        return this.mFinishedValidation;
    }


    //-------------------------------------
    // Property: AssetValidateInfos
    //-------------------------------------

    private List mAssetValidateInfos;

    /**
     * Provides access to the list of AssetValidateInfos
     * maintained by this bean.  The list is cleared when
     * the object is reinitialized.
     * <p>
     * Use of this list is not thread-safe.
     *
     */

    public List getAssetValidateInfos() {
        if (mAssetValidateInfos == null)
            mAssetValidateInfos = new ArrayList();
        return this.mAssetValidateInfos;
    }

    public void setAssetValidateInfos(List pAssetValidateInfos) {
        this.mAssetValidateInfos = pAssetValidateInfos;
    }

    //-------------------------------------
    // Property: FileImportOperation
    //-------------------------------------

    private FileImportOperation mFileImportOperation;

    /**
     * The file import operation which is used to iterate through the rows of the
     * file being imported. It is started by validateFileHeader and ended by
     * endFileImportOperation.
     */

    public FileImportOperation getFileImportOperation() {
        return this.mFileImportOperation;
    }

    public void setFileImportOperation(FileImportOperation pFileImportOperation) {
        this.mFileImportOperation = pFileImportOperation;
    }

    //-------------------------------------
    // Property: ImportOpForXLS
    //-------------------------------------

    private AssetFileImportOperation mImportOpForXLS;

    public AssetFileImportOperation getImportOpForXLS() {
        return this.mImportOpForXLS;
    }

    public void setImportOpForXLS(AssetFileImportOperation pImportOpForXLS) {
        this.mImportOpForXLS = pImportOpForXLS;
    }

    //-------------------------------------
    // Property: SingleFormHandler
    //-------------------------------------

    RepositoryFormHandler mSingleFormHandler;

    public void setSingleFormHandler(RepositoryFormHandler pSingleFormHandler) {
        this.mSingleFormHandler = pSingleFormHandler;
    }

    public RepositoryFormHandler getSingleFormHandler() {
        return this.mSingleFormHandler;
    }

    //-------------------------------------
    // Property: DefaultSingleFormHandler
    //-------------------------------------

    RepositoryFormHandler mDefaultSingleFormHandler;

    public void setDefaultSingleFormHandler(RepositoryFormHandler pDefaultSingleFormHandler) {
        this.mDefaultSingleFormHandler = pDefaultSingleFormHandler;
    }

    public RepositoryFormHandler getDefaultSingleFormHandler() {
        return this.mDefaultSingleFormHandler;
    }

    //-------------------------------------
    // Property: ImportNoopList
    //-------------------------------------

    ArrayList mImportNoopList;

    public void setImportNoopList(ArrayList pImportNoopList) {
        this.mImportNoopList = pImportNoopList;
    }

    public ArrayList getImportNoopList() {
        if (mImportNoopList == null)
            mImportNoopList = new ArrayList();
        return this.mImportNoopList;
    }

    public int getImportNoopCount() {
        return this.getImportNoopList().size();
    }

    //-------------------------------------
    // Property: ImportSuccessList
    //-------------------------------------

    ArrayList mImportSuccessList;

    public void setImportSuccessList(ArrayList pImportSuccessList) {
        this.mImportSuccessList = pImportSuccessList;
    }

    public ArrayList getImportSuccessList() {
        if (mImportSuccessList == null)
            mImportSuccessList = new ArrayList();
        return this.mImportSuccessList;
    }

    public int getImportSuccessCount() {
        return this.getImportSuccessList().size();
    }

    //-------------------------------------
    // Property: ImportNewList
    //-------------------------------------

    ArrayList mImportNewList;

    public void setImportNewList(ArrayList pImportNewList) {
        this.mImportNewList = pImportNewList;
    }

    public ArrayList getImportNewList() {
        if (mImportNewList == null)
            mImportNewList = new ArrayList();
        return this.mImportNewList;
    }

    public int getImportNewCount() {
        return this.getImportNewList().size();
    }

    //-------------------------------------
    // Property: ImportErrorList
    //-------------------------------------

    ArrayList mImportErrorList;

    public void setImportErrorList(ArrayList pImportErrorList) {
        this.mImportErrorList = pImportErrorList;
    }

    public ArrayList getImportErrorList() {
        if (mImportErrorList == null)
            mImportErrorList = new ArrayList();
        return this.mImportErrorList;
    }

    public int getImportErrorCount() {
        return this.getImportErrorList().size();
    }

    //-------------------------------------
    // Property: ImportNewErrorList
    //-------------------------------------

    ArrayList mImportNewErrorList;

    public void setImportNewErrorList(ArrayList pImportNewErrorList) {
        this.mImportNewErrorList = pImportNewErrorList;
    }

    public ArrayList getImportNewErrorList() {
        if (mImportNewErrorList == null)
            mImportNewErrorList = new ArrayList();
        return this.mImportNewErrorList;
    }

    public int getImportNewErrorCount() {
        return this.getImportNewErrorList().size();
    }


    // AssetErrors: HashMap keyed by asset URI (or new asset key) containing a vector of error messages

    HashMap mAssetErrors = new HashMap();

    public void setAssetErrors(HashMap pAssetErrors) {
        this.mAssetErrors = pAssetErrors;
    }

    public HashMap getAssetErrors() {
        if (mAssetErrors == null)
            mAssetErrors = new HashMap();
        return this.mAssetErrors;
    }

    // NewAssetErrorsDisplayIds: HashMap containing
    // key: unique key of a failed new asset ( may be concatenation of the id and the error counter )
    // value: the id to display for that asset
    HashMap mNewAssetErrorDisplayIds = new HashMap();

    public void setNewAssetErrorDisplayIds(HashMap pNewAssetErrorDisplayIds) {
        this.mNewAssetErrorDisplayIds = pNewAssetErrorDisplayIds;
    }

    public HashMap getNewAssetErrorDisplayIds() {
        if (mNewAssetErrorDisplayIds == null)
            mNewAssetErrorDisplayIds = new HashMap();
        return this.mNewAssetErrorDisplayIds;
    }

    //-------------------------------------
    // Property: WarningCompare
    //-------------------------------------

    public FieldValidator.ValidateStatus getWarningCompare() {
        // Statuses are compared by identity with these values throughout the class.
        return FieldValidator.ValidateStatus.WARNING;
    }

    //-------------------------------------
    // Property: FailureCompare
    //-------------------------------------

    public FieldValidator.ValidateStatus getFailureCompare() {
        return FieldValidator.ValidateStatus.FAILURE;
    }

    //-------------------------------------
    // Property: SuccessCompare
    //-------------------------------------

    public FieldValidator.ValidateStatus getSuccessCompare() {
        return FieldValidator.ValidateStatus.SUCCESS;
    }

    //-------------------------------------
    // Property: NextFileRow
    //-------------------------------------

    // the file row of the file import operation.
    // we have to "unget" a file row if we read in a new row but we already have some  existing data in an assetValidateInfo

    FileRow mNextFileRow = null;

    public void setNextFileRow(FileRow pFileRow) {
        this.mNextFileRow = pFileRow;
    }

    // if non-null contains a new file row which is unused
    public FileRow getNextFileRow() {
        return this.mNextFileRow;
    }


    //-------------------------------------
    // Property: Vertical
    //-------------------------------------

    boolean mVertical = false;

    /**
     * A vertical file has one row per collection element:
     * ID|PROP_VALUE
     * ID|PROP_VALUE
     * ...
     * Consecutive rows with the same id are combined into one collection value.
     */

    public void setVertical(boolean pVertical) {
        this.mVertical = pVertical;
    }

    public boolean getVertical() {
        return this.mVertical;
    }


    //-------------------------------------
    // Property: DateFormatString
    //-------------------------------------

    String mDateFormatString = null;

    public void setDateFormatString(String pDateFormatString) {
        this.mDateFormatString = pDateFormatString;
    }

    public String getDateFormatString() {
        return this.mDateFormatString;
    }


    //-------------------------------------
    // Property: TimestampFormatString
    //-------------------------------------

    String mTimestampFormatString = null;

    public void setTimestampFormatString(String pTimestampFormatString) {
        this.mTimestampFormatString = pTimestampFormatString;
    }

    public String getTimestampFormatString() {
        return this.mTimestampFormatString;
    }

    //-------------------------------------
    // Property: NotFoundPropertyNames
    //-------------------------------------

    String[] mNotFoundPropertyNames = null;

    public void setNotFoundPropertyNames(String[] pNotFoundPropertyNames) {
        this.mNotFoundPropertyNames = pNotFoundPropertyNames;
    }

    public String[] getNotFoundPropertyNames() {
        return this.mNotFoundPropertyNames;
    }

    //-------------------------------------
    // Property: NoWritePropertyNames
    //-------------------------------------

    String[] mNoWritePropertyNames = null;

    public void setNoWritePropertyNames(String[] pNoWritePropertyNames) {
        this.mNoWritePropertyNames = pNoWritePropertyNames;
    }

    public String[] getNoWritePropertyNames() {
        return this.mNoWritePropertyNames;
    }


    //-------------------------------------
    // Property: MaxDisplayCollectionSize
    //-------------------------------------

    int mMaxDisplayCollectionSize = -1;

    /**
     * Used to detect when the number of entries in a validated collection
     * exceeds a threashold, and to limit the number of elements returned
     * for display.
     * Set to -1 to indicate that there is no enforced limit.
     */

    public void setMaxDisplayCollectionSize(int pMaxDisplayCollectionSize) {
        this.mMaxDisplayCollectionSize = pMaxDisplayCollectionSize;
    }

    public int getMaxDisplayCollectionSize() {
        return this.mMaxDisplayCollectionSize;
    }

    //-------------------------------------
    // Property: MaxDisplayStringSize
    //-------------------------------------

    int mMaxDisplayStringSize = -1;

    /**
     * Used to detect when the length of a validated String
     * exceeds a threashold, and to limit the the number of characters returned
     * for display.
     * Set to -1 to indicate that there is no enforced limit.
     */

    public void setMaxDisplayStringSize(int pMaxDisplayStringSize) {
        this.mMaxDisplayStringSize = pMaxDisplayStringSize;
    }

    public int getMaxDisplayStringSize() {
        return this.mMaxDisplayStringSize;
    }


    //-------------------------------------
    // Property: TransactionBatchSize
    //-------------------------------------

    int mTransactionBatchSize = -1;

    /**
     * Used to specify if the import should occur in multiple transactions
     * and if so, how many assets per transaction.
     *
     * Default -1 means that the import demarcates no transactions itself.
     */

    public void setTransactionBatchSize(int pTransactionBatchSize) {
        // Any value other than -1 turns on batches, and a value N puts N + 1 assets in each
        // transaction.
        this.mTransactionBatchSize = pTransactionBatchSize;
    }

    public int getTransactionBatchSize() {
        return this.mTransactionBatchSize;
    }

     private TransactionDemarcation mTransactionDemarcation = null;

    protected TransactionDemarcation getTransactionDemarcation() {
        // One demarcation object is reused for every batch of an import.
        if (mTransactionDemarcation == null)
            mTransactionDemarcation = new TransactionDemarcation();
        return mTransactionDemarcation;
    }

    //-------------------------------------
    // Property: PrependCollectionFlags
    //-------------------------------------

    Map mPrependCollectionFlags = null;

    /**
     * Flags indicating that a collection column header string started
     * with the AppendPrependIdentifier string, such as "&object_color"
     */

    public void setPrependCollectionFlags(Map pPrependCollectionFlags) {
        this.mPrependCollectionFlags = pPrependCollectionFlags;
    }

    public Map getPrependCollectionFlags() {
        if (mPrependCollectionFlags == null)
            mPrependCollectionFlags = new HashMap();
        return this.mPrependCollectionFlags;
    }

    //-------------------------------------
    // Property: AppendCollectionFlags
    //-------------------------------------

    Map mAppendCollectionFlags = null;

    /**
     * Flags indicating that a collection column header string ended
     * with the AppendPrependIdentifier string, such as "object_color&".
     */

    public void setAppendCollectionFlags(Map pAppendCollectionFlags) {
        this.mAppendCollectionFlags = pAppendCollectionFlags;
    }

    public Map getAppendCollectionFlags() {
        if (mAppendCollectionFlags == null)
            mAppendCollectionFlags = new HashMap();
        return this.mAppendCollectionFlags;
    }

    //-------------------------------------
    // Property: PropertyDisplayNames
    //-------------------------------------

    String[] mPropertyDisplayNames = null;

    /**
     * the display names of the columns
     */

    public void setPropertyDisplayNames(String[] pPropertyDisplayNames) {
        this.mPropertyDisplayNames = pPropertyDisplayNames;
    }

    public String[] getPropertyDisplayNames() {
        return this.mPropertyDisplayNames;
    }

    //-------------------------------------
    // Property: AppendPrependIdentifier
    //-------------------------------------
    String mAppendPrependIdentifier = "&";

    /**
     * A string that marks a collection column header as to be treated
     * in a special way on import.  At the start of the header
     * (such as &object_color) the values are "prepended" to the collection;
     * at the end (such as object_color&) they are "appended".
     */

    public void setAppendPrependIdentifier(String pAppendPrependIdentifier) {
        this.mAppendPrependIdentifier = pAppendPrependIdentifier;
    }

    public String getAppendPrependIdentifier() {
        return this.mAppendPrependIdentifier;
    }


    //-------------------------------------
    // Property: ImportRepositoryPaths
    //-------------------------------------

    List mImportRepositoryPaths;

    /**
     * Set an explicit list of the repository paths that you
     * want to allow in the system.  List entries must have the path name exactly, like
     * /atg/userprofiling/ProfileAdapterRepository
     * If null, all repositories are allowed.
     */

    public void setImportRepositoryPaths(List pImportRepositoryPaths) {
        this.mImportRepositoryPaths = pImportRepositoryPaths;
    }

    public List getImportRepositoryPaths() {
        return this.mImportRepositoryPaths;
    }


    /**
     * Clear all the properties associated with this bean. Usually this
     * is called at some earlier point in the import process to "wipe
     * out" state between phases of the import.
     *
     */
    public void initialize(UploadedFile pFile) {
        setUploadedFile(pFile);
        // Setting the collections to null makes their lazy getters create fresh empty ones on next
        // use. FileImportOperation and the property names are not cleared here; validateFileHeader
        // replaces them.
        setAssetValidateInfos(null);
        setSingleFormHandler(null);
        setImportNoopList(null);
        setImportSuccessList(null);
        setImportNewList(null);
        setImportErrorList(null);
        setImportNewErrorList(null);
        setAssetErrors(null);
        setNewAssetErrorDisplayIds(null);
        setNextFileRow(null);
        setVertical(false);
        setDateFormatString(null);
        setTimestampFormatString(null);
        setNotFoundPropertyNames(null);
        setNoWritePropertyNames(null);
        setPrependCollectionFlags(null);
        setAppendCollectionFlags(null);
        mValidateNewCount = 0;
        mValidateModifiedCount = 0;
        mValidateUnchangedCount = 0;
        mValidateWarningCount = 0;
        mValidateErrorCount = 0;
        mTotalAssetCount = 0;
        mFileSize = 0;
        mFileName = null;
        mFinishedValidation = false;
    }



    /**
     * Validates the header portion of the uploaded file and starts the
     * file import operation.
     * <p>
     * An optional free form row supplies the full type name (column 0) and
     * the TIMEFORMAT=, DATEFORMAT= and FORMAT= settings.
     * <p>
     * The header row supplies the column names; the first must be ID and the
     * others must be writable properties of the item type. A leading or
     * trailing AppendPrependIdentifier marks a collection column to be
     * prepended or appended.
     *
     */
    public ImportAsset.FileHeaderStatus validateFileHeader(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
        throws IOException, ServletException {

        // Requires an uploaded file to have been set first, for example by initialize.
        UploadedFile uploadedFile = getUploadedFile();
        mFileSize = uploadedFile.getFileSize();
        mFileName = uploadedFile.getFilename();

        if ( (mFileName == null) || (mFileName.trim().length() == 0) ) {
            return ImportAsset.FileHeaderStatus.MISSING_FILE;
        }

        // Make sure we got a valid extension
        int dotPos = mFileName.lastIndexOf(".");
        // The last dot decides the extension: "prices.2.xls" gives ".xls". The comparison below
        // ignores case, so ".XLS" is accepted too.
        if (dotPos == -1) {
            return ImportAsset.FileHeaderStatus.BAD_FILE_EXTENSION;
        }

        // We allow both XLS and CSV; any other extension is rejected.
        //
        String extension = mFileName.substring(dotPos);
        FileImportOperation fileOperation = null;
        AssetFileImportOperation importOpForXLS = null;

        try {
            if ( XLS_EXTENSION.equalsIgnoreCase(extension) ) {
                // The XLS operation is the configured component and is reused for each upload,
                // while a CSV file gets a new operation.
                importOpForXLS = getImportOpForXLS();
                importOpForXLS.setInputStream( uploadedFile.getInputStream());
                fileOperation = importOpForXLS;
            }
            else if ( CSV_EXTENSION.equalsIgnoreCase(extension) ) {
                 fileOperation = new AssetCSVFileImportOperation(uploadedFile.getInputStream());
                 // The CSV operation is also an AssetFileImportOperation, which supplies the
                 // free-form row and takes the format strings set below.
                 importOpForXLS = (AssetFileImportOperation) fileOperation;
            }
            else {
                return ImportAsset.FileHeaderStatus.BAD_FILE_EXTENSION;
            }

            fileOperation.startOperation();
            setFileImportOperation(fileOperation);


            // If there's a "free-form" row, then process it.
            FileRow freeFormRow =
                importOpForXLS.getFreeFormRow();
            String fullTypeName = null;
            String timestampFormatString = null;
            String dateFormatString = null;
            String vertical = null;
            // Without a free-form row the type name is not validated here, and the vertical flag
            // and format strings are left as they are.
            if (freeFormRow != null) {
                //
                // FULL TYPE NAME
                //
                fullTypeName = freeFormRow.getRowValues().get(String.valueOf(0)); // hard code the 0 column
                //
                // TIMESTAMP FORTMAT STRING
                //
                timestampFormatString = findFreeFormValue("TIMEFORMAT=", freeFormRow.getRowValues());
                //
                // DATE FORMAT STRING
                //
                dateFormatString = findFreeFormValue("DATEFORMAT=", freeFormRow.getRowValues());
                //
                // VERTICAL?
                //
                vertical = findFreeFormValue("FORMAT=", freeFormRow.getRowValues());
                // Column 0 is looked up under the key "0". If that cell is empty, the full type
                // name already set is kept and validateFullTypeName checks it.
                if (fullTypeName != null) {
                    setFullTypeName(fullTypeName.trim());
                }

                // Validate the full type name
                ImportAsset.FileHeaderStatus typeStatus = validateFullTypeName(getFullTypeName());
                if (typeStatus != ImportAsset.FileHeaderStatus.SUCCESS) {
                    return typeStatus;
                }


                if (vertical != null) {
                    // Only FORMAT=itemized, in any case and trimmed, makes the file vertical; any
                    // other FORMAT= value gives a horizontal file.
                    setVertical(VERTICAL.equalsIgnoreCase(vertical.trim()));
                } else {
                    setVertical(false);
                }
                if (dateFormatString != null) {
                    dateFormatString = dateFormatString.trim();
                    setDateFormatString(dateFormatString);
                    // Both formats are checked only for being valid SimpleDateFormat patterns, not
                    // against any cell.
                    if (!validateDateFormatString(dateFormatString)) {
                        return ImportAsset.FileHeaderStatus.BAD_DATE_FORMAT;
                    }
                }
                if (timestampFormatString != null) {
                    timestampFormatString = timestampFormatString.trim();
                    setTimestampFormatString(timestampFormatString);
                    if (!validateDateFormatString(timestampFormatString)) {
                        return ImportAsset.FileHeaderStatus.BAD_TIMESTAMP_FORMAT;
                    }
                }
            }


            //
            // PROPERTY NAMES
            //
            String[] headers = fileOperation.getHeaders();
            List propNames = new ArrayList();
            List propDisplayNames = new ArrayList();
            for (int ii = 0; ii < headers.length; ii++) {
                // Headers are trimmed before the IGNORE test, so " IGNORE " drops the column.
                // Dropped and empty columns get no property name, so later indexes refer only to
                // the kept columns.
                headers[ii] = headers[ii].trim();
                if (!IGNORE.equals(headers[ii])) {
                    if (headers[ii] != null && headers[ii].length() != 0) {
                        //
                        // Check for the trailing or leading AppendPrependIdentifiers
                        // If found, then we set a flag in a Map, because the column header's
                        // recorded value includes the Identifier; we need to remove the
                        // Identifier from the header (property name).
                        //
                        String identifierStr = getAppendPrependIdentifier();
                        int identifierSize = identifierStr.length();
                        // The display name keeps the identifier and only the property name loses
                        // it. "&object_color" is shown as typed but maps to object_color with the
                        // prepend flag; "object_color&" maps to object_color with the append flag.
                        propDisplayNames.add(headers[ii]);
                        // A leading identifier is tested first, so "&color&" becomes "color&" with
                        // only the prepend flag.
                        if (headers[ii].startsWith(identifierStr)) {
                            headers[ii] = headers[ii].substring(identifierSize);
                            getPrependCollectionFlags().put(headers[ii], new Boolean(true));
                        } else if (headers[ii].endsWith(identifierStr)) {
                            int size = headers[ii].length();
                            if (size > 1) { // leave a one-character header alone
                                headers[ii] = headers[ii].substring(0, size - identifierSize);
                            }
                            getAppendCollectionFlags().put(headers[ii], new Boolean(true));
                        }
                        propNames.add(headers[ii]);
                    }
                }
            }
            // A vertical file allows ID plus one property, whose column carries one collection
            // component per row.
            if (getVertical() && propNames.size() > 2) {
                return ImportAsset.FileHeaderStatus.TOO_MANY_VERTICAL_PROPERTIES;
            }
            setPropertyNames((String[])propNames.toArray(new String[0]));
            setPropertyDisplayNames((String[])propDisplayNames.toArray(new String[0]));
            //
            // VALIDATORS, DATATYPES
            //
            this.initializeValidatorsAndDatatypes(pRequest);
            // FORMAT STRINGS for Timestamp and Date fields
            Map formatStrings = new HashMap();
            // Every Timestamp or Date column needs the matching format from the free-form row. The
            // first such column without one ends the check.
            for (Iterator iter = getFieldDatatypes().keySet().iterator(); iter.hasNext(); ) {
                String key = (String)iter.next();
                String typeName = getFieldDatatypes().get(key);
                if (typeName.equals("Timestamp")) {
                    String timestampFormat = getTimestampFormatString();
                    if (timestampFormat == null) {
                        return ImportAsset.FileHeaderStatus.MISSING_TIMESTAMP_FORMAT;
                    }
                    formatStrings.put(key,timestampFormat);
                } else if (typeName.equals("Date")) {
                    String dateFormat = getDateFormatString();
                    if (dateFormat == null) {
                        return ImportAsset.FileHeaderStatus.MISSING_DATE_FORMAT;
                    }
                    formatStrings.put(key,dateFormat);
                }
            }
            // The format strings are keyed by property name.
            importOpForXLS.setFormatStrings(formatStrings);


            //
            // Validate the ID column
            //
            if (!isValidIDColumn()) {
                return ImportAsset.FileHeaderStatus.NO_ID_COLUMN;
            }
            // Check for duplicate ID columns
            if (isDuplicateIDColumns()) {
                return ImportAsset.FileHeaderStatus.DUPLICATE_ID_COLUMNS;
            }
            // Check for valid repository property names
            String[] notFoundPropertyNames = findNotFoundPropertyNames();
            setNotFoundPropertyNames(notFoundPropertyNames);
            if (notFoundPropertyNames != null) {
                return ImportAsset.FileHeaderStatus.NOT_FOUND_PROPERTY_NAMES;
            }

            // Runs only after every name was found, since findNoWritePropertyNames reads the
            // descriptor of each name.
            String[] noWritePropertyNames = findNoWritePropertyNames();
            setNoWritePropertyNames(noWritePropertyNames);
            if (noWritePropertyNames != null) {
                return ImportAsset.FileHeaderStatus.NO_WRITE_PROPERTY_NAMES;
            }
          } catch (Exception e) {
            if (isLoggingDebug())
                logDebug(e);
            // Any exception, such as an unset import operation, is reported as GENERAL_FAILURE and
            // is logged only at debug level.
            return ImportAsset.FileHeaderStatus.GENERAL_FAILURE;
        }
        return ImportAsset.FileHeaderStatus.SUCCESS;
    }

    /**
     * Validates that the supplied full type name is valid.
     */
    public ImportAsset.FileHeaderStatus validateFullTypeName(String pFullTypeName) {
        //
        // FULL TYPE NAME
        //
        if (pFullTypeName == null) {
            return ImportAsset.FileHeaderStatus.MISSING_FULL_TYPE;
        }
        // A full type name must contain ':'. Utils then splits it into the repository path and the
        // item type.
        int splitIndex = pFullTypeName.indexOf(':');
        if (splitIndex == -1) {
            return ImportAsset.FileHeaderStatus.BAD_FULL_TYPE;
        }
        // Make sure a repository with the specified path exists.
        String repPath = Utils.getContainerPathFromFullType(pFullTypeName);
        // resolveName gives null when no component has that path.
        Repository rep = (Repository)Nucleus.getGlobalNucleus().resolveName(repPath);
        if (rep == null) {
            return ImportAsset.FileHeaderStatus.BAD_REPOSITORY_PATH;
        }

        // See if the repository is in the import repository "registry"
        if ( !isInImportRepositoryRegistry(rep) ) {
            return ImportAsset.FileHeaderStatus.REPOSITORY_NOT_IMPORTABLE;
        }

        // Check to see if we've got a valid type in the repository
        String typeName = Utils.getTypeFromFullType(pFullTypeName);
        try {
            RepositoryItemDescriptor itemDesc = rep.getItemDescriptor(typeName);
            if (itemDesc == null) {
                return ImportAsset.FileHeaderStatus.BAD_TYPE;
            }
            // Make sure the user can read and write the specified type -- ( if supported )
            if (itemDesc instanceof SecuredRepositoryItemDescriptor) {
                try {
                    // Both READ and WRITE are needed on the type, and a SecurityException counts
                    // as no access. Descriptors that are not secured pass.
                    if ( ! ((SecuredRepositoryItemDescriptor)itemDesc).hasAccess(StandardAccessRights.WRITE) ||
                        ! ((SecuredRepositoryItemDescriptor)itemDesc).hasAccess(StandardAccessRights.READ)
                         )
                        return ImportAsset.FileHeaderStatus.NO_WRITE_TYPE;
                } catch (atg.security.SecurityException se) {
                    if (isLoggingError())
                        logError("security exception " + se);
                    return ImportAsset.FileHeaderStatus.NO_WRITE_TYPE;
                }
            }
        } catch (RepositoryException re) {
            // A RepositoryException is reported as BAD_TYPE.
            return ImportAsset.FileHeaderStatus.BAD_TYPE;
        }
        return ImportAsset.FileHeaderStatus.SUCCESS;
    }

    /**
     * See if the repository being imported into has been an importable
     * repository component.
     */
    public boolean isInImportRepositoryRegistry(Repository pRepository) {
        List repositoryPaths = getImportRepositoryPaths();
        // A null list allows every repository, while an empty list allows none.
        if (repositoryPaths == null) {
            return true;
        }
        // The repository must be a Nucleus GenericService. Its absolute name must match an entry
        // exactly, including case.
        String repPath = ((GenericService)pRepository).getAbsoluteName();
        for (int i = 0; i < repositoryPaths.size(); i++) {
            if (repPath.equals((String)repositoryPaths.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check to see if the date format string is legitimate or not.
     */
    public boolean validateDateFormatString(String pDateFormatString) {
        try {
            // Only the pattern syntax is checked: "MM/dd/yyyy" passes, while "bogus" fails on its
            // letters. A null pattern would throw NullPointerException, which is not caught;
            // callers pass only trimmed, non-null strings.
            new SimpleDateFormat(pDateFormatString);
        } catch (IllegalArgumentException ie) {
            return false;
        }
        return true;
    }

    //-------------------------------------
    // Method: validateAssets
    //-------------------------------------
    // Parameters
    //
    // pRequest - DynamoHttpServletRequest
    // pResponse - DynamoHttpServletResponse
    // pNextAssets - Number of assets to validate (-1 for all)
    //
    //-------------------------------------
    /**
     * Validates the next assets of the import file and adds an
     * AssetValidateInfo for each of them to AssetValidateInfos.
     *
     * If the limit is reached, the row that was already read is saved
     * as NextFileRow for the next call.
     *
     * In a vertical file, consecutive rows with the same id are combined
     * into one asset with a collection value.
     */

    public void validateAssets(DynamoHttpServletRequest pRequest,
                               DynamoHttpServletResponse pResponse,
                               int pNextAssets)
        throws IOException, ServletException {

        int assetcount = 0;
        String currentId = null;
        RepositoryItem currentItem = null;
        List componentValues = null;
        boolean vertical = getVertical();
        Map propCollFlags = findPropertyCollectionFlags ();
        String[] propNames = getPropertyNames();
        String collectionPropName = null;
        List assetInfos = getAssetValidateInfos();
        AssetValidateInfo assetInfo = null;

        // Get a row from the import operation
        FileRow fileRow = getNextFileRow(); // came from a previous pass through
        if (fileRow == null) {
            // A null or empty array from getNextRows means the file has no more rows.
            FileRow[] fileRows = getFileImportOperation().getNextRows(1);
            if (fileRows == null || fileRows.length == 0)
                fileRow = null;
            else
                fileRow = fileRows[0];
        }

        PropertyValidateInfo propInfo = null;
        List propInfos = null;
        if (isLoggingDebug())
            logDebug("validateAsset: fileRow = " + fileRow + " read " + pNextAssets + " rows. " );

        int rowIndex = 0;
        // Worked example for a horizontal file with rows A, B and C and pNextAssets 2: A and B are
        // finished and counted when the next row's id is seen. At C the count is already 2, so no
        // asset is started and C is saved as NextFileRow for the next call.
        while (fileRow != null &&
               ( pNextAssets == -1 || assetcount < pNextAssets )
               ) {

            // Get the id value
            String idPropName = propNames[0];
            // propNames[0] is ID, because validateFileHeader requires an ID first column.
            String idValue = fileRow.getRowValues().get(idPropName);

            // Skip rows with a null or IGNORE id value and blank rows
            if (idValue == null ||
                IGNORE.equals(idValue.trim()) ||
                isBlankRow(fileRow)) {
                // Skipped rows do not count toward pNextAssets and do not end a vertical group, so
                // rows with the same id on either side of them are still combined.
                FileRow[] fileRows = getFileImportOperation().getNextRows(1);
                if (fileRows == null || fileRows.length == 0) {
                    fileRow = null;
                    setNextFileRow(null);
                    // Validation counts as finished only once the operation returns no further
                    // row.
                    mFinishedValidation = true;
                } else
                    fileRow = fileRows[0];
                rowIndex++;
                continue;
            }
            // Ids are matched after trimming and without regard to case, and only in a vertical
            // file. Rows id1|red, id1|blue and ID1|green form one asset with the components red,
            // blue and green. In a horizontal file a repeated id starts a second asset.
            idValue = idValue.trim();

            // Check for a group of multiple rows with the same id
            boolean sameId = (vertical && currentId != null && currentId.equalsIgnoreCase(idValue));

            //
            // If it's a different id than before
            // start a new asset beginning with the 0th column which is the ID col.
            //
            if ( (sameId == false) )  {
                // finish previous asset
                if (assetInfo != null) {
                    if (isLoggingDebug())
                        logDebug("validateAsset: finish previous assetInfo");
                    // In a vertical file the collected components are validated together only now,
                    // once every row of the asset has been read.
                    if (vertical && componentValues != null)
                        validateAndAddCollectionProperty(assetInfo, propInfos, componentValues, collectionPropName, pRequest, currentItem);
                    assetInfo.setPropertyValidateInfos(propInfos);
                    setModifiedFlags(assetInfo, currentItem);
                    updateValidationStatistics(assetInfo);
                    assetInfos.add(assetInfo);
                    assetcount++;
                }

                // watch for the point where we want to return
                // without reading another row. If we're at the max,
                // the file row is saved below so that the next call
                // can start with this one.
                if (assetcount == pNextAssets && pNextAssets != -1) {
                    // With the limit reached no asset is started. The column loop then does
                    // nothing, and the check below keeps this row for the next call. pNextAssets 0
                    // validates no asset and only saves the first row.
                    assetInfo = null;
                } else {
                    // create a new assetInfo
                    if (isLoggingDebug())
                        logDebug("validateAsset: creating new assetInfo " + idPropName + " " + idValue);
                    assetInfo = new AssetValidateInfo();
                    propInfos = new ArrayList();
                    propInfo = new PropertyValidateInfo();
                    propInfo.setValue(idValue);
                    validateProperty (pRequest, idPropName, propInfo, assetInfo, currentItem);
                    propInfos.add(propInfo);
                    // Reset so that a NEW id, or an id with no stored item, is treated as new
                    // below. Only an existing, non-transient item gets the security check.
                    currentItem = null;
                    // Get the originalItem for an existing item
                    if (!NEW_ITEM.equals(idValue)) {
                        try {
                            // A RepositoryException is only logged; currentItem stays null and the
                            // row is treated as a new asset.
                            currentItem = getRepository().getItem(idValue,getItemDescriptor().getItemDescriptorName());
                        } catch (RepositoryException re) {
                            if (isLoggingError()) {
                                logError("repository exception " + re);
                            }
                        }
                    }
                    // Unless the item is brand new, validate its security
                    if (currentItem == null || currentItem.isTransient())
                        assetInfo.setIsNew(true);
                    else
                        validateItemSecurity (currentItem, propInfo, assetInfo, pRequest);
                    // if vertical, start a new collection valued list
                    if (vertical)
                        componentValues = new ArrayList();
                    else
                        componentValues = null;
                }
            }
            // Set even when the limit stopped the asset from being started. That row is saved, and
            // the next call begins with currentId null again.
            currentId = idValue;

            //
            // Process the rest of the columns in this row.
            // The loop starts at 1, since the 0th column was the ID column
            //
            for (int i = 1; assetInfo != null && i < propNames.length; i++) {

                // Get the column value
                String propName = propNames[i];
                String propValue = fileRow.getRowValues().get(propName);
                if (isLoggingDebug())
                    logDebug("validateAsset: row/prop " + rowIndex + "/" + i + " = " + propNames[i] + " " + propValue);

                // is the column a collection column
                Boolean isCollectionProp = new Boolean(false);
                // Without collection flags, which happens when the item descriptor is missing,
                // every column is handled as a single value.
                if (propCollFlags != null)
                    isCollectionProp = (Boolean)propCollFlags.get(propName);

                // create a PropertyValidateInfo for this
                propInfo = new PropertyValidateInfo();
                // if IGNORE value, set it in the info, do nothing
                if (IGNORE.equals(propValue)) {
                    // Unlike the id cell, a property cell is compared with IGNORE untrimmed. An
                    // IGNORE cell keeps its place in propInfos but runs no validator, so no value
                    // dictionary entry is made for it.
                    if (isLoggingDebug())
                        logDebug("validateAsset: add IGNORE value " + propName + " " + propValue);
                    propInfo.setValue(IGNORE);
                    propInfos.add(propInfo);
                }

                // vertical: collect the value as a component of the collection
                else if (vertical) {
                    // Each row of a vertical file adds one component. The header check allows only
                    // ID plus one property, so collectionPropName names the same column on every
                    // row.
                    collectionPropName = propName;
                    componentValues.add(propValue); // validated once all rows of the asset are read
                }

                // set the value to the property info's value. A collection
                // value is tokenized into its components first.
                else if (isCollectionProp) {
                    // this column is a collection, so parse the string into
                    // component pieces based on the tokenizing rules
                    propInfo.setValue(parseCollection(propValue));
                    if (isLoggingDebug())
                        logDebug("validateAsset: add collection value " + propName + " " + propValue + " " + propInfo.getValue());
                    // validate this property and add to the asset info
                    validateProperty (pRequest, propName, propInfo, assetInfo, currentItem);
                    propInfos.add(propInfo);
                } else {
                    if (isLoggingDebug())
                        logDebug("validateAsset: add single value " + propName + " " + propValue);
                    propInfo.setValue(propValue);
                    validateProperty (pRequest, propName, propInfo, assetInfo, currentItem);
                    propInfos.add(propInfo);
                }
            }
            // if the limit is reached, keep this row for the next call,
            // else get a next line.
            if (assetcount >= pNextAssets && pNextAssets != -1) {
                setNextFileRow(fileRow);
                fileRow = null;
            } else {
                // read a new file row
                FileRow[] fileRows = getFileImportOperation().getNextRows(1);
                if (fileRows == null || fileRows.length == 0) {
                    fileRow = null;
                    setNextFileRow(null); // make sure
                    mFinishedValidation = true;
                } else
                    fileRow = fileRows[0];
            }
            rowIndex++;
        }

        // done looping, add the last assetInfo (which is mostly
        // finished at this point).
        if (assetInfo != null) {
            // The last asset has no following row to finish it, so it is finished here. When the
            // limit stopped the loop, assetInfo is null and nothing more is added.
            if (isLoggingDebug())
                logDebug("validateAsset: final adding previous assetInfo to assetInfos list");
            if (vertical && componentValues != null)
                validateAndAddCollectionProperty(assetInfo, propInfos, componentValues, collectionPropName, pRequest, currentItem);
            assetInfo.setPropertyValidateInfos(propInfos);
            setModifiedFlags(assetInfo, currentItem);
            updateValidationStatistics (assetInfo);
            assetInfos.add(assetInfo);
            assetcount++;
        }
        setAssetValidateInfos(assetInfos);
    }

    /**
     * Is the whole row blank?
     */
    boolean isBlankRow(FileRow pFileRow) {
        // Null and empty cells count as blank; a cell holding only spaces makes the row non-blank.
        for (Iterator iter = pFileRow.getRowValues().entrySet().iterator(); iter.hasNext(); ) {
            String value = (String)((Map.Entry)iter.next()).getValue();
            if (value != null && value.length() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Handy method for validating the combined value of all collection components.
     */
    void validateAndAddCollectionProperty(AssetValidateInfo pAssetInfo,
                                          List pPropInfos,
                                          List pComponentValues,
                                          String pCollectionPropName,
                                          DynamoHttpServletRequest pRequest,
                                          RepositoryItem pItem) {
        // All components of one asset are validated as a single String[] value, and the result is
        // appended after the ID info.
        PropertyValidateInfo propInfo = new PropertyValidateInfo();
        propInfo.setValue((String[])pComponentValues.toArray(new String[0]));
        validateProperty (pRequest, pCollectionPropName, propInfo, pAssetInfo, pItem);
        pPropInfos.add(propInfo);
    }

    /**
     * Sets the modified flag of the asset info. Assets with a warning or
     * failure count as modified; existing assets are compared with the
     * current item.
     */
    void setModifiedFlags(AssetValidateInfo pAssetInfo, RepositoryItem pCurrentItem) {
        // Warnings and failures count as modified without comparing any values. New assets keep
        // the default false here and are counted as new instead.
        if (pAssetInfo.getValidateResult() == getWarningCompare()) {
            pAssetInfo.setModified(true);
        } else if (pAssetInfo.getValidateResult() == getFailureCompare()) {
            pAssetInfo.setModified(true);
        } else if (pAssetInfo.getIsNew() == false) {
            // compare the converted values in the value dictionary with the original item's values
            boolean isModified = Utils.isModified(pAssetInfo.getValueDictionary(),pCurrentItem,"REPOSITORYID", false, null);
            pAssetInfo.setModified(isModified);
            if (isLoggingDebug())
                logDebug("validateAsset: modified? " + pCurrentItem.getRepositoryId() + " = " + isModified);
        }
    }

    /**
     * Updates all the validation statistics for the asset info.
     */
    void updateValidationStatistics(AssetValidateInfo pAssetInfo) {
        // New, modified and unchanged are exclusive. Warnings and errors are counted in addition,
        // so a modified asset with a warning raises both ModifiedCount and WarningCount. The total
        // rises by one per asset.
        if ( pAssetInfo.getIsNew()) {
            mValidateNewCount++;
        } else {
            if (pAssetInfo.getModified())
                mValidateModifiedCount++;
            else
                mValidateUnchangedCount++;
        }
        if (pAssetInfo.getValidateResult() == getWarningCompare())
            mValidateWarningCount++;
        else if (pAssetInfo.getValidateResult() == getFailureCompare())
            mValidateErrorCount++;
        mTotalAssetCount++;
    }


    //-------------------------------------
    // Method: getEndFileImportOperation
    //-------------------------------------
    /**
     * Calls endFileImportOperation, so that it can be triggered
     * by reading a property. Always returns null.
     */

    public String getEndFileImportOperation() {
        endFileImportOperation();
        return null;
    }

    /**
     * Ends the file import operation, if any, and releases the
     * uploaded file.
     *
     */
    public void endFileImportOperation () {
        // The finally block releases the uploaded file even when ending the operation fails.
        try {
            if (getFileImportOperation() != null) {
                getFileImportOperation().endOperation();
            }
        } catch (IOException ioe) {
            if (isLoggingError())
                logError("io error " + ioe);
        } finally {
            // Release the uploaded file and its temporary file
            setUploadedFile(null);
        }
    }


    String[] parseCollection(String pCellContents) {
        String cellContents = pCellContents;
        // Null, empty or blank cells give null, which getValue then reports as a null value rather
        // than an empty collection.
        if (cellContents == null || cellContents.length() == 0)
            return null;

        // trim white space because it's not significant
        // and can mess up the code which looks for nulls
        cellContents = cellContents.trim();

        if(cellContents.length() == 0)
            return null;


        // strip leading and trailing ',' characters
        int len = cellContents.length();
        // Example: "  ,red,blue,,  " is trimmed to ",red,blue,," and stripped to "red,blue" before
        // tokenizing. Only commas at the ends are removed; spaces next to them stay.
        int st = 0;
        while ( (st < len) && (cellContents.charAt(st) == ',') )
            st++;
        while ((st < len) && (cellContents.charAt(len-1) == ',') )
            len--;
        if ((st > 0) || (len < cellContents.length()))
            cellContents = cellContents.substring(st, len);

        // Split the cell into its component values
        return CSVFileHandler.tokenizeCSVRow(cellContents);
    }

    //
    // Validation methods
    //

    /**
     * Checks to make sure that the data file has an ID column
     * as the first column
     */
    boolean isValidIDColumn() {
        String[] propertyNames = getPropertyNames();
        if ((propertyNames == null) || (propertyNames.length < 1))
            return false;
        // The match is exact and case-sensitive, so "Id" or "id" fail.
        if (!"ID".equals(propertyNames[0]))
            return false;
        return true;
    }

    /**
     * Checks to make sure that the data file doesn't have multiple ID columns
     *
     * isDuplicateIDColumns
     */
    boolean isDuplicateIDColumns() {
        // Called after isValidIDColumn, which rules out a null array.
        String[] propertyNames = getPropertyNames();
        for (int i = 1; i < propertyNames.length; i++) {
            if ("ID".equals(propertyNames[i]))
                return true;
        }
        return false;
    }

    /**
     * Fills and returns a string array of property names that
     * aren't found for this item type. The first property name is not
     * checked as it should be the ID.
     *
     * findNotFoundPropertyNames
     */

    String[] findNotFoundPropertyNames() {
        try {
            RepositoryItemDescriptor desc = getItemDescriptor();
            String[] propertyNames = getPropertyNames();
            List notFoundPropNames = null;
            // A missing item descriptor or a RepositoryException gives null, which
            // validateFileHeader reads as all names found.
            if (desc == null) {
                return null;
            }

            for (int i = 1; i < propertyNames.length; i++) {
                if (!desc.hasProperty(propertyNames[i])) {
                    if (notFoundPropNames == null) {
                        notFoundPropNames = new ArrayList();
                    }
                    notFoundPropNames.add(propertyNames[i]);
                }
            }
            // null, never an empty array, means that no name is missing.
            if (notFoundPropNames == null) {
                return null;
            } else {
                return (String[])notFoundPropNames.toArray(new String[notFoundPropNames.size()]);
            }
        } catch (RepositoryException re) {
            if (isLoggingError())
                logError("error " + re);
            return null;
        }
    }

    /**
     * Fills and returns a string array of property names that
     * are not writable, not readable or writable by the user, or derived.
     * The ID column is not checked.
     *
     * findNoWritePropertyNames
     */
    String[] findNoWritePropertyNames() {
        try {
            RepositoryItemDescriptor desc = getItemDescriptor();
            String[] propertyNames = getPropertyNames();
            List noWritePropNames = null;

            if (desc == null) {
                return null;
            }

            // A name is added once for each check it fails, so one property can appear up to three
            // times.
            for (int i = 0; i < propertyNames.length; i++) {
                if (!propertyNames[i].equals("ID")) {
                    // Both isWritable false and the uiwritable=false attribute mark a property as
                    // not writable.
                    DynamicPropertyDescriptor pdesc = desc.getPropertyDescriptor(propertyNames[i]);
                    // Check the property descriptor and if it's not writeable,
                    // then add it to the lst.
                    if (!pdesc.isWritable() ||
                        RepositoryFormHandler.testPropertyAttribute(pdesc,"uiwritable", "false")) {
                        if (noWritePropNames == null) {
                            noWritePropNames = new ArrayList();
                        }
                        noWritePropNames.add(propertyNames[i]);
                    }
                    // See if this property has WRITE and READ permission
                    if (desc instanceof SecuredRepositoryItemDescriptor) {
                        try {
                            if ( ! ((SecuredRepositoryItemDescriptor)desc).hasPropertyAccess(propertyNames[i], StandardAccessRights.WRITE) ||
                                 ! ((SecuredRepositoryItemDescriptor)desc).hasPropertyAccess(propertyNames[i], StandardAccessRights.READ) ) {
                                if (noWritePropNames == null) {
                                    noWritePropNames = new ArrayList();
                                }
                                noWritePropNames.add(propertyNames[i]);
                            }
                        } catch (atg.security.SecurityException se) {
                            if (isLoggingError())
                                logError("security exception " + se);
                            if (noWritePropNames == null) {
                                noWritePropNames = new ArrayList();
                            }
                            noWritePropNames.add(propertyNames[i]);
                        }
                    }
                    // See if this is a derived property
                    RepositoryPropertyDescriptor rpd = null;
                    // A wrapped descriptor is unwrapped to reach isDerived.
                    if (pdesc instanceof WrappedRepositoryPropertyDescriptor) {
                        rpd = ((WrappedRepositoryPropertyDescriptor)pdesc).getRepositoryPropertyDescriptor();
                    } else if (pdesc instanceof RepositoryPropertyDescriptor) {
                        rpd = (RepositoryPropertyDescriptor)pdesc;
                    }
                    if (rpd.isDerived()) {
                        if (noWritePropNames == null) {
                            noWritePropNames = new ArrayList();
                        }
                        noWritePropNames.add(propertyNames[i]);
                    }
                }
            }
            if (noWritePropNames == null) {
                return null;
            } else {
                return (String[])noWritePropNames.toArray(new String[noWritePropNames.size()]);
            }
        } catch (RepositoryException re) {
            if (isLoggingError())
                logError("error " + re);
            return null;
        }
    }

    /**
     * Returns a map of property name to a flag telling whether it is a collection property
     */
    Map findPropertyCollectionFlags () {
        try {
        RepositoryItemDescriptor desc = getItemDescriptor();
        String[] propertyNames = getPropertyNames();

        if (desc == null) {
            if (isLoggingError())
                logError("can't find item descriptor for name : " + getItemDescriptorName());
            return null;
        }

        HashMap propertyCollectionFlags = new HashMap();
        // The ID column is included. A name without a descriptor is flagged false.
        for (int i = 0; i < propertyNames.length; i++) {
            DynamicPropertyDescriptor dpd =
                desc.getPropertyDescriptor(propertyNames[i]);
            if (dpd == null)
                propertyCollectionFlags.put(propertyNames[i],new Boolean(false));
            else {
                // A property counts as a collection when its descriptor has a component type.
                if (dpd.getComponentPropertyType() == null)
                    propertyCollectionFlags.put(propertyNames[i],new Boolean(false));
                else
                    propertyCollectionFlags.put(propertyNames[i],new Boolean(true));
            }
        }
        return propertyCollectionFlags;
        } catch (RepositoryException re) {
            if (isLoggingError())
                logError("error " + re);
        }
        return null;
    }


    /**
     * Find the value that follows the key in the provided field's
     * custom free form row.
     */
    String findFreeFormValue(String pKey, Map pRowValues) {
        // Example: the cell "DATEFORMAT=MM/dd/yyyy" gives "MM/dd/yyyy". The key is case-sensitive
        // and must start the cell. If several cells start with the key, the first in the map's
        // iteration order wins.
        for (Iterator iter = pRowValues.entrySet().iterator(); iter.hasNext(); ) {
            String value = (String)((Map.Entry)iter.next()).getValue();
            if (value != null && value.startsWith(pKey)) {
                return value.substring(pKey.length());
            }
        }
        return null;
    }

    /**
     * Validates a particular property of a asset
     *
     */
    public void validateProperty(DynamoHttpServletRequest pRequest,
                                 String pPropName,
                                 PropertyValidateInfo pPropInfo,
                                 AssetValidateInfo pAssetInfo,
                                 RepositoryItem pItem) {
        // The result starts as SUCCESS and keeps the worst status of all validators, so a property
        // with no validators ends as SUCCESS.
        FieldValidator.ValidateStatus overallValidationResult = FieldValidator.ValidateStatus.SUCCESS;
        FieldValidator.ValidateStatus currentValidationResult = FieldValidator.ValidateStatus.SUCCESS;
        String validationErrorMsg = "";
        // Get the validators for this property,
        String datatype = getFieldDatatypes().get(pPropName);
        List validators = getFieldValidators().get(pPropName);
        if (validators != null) {
            for (int i = 0; i < validators.size(); i++) { // Process all validators
                FieldValidator theValidator = (FieldValidator) validators.get(i);
                // Format strings are set on every call, since they come from the file header and
                // can differ between uploads.
                if (theValidator instanceof ValidateTimestamp) {
                    ((ValidateTimestamp)theValidator).setTimestampFormatString(getTimestampFormatString());
                } else if (theValidator instanceof ValidateDate) {
                    ((ValidateDate)theValidator).setDateFormatString(getDateFormatString());
                }

                // collection validators get the component values
                if ((theValidator instanceof CollectionFieldValidator) &&
                    ((pPropInfo.getValue() == null) || (pPropInfo.getValue() instanceof String[]))) {
                    // A collection validator gets a String[] or null; any other validator gets a
                    // String.
                    if (isLoggingDebug())
                        logDebug("validateProperty: setting component values " + pPropInfo.getValue());
                    ((CollectionFieldValidator)theValidator).setComponentValues((String[])pPropInfo.getValue());
                } else if (pPropInfo.getValue() instanceof String || pPropInfo.getValue() == null) {
                    if (isLoggingDebug())
                        logDebug("validateProperty: setting value " + pPropInfo.getValue());
                    theValidator.setValue((String)pPropInfo.getValue());
                } else {
                    // Otherwise this property is of multiple length but we don't
                    // have a collection field validator, so no value is set
                    if (isLoggingDebug())
                        logDebug("validateProperty: not setting value " + pPropInfo.getValue());
                }

                try {
                    // Set the  repository information on the validator
                    theValidator.setItemDescriptor(getItemDescriptor());
                    theValidator.setPropertyDescriptor(getItemDescriptor().getPropertyDescriptor(pPropName));

                    // check for append or prepend. if so, get original list
                    if (theValidator instanceof ValidateRepItemList &&
                        pItem != null) {
                        // The stored list is passed only for an existing item whose column carried
                        // an append or prepend marker. Otherwise it is set to null so that a list
                        // set for an earlier asset is not used.
                        Boolean isAppend = (Boolean)getAppendCollectionFlags().get(pPropName);
                        Boolean isPrepend = (Boolean)getPrependCollectionFlags().get(pPropName);
                         if ((isAppend != null && isAppend.booleanValue()) ||
                             (isPrepend != null && isPrepend.booleanValue())) {
                            ((ValidateRepItemList)theValidator).setOriginalValue((List)pItem.getPropertyValue(pPropName));
                        } else {
                            ((ValidateRepItemList)theValidator).setOriginalValue(null);
                        }
                    }

                    // Run validation
                    currentValidationResult = theValidator.doValidate(pRequest);

                    // Set the converted value, and the id to the value
                    addToValueDictionary(pPropName, theValidator.getConvertedValue(), pAssetInfo);
                    // Each validator overwrites the dictionary entry and the converted value, so
                    // with several validators the last one's result is kept.
                    pPropInfo.setConvertedValue(theValidator.getConvertedValue());
                    if (theValidator instanceof CollectionFieldValidator) {
                        // this sets all the results from all the components
                        // of the collection into this property info.
                        pPropInfo.setComponentValidateResults(((CollectionFieldValidator)theValidator).getComponentValidateResults());
                    }

                } catch (RepositoryException re) {
                    // A RepositoryException is only logged; the validator's message and status are
                    // still merged below.
                    if (isLoggingError())
                        logError("error " + re);
                }
                // Update the overall validation result with the results of the
                // current validator so that we can keep track of the worst result

                if (theValidator.getMsg() != null &&
                    theValidator.getMsg().length() > 0)
                    validationErrorMsg += theValidator.getMsg() + "\n";
                // Example: SUCCESS, then WARNING, then SUCCESS gives WARNING overall. Messages are
                // joined with a newline.
                overallValidationResult = FieldValidator.worstValidateStatus(currentValidationResult, overallValidationResult);

            }
        }
        // log a message if no validators found
        else {
            if (isLoggingInfo())
                logInfo("No configured validators for field: " + pPropName);
        }
        // The asset's result is then raised to this property's result if that is worse, so one
        // failing property fails the whole asset.
        pPropInfo.setValidateResult(overallValidationResult);

        // If any error messages occured from the validation process,
        // add them to the list.
        if (!validationErrorMsg.equals(""))
            pPropInfo.setErrorMessage(validationErrorMsg);
        // Update the asset info with the property's worst result
        pAssetInfo.setValidateResult(FieldValidator.worstValidateStatus(pPropInfo.getValidateResult(), pAssetInfo.getValidateResult ()));
        if (isLoggingDebug())
            logDebug("validateProperty: finished " + overallValidationResult + " " + validationErrorMsg);
    }


   /**
     * If the pItem exists and has security, then it needs to have
     * write access.  Other wise, set the error message.
     */
    void validateItemSecurity (RepositoryItem pItem,PropertyValidateInfo pInfo, AssetValidateInfo pAssetInfo,DynamoHttpServletRequest pRequest) {
        // Only items that implement SecuredRepositoryItem are checked, and a SecurityException
        // counts as no write access. The failure is put on the ID column's info, so
        // createAssetErrorMessages lists it under ID.
        if (pItem instanceof SecuredRepositoryItem) {
            boolean hasWriteAccess;
            try {
                hasWriteAccess = ((SecuredRepositoryItem)pItem).hasAccess(StandardAccessRights.WRITE);
            } catch (atg.security.SecurityException se) {
                if (isLoggingError())
                    logError("security exception " + se);
                hasWriteAccess = false;
            }
            if (!hasWriteAccess) {
                pInfo.setValidateResult(getFailureCompare());
                String errorMessage  = AssetManagerResources.format("error.import.validateItemSecurity", pRequest);
                pInfo.setErrorMessage(errorMessage);
                pAssetInfo.setValidateResult(getFailureCompare());
            }
        }
    }

    //
    // Converter methods
    //

    /**
     * Adds a converted property value to the asset info's value dictionary.
     * A simple value is added as is (null or empty as "null"). A single-valued
     * repository item is added as a RepositoryFormHashtable holding its id.
     * A multi-valued property is added as a RepositoryFormMap or
     * RepositoryFormList.
     *
     * The SingleFormHandler (or the DefaultSingleFormHandler) is used as the
     * form data of these objects. Returns the value that was added.
     */
    public Object addToValueDictionary(String pPropName, Object pValue, AssetValidateInfo pAssetInfo) {
        // ID is not part of the value dictionary; null is returned for it.
        if (pPropName.equals("ID"))
            return null;

        if (isLoggingDebug())
            logDebug("addToValueDictionary: " + pPropName + " " + pValue);
        try {
            // Keys are upper-cased, and readers look them up through StringUtils.toUpperCase as
            // well.
            String propKey = StringUtils.toUpperCase(pPropName);
            Dictionary valueDictionary = pAssetInfo.getValueDictionary();
            RepositoryPropertyDescriptor propDesc = (RepositoryPropertyDescriptor)
                getItemDescriptor().getPropertyDescriptor(pPropName);
            Object value = pValue;
            // Is it a single-valued repository item?
            if (propDesc.getPropertyItemDescriptor() != null) {
                if (value == null || (value instanceof String && ((String)value).length() == 0) ) {
                    if (isLoggingDebug())
                        logDebug("addToValueDictionary: RepositoryFormMap.setValues(NULL_SENTINEL)");
                    // "null" is the string stored to mean no value; it is not Java null.
                    value = "null";
                    valueDictionary.put(propKey,value);
                    return value;
                } else {
                    RepositoryFormData formData = getSingleFormHandler();
                    if (formData == null) {
                        formData = getDefaultSingleFormHandler();
                    }
                    RepositoryFormHashtable obj = new RepositoryFormHashtable(formData, propDesc.getPropertyItemDescriptor(), null);
                    // The converted value is stored as the referenced item's id under
                    // REPOSITORYID.
                    obj.put("REPOSITORYID",value);
                    if (isLoggingDebug())
                        logDebug("addToValueDictionary: valueDictionary.put " + propKey + " " + value);
                    valueDictionary.put(propKey,obj);
                    return obj;
                }
            }
            else if (propDesc.isMultiValued()) {
                // collections are wrapped in a RepositoryFormMap or RepositoryFormList
                RepositoryFormData formData = getSingleFormHandler();
                if (formData == null) {
                    formData = getDefaultSingleFormHandler();
                }
                // Map-typed properties get a RepositoryFormMap. With a component item descriptor
                // the value must be a List of keys and ids; otherwise it may be a List or a
                // String[] of keys and values.
                if (Map.class.isAssignableFrom(propDesc.getPropertyType())) { // RepositoryFormMap
                    // Multi-valued map
                    Object obj = new RepositoryFormMap(formData, propDesc, null);
                    if (value != null) { // Set the value ( entries )
                        if (propDesc.getComponentItemDescriptor() != null) {
                            if (isLoggingDebug())
                                logDebug("addToValueDictionary: RepositoryFormMap.setKeysAndRepositoryIds(value.toArray)");
                            ((RepositoryFormMap)obj).setKeysAndRepositoryIds(
                                                                             (String[])((List)value).toArray(new String[0]));
                        } else if (value instanceof List) {
                            if (isLoggingDebug())
                                logDebug("addToValueDictionary: RepositoryFormMap.setKeysAndValues(valuetoArray)");
                            ((RepositoryFormMap)obj).setKeysAndValues(
                                                                      (String[])((List)value).toArray(new String[0]));
                        } else {
                            if (isLoggingDebug())
                                logDebug("addToValueDictionary: RepositoryFormMap.setKeysAndValues([]value)");
                            ((RepositoryFormMap)obj).setKeysAndValues((String[])value);
                        }
                    } else { // Set the value to NULL_SENTINEL
                        if (isLoggingDebug())
                            logDebug("addToValueDictionary: RepositoryFormMap.setValues(NULL_SENTINEL)");
                        ((RepositoryFormMap)obj).setValues(new Object[]{"null"});
                    }
                    valueDictionary.put(propKey,obj);
                    return obj;
                } else { // Not a RepositoryFormMap then this is a multi-valued collection property
                    Object obj = new RepositoryFormList(formData, propDesc, null);
                    Boolean isPrepend = (Boolean)getPrependCollectionFlags().get(pPropName);
                    // Prepend and append apply only to existing items; a new item gets the plain
                    // list.
                    if (pAssetInfo.getIsNew() == false && isPrepend != null && isPrepend.booleanValue()) {
                        ((RepositoryFormList)obj).setUpdateMode("prepend");
                    }
                    Boolean isAppend = (Boolean)getAppendCollectionFlags().get(pPropName);
                    if (pAssetInfo.getIsNew() == false && isAppend != null && isAppend.booleanValue()) {
                        ((RepositoryFormList)obj).setUpdateMode("append");
                    }

                    if (value != null) {
                        if (propDesc.getComponentItemDescriptor() != null) {
                            if (isLoggingDebug())
                                logDebug("addToValueDictionary: RepositoryFormList.setRepositoryIds(value.toArray)");
                            ((RepositoryFormList)obj).setRepositoryIds(
                                                                       (String[])((List)value).toArray(new String[0]));
                        } else if (value instanceof List) {
                            if (isLoggingDebug())
                                logDebug("addToValueDictionary: RepositoryFormList.setValues(value.toArray)");
                            ((RepositoryFormList)obj).setValues(
                                                                (String[])((List)value).toArray(new String[0]));
                        } else {
                            if (isLoggingDebug())
                                logDebug("addToValueDictionary: RepositoryFormList.setValues([]value)");
                            ((RepositoryFormList)obj).setValues((Object[])value);
                        }
                    } else {
                        if (isLoggingDebug())
                            logDebug("addToValueDictionary: RepositoryFormList.setValues(NULL_SENTINEL)");
                        ((RepositoryFormList)obj).setValues(new Object[]{"null"});
                    }
                    valueDictionary.put(propKey,obj);
                    return obj;
                }
            } // end isMultiValued
            else { // is this NULL?
                // A cell holding the text "null" is treated like an empty cell.
                if (value == null || value.equals("null")) {
                    if (isLoggingDebug())
                        logDebug("addToValueDictionary: value = null = NULL_SENTINEL");
                    value = "null";
                } else if (value instanceof String && ((String)value).length() == 0) {
                    if (isLoggingDebug())
                        logDebug("addToValueDictionary: value = empty string = NULL_SENTINEL");
                    value = "null";
                }
                if (isLoggingDebug())
                    logDebug("addToValueDictionary: valueDictionary.put " + propKey + " " + value);
                valueDictionary.put(propKey,value);
                return value;
            }
        } catch (RepositoryException re) {
            // On a RepositoryException nothing is stored and null is returned.
            if (isLoggingError())
                logError("repository exception " + re);
        }
        return null;
    }

    /**
     * Validates all remaining assets and then imports every validated
     * asset with importSingleAsset.
     *
     * If TransactionBatchSize is not -1, the assets are imported in batches
     * of transactions.
     */
    public void importAssets(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
        throws ServletException, IOException {
        // first validate all the remaining rows, then do the actual import
        validateAssets(pRequest,pResponse,-1);

        // Every remaining row is validated before any asset is imported. Assets validated by
        // earlier calls are already in this list and are imported with them.
        List assetValidateInfos = getAssetValidateInfos();
        if (assetValidateInfos == null)
            return;

	AssetValidateInfo assetInfo = null;
	TransactionManager tm = null;
        TransactionDemarcation td = null;
        // the result lists, with their sizes at the top of the batch and before the current asset
        List[] results = { getImportNoopList(), getImportSuccessList(), getImportNewList(), getImportErrorList(), getImportNewErrorList() };
        int[] topSizes = new int[results.length], sizes = new int[results.length];

        try {

            // Initialize a transaction

            if (getTransactionBatchSize() != -1) {
                tm = getTransactionManager();
                td = getTransactionDemarcation();
                td.begin(tm, TransactionDemarcation.REQUIRED);
            }

            // If the transaction of a batch is marked for rollback, the batch is
            // restarted from its top, skipping the asset that caused it, with the
            // batch size cut to the number of assets already done in the batch.

  	    int skipMe = -1;
            int topOfBatch = 0;
            int currentSize = getTransactionBatchSize();
            int batchIndex = 0;
            int stoppedIndex = -1;

            for (int i = 0; i < assetValidateInfos.size(); i++) {

                // Stepping over the skipped asset can move i past the end of the list; the bound
                // check below then ends the loop.
                if (i == skipMe) {
                    //don't execute this row twice
                    i++;
                }
                // topOfBatch and topSizes are taken at the first asset of each transaction. A redo
                // jumps back to topOfBatch and trims the result lists back to topSizes.
                if (batchIndex == 0) {
                    //top of batch
                    topOfBatch = i;
                }
                if (i >= assetValidateInfos.size()) {
                    //we're done here
                    break;
                }
                // sizes hold the list sizes just before this asset is imported. A redo therefore
                // removes what the earlier assets of the batch added, but keeps the entries this
                // asset added.
                for (int k = 0; k < results.length; k++) {
                    sizes[k] = results[k].size();
                    if (batchIndex == 0) topSizes[k] = sizes[k];
                }

  		assetInfo = (AssetValidateInfo)assetValidateInfos.get(i);

                // Import this asset
                importSingleAsset (pRequest, pResponse, assetInfo);

                // End the transaction ( if desired )
                if (getTransactionBatchSize() !=-1) {
                    // Worked example with TransactionBatchSize 3 and a batch starting at asset 0:
                    // asset 2 marks the transaction for rollback while batchIndex is 2. skipMe
                    // becomes 2, currentSize becomes 1 and i returns to 0. Assets 0 and 1 are
                    // redone and end as a two-asset batch, asset 2 is then stepped over, and the
                    // next batch starts at asset 3.
                    if(td.getTransaction().getStatus() == Status.STATUS_MARKED_ROLLBACK) {
                        if (isLoggingDebug()) logDebug("STATUS_MARKED_ROLLBACK on item " + i + " " + assetInfo);
			skipMe = i;
			if (batchIndex !=0) {
			    // batchIndex - 1 makes the redo transaction end right after the last asset before
			    // the skipped one. When the first asset of a batch fails, batchIndex is 0 and the
			    // size is kept, and the loop goes straight to the skipped index.
			    currentSize = batchIndex - 1;
			}
			// reset; the assets before this one are redone, so their results are dropped
			batchIndex = 0;
			// i is set one below the top because the loop increment still runs after continue.
			i= topOfBatch - 1;
			// Removes the results of the assets about to be redone, so they are not listed twice.
			for (int k = 0; k < results.length; k++)
			    results[k].subList(topSizes[k], sizes[k]).clear();
                        // The marked transaction is ended before a fresh one begins for the redo.
                        // The tm guards leave these calls out when the repository gives no
                        // transaction manager.
                        if (tm != null) td.end();
                        // restart the batch in a new transaction
                        if (tm != null) td.begin(tm, TransactionDemarcation.REQUIRED);
                        continue;
                    }
                    // batchIndex counts from 0 up to currentSize before the transaction is ended,
                    // so a batch holds currentSize + 1 assets. TransactionBatchSize 3 gives four
                    // assets per transaction, and 0 gives one.
                    if(batchIndex < currentSize) {
                        //continue
		      	batchIndex++;
                    } else {
                        //reset back to normal state
                        currentSize = getTransactionBatchSize();
                        batchIndex = 0;
                        // Ends this batch's transaction and starts the next one. The last,
                        // possibly partial, batch is ended in the finally block.
                        if (tm != null) td.end();
                        if (tm != null) td.begin(tm, TransactionDemarcation.REQUIRED);
                    }
                }
            }
        }
        catch (TransactionDemarcationException tde) {
            if (isLoggingError())
                logError("error during importAsset " + tde);
            // A failure to begin or end a transaction leaves the current batch unconfirmed, so its
            // success and new entries are moved to the error lists.
            recordUncommittedBatch(results, topSizes, pRequest);
        } catch (SystemException se) {
            // SystemException comes from reading the transaction status. The loop stops there and
            // the remaining assets are not imported.
            if (isLoggingError())
                logError("error during importAsset " + se);
        } finally {
            // -1 means no transaction was begun here, so none is ended.
            if (getTransactionBatchSize() != -1 && tm != null) {
                try {
                    td.end();
                } catch (TransactionDemarcationException tde) {
                    if (isLoggingError())
                        logError("error during importAsset " + tde);
                    recordUncommittedBatch(results, topSizes, pRequest);
                }
            }
        }
        return;
    }

    /**
     * Records the assets of a batch whose transaction was not committed as
     * errors: the ones added to the success and new lists since the top of
     * the batch move to the error and new error lists.
     *
     * @param pResults the noop, success, new, error and new error lists
     * @param pTopSizes the sizes of pResults at the top of the batch
     */
    void recordUncommittedBatch(List[] pResults, int[] pTopSizes, DynamoHttpServletRequest pRequest) {
        // k covers 1 (success) and 2 (new). Each is moved to list k + 2: success entries go to the
        // error list and new entries to the new error list. Noop entries stay where they are,
        // since no update was made for them.
        for (int k = 1; k <= 2; k++) {
            // This is a view of the underlying list, so clearing it below removes exactly the
            // batch's entries from that list.
            List batch = pResults[k].subList(pTopSizes[k], pResults[k].size());
            for (int j = 0; j < batch.size(); j++) {
                Vector errorMessages = new Vector();
                errorMessages.add(AssetManagerResources.format("error.import.notCommitted", pRequest));
                // Replaces any earlier messages for the asset with the single not-committed
                // message.
                getAssetErrors().put(batch.get(j), errorMessages);
                // New error entries need a display id, like those added by importSingleAsset; here
                // it is taken from the stored asset URI.
                if (k == 2)
                    getNewAssetErrorDisplayIds().put(batch.get(j), Utils.getItemId((String)batch.get(j)));
            }
            pResults[k + 2].addAll(batch);
            batch.clear();
        }
    }

    /**
     * Imports a single asset represented by a given
     * AssetValidateInfo object.
     *
     * Flow is as follows:
     * 1. An asset that failed validation is only recorded as an error.
     * 2. The FormHandler gets a transient item for a new asset, or the repository id of an existing one.
     * 3. For each property, the converted value from the value dictionary is set on the form handler.
     * 4. handleAdd or handleUpdate is called on the form handler to actually do the import.
     */
    public void importSingleAsset (DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse, AssetValidateInfo pAssetInfo)
        throws ServletException, IOException {

        // The ID info is at index 0 of the infos, and its value is the trimmed id text.
        PropertyValidateInfo idPropInfo = (PropertyValidateInfo)pAssetInfo.getPropertyValidateInfos().get(0);
        String id = (String)idPropInfo.getValue();
        if (isLoggingDebug())
            logDebug("IMPORTING " + id);
        try {
            // Failed assets are recorded as errors and never reach the form handler. Existing ones
            // are keyed by an asset URI built from the repository name, the type and the id.
            if (pAssetInfo.getValidateResult() == getFailureCompare()) {
                if (pAssetInfo.getIsNew() == false) {
                    String assetURI = AssetUtils.createAssetURI((Object) null, (RepositoryItem) null, (VirtualFile) null,
                                                                getRepository().getRepositoryName(),
                                                                getItemDescriptorName(), id, (String) null);
       		    getImportErrorList().add(assetURI);
                    createAssetErrorMessages(assetURI,pAssetInfo,null);
                } else {
                    // new items with a NEW or blank id get a unique key
                    // so that their errors don't overwrite each other
                    String newAssetKey = id;
                    String displayId = id;
		    // Example: with two new error entries already listed, the id NEW gets the key "NEW 3"
		    // and a null id gets "null 3", so the entries stay distinct. The display id is empty
		    // in that case.
		    if (NEW_ITEM.equals(id) || id == null || id.trim().length() <= 0) {
		        newAssetKey = id + " " + (getImportNewErrorCount()+1);
			displayId = new String("");
		    }
                    getImportNewErrorList().add(newAssetKey);
                    createAssetErrorMessages(newAssetKey,pAssetInfo,null);
                    getNewAssetErrorDisplayIds().put(newAssetKey,displayId);
                }
	      return;
            }

            getItemDescriptor();

            // The SingleFormHandler must be a SingleAssetRepositoryFormHandler, or the casts below
            // throw ClassCastException.
            RepositoryFormHandler formHandler = getSingleFormHandler();
            // Clears the form exceptions of the previous asset, since getFormError is read below.
            formHandler.resetFormExceptions();

            // set the repository and item settings into the form handler
            formHandler.setItemDescriptorName(getItemDescriptorName());
            formHandler.setRepositoryPathName(getRepositoryPathName());
            ((SingleAssetRepositoryFormHandler)formHandler).setEnableRefresh(false);
            formHandler.setUpdateSuccessURL(null);
            formHandler.setUpdateErrorURL(null);
            ((SingleAssetRepositoryFormHandler)formHandler).setUpdateNoChangeURL(null);
            // Read before the form handler runs.
            boolean modified = pAssetInfo.getModified();

            if (pAssetInfo.getIsNew()) {
                // set transient new item
                RepositoryItem item = createTransientRepositoryItem(id);
                ((SingleAssetRepositoryFormHandler)formHandler).setTransientItem((MutableRepositoryItem)item);
		if (isLoggingDebug()) logDebug("importAssets: create transient item " + id + " " + item);
            } else {
                // otherwise, it gets set to the existing repository item
                if (isLoggingDebug()) logDebug("importAssets: set item " + id);
                formHandler.setRepositoryId(id);
            }
            // store the asset URI for later use.
            String assetURI = AssetUtils.createAssetURI(formHandler.getRepositoryItem());

            // Ok, now set the value properties. Start looping at 1 to skip over ID
            for (int j = 1; j < getPropertyNames().length; j++) {
                // Property infos follow header order, so index j matches getPropertyNames()[j].
                String propName = getPropertyNames()[j];
                PropertyValidateInfo propInfo = (PropertyValidateInfo)pAssetInfo.getPropertyValidateInfos().get(j);
                // For an asset with warnings the entry is rebuilt from the stored converted value;
                // a column with no converted value then gets the "null" marker.
                if (pAssetInfo.getValidateResult() == getWarningCompare())
                    addToValueDictionary(propName,propInfo.getConvertedValue(),pAssetInfo);
                Object value = pAssetInfo.getValueDictionary().get(StringUtils.toUpperCase(propName));
                if (value != null) {
                    if (isLoggingDebug()) logDebug("importAssets: setValueDictionary " + propName + " " + value);
                    ((SingleAssetRepositoryFormHandler)formHandler).setValueDictionaryProperty(propName,value);
                }
            }

            //  Add the item to the db
            if (pAssetInfo.getIsNew()) {
                // An existing asset that is not modified is neither added nor updated and is
                // listed as a noop.
                if (isLoggingDebug()) logDebug("importAssets: handleAdd");
                ((SingleAssetRepositoryFormHandler)formHandler).handleAdd(pRequest, pResponse);
            } else if (modified) { // an update to an existing item
                if (isLoggingDebug()) logDebug("importAssets: handleUpdate");
                formHandler.handleUpdate(pRequest, pResponse);
            }
            ((SingleAssetRepositoryFormHandler)formHandler).setTransientItem(null);

            // Record the status of the operation.
            if (formHandler.getFormError()) {
                // Errors from handleAdd or handleUpdate add the form exceptions' messages to the
                // asset's error list.
                if (isLoggingDebug()) logDebug("importAssets: errors: " + formHandler.getFormExceptions());
		if(pAssetInfo.getIsNew() == false) {
                    getImportErrorList().add(assetURI);
                    createAssetErrorMessages(assetURI,pAssetInfo,formHandler.getFormExceptions());
          } else {
            String newAssetKey = id;
            String displayId = id;
		    if (NEW_ITEM.equals(id) || id == null || id.trim().length() <= 0) {
		        newAssetKey = id + " " + (getImportNewErrorCount()+1);
			displayId = new String("");
		    }
          getImportNewErrorList().add(newAssetKey);
                    createAssetErrorMessages(newAssetKey,pAssetInfo,formHandler.getFormExceptions());
		    getNewAssetErrorDisplayIds().put(newAssetKey,displayId);
                }
            } else if (pAssetInfo.getIsNew())
                getImportNewList().add(assetURI);
            else if (!modified)
                 getImportNoopList().add(assetURI);
            else
                 getImportSuccessList().add(assetURI);
        } catch (AssetResolverException are) {
                 // Resolver and repository errors are only logged, and the asset then appears in
                 // no result list.
                 if (isLoggingError()) logError("asset resolver error during importAsset " + are);
        } catch (RepositoryException re) {
                 if (isLoggingError()) logError("error during importAsset " + re);
        }
    }

    /**
     * Creates error enties for a particular asset which has
     * been marked as failed.
     */
    void createAssetErrorMessages (String pAssetURI, AssetValidateInfo pAssetInfo, Vector pFormExceptions) {
        String errorMsg=null;
    	// Messages are added to any list already kept for the key. Only failed properties with a
    	// message contribute, as "name:message", and form exception messages follow them.
    	Vector errorMessages = (Vector)getAssetErrors().get(pAssetURI);
        if (errorMessages == null)
            errorMessages = new Vector();
        for (int i = 0; i < getPropertyNames().length; i++) {
            String propName = getPropertyNames()[i];
            PropertyValidateInfo propInfo = (PropertyValidateInfo)pAssetInfo.getPropertyValidateInfos().get(i);
            errorMsg= propInfo.getErrorMessage();
            if (propInfo.getValidateResult() == getFailureCompare() &&
                errorMsg != null && errorMsg.length() > 0) {
                errorMessages.add(new String(propName + ":" + errorMsg));
            }
        }
        for (int i = 0; pFormExceptions != null && i < pFormExceptions.size(); i++) {
            errorMsg = ((Exception)pFormExceptions.get(i)).getMessage();
            errorMessages.add(errorMsg);
        }
        getAssetErrors().put(pAssetURI, errorMessages);
    }

    //
    // Property: TransactionManager
    //

    TransactionManager getTransactionManager() {
        // Other repository types give null. importAssets then skips the end and begin calls that
        // are guarded on tm.
        Repository r = getRepository();
        if (r instanceof RepositoryImpl)
            return ((RepositoryImpl)r).getTransactionManager();
        else if (r instanceof GenericSecuredRepository)
            return ((GenericSecuredRepository)r).getTransactionManager();
        else
            return null;
    }


    /**
     * Returns the existing item with the given id, or else creates a new
     * item, with the given id unless it is null or NEW.
     * Returns null if the repository is not mutable.
     */
    RepositoryItem createTransientRepositoryItem(String pId) throws RepositoryException {
        RepositoryItem item = null;

	// If it's an existing repository id, then we should use it.
	if (getRepository() instanceof MutableRepository) {

             // An id that already exists returns the stored item, not a new one. A null or NEW id
             // lets the repository choose the id. A repository that is not mutable gives null.
             if (pId != null && !NEW_ITEM.equals(pId)) {
                 item = getRepository().getItem(pId,getItemDescriptor().getItemDescriptorName());
                 // If the item already exists, then return it.  Otherwise, create one with this id.
                 if (item != null)
                     return item;
                 else
                     item = ((MutableRepository)getRepository()).createItem(pId,getItemDescriptor().getItemDescriptorName());
             } else {
                 item =((MutableRepository)getRepository()).createItem(getItemDescriptor().getItemDescriptorName());
             }
        }
        return item;
    }

    //----------------------------------------
    // Classes
    //----------------------------------------
    //----------------------------------------
    // PUBLIC CLASSS: AssetValidateInfo
    //----------------------------------------

    public class AssetValidateInfo {
        /**
         * Holds one asset's validation state. mValidateResult starts null and is raised by
         * validateProperty.
         */
        private boolean mModified;
        private boolean mIsNew;
        private List mPropertyValidateInfos;
        private Dictionary mValueDictionary;
        private FieldValidator.ValidateStatus mValidateResult;

        public void setModified(boolean pModified) {
            this.mModified = pModified;
        }
        public boolean getModified() {
            return this.mModified;
        }

        public void setIsNew(boolean pIsNew) {
            this.mIsNew = pIsNew;
        }
        public boolean getIsNew() {
            return this.mIsNew;
        }

        public void setPropertyValidateInfos(List pPropertyValidateInfos) {
            this.mPropertyValidateInfos = pPropertyValidateInfos;
        }
        public List getPropertyValidateInfos() {
            return this.mPropertyValidateInfos;
        }

        public void setValueDictionary(Dictionary pValueDictionary) {
            this.mValueDictionary = pValueDictionary;
        }
        public Dictionary getValueDictionary() {
            if (mValueDictionary == null)
                mValueDictionary = new RepositoryFormHashtable(null);
            return this.mValueDictionary;
        }

        public void setValidateResult(FieldValidator.ValidateStatus pValidateResult) {
            this.mValidateResult = pValidateResult;
        }
        public FieldValidator.ValidateStatus getValidateResult() {
            return this.mValidateResult;
        }

        public AssetValidateInfo() {
        }

        public AssetValidateInfo(boolean pModified,
                                  String[] pPropertyNames,
                                  List pPropertyValidateInfos) {
            setModified(pModified);
            // Sets the names on the enclosing service, so the change applies to every info of this
            // import.
            ImportAssetImpl.this.setPropertyNames(pPropertyNames);
            setPropertyValidateInfos(pPropertyValidateInfos);
        }

        public String toString() {
            StringBuffer buf = new StringBuffer();
            List propInfos = getPropertyValidateInfos();
            String[] propNames = ImportAssetImpl.this.getPropertyNames();
            if (getModified()) {
                buf.append("MODIFIED ");
            }
            if (getIsNew()) {
                buf.append("NEW ");
            }
            for (int i = 0; propInfos != null && i < propInfos.size(); i++) {
                buf.append(" " + i + " " + propNames[i] + " = " + propInfos.get(i).toString());
            }
            // Iterate through the values and print them
            buf.append("values dict \n");
            Dictionary valuesDict = getValueDictionary();
            int i = 0;
            for (Enumeration keys = valuesDict.keys(); keys.hasMoreElements(); ) {
                String key = (String)keys.nextElement();
                // Keys are stored upper-cased.
                Object value = valuesDict.get(StringUtils.toUpperCase(key));
                buf.append(" " + i++ + " " + key + " = " + value);
            }
            return buf.toString();
        }
    }

    //-------------------------------------
    // PUBLIC CLASS: PropertyValidateInfo
    //-------------------------------------

    public class PropertyValidateInfo {
        /**
         * Holds one cell's value and its results. The value is either a String or, for
         * collections, a String[].
         */
        private String mErrorMessage;
        private FieldValidator.ValidateStatus mValidateResult;
        private String mValue;
        private String[] mComponentValues;

        public void setErrorMessage(String pErrorMessage) {
            this.mErrorMessage = pErrorMessage;
        }
        public String getErrorMessage() {
            return this.mErrorMessage;
        }

        public void setValidateResult(FieldValidator.ValidateStatus pValidateResult) {
            this.mValidateResult = pValidateResult;
        }
        public FieldValidator.ValidateStatus getValidateResult() {
            return this.mValidateResult;
        }

        public void setValue(String pValue) {
            this.mValue = pValue;
        }
        public void setValue(String[] pComponentValue) {
            this.mComponentValues = pComponentValue;
        }
        public Object getValue() {
            // Once a String[] is set, it hides any String value.
            if(mComponentValues != null)
                return this.mComponentValues;
            else
                return this.mValue;
        }

        private boolean mIsTruncated = false;

        public boolean getIsTruncated() {
            return this.mIsTruncated;
        }
        public void setIsTruncated(boolean pIsTruncated) {
            this.mIsTruncated = pIsTruncated;
        }

        // the value, truncated to the maximum display size if it exceeds it
        public Object getTruncatedValue() {

            if (mComponentValues != null) {
                int maxCollSize = ImportAssetImpl.this.getMaxDisplayCollectionSize();
                // Example: with MaxDisplayCollectionSize 3, five components give the first three
                // and set IsTruncated. The flag is set here but never cleared.
                if (maxCollSize != -1 && mComponentValues.length > maxCollSize) {
                    setIsTruncated (true);
                    String[] displayValue = new String[maxCollSize];
                    System.arraycopy(mComponentValues, 0, displayValue, 0, maxCollSize);
                    return displayValue;
                } else {
                    return mComponentValues;
                }
            } else if (mValue instanceof String) {
                int maxStringSize = ImportAssetImpl.this.getMaxDisplayStringSize();
                // With MaxDisplayStringSize 10, a 25-character value is cut to its first 10
                // characters.
                if (maxStringSize != -1 && mValue.length() > maxStringSize) {
                    setIsTruncated (true);
                    return mValue.substring(0, maxStringSize);
                }
            }
            return mValue;
        }


        public Object mConvertedValue;

        public void setConvertedValue(Object pConvertedValue) {
            this.mConvertedValue = pConvertedValue;
        }
        public Object getConvertedValue() {
            return this.mConvertedValue;
        }


        private FieldValidator.ValidateStatus[] mComponentValidateResults;
        public void setComponentValidateResults(FieldValidator.ValidateStatus[] pComponentValidateResults) {
            this.mComponentValidateResults = pComponentValidateResults;
        }
        public FieldValidator.ValidateStatus[] getComponentValidateResults() {
            return this.mComponentValidateResults;
        }

        public boolean getIsCollection() {
            // A null String[], as from an empty collection cell, does not count as a collection.
            if (mComponentValues != null)
                return true;
            return false;
        }


        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append(getValidateResult());
            if (getIsCollection()) {
                for (int i = 0; mComponentValues != null && i < mComponentValues.length; i++) {
                    buf.append(" " + mComponentValues[i] + ",");
                }
            } else {
                buf.append(" " + getValue());
            }
            return buf.toString();
        }
    } // End PropertyValidateInfo Class
}
