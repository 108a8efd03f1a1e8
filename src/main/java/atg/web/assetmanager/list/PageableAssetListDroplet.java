package atg.web.assetmanager.list;

import atg.core.i18n.MultiBundleFormatter;
import atg.droplet.DropletException;
import atg.nucleus.Nucleus;
import atg.nucleus.ServiceException;
import atg.nucleus.naming.ParameterName;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.servlet.DynamoServlet;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.ServletException;

/**
 * PageableAssetListDroplet allows filtering of a list of assets
 * from the AssetBrowser. The filtering of the assets is achieved
 * using the assetListFilters property.
 * <p>
 * It is sometimes necessary to filter results based on roles or other
 * factors.  For example, an administrator may be allowed to view
 * all content, while a regular user may only view certain content.
 * For situations where one wishes to restrict results on any request
 * attribute, you may configure AssetListFilters to do so.  This class
 * will allow filtering based on multiple filters--each filter may also
 * be chained together to perform several levels of filtering if
 * desired.
 * <p>
 * If no AssetListFilters are set (or all of the AssetListFilters perform
 * no filtering), then all assets will be displayed.
 * <p>
 * PageableAssetListDroplet also includes functionality to page a list of assets
 * and display only a portion of the results on a given request.
 * This allows the assets to be presented in pages to the user, such as
 * multiple pages for search results, etc.
 * <p>
 * The following parameters are used by the droplet:
 * <dl>
 *  <dd><i>element</i><dd>
 *  <dt>The resolved asset.
 *  <dd><i>size</i><dd>
 *  <dt>How many results the droplet resolved
 *  <dd><i>index</i><dd>
 *  <dt>Currently resolved asset's index - corresponds to the element parameter
 *  <dd><i>maxResultsPerPage</i><dd>
 *  <dt>The max number of results we are allowed to display on any given request.
 *  <dd><i>currentPageNumber</i><dd>
 *  <dt>The builtin results manager loads up the page number from this http param
 *  If not set, it's set to 1
 *  <dd><i>isPageResults</i><dd>
 *  <dt>Will be true unless just listing all assets</dt>
 *  <dd><i>lastPageNumber</i><dd>
 *  <dt>The last page number
 * <dl>
 * The droplet services the following output parameters:
 * <dl>
 *  <dd><i>output</i><dd>
 *  <dt>The repeating output parameter for the page.
 *  <dd><i>outputStart</i><dd>
 *  <dt>oparam for before the results are listed.
 *  <dd><i>outputEnd</i><dd>
 *  <dt>oparam for after the results are listed.
 *  <dd><i>empty</i><dd>
 *  <dt>oparam for when the table is empty.
 *  <dd><i>error</i><dd>
 *  <dt>oparam for when in the event if an error ocurr.
 * </dl>
 */
public abstract class PageableAssetListDroplet extends DynamoServlet {
    public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/PageableAssetListDroplet.java#2 $$Change: 651448 $";

    //-------------------------------------
    // Constants
    //-------------------------------------
    public static final String CURRENT_PAGE_NUM = "currentPageNumber";
    public static final String PERFORMED_SEARCH = "performedSearch";
    public static final String ELEMENT = "element";
    public static final String SIZE = "size";
    public static final String PAGE_RESULTS = "isPageResults";
    public static final String MAX_RESULTS_PER_PAGE = "maxResultsPerPage";
    public static final String LAST_PAGE_NUMBER = "lastPageNumber";
    public static final String INDEX = "index";

    // Parameter names.
    public static final ParameterName EMPTY = ParameterName.getParameterName("empty");
    public static final ParameterName OUTPUT_START = ParameterName.getParameterName("outputStart");
    public static final ParameterName OUTPUT = ParameterName.getParameterName("output");
    public static final ParameterName OUTPUT_END = ParameterName.getParameterName("outputEnd");
    public static final ParameterName ERROR = ParameterName.getParameterName("error");
    public static final String MULTI_BUNDLE_FORMATTER_PATH = 
        "/atg/core/i18n/MultiBundleFormatter";

    //-------------------------------------
    // property: AssetListFilter
    //-------------------------------------
    AssetListFilter[] mAssetListFilters;
    /**
     * Holds the filtered copy made by the most recent service call. getAssets and getPagedAssets
     * read it, and it is null when getAllAssets returned null.
     */
    List mAssets;

    /**
     * Sets the AssetListFilters to user
     * @param pAssetListFilters the AssetListFilters to use
     */
    public void setAssetListFilters(AssetListFilter[] pAssetListFilters) {
        mAssetListFilters = pAssetListFilters;
    }

