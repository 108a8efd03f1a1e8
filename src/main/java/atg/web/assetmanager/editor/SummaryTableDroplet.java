package atg.web.assetmanager.editor;

import atg.core.i18n.MultiBundleFormatter;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;
import atg.web.viewmapping.ItemMappingException;
import atg.web.viewmapping.MappedItem;
import atg.web.viewmapping.MappedItemView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;

/**
 *  <p>This droplet will create a table of cells using the JSPs and
 *  context roots that represent table cells.</p>
 *
 *
 *  <p>Input parameters:</p>
 *  
 *    <LI>mappedItem</LI>
 *    <UL>
 *    The Mapped Item whose views are rendered as table body rows.
 *    </UL>
 *
 *  <p>Properties:</p>
 *
 *    <LI>headerCellJSP, headerCellContextRoot</LI>
 *    <UL>
 *    The JSP locations and their Context Roots for the table header cells.
 *    </UL>
 *
 *    <LI>bodyCellJSP, bodyCellContextRoot</LI>
 *    <UL>
 *    The JSP locations and their Context Roots for the table body cells.
 *    </UL>
 *
 *    <LI>footerCellJSP, footerCellContextRoot</LI>
 *    <UL>
 *    The JSP locations and their Context Roots for the table footer cells.
 *    </UL>
 *
 *    <LI>excludeMappedItemView</LI>
 *    <UL>
 *    The display names of MappedItemViews to exclude while building the table.
 *    </UL>
 *
 *  Output parameters:
 *  
 *    <LI>outputStart</LI>
 *    <UL>
 *    Rendered only if no errors were encountered processing the droplet.
 *    Beans set: none
 *    </UL>
 *
 *    <LI>outputEnd</LI>
 *    <UL>
 *    Rendered only if no errors were encountered processing the droplet.
 *    Beans set: none
 *    </UL>
 *
 *    <LI>tableHeaderRow</LI>
 *    <UL>
 *    Rendered only if no errors were encountered processing the droplet.
 *    Beans set:
 *             headerCellJSP
 *    </UL>
 *
 *    <LI>tableBodyRow</LI>
 *    <UL>
 *    Rendered only if no errors were encountered processing the droplet.
 *    The table body is iterated over the mappedItemViews in the 
 *    MappedItem that are not excluded. 
 *    Beans set:
 *             mappedItemView
 *             bodyCellJSP
 *             tabId:rowId
 *    </UL>
 *
 *    <LI>tableFooterRow</LI>
 *    <UL>
 *    Rendered only if no errors were encountered processing the droplet.
 *    Beans set:
 *             footerCellJSP
 *    </UL>
 *
 *    <LI>error</LI>
 *    <UL>
 *    Rendered only if there was an error processing the droplet.  The error
 *    message will be in the $element bean.
 *    </UL>
 *
 * 
 */

