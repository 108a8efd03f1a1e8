package atg.web.assetmanager.transfer;

import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.dtm.TransactionDemarcation;
import atg.dtm.TransactionDemarcationException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.SecuredRepositoryItem;
import atg.security.StandardAccessRights;
import atg.service.asset.AssetResolverException;
import atg.service.transfer.AssetFileExportOperation;
import atg.service.transfer.FileRow;
import atg.service.transfer.TransferException;
import atg.service.transfer.csv.CSVFileHandler;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.web.assetmanager.AssetManagerResources;
import atg.web.assetmanager.Utils;

import java.io.IOException;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.TransactionManager;

/**
 *
 * This service provides common methods for exporting assets to file, with formatting of export values 
 * as appropriate for all formats.  
 *
 * <p>It handles multivalued fields (collection types, RepositoryItemLists and maps), writes
 * RepositoryItem refs as their repository id, and formats dates and timestamps based on
 * localization.  This service class does not do the actual writing of file data, however - it delegates
 * that function to an instance of AssetFileExportOperation that has been specified as its value for the property
 * 'exporter'.
 *
 * @beaninfo 
 *  description: This is the service that handles exporting assets to file
 */
public class ExportAssetImpl extends
RepositoryTransferService implements ExportAsset
{
  //-------------------------------------
  // Class version string
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/ExportAssetImpl.java#2 $$Change: 651448 $";

  public static final String PERFMON_GENERATE_FILE = "generateExportAssetsFile";

  //----------------------------------------------------------------
  // file formats
  public static final int FILE_FORMAT_EXCEL = 1;

  //-------------------------------------
  // property: DebugLevel
  int mDebugLevel = 1;  //default to 1
  public void setDebugLevel(int pDebugLevel) { mDebugLevel = pDebugLevel; }
  public int getDebugLevel() { return mDebugLevel; }

  //-------------------------------------
  // property: transactionBatchSize 
  int mTransactionBatchSize = 100;
  /**
   * @beaninfo 
   *  description: The number of repository items to be committed at one time
   */
  public void setTransactionBatchSize(int pTransactionBatchSize) { mTransactionBatchSize = pTransactionBatchSize; }
  public int getTransactionBatchSize() { return mTransactionBatchSize; }

  //-------------------------------------
  // property: AssetURIs 
  Iterator<String> mAssetURIs;
  /**
   * @beaninfo 
   *  description: The iterator that contains the ids of the repository items to be exported
   */
  public void setAssetURIs(Iterator<String> pAssetURIs) { mAssetURIs = pAssetURIs; }
  public Iterator<String> getAssetURIs() { return mAssetURIs; }

  //-------------------------------------
  // property: FileName 
  String mFileName = null;
  /**
   * @beaninfo 
   *  description: The fileName of the export file
   */
  public void setFileName(String pFileName) { mFileName = pFileName; }
  public String getFileName() { return mFileName; }

  //-------------------------------------
  // property: FileFormat 
  int mFileFormat = FILE_FORMAT_EXCEL;
  /**
   * @beaninfo 
   *  description: The FileFormat of the export file (1 is Excel)
   */
  public void setFileFormat(int pFileFormat) { mFileFormat = pFileFormat; }
  public int getFileFormat() { return mFileFormat; }


  //-------------------------------------
  // property: TruncationIndicator 
  String mTruncationIndicator = "...";
  /**
   * The string that will appear at the end of a truncated field value in the preview.
   * @beaninfo 
   *  description: The string appended to truncated field values
   */
  public void setTruncationIndicator(String pTruncationIndicator) { mTruncationIndicator = pTruncationIndicator; }
  public String getTruncationIndicator() { return mTruncationIndicator; }


  //-------------------------------------
  // property: MaxPreviewFieldLength
  int mMaxPreviewFieldLength = 30;
  public void setMaxPreviewFieldLength(int pMaxPreviewFieldLength) { mMaxPreviewFieldLength = pMaxPreviewFieldLength; }
  public int getMaxPreviewFieldLength() { return mMaxPreviewFieldLength; }

  //-------------------------------------
  // property: ListItemDelimiter
  String mListItemDelimiter = ",";

  /**
   * @beaninfo 
   *  description: The delimiter used to separate list items within a single field, when necessary (e.g. a comma)
   * @param pListItemDelimiter The string that separates list items
   */
  public void setListItemDelimiter(String pListItemDelimiter) { mListItemDelimiter = pListItemDelimiter; }
  public String getListItemDelimiter() { return mListItemDelimiter; }

  //-------------------------------------
  // property: KeyValueDelimiter
  String mKeyValueDelimiter = "=";

  /**
   * The delimiter used to separate keys and values within a map item, when necessary (e.g. =)
   * @beaninfo 
   *  description: The delimiter used to separate keys and values within a map item
   * @param pKeyValueDelimiter The string that separates map keys and values
   */
  public void setKeyValueDelimiter(String pKeyValueDelimiter) { mKeyValueDelimiter = pKeyValueDelimiter; }
  public String getKeyValueDelimiter() { return mKeyValueDelimiter; }


  //-------------------------------------
  // property: exporter
  AssetFileExportOperation mExporter;
  public void setExporter(AssetFileExportOperation pExporter)
  {
    mExporter = pExporter;
  }
  public AssetFileExportOperation getExporter()
  {
    return mExporter;
  }


  //-------------------------------------
  // property: ExportStatus 
  ExportStatus mExportStatus = null;
  /**
   * Holds the ExportStatus object used to retrieve status of the export operation, and for passing status parameters between components
   * @beaninfo 
   *  description: The ExportStatus object used to retrieve status of the export operation
   */
  public void setExportStatus(ExportStatus pExportStatus) { mExportStatus = pExportStatus; }
  public ExportStatus getExportStatus() { return mExportStatus; }

  //-------------------------------------
  // Methods
  //-------------------------------------
  /**
   * This method generates the preview table that is displayed for the Export Assets to File wizard step
   * @param pMaxRows The maximum number of rows to fill with data in the table (if fewer are available,
   * then empty values will be used)
   */
  public PreviewCellData[][] generatePreview(int pMaxRows) 
    throws IOException, ServletException
  {
    try
    {
      initializeDatatypes();
    }
    catch (RepositoryException e)
    {
      if (isLoggingError())
	logError(e);
      throw new ServletException();
    }
    // Row 0 holds the headers and column 0 holds the ID, hence the extra row and column. Every
    // cell is filled first, so rows left without data show as empty cells rather than nulls.
    PreviewCellData[][] data =
      new PreviewCellData[pMaxRows + 1][mPropertyNames.length + 1];
    for (int xx = 0; xx < data.length; ++xx) {
      for (int yy = 0; yy < data[xx].length; ++yy) {
	data[xx][yy] = new PreviewCellData();
      }
    }
    // add headers
    data[0][0].setValue("ID");
    for(int ii = 0; mPropertyNames != null && ii < mPropertyNames.length; ii++)
    {
      data[0][ii+1].setValue(mPropertyNames[ii]);
      StringBuffer typebuf = new StringBuffer();
      String datatype = getFieldDatatypes().get(mPropertyNames[ii]);
      if(datatypeIsMap(datatype))
	typebuf.append(AssetManagerResources.format("transfer.preview.type.Map", ServletUtil.getCurrentRequest()));
      if(datatypeIsCollection(datatype))
	typebuf.append(AssetManagerResources.format("transfer.preview.type.Collection", ServletUtil.getCurrentRequest()));
      if(propIsRepItem(mPropertyNames[ii]))
      {
	typebuf.append(AssetManagerResources.format("transfer.preview.type.RepItem", ServletUtil.getCurrentRequest()));
	// Repository item types show the part after the last colon. For example, "RepItemList:sku"
	// gives "sku" after the RepItem label.
	typebuf.append(datatype.substring(datatype.lastIndexOf(":")+1));
      }
      else   // booleans, numbers, dates
      {
	// Other types look up a resource key from the same suffix. For example, "List:String" reads
	// "transfer.preview.type.String".
	String key = "transfer.preview.type."+datatype.substring(datatype.lastIndexOf(":")+1);
	typebuf.append(AssetManagerResources.format(key, ServletUtil.getCurrentRequest()));
      }
      data[0][ii+1].setType(typebuf.toString());
    }

    // Create the arrays of data rows that will be used to fill in
    // the preview table.  Note that due to multivalued fields, there
    // will not be a consistant 1:1 mapping between asset URI and
    // data row, but there will be a one-to-many
    if(getAssetURIs() != null)
    {
      Iterator<String> iter = getAssetURIs();
      int previewRow = 1;
      while(previewRow <= pMaxRows && iter.hasNext())
      {
        try
        {
	  String uri = iter.next();
	  RepositoryItem item = Utils.getRepositoryItem(uri);
	  if (item == null){
	    if(isLoggingDebug() )
	      logDebug("No item could be resolved for URI : " + uri + ". Perhaps item was deleted.");
	    continue;
	  }
	  // security check: if no READ access, we ignore this item for preview.
	  if(!isItemReadable(item)) {
	    if(isLoggingDebug() )
	      logDebug("No READ access for item URI : " + uri);
	    continue;
	  }

	  if(Utils.isItemOfType(item, getItemDescriptorName()) )
	  {
	    FileRow []datarows = createFileRows(item, getMaxPreviewFieldLength());
	    // One item can give several rows in vertical format. The preview row advances per row, not
	    // per item, and an item's rows are cut off when the table is full.
	    for(int jj = 0; jj < datarows.length && previewRow < data.length;
	        previewRow++, jj++)
	    {
	      FileRow row = datarows[jj];
	      Map<String, String> rowVals = row.getRowValues();

	      for(int kk = 0; kk < data[0].length; kk++)
	      {
		String header = data[0][kk].getValue();
		// Row maps are keyed by "ID" and by property name, the same strings as the header cells,
		// so a property that was null or absent leaves its cell with a null value.
		String rowVal = rowVals.get(header);
		data[previewRow][kk].setValue(rowVal);
		data[previewRow][kk].setType(data[0][kk].getType());
	      }
	    }
	  }
	}
        catch (AssetResolverException e)
	{
	  if(isLoggingError())
	    logError(e);
	  throw new ServletException();
	} catch (RepositoryException e) {
	  if(isLoggingError())
	    logError(e);
	  throw new ServletException();
	}
      }
    }
    return data;
  }


  /**
   * This method manages the doing of the actual work.  It pulls in the selected assets using the repository,
   * compiles the export rows (including converting datatypes and the like) and writes them to the AssetFileExportOperation
   * @param pRequest The HTTP request.  This may be used to get the Locale used for formatting
   * @param pResponse The HTTP Response to output the export file to
   */
  public void generateFile(HttpServletRequest pRequest,
			   HttpServletResponse pResponse)
    throws IOException, ServletException
  {
    reportStatus(AssetManagerResources.format("export.status.initializing",
					      pRequest),
		 0);
    TransactionDemarcation td = null;

    TransactionManager tm = Utils.getRepositoryTransactionManager(getRepository());
    try {
      initializeDatatypes();
    }
    catch (RepositoryException e)
    {
      if (isLoggingError())
	logError(e);
      throw new ServletException();
    }
    String[] columnHeaders = new String[mPropertyNames.length + 1];

    columnHeaders[0] = "ID";
    for(int ii = 0; mPropertyNames != null && ii < mPropertyNames.length; ii++)
    {
      columnHeaders[ii+1] = mPropertyNames[ii];
    }
    initExporter(pResponse, columnHeaders);
    // initExporter returns without doing anything when there is no exporter, so the null check has
    // to come after that call.
    if(getExporter() == null) // invalid setup - flag an error
    {
      if(isLoggingError())
	logError("Misconfiguration: property exporter is null in component: "
		 + getAbsoluteName());
      throw new ServletException("Misconfiguration: property exporter is "
				 + "null in component: "
				 + getAbsoluteName());
    }

    try
    {
      // write the intial rows
      getExporter().startOperation();

      // fill in http properties (MIME type, and headers to give fileneame)
      pResponse.setContentType(getExporter().getContentType());
      // The file name is the configured name with the exporter's extension appended.
      pResponse.setHeader("Content-Disposition", "attachment; filename="
			  + getFileName()
			  + getExporter().getFileNameExtension());
    
      // Write the type, itemized, format, time format, and date format out
      FileRow row = new FileRow();
      HashMap<String, String> rowValues =
	new HashMap<String, String>();

      // the index numbers of the free form row are set manually
      rowValues.put("0", getFullTypeName());
      rowValues.put("1", getUseVerticalFormat() ? "FORMAT=itemized" : " ");
      rowValues.put("2", (propListIncludesTimestamp()
			  ? "TIMEFORMAT=" + getTimestampFormatString()
			  : " "));
      rowValues.put("3", (propListIncludesDate()
			  ? "DATEFORMAT=" + getDateFormatString()
			  : " "));
      row.setRowValues(rowValues);
      FileRow []rows = new FileRow[1];
      rows[0] = row;
      getExporter().writeFreeFormRows(rows);
      getExporter().writeHeaders();
      String totalCountString
	= Integer.toString(getExportStatus().getTotalCount());

      reportStatus(AssetManagerResources.format("export.status.exportingassets",
						totalCountString,
						(DynamoHttpServletRequest)pRequest),
		   -1);
      if(getAssetURIs() != null) {
	Iterator<String> iter = getAssetURIs();
	int batchcount = 0, completecount = 0;
	while(iter.hasNext()) {
	  String uri = iter.next();
	  if(isLoggingDebug() && getDebugLevel() >= 7)
	    logDebug("about to export item : " + uri);
	  // Batch rollover: with a size of 100, items 1 to 100 share one transaction, and the 101st
	  // ends it and begins the next. A size of zero or less never matches again after the first
	  // pass, so the whole export then runs in one transaction.
	  if(batchcount == getTransactionBatchSize()) {
	    if(isLoggingDebug() && getDebugLevel() >= 5)
	      logDebug("end transaction");
	    try{
	      if(td != null && tm != null)
		td.end(true);
	    } catch (TransactionDemarcationException exc){
	      addExportException(new DropletException
				 (AssetManagerResources.
				  format("error.export.unexpected", pRequest)));
	      if(isLoggingError())
		logError(exc);
	    }
	    batchcount = 0;
	  }
	  if(batchcount == 0) {
	    if(isLoggingDebug() && getDebugLevel() >= 5)
	      logDebug("begin transaction");
	    td = new TransactionDemarcation();
	    td.begin(tm, TransactionDemarcation.REQUIRED);
	  }
	  RepositoryItem item = Utils.getRepositoryItem(uri);
	  // security check: if no READ access, we ignore this item for export
	  if(!isItemReadable(item)) {
	    if(isLoggingDebug() )
	      logDebug("No READ access for item URI : " + uri);
	    // Unreadable items skip the counters below, so they count toward neither the batch size
	    // nor the progress count. Items of the wrong type still count toward both.
	    continue;
	  }
      
	  if(isLoggingDebug() && getDebugLevel() >= 7)
	    logDebug("Is item : " + item + " of proper type: "
		     + getItemDescriptorName());
	  if(Utils.isItemOfType(item, getItemDescriptorName()))
	  {
	    if(isLoggingDebug() && getDebugLevel() >= 7)
	      logDebug("Item is of correct type.  exporting...");
	    getExporter().writeRows(createFileRows(item));
	  }
	  batchcount++;
	  ++completecount;
	  // This is where the progress reports via ExportStatus take
	  // place -- in the process of doing the actual work
	  reportStatus(null, completecount);
	}
      }
    }
    catch(TransferException e)
    {
      Object []params = new Object[2];
      if(e.getExceptionInfo() != null) 
      {
	// The exception message is used as a resource key, filled with the column header and item id
	// when the exception carries them. Otherwise both parameters are null.
	params[0] = e.getExceptionInfo().get("columnHeader");
	params[1] = e.getExceptionInfo().get("itemId");
      }
      addExportException(new DropletException
			 (AssetManagerResources.
			  format(e.getMessage(), 
				 params, 
				 (DynamoHttpServletRequest)pRequest)));
    }
    catch (AssetResolverException e)
    {
      addExportException(new DropletException
			 (AssetManagerResources.
			  format("error.export.unexpected", pRequest)));
     if(isLoggingError())
	logError(e);
    }
    catch (RepositoryException e)
    {
      addExportException(new DropletException
			 (AssetManagerResources.
			  format("error.export.unexpected", pRequest)));
      if(isLoggingError())
	logError(e);
    }
    catch(TransactionDemarcationException tde)
    {
      addExportException(new DropletException
			 (AssetManagerResources.
			  format("error.export.unexpected", pRequest)));
    }
    finally
    {
      // Runs even after a caught failure, so the status always ends either complete or complete
      // with error before the output is ended.
      if(!getExportStatus().getFormError()) {
	getExportStatus().setStatusMessage(
	    AssetManagerResources.format("export.status.complete", pRequest));
	}
	else {
	getExportStatus().setStatusMessage(
	    AssetManagerResources.format("export.status.completeWithError", pRequest));
	}
	
      getExportStatus().setCompleteFlag(true);
      try {
           // The complete flag and final message are set before this three-second pause, while the
           // output stream stays open and the last transaction is still running.
           Thread.currentThread().sleep(3000);
       }catch (InterruptedException e) {
       	e.printStackTrace();
       	}
      getExporter().endOperation();
      // The exporter is cleared after every run, so a second generateFile call on this component
      // fails the null-exporter check unless a new exporter is set first.
      setExporter(null);
      try
      {
	// end the last open transaction
	if(td != null && tm != null)
	{
	  if(isLoggingDebug() && getDebugLevel() >= 5)
	    logDebug("end final transaction");
	  td.end(true);
	}
      } 
      catch(TransactionDemarcationException tde2)
      {
	if(isLoggingError())
	logError("Possible Transaction Timeout during Export. Please check app server transaction timeout setting.");
	// An error ending the final transaction surfaces as a ServletException, after the exporter has
	// already ended its operation.
	throw new ServletException();
      }
    }
  }
  
  /**
   *  Initialize any formatted data values in the exporter, and set its column headers
   */
  public void initExporter(HttpServletResponse pResponse, String []pColumnHeaders)
    throws IOException
  {
    if(getExporter() == null)
      return;
    try
    {
      getExporter().setAssetTypeDisplayName(Utils.getTypeDisplayName(getItemDescriptor()));
    }
    catch(RepositoryException e)
    {
      if(isLoggingError())
      logError(e);
    }

    getExporter().setOut(pResponse.getOutputStream());

    // set headers in exporter
    getExporter().setHeaders(pColumnHeaders);
  }

  /**
   *  Convert local representation into CSV formatted strings
   */
  public FileRow[] createFileRows(RepositoryItem pItem)
  {
    // A length of -1 turns off all truncation, which the full file export relies on.
    return createFileRows(pItem, -1);
  }

  public FileRow[] createFileRows(RepositoryItem pItem,
				  int pTruncateToLength)
  {
    ArrayList <FileRow> fileRowList = new ArrayList<FileRow>();
    // Horizontal format always gives exactly one row per item. Vertical format gives one row per
    // collection or map member.
    if(getUseVerticalFormat()) {
      createVerticalRows(fileRowList, pItem, pTruncateToLength);
    }
    else {
      FileRow row = new FileRow();
      fileRowList.add(row);
      HashMap<String, String> rowData =
	new HashMap<String, String>();
      row.setRowValues(rowData);
      fillHorizontalRow(rowData, pItem, pTruncateToLength);
    }
    FileRow [] rows = new FileRow[fileRowList.size()];
    rows = fileRowList.toArray(rows);
    return rows;
  }

  public void fillHorizontalRow(Map<String, String> pMap,
				RepositoryItem pItem,
				int pTruncateToLength) {

    pMap.put("ID", pItem.getRepositoryId());

    for(int ii = 0; mPropertyNames != null && ii < mPropertyNames.length; ii++) {
      String propName = mPropertyNames[ii];
      Object value = pItem.getPropertyValue(propName);
      // Null properties put no key in the row, which leaves their cell empty.
      if(value != null) {
	String datatype = getFieldDatatypes().get(propName);
	boolean isCollection = datatypeIsCollection(datatype);
	boolean isMap = datatypeIsMap(datatype);
	String stringValue = null;
	if(isCollection) {
	  stringValue = collectionAsString((Collection)value, propName, pTruncateToLength, false);
	  // A plain join made only of digits and commas, such as "1,2" from members 1 and 2, is
	  // rebuilt with each member in double quotes. A single character such as "5" is left as is.
	  // Collections of repository items never match, because each member is preceded by a space.
	  if(stringValue.length() >1 && isNumAndCommaOnly(stringValue))
	    stringValue = collectionAsString((Collection)value, propName, pTruncateToLength, true);
	}
	else if(isMap) {
	  stringValue = mapAsString((Map)value, propName, pTruncateToLength); 
	}
	else {
	  stringValue = valueAsString(value, propName, pTruncateToLength, false); 
	}
	if(stringValue != null)
	  pMap.put(propName, stringValue);
      }
    }
  }

  public void createVerticalRows(ArrayList<FileRow> pFileRowList,
				 RepositoryItem pItem,
				 int pTruncateToLength)
  {
    // Vertical format puts one member per row, so it allows exactly one property besides ID. Any
    // other count throws before a row is built.
    if(mPropertyNames.length != 1) {
      throw new RuntimeException("Can't do vertical format for more "
				 + "than id plus one other multivalued column");
    }
    String propName = mPropertyNames[0];
    String datatype = getFieldDatatypes().get(propName);
    boolean isCollection = datatypeIsCollection(datatype);
    boolean isMap = datatypeIsMap(datatype);

    Object value = pItem.getPropertyValue(propName);
    String id = pItem.getRepositoryId();

    // A property that is neither a collection nor a map adds no rows, leaving the returned array
    // empty.
    if(isCollection) {
      Collection theColl = (Collection)value;
      // A null or empty value still gives one row holding only the ID, so the item appears in the
      // file.
      if(theColl == null || theColl.size() == 0) {
	makeFileRowForVertical(pFileRowList, id);
      }
      else {
	for(Iterator iter = theColl.iterator(); iter.hasNext(); ) {
	  FileRow row = makeFileRowForVertical(pFileRowList, id);
	  row.getRowValues().put(propName, valueAsString(iter.next(), propName, pTruncateToLength, true));
	}
      }
    }
    else if(isMap) {
      Map theMap = (Map)value;
      if(theMap == null || theMap.size() == 0) {
	makeFileRowForVertical(pFileRowList, id);
      }
      else {
	for(Iterator iter = theMap.entrySet().iterator(); iter.hasNext(); ) {
	  FileRow row = makeFileRowForVertical(pFileRowList, id);
	  row.getRowValues().put(propName, mapEntryAsString((Map.Entry)iter.next(), propName, pTruncateToLength));
	}
      }
    }
  }

  /** check our repository item has at least READ access
  */
  private boolean isItemReadable (RepositoryItem pItem) {
  	// Items that are not secured count as readable. A security exception while checking counts as
  	// no access.
  	if (pItem instanceof SecuredRepositoryItem) {
  		try {
			if ( ((SecuredRepositoryItem)pItem).hasAccess(StandardAccessRights.READ) )
  		 		return true;
  		 	else
  		 		return false;

      } catch (atg.security.SecurityException se) {
				if (isLoggingError()) logError("security exception " + se);
		 		return false;
		 	}
  	} else {
  		return true;
		}
	}

  public void reportStatus(String pStatusMessage, int pNumComplete)
  {
    if(getExportStatus() != null)
    {
      if(pStatusMessage != null)
	getExportStatus().setStatusMessage(pStatusMessage);
      // A count of -1 leaves the complete count unchanged, and a null message leaves the message
      // unchanged.
      if(pNumComplete != -1)
        getExportStatus().setCompleteCount(pNumComplete);
    }
  }

  public void addExportException(DropletException exc)
  {
    getExportStatus().addExportException(exc);
  }

  //---------------------------------------
  // private methods
  //---------------------------------------

  private boolean datatypeIsCollection(String pDatatype) {
    return(pDatatype.startsWith("RepItemList:")
	   || pDatatype.startsWith("RepItemSet:")
	   || pDatatype.startsWith("List:")
	   || pDatatype.startsWith("Set:"));
  }

  private boolean datatypeIsMap(String pDatatype) {
    return(pDatatype.startsWith("RepItemMap:")
	   || pDatatype.startsWith("Map:"));
  }

  private boolean propIsRepItem(String pPropName) {
    String datatype = getFieldDatatypes().get(pPropName);
    // Matches every repository item type, scalar or multivalued, such as "RepItem", "RepItemList:"
    // or "RepItemMap:".
    return datatype.startsWith("RepItem");
  }

  private boolean propIsTimestamp(String pPropName) {
    String datatype = getFieldDatatypes().get(pPropName);
    // Exact match, so Timestamp members of a collection or map are converted by CONVERTER instead
    // of the timestamp format.
    return datatype.equals("Timestamp");
  }

  private boolean propIsDate(String pPropName) {
    String datatype = getFieldDatatypes().get(pPropName);
    return datatype.equals("Date");
  }

  private boolean propIsBoolean(String pPropName) {
    String datatype = getFieldDatatypes().get(pPropName);
    return datatype.endsWith("Boolean");
  }

  private boolean propListIncludesDate() {
    // Exact match, so only scalar Date properties qualify. A "List:Date" property does not add a
    // DATEFORMAT cell.
    return(getFieldDatatypes().containsValue("Date"));
  }

  private boolean propListIncludesTimestamp() {
    return(getFieldDatatypes().containsValue("Timestamp"));
  }


  static final DynamicPropertyConverter CONVERTER = DynamicPropertyConverterImpl.CONVERTER;

  private FileRow makeFileRowForVertical(ArrayList<FileRow> pFileRowList, String pId)
  {
    FileRow row = new FileRow();
    pFileRowList.add(row); 
    HashMap<String, String> rowData = 
      new HashMap<String, String>();
    row.setRowValues(rowData);
    // "ID" must match the header in column 0 so the value lands under that column.
    rowData.put("ID", pId);
    return row;
  }

  private String collectionAsString(Collection pColl,
				    String pPropName,
				    int pTruncateToLength,
				    boolean pQuoteMembers) {
    StringBuffer buf = new StringBuffer();
    Iterator iter;
    int x = 0;
    for(iter = pColl.iterator(); iter.hasNext(); ) {
      buf = addListDelimiter(buf, x);
      // Repository item members get a leading space, so the result also fails the
      // digits-and-commas test in fillHorizontalRow.
      if(propIsRepItem(pPropName)) {
	buf.append(" ");
      }
      Object obj = iter.next();
      if(pQuoteMembers)
	buf.append('"');
      buf.append(valueAsString(obj, pPropName, pTruncateToLength, true));
      if(pQuoteMembers)
	buf.append('"');
      x++;
      // Appending stops once the buffer passes the limit, and the result is then cut to the limit
      // plus the indicator. With a limit of 30 and "...", the result is at most 33 characters. A
      // limit of -1 means no truncation.
      if(pTruncateToLength != -1) {
	if(buf.length() > pTruncateToLength)
	  break;
      }
    }
    if(pTruncateToLength != -1 && buf.length() > pTruncateToLength) {
      return buf.substring(0, pTruncateToLength) + getTruncationIndicator();
    }
    else {
      return buf.toString();
    }
  }
  private String arrayAsString(Object pArray, String pPropName,
			       int pTruncateToLength) {
    StringBuffer buf = new StringBuffer();
    int len = Array.getLength(pArray);
    for(int x = 0; x < len; x++) {
      buf = addListDelimiter(buf, x);
      buf.append(valueAsString(Array.get(pArray, x), pPropName, pTruncateToLength, true));
      if(pTruncateToLength != -1) {
	if(buf.length() > pTruncateToLength)
	  break;
      }
    }
    if(pTruncateToLength != -1 && buf.length() > pTruncateToLength) {
      return buf.substring(0, pTruncateToLength) + getTruncationIndicator();
    }
    else {
      return buf.toString();
    }
  }
  private String mapAsString(Map pMap, String pPropName,
			     int pTruncateToLength){
    StringBuffer buf = new StringBuffer();
    Iterator<Map.Entry<String, Object>> iter = pMap.entrySet().iterator();
    int x = 0;
    while(iter.hasNext()) {
      buf = addListDelimiter(buf, x);
      buf.append(mapEntryAsString(iter.next(), pPropName,
				  pTruncateToLength));
      x++;
      if(pTruncateToLength != -1) {
	if(buf.length() > pTruncateToLength)
	  break;
      }
    }
    if(pTruncateToLength != -1 && buf.length() > pTruncateToLength) {
      return buf.substring(0, pTruncateToLength) + getTruncationIndicator();
    }
    else {
      return buf.toString();
    }


  }
  private String mapEntryAsString(Map.Entry<String, Object> pMapEntry,
				  String pPropName,
				  int pTruncateToLength){
    StringBuffer buf = new StringBuffer();
   
    // Gives key, delimiter, value, such as "color=red" with the default "=". Only the value goes
    // through valueAsString, so only the value is escaped or truncated.
    buf.append(pMapEntry.getKey()).append(getKeyValueDelimiter());
    String val = valueAsString(pMapEntry.getValue(), pPropName, pTruncateToLength, true);
   
    buf.append(val);
    return buf.toString();
  }


  public String valueAsString(Object pObj, String pPropName,
			      int pTruncateToLength, boolean pIsComponent) {
    String val = null;
          
    if(propIsRepItem(pPropName)) {
      RepositoryItem repItem = (RepositoryItem)pObj;
      val = repItem.getRepositoryId();
	
    }
    else if (propIsDate(pPropName)) {
      val = getDateFormat().format(pObj);
    }
    else if (propIsTimestamp(pPropName)) {
      val = getTimestampFormat().format(pObj);
    }
    // currently, this code is handling numbers and doubles by falling
    // into the default case, shown below
    else if (propIsBoolean(pPropName)) {
      if(pObj instanceof Boolean) {
        if(((Boolean)pObj).booleanValue())
	  val = new String("true");
        else
	  val = new String("false");
      } else {
	// not a Boolean object: convert the value to a string
       val = CONVERTER.convertValue(String.class, pObj).toString();
      }
    }
    else
    {
        val = CONVERTER.convertValue(String.class, pObj).toString();
    }
    // Members are escaped against the list delimiter only in horizontal format. Vertical rows hold
    // one member per cell, so they need no escaping.
    if(pIsComponent && !getUseVerticalFormat()) {
      val = miniCsv(val);
    }
    // Truncation is applied after escaping. With a limit of 30, a longer value becomes its first
    // 30 characters plus the indicator.
    if(pTruncateToLength != -1 && val.length() > pTruncateToLength)
      val = val.substring(0, pTruncateToLength)
	+ getTruncationIndicator();
    return val;
  }

  private String miniCsv(String pValue) {
    return CSVFileHandler.
      buildCSVString(pValue, getListItemDelimiter(), true);
  }


  private StringBuffer addListDelimiter(StringBuffer pBuffer, int pIndex) {
    if(pIndex > 0)
      pBuffer.append(getListItemDelimiter());
    return pBuffer;
  }


  String mDateFormatString = null;
  public String getDateFormatString(){
    // Cached on first use from the current request's resources, so the locale of the first caller
    // is kept until the string is blank.
    if(StringUtils.isBlank(mDateFormatString)){
      mDateFormatString = atg.web.assetmanager.AssetManagerResources.format("dateEditor.dateFormat", ServletUtil.getCurrentRequest());
    }
    return mDateFormatString;
  }
  String mTimestampFormatString = null;
  public String getTimestampFormatString(){
    if(StringUtils.isBlank(mTimestampFormatString)){
      mTimestampFormatString = atg.web.assetmanager.AssetManagerResources.format("timestampEditor.dateFormat", ServletUtil.getCurrentRequest());
    }
    return mTimestampFormatString;
  }

  DateFormat mDateFormat = null;
  public DateFormat getDateFormat(){
    if(mDateFormat == null){
      // Built once from the cached pattern. Later changes to the pattern string do not reach this
      // object.
      mDateFormat = new SimpleDateFormat(getDateFormatString());
    }
    return mDateFormat;
  }
  DateFormat mTimestampFormat = null;
  public DateFormat getTimestampFormat(){
    if(mTimestampFormat == null){
      mTimestampFormat = new SimpleDateFormat(getTimestampFormatString());
    }
    return mTimestampFormat;
  }

  /**
   * An empty string passes, which is why fillHorizontalRow also requires a length above 1. Only a
   * literal comma is accepted, whatever the configured list delimiter is.
   */
  private static boolean isNumAndCommaOnly(String pString){
        int length = pString.length();
        for(int i=0;i<length;i++){
            char c = pString.charAt(i);
            if(!(c>='0' && c<='9') && c!=',')
              return false;
        }
        return true;
    }
}
