package atg.web.assetmanager.editor;

import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.beans.PropertyNotFoundException;
import atg.core.util.StringUtils;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryUtils;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.beans.IntrospectionException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.servlet.ServletException;

/**
 * Form handler that creates a repository item which is then associated with an existing one
 * via a property name.
 * @see LinkAssetRepositoryForm
 */
public class LinkAssetRepositoryFormHandler extends SingleAssetRepositoryFormHandler implements LinkAssetRepositoryForm {
	
	/**  Version/change */
	public static String CLASS_VERSION = 
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/LinkAssetRepositoryFormHandler.java#2 $$Change: 651448 $";
    /**
     * Only the length of this prefix is used when parsing; the prefix itself is never compared.
     */
    public static String VM_METHOD = "atgvm://";
    public static String VM_SEPARATOR = "/";
    
    /**
     * Repository ID of the parent item, captured from the parent's form.
     */
    String mParentRepositoryId = null;
    
    /** 
     * Sets the repository ID of the item to connect the new
     * repository item to.
     * @param pParentRepositoryId The repository ID of the
     * item to connect the new repository item to
     *
     */
    public void setParentRepositoryId(String pParentRepositoryId) {mParentRepositoryId = pParentRepositoryId;}
    
    /**
     * Gets the repository ID of the item to connect the new
     * repository item to
     */
    public String getParentRepositoryId() {return mParentRepositoryId;}
    
    /**
     * We capture the data from the Parent's form here.
     * Item Descriptor Name of the item that this item should be joined to via a property
     */
    String mParentItemDescriptorName = null;
    
    /** 
     * Sets the name of the item descriptor of the item that this item
     * should be connected through a property to.
     *
     * @param pParentItemDescriptorName
     */
    public void setParentItemDescriptorName(String pParentItemDescriptorName) {
        mParentItemDescriptorName = pParentItemDescriptorName;
    }
    
    /**
     * Gets the name of the item descriptor of the item that this item
     * should be connected through a property to
     */
    public String getParentItemDescriptorName() {return mParentItemDescriptorName;}
    
    /**
     * Repository path name of the repository containing the item that this item should
     * be connected via a property to.  If this is not set, then the currently configured
     * repository is used.
     */
    String mParentRepositoryPathName = null;
    /**
     * Set the repository path name of the repository containing the item that this item should
     * be connected via a property to.
     *
     * @param pParentRepositoryPathName
     */
    public void setParentRepositoryPathName(String pParentRepositoryPathName) {mParentRepositoryPathName = pParentRepositoryPathName;}
    /**
     * Get the repository path name of the repository containing the item that this item should
     * be connected via a property to.
     */
    public String getParentRepositoryPathName() {return mParentRepositoryPathName;}
    
    /**
     * The name of the property in the parent item that refers to the item we're adding.
     */
    String mParentLinkPropertyName = null;
    /**
     * Sets the name of the property in the parent item that refers to the item
     * we're adding
     * @param pParentLinkPropertyName
     */
    public void setParentLinkPropertyName(String pParentLinkPropertyName) {mParentLinkPropertyName = pParentLinkPropertyName;}
    /**
     * Gets the name of the property in the parent item that refers to the item
     * we're adding
     */
    public String getParentLinkPropertyName() {return mParentLinkPropertyName;}
    
    /**
     * The property key (used if the property is a Map of items)
     */
    String mParentLinkPropertyKey = null;
    /**
     * Sets the property key (used if the property is a Map of items)
     * @param pParentLinkPropertyKey
     */
    public void setParentLinkPropertyKey(String pParentLinkPropertyKey) {mParentLinkPropertyKey = pParentLinkPropertyKey;}
    /**
     * Gets the property key (used if the property is a Map of items)
     */
    public String getParentLinkPropertyKey() {return mParentLinkPropertyKey;}
    