public class SummaryTableDroplet
	extends DynamoServlet
{
	
	//-------------------------------------
	// class members and methods
	//-------------------------------------

	/** Class version string */
	public static String CLASS_VERSION =
		"$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/SummaryTableDroplet.java#2 $$Change: 651448 $";

	/*==============================================
	 * STATIC VARIABLES
	 *==============================================*/

	/**  All input and output tags  **/

	/** The input parameter for the mapped item */
	public final static String MAPPED_ITEM = "mappedItem";

	/** The output parameter rendered at the start of the table */
	public final static ParameterName OUTPUT_START =
		ParameterName.getParameterName ("outputStart");

	/** The output parameter for the table header row */
	public final static ParameterName TABLE_HEADER_ROW =
		ParameterName.getParameterName ("tableHeaderRow");

	/** The output parameter for each table body row */
	public final static ParameterName TABLE_BODY_ROW =
		ParameterName.getParameterName ("tableBodyRow");

	/** The output parameter for the table footer row */
	public final static ParameterName TABLE_FOOTER_ROW =
		ParameterName.getParameterName ("tableFooterRow");

	/** The output parameter rendered at the end of the table */
	public final static ParameterName OUTPUT_END =
		ParameterName.getParameterName ("outputEnd");

	/** The output parameter for detected errors */
	public final static ParameterName ERROR =
		ParameterName.getParameterName ("error");

	/** Parameter holding the Table Header Cell infos */
	public final static String HEADER_CELL_JSP = "headerCellJSP";

	/** Parameter holding the Table Body Cell infos */
	public final static String BODY_CELL_JSP = "bodyCellJSP";

	/** Parameter holding the Table Footer Cell infos */
	public final static String FOOTER_CELL_JSP = "footerCellJSP";

	/** Parameter holding the mapped item view of a body row */
	public final static String MAPPED_ITEM_VIEW = "mappedItemView";

	/** Parameter holding the index of the view among all views */
	public final static String TAB_ID = "tabId";

	/** Parameter holding the index of the rendered body row */
	public final static String ROW_ID = "rowId";

	/** Parameter holding the error message */
	public final static String ELEMENT = "element";

	/*==============================================
	 * INSTANCE VARIABLES
	 *==============================================*/

 	//----------------------------------------
	// properties
	//----------------------------------------

  	/* Optional property for Table HEADER Cell JSP */
	String[] mHeaderCellJSP;
	public void setHeaderCellJSP( String [] pHeaderCellJSP ) {
		mHeaderCellJSP = pHeaderCellJSP;
	}
	public String[] getHeaderCellJSP() { return mHeaderCellJSP; }

  	/* Optional property for Table HEADER Cell JSP Context Root */
	String[] mHeaderCellContextRoot;
	public void setHeaderCellContextRoot( String [] pHeaderCellContextRoot ) {
		mHeaderCellContextRoot = pHeaderCellContextRoot;
	}
	public String[] getHeaderCellContextRoot() {
		return mHeaderCellContextRoot;
	}

  	/* Optional property for Table BODY Cell JSP */
	String[] mBodyCellJSP;
	public void setBodyCellJSP( String [] pBodyCellJSP ) {
		mBodyCellJSP = pBodyCellJSP;
	}
	public String[] getBodyCellJSP() { return mBodyCellJSP; }

  	/* Optional property for Table BODY Cell JSP Context Root */
	String[] mBodyCellContextRoot;
	public void setBodyCellContextRoot( String [] pBodyCellContextRoot ) {
		mBodyCellContextRoot = pBodyCellContextRoot;
	}
	public String[] getBodyCellContextRoot() {
		return mBodyCellContextRoot;
	}

  	/* Optional property for Table FOOTER Cell JSP */
	String[] mFooterCellJSP;
	public void setFooterCellJSP( String [] pFooterCellJSP ) {
		mFooterCellJSP = pFooterCellJSP;
	}
	public String[] getFooterCellJSP() { return mFooterCellJSP; }

  	/* Optional property for Table FOOTER Cell JSP Context Root */
	String[] mFooterCellContextRoot;
	public void setFooterCellContextRoot( String [] pFooterCellContextRoot ) {
		mFooterCellContextRoot = pFooterCellContextRoot;
	}
	public String[] getFooterCellContextRoot() {
		return mFooterCellContextRoot;
	}

	/** List of mapped item views to exclude. */
	String [] mExcludeMappedItemView;
	List mExcludeMappedItemViewList = new ArrayList();
	public void setExcludeMappedItemView (String [] pExcludeMappedItemView)
	{ 
		mExcludeMappedItemView = pExcludeMappedItemView; 
		// A null or empty array leaves the previously set exclusion list in place. Arrays.asList
		// returns a fixed-size view backed by the given array.
		if( mExcludeMappedItemView != null && mExcludeMappedItemView.length > 0 )
			mExcludeMappedItemViewList = Arrays.asList( mExcludeMappedItemView );
	}
	public String[] getExcludeMappedItemView () { return mExcludeMappedItemView; }

  	/* The MultiBundleFormatter component */
	MultiBundleFormatter mMultiBundleFormatter;
	public void setMultiBundleFormatter( MultiBundleFormatter pMultiBundleFormatter ) {
		mMultiBundleFormatter = pMultiBundleFormatter;
	}
	public MultiBundleFormatter getMultiBundleFormatter() {
		return mMultiBundleFormatter;
	}

  	/* The multi-bundle formatter component path */
	public final static String MULTI_BUNDLE_FORMATTER_PATH =
		"/atg/core/i18n/MultiBundleFormatter";

  	//------------------------------------
	// service methods
	//------------------------------------

	/**
	 * Start the service by getting some needed default nucleus components.
	 */
	public void doStartService () throws ServiceException {
		// A configured formatter takes precedence, and the global one is resolved only when none
		// was set. service formats every error message with it.
		if (mMultiBundleFormatter == null) {
			mMultiBundleFormatter = (MultiBundleFormatter)
				Nucleus.getGlobalNucleus().resolveName (MULTI_BUNDLE_FORMATTER_PATH);
		}
	}
			
	
	/**
	 * Displays a table row for each MappedItemView that this MappedItem contains.
	 * See class description for details.
	 */
	public void service (DynamoHttpServletRequest pRequest,
		DynamoHttpServletResponse pResponse)
	throws ServletException, IOException
	{
	
		// Get the mapped item parameter, it MUST be defined
		MappedItem mappedItem = (MappedItem) pRequest.getObjectParameter (MAPPED_ITEM);
		// Without a mapped item only the error oparam renders; outputStart and outputEnd do not.
		if (mappedItem == null) {
			// Can't handle this without a mappedItem
			String errorMsg = mMultiBundleFormatter.format ("summaryTableDroplet.error.noMappedItem", pRequest);
			pRequest.setParameter (ELEMENT, errorMsg);
			pRequest.serviceLocalParameter (ERROR, pRequest, pResponse);
			return;
		}

		// get the views from the mappedItem
		List viewMappings = null;
		// ItemMappingException and any other exception are handled the same way. Each is logged
		// and reported through the error oparam before any table output.
		try {
			viewMappings = mappedItem.getViewMappings();
		} catch (ItemMappingException ime) {
			if (isLoggingError ()) logError (ime);
			String errorMsg = mMultiBundleFormatter.format ("summaryTableDroplet.error.generalError", pRequest);
			pRequest.setParameter (ELEMENT, errorMsg);
			pRequest.serviceLocalParameter (ERROR, pRequest, pResponse);
			return;
		} catch (Exception e) {
			if (isLoggingError()) logError (e);
			String errorMsg = mMultiBundleFormatter.format ("summaryTableDroplet.error.generalError", pRequest);
			pRequest.setParameter (ELEMENT, errorMsg);
			pRequest.serviceLocalParameter (ERROR, pRequest, pResponse);
			return;
		}

		// Start building the table
		pRequest.serviceLocalParameter (OUTPUT_START, pRequest, pResponse);

		// Set up the table header cell
		if( mHeaderCellContextRoot != null && mHeaderCellJSP != null && 
			mHeaderCellContextRoot.length > 0 && mHeaderCellJSP.length > 0 )
		{
			// Header and footer rows render whenever their arrays are configured, even when the
			// mapped item has no views.
			pRequest.setParameter( HEADER_CELL_JSP, createTableRow( mHeaderCellContextRoot, mHeaderCellJSP ));
			pRequest.serviceLocalParameter (TABLE_HEADER_ROW, pRequest, pResponse);
		}
		
		// Set up the table body cell
		if( mBodyCellContextRoot != null && mBodyCellJSP != null && 
			mBodyCellContextRoot.length > 0 && mBodyCellJSP.length > 0 && viewMappings != null )
		{
			// The cell array is built once, and the same instance is passed to every body row.
			CellInfo [] tableBodyRow = createTableRow( mBodyCellContextRoot, mBodyCellJSP );
			// tabId counts every view, excluded ones included, while rowId counts only rendered
			// rows. With views A, B and C and B excluded, A gets tabId 0 and rowId 0, and C gets
			// tabId 2 and rowId 1.
			int tabId = 0;
			int rowId = 0;
			Iterator vmItr = viewMappings.iterator();
			while (vmItr.hasNext()) {
				MappedItemView miv = (MappedItemView) vmItr.next();
				// Exclusion matches the view display name exactly.
				if( mExcludeMappedItemViewList != null && 
					!mExcludeMappedItemViewList.contains( miv.getDisplayName() ))
				{
					// Values are set on the request before each serviceLocalParameter call because
					// the rendered oparam reads them from there. Each row overwrites the values of
					// the row before it.
					pRequest.setParameter( MAPPED_ITEM_VIEW, miv );
					pRequest.setParameter( TAB_ID, new Integer(tabId));
					pRequest.setParameter( ROW_ID, new Integer(rowId));
					pRequest.setParameter( BODY_CELL_JSP, tableBodyRow );
					pRequest.serviceLocalParameter (TABLE_BODY_ROW, pRequest, pResponse);
					rowId++;
				}
				tabId++;
			}
		}
		
		// Set up the table footer cell
		if( mFooterCellContextRoot != null && mFooterCellJSP != null && 
			mFooterCellContextRoot.length > 0 && mFooterCellJSP.length > 0 )
		{
			pRequest.setParameter( FOOTER_CELL_JSP, createTableRow( mFooterCellContextRoot, mFooterCellJSP ));
			pRequest.serviceLocalParameter (TABLE_FOOTER_ROW, pRequest, pResponse);
		}

		// Complete the table
		pRequest.serviceLocalParameter (OUTPUT_END, pRequest, pResponse);
	}


	// This method will build an array of cell info's for each cell in a row 
	private CellInfo [] createTableRow( String [] pContextRoot, String[] pPage )
	{
		// The row length follows pPage. pContextRoot must have at least as many entries or this
		// loop throws ArrayIndexOutOfBoundsException, and any extra context roots are ignored.
		CellInfo [] cellInfo = new CellInfo[ pPage.length ];
		for( int i = 0; i < pPage.length; i++ )
			cellInfo[ i ] = new CellInfo( pContextRoot[ i ], pPage[ i ]);
		return cellInfo;
	}

	// This class will store the contextRoot and Page for each table cell to be displayed
	public class CellInfo
	{
		/**
		 * As a non-static inner class, each CellInfo holds a reference to the droplet that created
		 * it.
		 */
		String mContextRoot;
		String mPage;

		CellInfo( String pContextRoot, String pPage )
		{
			mContextRoot = pContextRoot;
			mPage = pPage;
		}

		public void setContextRoot( String pContextRoot )
		{
			mContextRoot = pContextRoot;
		}
		public String getContextRoot()
		{
			return mContextRoot;
		}
		public void setPage( String pPage )
		{
			mPage = pPage;
		}
		public String getPage()
		{
			return mPage;
		}
	}
		
}
