package atg.web.assetmanager.list;

import atg.beans.DynamicBeans;
import atg.beans.PropertyNotFoundException;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.exceptions.VersionException;
import atg.web.assetmanager.Utils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *  An abstract implementation of AssetBrowser that allows iteration across
 *  collections of assets of multiple types.
 *  <P>
 *  The expected number of assets of each descriptor is collected by
 *  initializeTypeInfo().  The pages are then filled with consecutive ranges
 *  of each descriptor's assets, in the order of the descriptors, so that one
 *  page may hold assets of several descriptors.
 * 
 */
public abstract class PageableMultiTypeAssetBrowser extends AssetBrowserImpl {
    public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/list/PageableMultiTypeAssetBrowser.java#2 $$Change: 651448 $";
  
    /**
     *
     * Information about each descriptor's assets and all assets, organized by
     * page.
     */
    protected Map mTypeInfoMap;
  
    /**
     * Information about each page.
     */
    private PageInfo[] mPageInfos;
  
    /**
     * Expected number of assets.
     */
    protected int mNumAssets;

    //-------------------------------------
    // property: maximumRecursionDepth
    //-------------------------------------
    private int mMaximumRecursionDepth = 10;
    /**
     * Sets the maximumRecursionDepth.
     **/
    public void setMaximumRecursionDepth( int pMaxDepth )
    {
        // This bounds how many times a page may be refetched. At this depth the refetch gives up
        // and returns null. From one below it, debug messages are logged as warnings.
        mMaximumRecursionDepth = pMaxDepth;
    }

    /**
     * Returns the maximumRecursionDepth.
     **/
    public int getMaximumRecursionDepth()
    {
        return mMaximumRecursionDepth;
    }


    //--------------------------------------------------------------------------
  
    /**
     * Resets the asset list.
     */
    @Override
    public void reset() {
        // Clearing the caches makes the next getCurrentPageAssets call rebuild the type info and
        // page layout.
        super.reset();
        mTypeInfoMap = null;
        mPageInfos = null;
        mNumAssets = 0;
    }
  
    /**
     * Returns the assets of the current page, populating the page first if
     * needed.
     * @return The current page of assets
     */
    public List getCurrentPageAssets()
        throws VersionException, RepositoryException, AssetResolverException
    {
        // The public entry point always starts at depth 0. Only refetches raise the depth.
        return getCurrentPageAssets( 0 ); // recursion level
    }