    /**
     * The property index (for use if the item is being inserted into a List at a specific location)
     */
    String mParentLinkPropertyIndex = null;
    /**
     * Sets the property index (used if the property is a List of items and we are inserting an item
     * in a particular location)
     * @param pParentLinkPropertyIndex
     */
    public void setParentLinkPropertyIndex(String pParentLinkPropertyIndex) {mParentLinkPropertyIndex = pParentLinkPropertyIndex;}
    /**
     * Gets the property index (used if the property is a List of items and we are inserting an item
     * in a particular location)
     */
    public String getParentLinkPropertyIndex() {return mParentLinkPropertyIndex;}
    
    /**
     * Asset URI of the repository item that the item in this transaction should be (indirectly) connected to
     */
    String mParentAssetURI = null;

    /**
     * Sets the asset URI (global ID) of the repository item that this item should be (indirectly) 
     * linked to via a property.  Since the URI contains various useful sub-pieces of information, we
     * might set other properties indirectly via this method.
     */
    public void setParentAssetURI(String pParentAssetURI) {
        mParentAssetURI = pParentAssetURI;
        // Setting the URI overwrites the parent descriptor name, ID and possibly the repository
        // path name. Values set individually before this call are lost, so set the URI first.
        setParentPropertiesFromURI(mParentAssetURI);
        }
    /** Gets the asset URI of the item that this item should be connected to */
    public String getParentAssetURI() {return mParentAssetURI;}
    
    /**
     * For easy access to the parent item, we use this method
     */
    public RepositoryItem getParentRepositoryItem() {
        // Returns null when there is no parent ID, no repository is found, or the lookup fails. A
        // failed lookup is logged.
        String id = getParentRepositoryId();
        if (id != null) {
            Repository repository = getParentRepository();
            try {
                if (repository != null) {
                    String descriptorName = getParentItemDescriptorName();
                    // The descriptor name may be null here, for example when only the ID was set.
                    return repository.getItem(id, descriptorName);
                }
            } catch (RepositoryException e) {
                if (isLoggingError())
                    logError(e);
            }
        }
        return null;
    }
    
    /**
     * The repository in which we are to find the parent item:  in most cases, this
     * will be the repository that this form handler is tied to.
     */
    MutableRepository mParentRepository;
    /** Gets the repository that this item should be connected through a property to */
    public MutableRepository getParentRepository() {
        // A repository given through setParentRepository is returned as is. A resolved one is not
        // cached, so each call resolves the path name again.
        if (mParentRepository == null) {
            if (getParentRepositoryPathName() != null) {
                // A path that resolves to something other than a MutableRepository falls through
                // to this handler's own repository.
                Object resolved = resolveName(getParentRepositoryPathName());
                if (resolved instanceof MutableRepository)
                    return (MutableRepository) resolved;
            }
            // The handler's own repository is used only when its path name is set; otherwise this
            // returns null.
            if (getRepositoryPathName() != null)
                return getRepository();
        }
        return mParentRepository;
    }
    /** Sets the repository that this item should be connected via a property to */
    public void setParentRepository(MutableRepository pRepository) {mParentRepository = pRepository;}
    
    /**
     * An AssetContext, if any, in whose scope this creation takes place
     */
    AssetContext mAssetContext;
    /** 
     * Sets the asset context
     * @param pAssetContext
     */
    public void setAssetContext(AssetContext pAssetContext) {mAssetContext = pAssetContext;}
    /** Gets the asset context */
    public AssetContext getAssetContext() {return mAssetContext;} 
    