    /**
     * Returns the AssetListFilters that are being used.
     * @return the AssetListFilters that are being used. null if there are none.
     */
    public AssetListFilter[] getAssetListFilters() {
        return mAssetListFilters;
    }

    /**
     * Subclasses may override to subclass the list
     * of assets returned.
     * @return the list of assets to display
     */
    public List getAssets() {
        return mAssets;
    }

    /**
     * Returns the subset of assets to be displayed in the selected
     * pageNum.
     */
    public List getPagedAssets(int pCurrentPageNumber) {
        // Page numbers are 1-based. With 20 per page, page 3 covers indices 40 up to (but not
        // including) 60, cut back to the list size. mAssets must be non-null and the page must lie
        // between 1 and the last page, or subList throws IndexOutOfBoundsException. service clamps
        // the page before calling this.
        int startIndex = (pCurrentPageNumber - 1) * getMaxResultsPerPage();
        int endIndex = startIndex + getMaxResultsPerPage();
        // The last page may hold fewer results than a full page.
        if (endIndex > mAssets.size()) {
            endIndex = mAssets.size();
        }
        int toIndex = Math.min(mAssets.size(), endIndex);
        return mAssets.subList(startIndex, toIndex);
    }

    //-------------------------------------
    // property: PageSearchResults
    //-------------------------------------
    boolean mPageSearchResults = true;

    /**
     * Sets whether or not the results should be paged.
     */
    public void setPageSearchResults(boolean pPageSearchResults) { 
        mPageSearchResults = pPageSearchResults; 
    }

    /**
     * If this is true, than the results should be paged.
     */
    public boolean isPageSearchResults() { 
        return mPageSearchResults; 
    }

    //-------------------------------------
    // property: maxResultsPerPage
    //-------------------------------------
    int mMaxResultsPerPage = 20;

    /**
     * Sets the maximum number of results that will be displayed 
     * in a single page if paging is enabled. 
     */
    public void setMaxResultsPerPage(int pMaxResultsPerPage) {
        // Values below 1 make service render the error oparam whenever paging is on, because the
        // page arithmetic divides by this value.
        mMaxResultsPerPage = pMaxResultsPerPage;
    }

    /**
     * Returns the max number of results we configuration specifies
     * we are allowed to display on any given page
     */
    public int getMaxResultsPerPage() {
        return mMaxResultsPerPage;
    }

    //-------------------------------------
    // property: multiBundleFormatter
    //-------------------------------------
    MultiBundleFormatter mMultiBundleFormatter;
    
    /**
     * Sets the mMultiBundleFormatter to user
     * @param pMultiBundleFormatter the mMultiBundleFormatter to use
     */
    public void setMultiBundleFormatter(MultiBundleFormatter pMultiBundleFormatter) {
        mMultiBundleFormatter = pMultiBundleFormatter;
    }

    /**
     * Returns the mMultiBundleFormattery.
     * @return the MultiBundleFormatter
     */
    public MultiBundleFormatter getMultiBundleFormatter() {
        return mMultiBundleFormatter;
    }

    //-------------------------------------
    // Methods
    //-------------------------------------
    public void doStartService() throws ServiceException {
        // A formatter set through the property takes precedence. Only when none is set is it
        // looked up in the global Nucleus at startup.
        if (mMultiBundleFormatter == null) {
            mMultiBundleFormatter = (MultiBundleFormatter) Nucleus.getGlobalNucleus().
                                                  resolveName(MULTI_BUNDLE_FORMATTER_PATH);
        }
    }