    //-------------------------------------
    /**
     * Returns the assets of the current page, populating the page first if
     * needed.
     * @return The current page of assets
     */
    private List getCurrentPageAssets( int pRecursionDepth )
        throws VersionException, RepositoryException, AssetResolverException
    {
        // With the default limit of 10, this fires from depth 9 onward.
        if( pRecursionDepth >= ( getMaximumRecursionDepth() - 1 ) &&
            isLoggingWarning() )
        {
            logWarning( "Approaching maximum recursion depth-- "
                        + "activating debug info" );
        }

        RepositoryItemDescriptor desc;
        List                assets;
        List                ids;
        AssetWrapper assetWrapper;
        Object              assetObject;
        Object              id;
        PageInfo            pageInfo;
        SortDirectives   sortDirectives;
        List                items;
        int                 numItems;
        
        // Build the page info if it hasn't been built yet
        initializePageInfos();
        
        // A zero asset count produces a zero-length page array, and the caller gets an empty list.
        if( mPageInfos == null || mPageInfos.length == 0) {
            return new ArrayList();
        }

        // If some pages have been deleted, we must reset the current page index
        // to max possible val
        int maxPageIndex = mPageInfos.length - 1;
        // This applies when the asset count dropped since the index was set, for example after a
        // refetch found fewer assets.
        if( getCurrentPageIndex() > maxPageIndex ) {
            setCurrentPageIndex( maxPageIndex );
        }
      
        // Populate the current page
        int currentPageIndex = getCurrentPageIndex();
        pageInfo = mPageInfos[currentPageIndex];
        assets = pageInfo.assets;
        int numAssetsInCurrentPage = assets.size();
        // An empty assets list marks a page that has not been populated yet. Populated pages are
        // reused but revalidated below.
        if ( numAssetsInCurrentPage == 0 ) {
            // Search the repository for the current page.
            debug( "Populate page " + currentPageIndex, pRecursionDepth );
            // The subclass prepares its source before any ids are fetched or assets resolved.
            initializeAssetSource();
            for( Iterator iter = pageInfo.rangeInfos.iterator();
                 iter.hasNext(); ) 
            {
                RangeInfo rr = (RangeInfo) iter.next();
                desc = rr.type;
                // Ranges are built from mTypeInfoMap's entries, so every range's descriptor has a
                // TypeInfo here.
                TypeInfo ti = (TypeInfo) mTypeInfoMap.get( desc );
                // If assets were pre-fetched for a descriptor, only that list is used and its ids
                // are never queried. startIndex and endIndex are both inclusive.
                if( ! ti.assets.isEmpty() ) {
                    if (rr != null && rr.type != null)
                      debug( "Using pre-fetched assets for type " +
                         rr.type.getRepository().getRepositoryName() +
                         ":" + rr.type.getItemDescriptorName() + " " +
                         rr.startIndex + " to "+ rr.endIndex, pRecursionDepth);
                    for( int i = rr.startIndex; i <= rr.endIndex; i++ ) {
                        assetObject = ti.assets.get( i );
                        if( assetObject instanceof AssetWrapper ) {
                            assetWrapper = (AssetWrapper) assetObject;
                            // A refetch discards mPageInfos, so assets already added to this
                            // partly filled page are dropped along with it.
                            if( isAssetInvalid( assetWrapper, pRecursionDepth ) ) {
                                // Must re-fetch entire page
                                return refetchCurrentPageAssets( pRecursionDepth );
                            } else {
                                assets.add( assetWrapper );
                            }
                        }
                        // Pre-fetched entries may be wrappers or asset URIs. Entries of any other
                        // type are skipped without being counted.
                        if( assetObject instanceof String ) {
                            assetWrapper =
                                Utils.getAsset( (String) assetObject );
                            if( assetWrapper == null ) {
                                debug( "Can't find asset " + assetObject +
                                       ", re-fetching page", pRecursionDepth );
                                removeAsset( (String) assetObject );
                                // Something deleted, must re-fetch entire page
                                return refetchCurrentPageAssets( pRecursionDepth );
                            } else {
                                assets.add( assetWrapper );
                            }
                        }
                    }
                    // The pre-fetched path is done for this descriptor, so the id-based path below
                    // is not run.
                    continue;
                }
                // Below, we must be accumulating assets from the repository
                ids = ti.ids;
                int numIds = ids.size();
                // ids must hold the descriptor's ids contiguously from index 0, because ids.get(i)
                // uses descriptor-wide indices. Only the missing tail from numIds onward is
                // fetched.
                if( rr.endIndex + 1 > numIds ) {
                    // Search the repository for the full set of items
                    debug( "Get ids for " +
                           desc.getRepository().getRepositoryName() +
                           ":" + desc.getItemDescriptorName() + " " +
                           numIds + " to " + rr.endIndex, pRecursionDepth );
                    sortDirectives = new SortDirectives();
                    // When the descriptor has a display property, ids come back sorted ascending
                    // by it. Otherwise no directive is added and the order is whatever getItemIds
                    // returns.
                    String displayProp = Utils.getItemDisplayPropertyPath( desc );
                    if( displayProp != null ) {
                        sortDirectives.addDirective( new SortDirective( displayProp,
                                                                        SortDirective.DIR_ASCENDING ) );
                        debug("Including sort directive for display property "
                                                    + displayProp, pRecursionDepth );
                    }
                    items = getItemIds( desc, sortDirectives, numIds, rr.endIndex + 1 );
                    // A null result from getItemIds counts as zero items.
                    numItems = ( items != null ? items.size() : 0 );
                    // Example: numIds 20 and endIndex 29 need at least 10 new ids. If 9 or fewer
                    // come back, the page is refetched.
                    if( ( numIds + numItems ) <= rr.endIndex ) {
                        // This is a bad error.  The number we are searching
                        // for may be too large, or maybe one or more item that
                        // we were expecting just got deleted.  Either way, it
                        // is probably a good idea re-fetch the entire page.
                        // Since repository.getItems for each descriptor will
                        // happen again, this will serve to revalidate the page.
                        debug( "Number of items returned: " + numItems +
                               ", re-fetching page", pRecursionDepth );
                        return refetchCurrentPageAssets( pRecursionDepth );
                    } else {
                        // Any ids returned beyond endIndex are kept and serve later pages without
                        // another search.
                        ids.addAll( items );
                    }
                }

                debug( "Resolve assets for " +
                       desc.getRepository().getRepositoryName() +
                       ":" + desc.getItemDescriptorName() + " " +
                       rr.startIndex + " to " + rr.endIndex,
                       pRecursionDepth );
                for( int i = rr.startIndex; i <= rr.endIndex; i++ ) {
                    id = ids.get( i );
                    assetWrapper =
                        resolveAsset( id, desc, ti.verRepName );
                    // A single unresolvable id discards the whole page rather than leaving a gap
                    // in it.
                    if ( isAssetInvalid( assetWrapper, pRecursionDepth ) ) {
                        // This would all happen again if we re-fetched the
                        // page.  So just re-fetch it.  We just need to break
                        // out of all of the loops.
                        return refetchCurrentPageAssets( pRecursionDepth );
                    }
                    assets.add( assetWrapper );
                }
            }
        } else {
            // We can use the cached assets, but we run the risk of using
            // a deleted asset.
            debug( "Page " + currentPageIndex +
                   " is already populated; attempting to use cached assets",
                   pRecursionDepth );
            // A cached page is rechecked on every call, so an asset deleted since the page was
            // filled still triggers a refetch.
            if( containsInvalidAsset( assets, pRecursionDepth ) ) {
                return refetchCurrentPageAssets( pRecursionDepth );
            }
        }
        // Return the current page.
        return assets;
    }