    void setParentPropertiesFromURI(String pURI) {
        String repositoryName = null;
        String itemDescriptorName = null;
        String repositoryId = null;
        
        // Null or blank uri means clear properties.
        if (StringUtils.isBlank(pURI)) {
            setParentItemDescriptorName(null);
            setParentRepositoryId(null);            
            return;
        }
        // The realm starts with "atgvm://"
        int endOfVermanName = pURI.indexOf(VM_SEPARATOR, VM_METHOD.length());
        // With fewer than four segments nothing is set, and the previous parent values stay in
        // place.
        if (endOfVermanName != -1) {
            // Then the repository name 
            int endOfRepositoryName = pURI.indexOf(VM_SEPARATOR, endOfVermanName + 1);
            if (endOfRepositoryName != -1) {
                repositoryName = pURI.substring(endOfVermanName + 1, endOfRepositoryName);
                // Then the item descriptor name
                int endOfItemDescriptorName = pURI.indexOf(VM_SEPARATOR, endOfRepositoryName + 1);
                if (endOfItemDescriptorName != -1) {
                    itemDescriptorName = pURI.substring(endOfRepositoryName + 1, endOfItemDescriptorName);
                    // Then the repository ID 
                    int endOfRepositoryId = pURI.indexOf(VM_SEPARATOR, endOfItemDescriptorName + 1);
                    if (endOfRepositoryId != -1) 
                        repositoryId = pURI.substring(endOfItemDescriptorName + 1, endOfRepositoryId);
                    else
                        repositoryId = pURI.substring(endOfItemDescriptorName + 1);
                }
            }
        }
        // The repository name is only tested for presence. The path name used later comes from the
        // asset resolver, not from this segment.
        if (itemDescriptorName != null 
            && repositoryId != null
            && repositoryName != null) {
            
            // If the values are all non-null, save them.
            setParentItemDescriptorName(itemDescriptorName);
            setParentRepositoryId(repositoryId);
            
            // Use the asset resolver to go from the URI to the configuration pathname of
            // the repository containing the item.
            try {
                AssetWrapper asset =
                    AssetUtils.getAssetResolver().resolveAsset(pURI);
                // If resolution fails, the descriptor name and ID are already updated while the
                // path name keeps its previous value.
                setParentRepositoryPathName(asset.getContainerPath());
            } catch (AssetResolverException e) {
                if (isLoggingError())
                    logError(e);
            }
        }
    }
    /**
     * Clear form fields
     * 
     */
    public void clearForm() {
        // Clearing the URI resets only the descriptor name and ID. The explicit resets below also
        // cover the path name, link property name, key and index. mParentRepository and
        // mAssetContext are not cleared.
        setParentAssetURI(null);
        setParentItemDescriptorName(null);
        setParentRepositoryId(null);            
        setParentRepositoryPathName(null);
        setParentLinkPropertyName(null);
        setParentLinkPropertyKey(null);
        setParentLinkPropertyIndex(null);
        super.clearForm();
    }
    
    /**
     * Convenience method.  If the passed item is transient, returns it
     * cast to MutableRepositoryItem.  If the item is in a repository, 
     * returns a mutable copy of the item.
     */

    MutableRepositoryItem getMutableItem(RepositoryItem pItem) throws RepositoryException {
        // Transient items are changed in place. Stored items are changed through the mutable item
        // returned by RepositoryUtils.
        if (pItem.isTransient())
            return (MutableRepositoryItem)pItem;
        else
            // This is a little heavyhanded
            return RepositoryUtils.getMutableRepositoryItem(pItem);
    }