    /**
     * Resolves all assets in the AssetBrowser using the
     * filters defined in the assetListFilters property.
     * <p>
     * For each asset resolved in the AssetBrowser, the element
     * parameter is set and the output oparam is serviced.
     */
    public void service(DynamoHttpServletRequest pRequest, 
                        DynamoHttpServletResponse pResponse) throws ServletException, IOException {
        List allAssets = null;
        try {
            // On failure, the localized message goes into the element parameter and only the error
            // oparam is rendered. Neither empty nor output is serviced.
            allAssets = getAllAssets(pRequest, pResponse);
        } catch (DropletException de) {
            if (isLoggingError()) {
                logError(de);
            }
            String errorMsg = mMultiBundleFormatter.format("assetListDroplet.error.generalError",
                                                           pRequest);
            pRequest.setParameter(ELEMENT, errorMsg);
            pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
            return;
        }

        if (allAssets != null) {
            // Allow user to filter aset list results, copied into an ArrayList.
            mAssets = new ArrayList(filterSearchResults(allAssets, pRequest));
        } else {
            mAssets = null;
        }

        // A null list and an empty list are treated alike: both render the empty oparam with size
        // "0".
        if (mAssets != null && mAssets.size() != 0) {
            // This is the subset of results visible in the
            // current view or all assets if no paging is turned on.
            List assetsToView = null;
            // With paging off, the whole list is shown, and currentPageNumber, lastPageNumber and
            // maxResultsPerPage are not set.
            if (!mPageSearchResults) {
                assetsToView = mAssets;
            } else {
                // This is checked before any division by mMaxResultsPerPage in the page math
                // below.
                if (mMaxResultsPerPage < 1) {
                    String errorMessage = mMultiBundleFormatter.format("assetListDroplet.error.maxPageResults",
                                                                       pRequest);
                    pRequest.setParameter(ELEMENT, errorMessage);
                    pRequest.serviceLocalParameter(ERROR, pRequest, pResponse);
                    return;
                }
                // Get the page to view from the request, or just default to 1st page if null
                String currentResultPageNum = (String) pRequest.getObjectParameter(CURRENT_PAGE_NUM);
                int current = 1;
                if (currentResultPageNum != null) {
                    current = Integer.parseInt(currentResultPageNum);
                }
                // A page past the last (a stale link after the list shrank) shows the last page; one below 1, the first
                current = Math.max(1, Math.min(current, (mAssets.size() - 1) / mMaxResultsPerPage + 1));
                // Get the paged assets
                assetsToView = getPagedAssets(current);
                // Let's set the current result page number to the current parameter
                pRequest.setParameter(CURRENT_PAGE_NUM, new Integer(current));
                // Lets set on the request the last page number.
                int lastPageNumber = mAssets.size() / mMaxResultsPerPage;
                // This is ceiling division. 45 assets at 20 per page give 2 full pages plus a
                // remainder of 5, so lastPageNumber is 3, the same bound the clamp above uses.
                if (mAssets.size() % mMaxResultsPerPage > 0) {
                    lastPageNumber++;
                }
                pRequest.setParameter(LAST_PAGE_NUMBER, new Integer(lastPageNumber));
                // Set only on the paging path.
                pRequest.setParameter(MAX_RESULTS_PER_PAGE, new Integer(getMaxResultsPerPage()));
            }
            // Let's also set the total number or results on the request.
            pRequest.setParameter(SIZE, new Integer(mAssets.size()));
            // Let's set if we are paging the results or not.
            pRequest.setParameter(PAGE_RESULTS, new Boolean(isPageSearchResults()));
            // outputStart is rendered once before the rows and outputEnd once after, even when the
            // page is shown as a subset.
            pRequest.serviceLocalParameter(OUTPUT_START, pRequest, pResponse);
            if (assetsToView != null) {
                // index restarts at 0 on every page. It is the position within assetsToView, not
                // within the full list.
                int index = 0;
                Iterator aItr = assetsToView.iterator();
                while(aItr.hasNext()) {
                    Object asset = aItr.next();
                    pRequest.setParameter(ELEMENT, asset);
                    pRequest.setParameter(INDEX, new Integer(index));
                    pRequest.serviceLocalParameter(OUTPUT, pRequest, pResponse);
                    index++;
                }
            }
            pRequest.serviceLocalParameter(OUTPUT_END, pRequest, pResponse);
        } else {
            // Here size is the String "0", while the non-empty path sets an Integer.
            pRequest.setParameter(SIZE, "0");
            pRequest.serviceLocalParameter(EMPTY, pRequest, pResponse);
        }
    }

    /**
     * Must be implemented by subclasses.  Gets all the assets before applying filters
     * to them.
     */
    protected abstract List getAllAssets(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
                                throws DropletException;

    /**
     * Filters the assets in the search results, passing each filter result as input to 
     * the next.  The result of each filter operation is alwasy a list.
     * @param pAssets results, filtered so far
     * @param pRequest DynamoHttpServletRequest
     * @return List with results of all filtering done
     */
    protected List filterSearchResults(List pAssets, DynamoHttpServletRequest pRequest) {
        // With no filters, or nothing to filter, the caller's list is returned as is and no copy
        // is made.
        if (mAssetListFilters == null || mAssetListFilters.length == 0 ||
            pAssets == null || pAssets.size() == 0) 
        {
            return pAssets;
        } else {
            // The filters start from a copy, so pAssets itself is not handed to the first filter.
            List filteredSearchResults = new ArrayList();
            filteredSearchResults.addAll(pAssets);
            for (int i = 0; i < mAssetListFilters.length; i++) {
                // Filters run in array order, and each one receives the previous filter's result,
                // so reordering the array can change the outcome.
                filteredSearchResults = mAssetListFilters[i].filterAssets(filteredSearchResults, pRequest);
            }
            return filteredSearchResults;
        }
    }
}