    //-------------------------------------
    /**
     * Returns true if there is a deleted asset in the collection.
     **/
    public boolean containsInvalidAsset( Collection pAssets, int pRecursionDepth ) {
        // Every element must be an AssetWrapper, or the cast throws. An empty collection yields
        // false.
        for( Iterator iter = pAssets.iterator(); iter.hasNext(); ) {
            AssetWrapper assetWrapper = (AssetWrapper) iter.next();
            if( isAssetInvalid( assetWrapper, pRecursionDepth ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the asset defined by pAssetWrapper no longer
     * exists.
     */
    public boolean isAssetInvalid( AssetWrapper pAssetWrapper, int pRecursionDepth ) {
        // The asset wrapper itself has been deleted
        if( pAssetWrapper == null ) {
            // An asset counts as missing if the wrapper is null, if the wrapped asset is null, or
            // if it is an AssetVersion whose repository item cannot be loaded.
            return true;
        }
        // The inner asset has been deleted
        Object wrappedAsset = pAssetWrapper.getAsset();
        if( wrappedAsset == null ) {
            return true;
        }
        // The repository item that the asset version references
        // is no longer there
        if( wrappedAsset instanceof AssetVersion ) {
            AssetVersion av = (AssetVersion) wrappedAsset;
            RepositoryItem item = null;
            try {
                // Exceptions here are logged only at debug level. The item then stays null and the
                // asset is treated as missing.
                item = av.getRepositoryItem();
            } catch( VersionException ve ) {
                if( isLoggingDebug() ) {
                    logDebug( ve );
                }
            } catch( RepositoryException re ) {
                if( isLoggingDebug() ) {
                    logDebug( re );
                }
            }
            if( item == null ) {
                debug( "Can't find " + av.getURI().toString() +
                       ", re-fetching page", pRecursionDepth );
                return true;
            }
        }
        return false;
    }

    //-------------------------------------
    /**
     * Returns the number of assets in the entire index.
     *
     */
    @Override
    public int getAssetCount()
        throws VersionException, RepositoryException, AssetResolverException
    {
        // Any failure is printed and reported as 0 assets. initializePageInfos then builds no
        // pages, and callers see an empty list instead of an exception.
        try {
            initializeTypeInfo();
            return mNumAssets;
        } catch( Exception e ) {
            e.printStackTrace();
            return 0;
        }
    }
  
    //-------------------------------------
    /**
     * Re-searches the repository and updates the mTypeInfoMap and mPageInfos,
     * taking into account any potential results disparities.  Eventually calls
     * getCurrentPageAssets() again, with a recursion depth parameter.
     **/
    private List refetchCurrentPageAssets( int pRecursionDepth )
        throws RepositoryException, VersionException, AssetResolverException
    {
        // At the limit this returns null rather than a list, so callers of getCurrentPageAssets
        // can receive null.
        if( pRecursionDepth >= getMaximumRecursionDepth() ) {
            // We've gone too far
            if( isLoggingWarning() ) {
                logWarning( "Recursion limit reached-- giving up" );
            }
            return null;
        }

        // Technically, the results do not need to match before and after, but
        // there is probably some sort of disparity if we need to do this:
        mTypeInfoMap = null;
        // Both caches are cleared so that the pages are recomputed from the counts that
        // initializeTypeInfo produces again.
        mPageInfos = null;
        mNumAssets = 0;
        // Update refetch information
        initializePageInfos();
        if( mPageInfos != null && mPageInfos.length != 0 ) {
            // If some pages have been deleted, we must reset the next page
            // index to max possible val
            int maxPageIndex = mPageInfos.length - 1;
            if( getCurrentPageIndex() > maxPageIndex ) {
                setCurrentPageIndex( maxPageIndex );
            }
            // The depth goes up by one per refetch, which is what eventually stops the recursion.
            return getCurrentPageAssets( pRecursionDepth + 1 );
        }
        // With no pages left, the index returns to the first page and the result is an empty list,
        // not null.
        setCurrentPageIndex( 0 );
        return new ArrayList();
    }

    //-------------------------------------
    private void debug( String pMessage, int pRecursionDepth ) {
        // With debug logging off, messages still appear as warnings once the depth reaches one
        // below the limit.
        if( isLoggingDebug() ) {
            logDebug( pMessage );
        } else if( pRecursionDepth >= ( getMaximumRecursionDepth() - 1 ) &&
                   isLoggingWarning() )
        {
            logWarning( "DEBUG: " + pMessage );
        }
    }
  
    //-------------------------------------
    private static class PageInfo {
        /**
         * An empty assets list marks the page as not yet populated. rangeInfos lists, in order,
         * which slice of each descriptor belongs on the page.
         */
        List assets = new ArrayList();
        List rangeInfos = new ArrayList();
    }
  
    //-------------------------------------
    private static class RangeInfo {
        /**
         * startIndex and endIndex are inclusive indices into the descriptor's ids or pre-fetched
         * assets, not into the page.
         */
        RepositoryItemDescriptor type;
        int startIndex;
        int endIndex;
    }
  
    //-------------------------------------
    /**
     * Constructs information about each page.
     *
     */
    private void initializePageInfos()
        throws RepositoryException, VersionException, AssetResolverException
    {
        // Compute if we haven't done so yet
        if (mPageInfos != null) {
            // The layout is built once and kept until reset or a refetch sets mPageInfos to null.
            return;
        }

        int count = getAssetCount();
        int itemsPerPage = getItemsPerPage();
        // This is ceiling division: 45 assets at 20 per page give 3 pages. itemsPerPage must be at
        // least 1, or this division throws ArithmeticException.
        int numPages = (count + itemsPerPage - 1) / itemsPerPage;      
        if (isLoggingDebug()) {
            logDebug("Initializing page info; assetCount=" + count + 
                     " itemsPerPage=" + itemsPerPage +              
                     " numPages=" + numPages);
        }
        mPageInfos = new PageInfo[numPages];
        if (numPages < 1) {                

            return;
        }
        for (int i = 0; i < numPages; i++) {
            mPageInfos[i] = new PageInfo();
        }
      
        // Split each descriptor's assets into ranges across the pages
        int currentPageIndex = 0;
        // roomInSlot carries over between descriptors, so a page left partly full is topped up by
        // the next descriptor. At 20 per page, with A having 25 and B having 10, page 0 holds A
        // 0–19 and page 1 holds A 20–24 and B 0–9.
        int roomInSlot = itemsPerPage;
        RangeInfo rangeInfo = null;
        // The layout follows the map's iteration order, so that order must repeat between calls
        // for a page to keep the same ranges.
        Iterator iter = mTypeInfoMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            TypeInfo value = (TypeInfo) entry.getValue();
            int numAssets = value.numAssets;
            int currentAssetIndex = 0;
            int numAssetsInSlot;
            int numAssetsLeft = numAssets;
            // A descriptor with zero assets adds no range.
            while (numAssetsLeft > 0) {
                // Current page is full; continue on the next page
                if (roomInSlot <= 0) {
                    currentPageIndex++;
                    roomInSlot = itemsPerPage;
                }
                rangeInfo = new RangeInfo();
                rangeInfo.type = (RepositoryItemDescriptor) entry.getKey();
                rangeInfo.startIndex = currentAssetIndex;
                numAssetsInSlot = Math.min(numAssets - currentAssetIndex, roomInSlot);
                currentAssetIndex += numAssetsInSlot;
                rangeInfo.endIndex = currentAssetIndex - 1;
                roomInSlot -= numAssetsInSlot;
                // The sum of numAssets across descriptors must not exceed what mNumAssets allows
                // for, or currentPageIndex runs past the array.
                mPageInfos[currentPageIndex].rangeInfos.add(rangeInfo);
                numAssetsLeft -= numAssetsInSlot;
            }
        }
        if( isLoggingDebug() && mPageInfos != null ) {
            for( int i = 0; i < numPages; i++ ) {
                logDebug( "Page " + i + " contains the following ranges:" );
                List ranges = mPageInfos[i].rangeInfos;
                for( int j = 0; ranges != null && j < ranges.size(); j++ ) {
                    RangeInfo ri = (RangeInfo) ranges.get( j );
                    if (ri != null && ri.type != null && ri.type.getRepository() != null)
                      logDebug( "  " + ri.type.getRepository().getRepositoryName() +
                            ":" + ri.type.getItemDescriptorName() + " " +
                            ri.startIndex + " to " + ri.endIndex );
                }
            }
        }
    }
  
    //--------------------------------------------------------------------------
    /**
     * Returns a new TypeInfo instance.  Helper method for easy replacement
     * by subclasses.
     */
    public TypeInfo createTypeInfo( int pNumAssets,
                                    String pRepName,
                                    List pAssets,
                                    List pIds )
    {
        return new TypeInfo( pNumAssets,
                             pRepName,
                             pAssets,
                             pIds );
    }


    // Information about one descriptor type.
    //--------------------------------------------------------------------------
    /**
     * A holder for information for one RepositoryItemDescriptor.
     *
     */
    public static class TypeInfo {
        /**
         * These are returned by getCurrentPageAssets.
         */
        List assets = new ArrayList();
      
        /**
         * These are used to get assets.
         */
        List ids = new ArrayList();
      
        /**
         * This is the total number of assets for the descriptor.
         */
        int numAssets;
      
        /**
         * This is the name of the versioned repository for the descriptor.
         */
        String verRepName;
      
        public TypeInfo( int pNumAssets,
                         String pVerRepName,
                         List pAssets,
                         List pIds )
        {
            numAssets = pNumAssets;
            verRepName = pVerRepName;
            // Use the supplied assets if some have already been found.
            if( ! pAssets.isEmpty() ) {
                // A non-empty list sends getCurrentPageAssets down the pre-fetched path for this
                // descriptor. pAssets must not be null, because isEmpty is called on it.
                assets = pAssets;
            }
        }

        public TypeInfo() {}
    }
  
    //--------------------------------------------------------------------------

    /**
     * Sorts a list of assets by item display name.  The list of assets is 
     * actually replaced.
     *
     * @param pPropertyName the property to sort by.
     */
    public static void sortByDisplayName( List pAssets, String pPropertyName )
        throws RepositoryException, VersionException
    {
        // With IDENTICAL strength, strings compare equal only when they are identical in every
        // respect. The collator uses the default locale.
        Collator collator = Collator.getInstance();
        collator.setStrength( Collator.IDENTICAL );
        int numAssets = pAssets.size();
        SortProxy[] proxies = new SortProxy[numAssets];
        AssetWrapper aw;
        AssetVersion av;
        RepositoryItem item;
        Object value;
        for( int i = 0; i < numAssets; i++ ) {
            aw = (AssetWrapper) pAssets.get( i );
            // Every element must be an AssetWrapper around an AssetVersion, or the casts throw.
            av = (AssetVersion) aw.getAsset();
            item = av.getRepositoryItem();
            value = null;
            try {
                value = DynamicBeans.getSubPropertyValue( item, pPropertyName );
            } catch( PropertyNotFoundException e ) {
                // A missing sort property aborts the whole sort before the list is touched.
                throw new RepositoryException( e );
            }
            proxies[i] = new SortProxy( aw, value, collator );
        }
        // Arrays.sort on objects is stable, so assets with equal display values keep their input
        // order.
        Arrays.sort( proxies );
        // Now set the assets
        for( int i = 0; i < numAssets; i++ ) {
            // The list is reordered in place, so it must support set.
            pAssets.set( i, proxies[i].asset );
        }
    }

    //--------------------------------------------------------------------------

    /**
     * A holder class to help power the sorting.
     *
     */
    private static class SortProxy implements Comparable {
        public AssetWrapper asset;
        public Object value;
        public Collator collator;
        public SortProxy( AssetWrapper pAsset, Object pValue, Collator pCollator ) {
            asset = pAsset;
            value = pValue;
            collator = pCollator;
        }
        /**
         * Values are compared through their toString forms, so non-string properties sort by their
         * text and not by their natural order.
         */
        public int compareTo( Object pOther ) {
            Object v1 = this.value;
            Object v2 = ( (SortProxy) pOther ).value;
            // Null values sort first
            if( v1 == null ) {
                return ( v2 == null ) ? 0 : -1;
            } else if( v2 == null ) {
                return 1;
            }
            return collator.compare( v1.toString(), v2.toString() );
        }
    }
    
    //--------------------------------------------------------------------------
    // Abstract methods
    //--------------------------------------------------------------------------

    /**
     * Must be implemented by subclasses.  The implementation must search
     * the repository, returning internal ids, sorted by the default
     * sort criteria provided by pSortDirectives.  The search
     * must return ids for only the specified pType, and only start with the
     * specified index, at most maxItems items are to be returned.
     *
     * @param pStartIndex the starting index of results to find
     * @param pSortDirectives the default sort operators
     * @param pType the repository descriptor for the type to find
     */
    public abstract List getItemIds( RepositoryItemDescriptor pType,
                                     SortDirectives pSortDirectives,
                                     int pStartIndex, int maxItems) 
        throws RepositoryException;

    /**
    * Must be implemented by subclasses.
    */
    public abstract void initializeAssetSource();


    /**
    * Must be implemented by subclasses.
    */
    public abstract AssetWrapper resolveAsset(Object pAssetId,
                                              RepositoryItemDescriptor pDesc,
                                              String pVersionRepository)
        throws RepositoryException, VersionException, AssetResolverException;

    /**
     * Must be implemented by subclasses.  The implementation must find all
     * assets that match the names of the repository item descriptors supplied
     * by this instance of AssetBrowser, and it must make sure that the
     * corresponding repositories where those assets live are members of the
     * list of repositories supplied by this instance of AssetBrowser.
     * <P>
     * For each descriptor d examine all assets a in the project such that the
     * asset index references {d,a}.  Store lists and counts into mTypeInfoMap.
     * TypeInfo.numAssets = the number of assets found for the descriptor.
     * TypeInfo.assets = any assets found by the search.  TypeInfo.ids = any ids
     * found by the search.  TypeInfo.verRepName = the name of the versioned
     * repository that contains descriptor (as found in the asset index).
     * <P>
     * Note: this implementation assumes that the contents of the asset index is
     * unchanged from one call to the next.  If there is code that changes the
     * asset index, then those objects should also null out mTypeInfoMap before
     * changing the index.
     */
    public abstract void initializeTypeInfo()
        throws VersionException, RepositoryException, AssetResolverException;


}