    /**
     * Connects this newly added item to its parent item, either through a
     * property or a property key.
     * After the connection is made, "enableSelectOnInsert" is temporarily disabled
     * while the superclass handles the rest of the add operation, if a parent link
     * property is set, and then restored to its original value.
     */
    protected void  postAddItem(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
        
        try {
            RepositoryItem item = getRepositoryItem();
            if (isLoggingDebug()) 
                logDebug("LinkAssetRepFormHandler:postAddItem item=" + item 
                    + " parentItem= " + getParentRepositoryItem() 
                    + " parentLink=" + getParentLinkPropertyName()
                    + " parentLinkPropertyIndex=" + getParentLinkPropertyIndex());
                
            // Linking needs a link property name, a created item and a resolvable parent;
            // otherwise the link step is skipped. Each getParentRepositoryItem call does a fresh
            // repository lookup.
            if (getParentLinkPropertyName() != null && item != null && getParentRepositoryItem() != null) {
                // If there's a parent property name, then we need to set the property in the parent item
                // that refers to the new item.  If it's a map, we need to put it with the key.
                boolean isSubProperty = (getParentLinkPropertyName().indexOf('.') != -1);
                MutableRepositoryItem parentItem = getMutableItem(getParentRepositoryItem());
                
                if (isLoggingDebug()) 
                    logDebug("LinkAssetRepFormHandler: parentItem class "+parentItem.getClass().getName());

                DynamicPropertyDescriptor propDesc;
                if (isSubProperty) 
                    propDesc = DynamicBeans.getSubPropertyDescriptor(parentItem, getParentLinkPropertyName());
                else
                    propDesc = parentItem.getItemDescriptor().getPropertyDescriptor(getParentLinkPropertyName());
                    
                // Multi-valued properties are extended in place (Map, List, Collection) or
                // replaced (array). Single-valued ones are overwritten below.
                if (propDesc.isMultiValued()) {
                    AssetContext assetContext = getAssetContext();
                    
                    String parentLinkPropertyIndex = getParentLinkPropertyIndex();
                    // -1 means no insert position. A missing or unparseable index is treated as an
                    // append.
                    int indexForListInsert = -1;
                    
                    if (parentLinkPropertyIndex != null && parentLinkPropertyIndex.length() > 0)
                        try {
                            indexForListInsert = Integer.parseInt(parentLinkPropertyIndex);
                        }
                        catch (NumberFormatException nfe) {
                            // ignore and drop thru
                        }
                        
                    
                    Object childPropValue;
                    if (isSubProperty) 
                        childPropValue = DynamicBeans.getSubPropertyValue(parentItem, getParentLinkPropertyName());
                    else
                        childPropValue = parentItem.getPropertyValue(getParentLinkPropertyName());
                        
                    if (isLoggingDebug()) {                        
                        logDebug("LinkAssetRepFormHandler: parent: "+parentItem.getItemDisplayName() 
                            + " add: " + item.getItemDisplayName()
                            + " key: " + getParentLinkPropertyKey());
                    
                        if (childPropValue != null)
                            logDebug("LinkAssetRepFormHandler: link prop type: " + childPropValue.getClass().getName());
                    }

                        
                    // The existing map is changed in place under ParentLinkPropertyKey, replacing
                    // any item already stored under that key. A null key is passed through as is.
                    if (childPropValue instanceof Map) {
                        if (isLoggingDebug())
                            logDebug("LinkAssetRepFormHandler: map value:" + childPropValue + ".put (" + getParentLinkPropertyKey() + " , " + item.getRepositoryId() +")");
                            
                        ((Map)childPropValue).put(getParentLinkPropertyKey(), item);
                        

                        if (isLoggingDebug()) {
                            // debug code
                            Object newdebugvalue;
                            if (isSubProperty) 
                                newdebugvalue = DynamicBeans.getSubPropertyValue(parentItem, getParentLinkPropertyName());
                            else
                                newdebugvalue = parentItem.getPropertyValue(getParentLinkPropertyName());
                        
                            logDebug("LinkAssetRepFormHandler: map value:" + newdebugvalue);
                        }
                    }
                    else 
/** The order of these tests is as follows:
  *       - If the existing value is a List and we have a valid index, insert at that index.
  *       - Otherwise, if it is any Collection, add the item with Collection.add().
  *       - If the existing value is an array, copy it into a new array containing the
  *         item and set that as the new property value.
  */                    
                    if (childPropValue instanceof List 
                        && indexForListInsert >= 0
                        && indexForListInsert < ((List)childPropValue).size()) {
                        if (isLoggingDebug())
                            logDebug("LinkAssetRepFormHandler: coll value: " + childPropValue + ".add (" + indexForListInsert + ", " + item.getRepositoryId() +")");
                            
                        ((List)childPropValue).add(indexForListInsert, item);
                                      
                        if (assetContext != null) {          
                            // This tells the AssetEntryPanel to reveal the newly added item.
                            assetContext.setListInsertIndex(Integer.toString(indexForListInsert));                            
                            assetContext.setListInsertPropertyName(getParentLinkPropertyName());
                        }
        
                    }
                    else if (childPropValue instanceof Collection) {
                        if (isLoggingDebug())
                            logDebug("LinkAssetRepFormHandler: coll value: " + childPropValue + ".add (" + item.getRepositoryId() +")");
                        
                        ((Collection)childPropValue).add(item);
                        
                        if (assetContext != null ) {          
                            // And if this is the first item in the collection, reveal it
                            int listsize = ((Collection)childPropValue).size();
                            if (listsize == 1) {
                                // This tells the AssetEntryPanel to reveal the newly added item.
                                assetContext.setListInsertIndex("0");              
                                assetContext.setListInsertPropertyName(getParentLinkPropertyName());
                            }
                        }
                    }
                    
                    else if (childPropValue instanceof RepositoryItem[]) {
                        // Create a list from the old array:
                        List oldList = Arrays.asList((RepositoryItem[])childPropValue);
                        
                        // Copy the elements from the old list into a new one:
                        ArrayList newList = new ArrayList();
                        newList.addAll(oldList);
                        
                        // Out-of-range or missing indexes append at the end. Unlike the List
                        // branch, no reveal hint is set.
                        if (indexForListInsert >= 0 && indexForListInsert < newList.size()) {
                        
                            if (isLoggingDebug())
                                logDebug("LinkAssetRepFormHandler: array value: " + newList + ".add (" + indexForListInsert + ", " + item.getRepositoryId() +")");
                                
                            newList.add(indexForListInsert, item);
                            
                        }
                        else {
                            if (isLoggingDebug())
                                logDebug("LinkAssetRepFormHandler: array value: " + newList + ".add (" + item.getRepositoryId() +")");
                            newList.add(item);
                        }
                        
                        // Create a new array from the new List of items:
                        RepositoryItem[] newArray = new RepositoryItem[newList.size()];
                        ListIterator listIter = newList.listIterator();
                        int index = 0;
                        // Copy the repository items from the new list into our new array
                        while (listIter.hasNext()) {
                            RepositoryItem ri = (RepositoryItem)listIter.next();
                            newArray[index++] = ri;
                        }
                        
                        // Now reset the child property value in the parent item to point to the new array:
                        if (isSubProperty) 
                            DynamicBeans.setSubPropertyValue(parentItem, getParentLinkPropertyName(), newArray);
                        else
                            parentItem.setPropertyValue(getParentLinkPropertyName(), newArray);
                    }
                
                }
                else {
                    // Replaces whatever item the parent property referred to before.
                    if (isLoggingDebug())
                        logDebug("LinkAssetRepFormHandler: item value: " + item.getItemDisplayName());
                        
                    if (isSubProperty) 
                        DynamicBeans.setSubPropertyValue(parentItem, getParentLinkPropertyName(), item);
                    else
                        parentItem.setPropertyValue(getParentLinkPropertyName(), item);
                }
            }
        }
        catch (RepositoryException e) {
            // Link errors are logged and swallowed, so the superclass add step below still runs.
            if (isLoggingError())
                logError(e);
        }
        catch (PropertyNotFoundException e) {
            if (isLoggingError())
                logError(e);
        }
        catch (IntrospectionException e) {
            if (isLoggingError())
                logError(e);
        }

        // Defer enabling of editor selection until later
        boolean enableSelectOnInsert = getEnableSelectOnInsert();
        // Selection is turned off only for linked creations, around the superclass call. The saved
        // value is restored afterward.
        if (!StringUtils.isBlank(getParentLinkPropertyName()))
            setEnableSelectOnInsert(false);
        
        super.postAddItem(pRequest, pResponse);
        
        // Restore the original enableSelectOnInsert value
        setEnableSelectOnInsert(enableSelectOnInsert);
    }
}
