package atg.web.assetmanager;

import atg.adapter.secure.GenericSecuredRepository;
import atg.beans.DynamicPropertyConverter;
import atg.beans.DynamicPropertyConverterImpl;
import atg.core.util.StringUtils;
import atg.epub.PublishingConfiguration;
import atg.epub.project.Project;
import atg.epub.servlet.VersioningLayerTools;
import atg.nucleus.Nucleus;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryImpl;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryItemDescriptorContainer;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositoryUtils;
import atg.repository.servlet.RepositoryFormHandler;
import atg.repository.servlet.RepositoryFormList;
import atg.repository.servlet.RepositoryFormMap;
import atg.service.asset.AssetInfo;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.service.asset.VersionedRepositoryAssetWrapper;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.ServletUtil;
import atg.userprofiling.Profile;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualFileDescriptor;
import atg.web.assetmanager.editor.SingleAssetRepositoryFormHandler;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.transaction.TransactionManager;

/**
 * Utility methods for accessing the asset management framework.
 */
public class Utils {

  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/Utils.java#2 $$Change: 651448 $";


  //-------------------------------------
  // property: Converter
  //-------------------------------------
  /**
   * Singleton instance of DynamicPropertyConverter.
   */
  static final DynamicPropertyConverter CONVERTER = DynamicPropertyConverterImpl.CONVERTER;

  //-------------------------------------
  /** 
  * Fetches the asset from the URI string.
  * @param pAssetURI an asset URI describing a version specific asset
  * @return the resolved asset
  */ 
  public static AssetWrapper getAsset(String pAssetURI) throws AssetResolverException {
    return AssetUtils.getAssetResolver().resolveAsset(pAssetURI);
  }

  //-------------------------------------
  /** 
   * Returns the AssetInfo from the URI string, or null if it cannot be resolved.
   * @param pAssetURI an asset URI describing a version specific asset
   * @return the assetInfo or null if it cannot be resolved
   */ 
  public static AssetInfo getAssetInfo(String pAssetURI) {
    return AssetUtils.getAssetResolver().getAssetInfo(pAssetURI);
  }   
  //----------------------------------------
  /** 
   * Gets the AssetInfo from the uri and gets the type from the assetInfo
   * @param pAssetURI an asset URI describing a version specific asset
   * @return the type name of the asset (repository item descriptor name for the repository scheme assets)
   */ 
  public static String getItemType(String pAssetURI) {
    String itemType = null;
    AssetInfo ai = getAssetInfo(pAssetURI);
    if (ai != null)
      itemType = ai.getType();
    return itemType;
  }

  //----------------------------------------
  /** 
   * Gets the AssetInfo from the uri and gets the toplevel repository path from the assetInfo
   * @param pAssetURI an asset URI describing a version specific asset
   * @return the top level repository path
   */ 
  public static String getContainerPath(String pAssetURI) {
    String cp = null;
    AssetInfo ai = getAssetInfo(pAssetURI);
    if (ai != null)
      cp = ai.getContainerPath();
    return cp;
  }

  //----------------------------------------
  /** 
   * Gets the AssetInfo from the uri and gets the itemId from the assetInfo
   * @param pAssetURI an asset URI describing a version specific asset
   * @return the itemId for the asset
   */ 
  public static String getItemId(String pAssetURI) {
    String iid = null;
    AssetInfo ai = getAssetInfo(pAssetURI);
    if (ai!=null)
      iid = ai.getId();
    return iid;    
  }
  //-------------------------------------
  /** 
   * Returns the repository path part of the fullType
   * @param pFullType the a full repository based type
   * @return the top level repository
   */ 
  public static String getContainerPathFromFullType(String pFullType) {
    String repname = null;
    if (pFullType != null){
      // Splits at the first colon. Example: "/a/Repo:product" gives "/a/Repo". Without a colon the
      // whole string is returned, so getItemDescriptor uses that same string as both repository
      // path and type name.
      int split = pFullType.indexOf(':');
      if (split != -1) {
        repname = pFullType.substring(0, split);
      } else {
        repname = pFullType;
      }
    }
    return repname;
  }
  //-------------------------------------
  /** 
   * Strips off the repositorypath from the fullType
   * @param pFullType the a full repository based type
   * @return the type name
   */ 
  public static String getTypeFromFullType(String pFullType) {
    String type = null;
    if (pFullType != null){
      // Example: "/a/Repo:product" gives "product". The text after the first colon is kept whole,
      // so any later colons stay in the type name.
      int split = pFullType.indexOf(':');
      if (split != -1) {
        type = pFullType.substring(split+1);
      } else {
        type = pFullType;
      }
    }
    return type;
  }
  //-------------------------------------
  /**
   * Returns the URI for the passed item.
   *
   * @param pRepositoryItem a repository item
   * @return the URI for the repository Item
   * @throws AssetResolverException if there was an error resolving the asset URI.
   */
  public static String getAssetURI(RepositoryItem pRepositoryItem) throws AssetResolverException{
    return AssetUtils.createAssetURI(null, 
      pRepositoryItem, 
      null, null, null, null, null);
  }
  //-------------------------------------
  /** 
   * Return true if the the assest specified by pAssetURI is of the type named by pTypeName.
   * @param pAssetURI an asset URI
   * @param pTypeName the name of a repository item descriptor.  cannot be null
   * @return true if the asset identies by pAssetURI is of, or inherits from, the type pTypeName
   */
  public static boolean isAssetOfType(String pAssetURI, String pTypeName) throws AssetResolverException{
    return isAssetOfType(getAsset(pAssetURI), pTypeName);
  }
  //-------------------------------------
  /** 
  * Return true if the the pAsset is of the type named by pTypeName.
  * @param pAsset a repository item or a version of one.  
  * @param pTypeName the name of a repository item descriptor.  cannot be null
  * @return true if the asset is of, or inherits from, the type pTypeName
  */
  public static boolean isAssetOfType(AssetWrapper pAsset, String pTypeName) 
    throws AssetResolverException {

    Object asset = pAsset.getAsset();
    try {
      if (asset instanceof RepositoryItem)
        return isItemOfType((RepositoryItem)asset, pTypeName);

      if (asset instanceof VirtualFile) {
        return isItemOfType((VirtualFile)asset, pTypeName);
      }

      // Any asset that is not a repository item, virtual file or asset version counts as matching
      // every type name. A repository item is tested before an asset version, so an asset that is
      // both is checked directly.
      if (!(asset instanceof AssetVersion))
        return true; // can't inherit if we are not actually a versioned repository item
      return isItemOfType(((AssetVersion)asset).getRepositoryItem(), pTypeName);
    } catch (VersionException ve) {
      throw new AssetResolverException(ve);
    } catch (RepositoryException re) {
      throw new AssetResolverException(re);
    }
  }
  //-------------------------------------
  /**
   * Return true if the the pAsset is of the type named by pTypeName.
   * @param pAsset a repository item.  
   * @param pTypeName the name of a repository item descriptor.  cannot be null
   * @return true if the asset is of, or inherits from, the type pTypeName
   */
  public static boolean isAssetOfType(AssetVersion pAsset, String pTypeName) 
    throws RepositoryException, VersionException {

    return isItemOfType(pAsset.getRepositoryItem(), pTypeName);
  }

  //-------------------------------------
  /** 
  * Return true if the the pItem is of the type named by pTestTypeName.
  * @param pItem a repository item.
  * @param pTestTypeName the name of a repository item descriptor.  cannot be null
  * @return true if the item is of, or inherits from, the type pTestTypeName
  */

  public static boolean isItemOfType(RepositoryItem pItem, String pTestTypeName) 
    throws RepositoryException {

    RepositoryItemDescriptor itemdesc = pItem.getItemDescriptor();
    RepositoryItemDescriptor testdesc = pItem.getRepository().getItemDescriptor(pTestTypeName);
    // The test type is looked up in the item's own repository, so pTestTypeName must be a plain
    // descriptor name without a repository path.
    return RepositoryUtils.isTypeOfItemDesc(itemdesc, testdesc);
  }

  //-------------------------------------
  /** 
  * Given a fully qualified type name, returns another fully qualified type name for each
  * immediate sub type.  If a null is passed in or the super type has no immediate subtypes
  * then an empty list is returned.
  * @param pSuperTypeName a fully qualified super type name or null
  * @return an ArrayList containing fully qualified type names subtypes if any found.
  */
  public static ArrayList<String> getImmediateSubTypes(String pSuperTypeName)
    throws RepositoryException { 

    ArrayList<String> returnNames = new ArrayList<String>();
    if (pSuperTypeName == null)
      return returnNames;

    String repPath = getContainerPathFromFullType(pSuperTypeName);
    if (repPath== null) 
      return returnNames;
       
    RepositoryItemDescriptor superType = getItemDescriptor(pSuperTypeName);

    if (superType instanceof RepositoryItemDescriptorContainer) {    
      String[] unqualNames = 
        ((RepositoryItemDescriptorContainer)superType).getItemDescriptorNames();
     
      // Each subtype name is qualified with the super type's repository path, so every result can
      // be passed back to getItemDescriptor.
      for (String uqName: unqualNames) {
        returnNames.add(repPath + ":" +uqName);
      }
    }
    return returnNames;
  }
 
  //-------------------------------------
  /** 
   * Tests for the type names to see if they are both real types and subtypes of one another.
   * A type is not a subtype of itself - isSubType(thisType,thisType) answers false.
   * @param pFullyQualifiedSubType a type name
   * @param pFullyQualifiedSuperType a type name
   * @return true if the pFullyQualifiedSubType inherits (immediately or indirectly) from
   * pFullyQualifiedSuperType.
   */  
  public static boolean isSubType(String pFullyQualifiedSubType, 
                                  String pFullyQualifiedSuperType) 
    throws RepositoryException {

    // Identical names are rejected before any lookup. Two null names fall through to
    // getItemDescriptor, which returns null for them, so the result is false.
    if (pFullyQualifiedSuperType != null && pFullyQualifiedSuperType.equals(pFullyQualifiedSubType)) {
      // a type is not its own subtype
      return false;
    }
    RepositoryItemDescriptor subtype = getItemDescriptor(pFullyQualifiedSubType);
    RepositoryItemDescriptor supertype = getItemDescriptor(pFullyQualifiedSuperType);
    if (subtype == null || supertype == null) {
      return false;
    }
    return RepositoryUtils.isTypeOfItemDesc(subtype, supertype);
  }
  //-------------------------------------
  /**
   * Given a fullyQualified type name, return the RepositoryItemDescriptor 
   * for the type or null if 
   * <ul>
   * <li>null is passed in
   * <li>Unable to resolve repository component
   * </ul>
   *
   * @param pFullyQualifiedType a fully qualified type name
   * @returns null or a RepositoryItemDescriptor for the type
   */
  public static RepositoryItemDescriptor getItemDescriptor(String pFullyQualifiedType)
    throws RepositoryException {

    String type = getTypeFromFullType(pFullyQualifiedType);
    if (type == null)
      return null;
    String repPath = getContainerPathFromFullType(pFullyQualifiedType);
    if (repPath== null) 
      return null;
    // The repository path is resolved as a global Nucleus component name, not against the current
    // request.
    Repository rep = (Repository)Nucleus.getGlobalNucleus().resolveName(repPath);  

    if (rep == null) {      
      return null;
    }

    return rep.getItemDescriptor(type);
  }

  //-------------------------------------
  /**
   * Returns the RepositoryItem associated with the URI, or null if the
   * URI does not identify a repository item.  If the URI identifies a
   * versioned repository item, then <code>getAsset()</code> will
   * return an AssetVersion from which the RepositoryItem can be obtained.
   *
   * @param pAssetURI the asset URI associated to the item
   * @return null or the repository item can be resolved
   * @throws AssetResolverException if there was an error resolving the asset URI.
   */
  public static RepositoryItem getRepositoryItem(String pAssetURI) 
    throws AssetResolverException {

    AssetWrapper wrapper = getAsset(pAssetURI);
    // Only assets in the "RepositoryItem" family are unwrapped. An asset version yields its
    // repository item, and any other asset gives null. Version and repository failures are
    // rethrown as AssetResolverException.
    if ((wrapper != null) && ("RepositoryItem".equals(wrapper.getAssetFamily()))) {
      Object asset = wrapper.getAsset();
      if (asset instanceof RepositoryItem) 
        return (RepositoryItem)asset;
      else if (asset instanceof AssetVersion) {
        try {
          return ((AssetVersion)asset).getRepositoryItem();
        } catch (VersionException ve) {
          throw new AssetResolverException(ve);
        } catch (RepositoryException re) {
          throw new AssetResolverException(re);
        }
      }
    }
    return null;
  }

  //-------------------------------------
  /**
   * Gives the current <code>Project</code>.
   *
   * @return the current <code>Project</code>
   */  
  public static Project getCurrentProject () {
    // Both the project and the activity are read from the session of the request bound to the
    // current thread.
    return getVersioningLayerTools().getProjectInSession(getCurrentRequest());
  }//getCurrentProject

  //-------------------------------------
  /**
   * Gives the current Activity ID
   *
   * @return the current activity ID
   */  
  public static String getCurrentActivity () {
    return getVersioningLayerTools().getActivityInSession(getCurrentRequest());    
  }

  //-------------------------------------
  /**
   * Gives the current request
   *
   * @return the current request
   */
  public static DynamoHttpServletRequest getCurrentRequest () {
    return ServletUtil.getCurrentRequest();
  }

  //-------------------------------------
  /**
   * Returns the Profile associated with the current user.
   *
   * @return Profile object of current user
   */
  public static Profile getCurrentUserProfile () {
    return (Profile) getCurrentRequest().resolveName("/atg/userprofiling/Profile");
  }

  //-------------------------------------
  /**
   * Returns the isExpert propety of the current user profile.
   *
   * @return <code>true</code>, if the profile is an expert.
   */
  public static boolean isCurrentUserExpert () {
    // A missing expert value means not an expert. A value that is present must be a Boolean.
    Object value = getCurrentUserProfile().getPropertyValue("expert");
    if (value == null)
      return false;
    return ((Boolean)value).booleanValue();
  }

  //-------------------------------------
  //-------------------------------------
  private static VersioningLayerTools getVersioningLayerTools() {
    PublishingConfiguration config = PublishingConfiguration.getPublishingConfiguration();
    return (VersioningLayerTools)config.resolveName("/atg/epub/servlet/VersioningLayerTools");
  }

  //-------------------------------------
  public static VersionManager getVersionManager() {
    return PublishingConfiguration.getPublishingConfiguration().getVersionManager();
  }

  //-------------------------------------
  public static Workspace getCurrentWorkspace() throws VersionException {
    // The workspace is looked up by the name stored on the project in the current session, so this
    // needs a request with a project.
    return getVersionManager().getWorkspaceByName
      (getCurrentProject().getWorkspace());
  }

  //-------------------------------------
  /**
   * Return the display name for the type associated with pAssetURI.<br>
   * If no asset info can be obtained for pAssetURI, then null is returned.
   * @param pAssetURI an asset URI string
   * @return the type display name of the uri or null
   */

  public static String getTypeDisplayName(String pAssetURI) {
    String typeName = null;
    
    AssetInfo ai = getAssetInfo(pAssetURI);
    if (ai != null) {
      typeName = ai.getTypeDisplayName();
    }
    return typeName;
  }

  //-------------------------------------
  /**
   * Returns the display name for the item descriptor.  If no display name is found,
   * the item descriptor name is returned; if pItemDesc is null, then null is returned
   * @param pItemDesc a RepositoyItemDescriptor
   * @return the display name
   */
  public static String getTypeDisplayName(RepositoryItemDescriptor pItemDesc) {
    String name = null;
    if (pItemDesc != null) {
      name = pItemDesc.getBeanDescriptor().getDisplayName();
      // Falls back to the internal descriptor name when the display name is null or whitespace
      // only.
      if (StringUtils.isBlank(name)) {
        name = pItemDesc.getItemDescriptorName();
      }
    }
    return name;
  }

  public static boolean isItemDescReadOnly(RepositoryItemDescriptor pItemDesc)
  {
    if (pItemDesc == null)
      return true;
    // Hidden types are read-only even for expert users. Experts then see every other type as
    // editable. For other users, PCCexpert set to "true" in any case makes the type read-only, and
    // otherwise the descriptor's expert flag decides.
    if (pItemDesc.getBeanDescriptor().isHidden())
      return true;
    if (isCurrentUserExpert())
      return false;
    String pccexpert = (String)pItemDesc.getBeanDescriptor().getValue("PCCexpert");

    boolean isPCCExpert = pccexpert != null && pccexpert.equalsIgnoreCase("true");
    
    if (isPCCExpert) 
      return true;

    return pItemDesc.getBeanDescriptor().isExpert();
  }

  //-------------------------------------
  /**
   * Given an AssetVersion, return a VersionedRepositoryAssetWrapper that wraps the VersionedAsset.
   * Caller must make sure that the version is in the session workspace before making
   * calls on the returned AssetWrapper
   * @return  an AssetWrapper
   */

  public static AssetWrapper resolveVersionedAsset(AssetVersion pAssetVersion) 
    throws RepositoryException, VersionException, AssetResolverException {
      return new VersionedRepositoryAssetWrapper(pAssetVersion);
  }

  //-------------------------------------
  /** 
   * Return true if the the item pFile is of the type named by pTestTypeName.  The file type
   * of the vfs file descriptor is examined.
   * @param pFile a virtual file.
   * @param pTestTypeName the name of a file type
   * @return true if the item is the type pTestTypeName
   */

  public static boolean isItemOfType(VirtualFile pFile, String pTestTypeName) {

    if (pFile != null) {
      VirtualFileDescriptor vfd = pFile.getFileDescriptor();
      if (vfd != null) {
        String fileType = vfd.getFileType();
        // Only an exact, case-sensitive match of the file type counts. A null file, descriptor or
        // name gives false.
        if (pTestTypeName != null && pTestTypeName.equals(fileType)){
          return true;
        }
      }
    }
    return false;
  }

  /**
   * If the RepositoryItemDescriptor is a wrapper, this method unwrap it.
   */
  public static RepositoryItemDescriptor unwrapItemDescriptor
  (RepositoryItemDescriptor pItemDescriptor) 
    throws RepositoryException {

    return atg.web.Utils.unwrapItemDescriptor(pItemDescriptor);
  }

  /**
   * If the PropertyDescriptor is a wrapper, this method unwrap it.
   */
  public static RepositoryPropertyDescriptor unwrapPropertyDescriptor
    (RepositoryPropertyDescriptor pPropertyDescriptor) {
    return atg.web.Utils.unwrapPropertyDescriptor(pPropertyDescriptor);
  }

  public static void initializeRepositoryFormList(RepositoryFormList pFormList, Collection pItems) {
    List ids = new ArrayList();
  
    for (Iterator iter = pItems.iterator(); 
         iter.hasNext();) {
      // Every element must be a repository item. Ids keep the collection's iteration order, and an
      // empty collection gives an empty array.
      RepositoryItem item = (RepositoryItem) iter.next();
      ids.add(item.getRepositoryId());
    }
    pFormList.setRepositoryIds((String[])ids.toArray(new String[ids.size()]));
  }

  public static String getItemDisplayPropertyPath(RepositoryItemDescriptor pItemDescriptor) 
    throws RepositoryException {

    return atg.web.Utils.getItemDisplayPropertyPath(pItemDescriptor);
  }

  public static String getItemDisplayPropertyName(RepositoryItemDescriptor pItemDescriptor) 
    throws RepositoryException {

    return atg.web.Utils.getItemDisplayPropertyName(pItemDescriptor);
  }

  public static RepositoryPropertyDescriptor getSubPropertyDescriptor
    (RepositoryItemDescriptor pItemDescriptor, String pPropertyName) 
    throws RepositoryException {

    return atg.web.Utils.getSubPropertyDescriptor(pItemDescriptor, pPropertyName);
  }

  /**
   * Sorts a list of Asset URIs by the default display name.
   * @param pList a List of AssetURIS
   */
  public static void sortURIList(List pList) {
    if (pList != null) {
      // Each comparison resolves both URIs again. Sorting n URIs therefore resolves assets on the
      // order of n log n times. Unresolvable URIs compare as equal to everything, so their place
      // in the result is not defined.
      Collections.sort(pList, 
                      new Comparator() {
                          public int compare(Object pObj1, Object pObj2) {                            
                            try {
                              AssetWrapper aw1 = getAsset((String)pObj1);
                              AssetWrapper aw2 = getAsset((String)pObj2);
                              if (aw1 == null || aw2 == null)
                                return 0;
                              // Display names are compared ignoring case.
                              return ((RepositoryItem)aw1.getAsset()).getItemDisplayName()
                                .compareToIgnoreCase(((RepositoryItem)aw2.getAsset()).getItemDisplayName());
                            } catch (AssetResolverException are) {
                              System.out.println("error resolving asset: " + are);
                              return 0;
                            }
                          }
                    });
    }
  }

  //-------------------------------------
  /**
   * Tells whether data within the form differs from the values contained within the provided item.  It will also
   * ignore all implementation-specific properties such as objects of type versionmanager and just focus on 
   * looking at whether one of the user-controllable values on the form has changed.
   *
   * @param pValuesDict the form's values dictionary.  For example, description
   * @param pItemToTestIfModified the item to compare against; if null, false is returned
   * @param pRepositoryIdPropertyName the name of the repository id property
   * @param pUseCollectionModifiedSupport if true, then collection objects in the value dictionary which 
   * implement RepositoryFormList.getSupportsIsModified() will be queried as to their RepositoryFormList.getIsModified()
   * value.
   * @param pTrimProperties list of string property names whose string value is trimed if it is a string
   *
   */ 

  public static boolean isModified(final Dictionary    pValuesDict,
                                   final RepositoryItem pItemToTestIfModified,
                                   final String        pRepositoryIdPropertyName,
                                   final boolean       pUseCollectionModifiedSupport, 
                                   final String[]      pTrimProperties) 
  {
    // Stops at the first modified property. With a null item the dictionary is never read, so it
    // may be null only in that case.
    boolean isModified = false;
    if (pItemToTestIfModified != null) 
    {
      for (Enumeration keys = pValuesDict.keys(); keys.hasMoreElements();)
      {
        String key = (String)keys.nextElement();
        if ( isModifiedProperty(key, pValuesDict, pItemToTestIfModified, pRepositoryIdPropertyName, 
                                pUseCollectionModifiedSupport, pTrimProperties) )
          return true;
      }
    }
    return false;
  }



  /**
   * This method can be used to find out if a particular property is modified.
   *
   * @param pKey the property name to test
   * @param pValuesDict the form's values dictionary.  For example, description
   * @param pItemToTestIfModified the item to compare against
   * @param pRepositoryIdPropertyName the name of the repository id property
   * @param pUseCollectionModifiedSupport if true, then collection objects in the value dictionary which 
   * implement RepositoryFormList.getSupportsIsModified() will be queried as to their RepositoryFormList.getIsModified()
   * value.
   * @param pTrimProperties list of string property names whose string value is trimed if it is a string
   */
  public static boolean isModifiedProperty(String pKey, 
                                           Dictionary pValuesDict,
                                           RepositoryItem pItemToTestIfModified, 
                                           String pRepositoryIdPropertyName, 
                                           boolean pUseCollectionModifiedSupport,
                                           String[] pTrimProperties) 
  {
    // The values dictionary is looked up by the upper-cased property name, while the item
    // descriptor below is queried with pKey unchanged, so a key only needs to match the
    // descriptor's case.
    Object newValue = pValuesDict.get(StringUtils.toUpperCase(pKey));
    
    // the form may submit the string "null" for an empty value
    if ((newValue != null) && newValue.equals("null"))
      newValue = null;
    
    // When the list can report its own modified state, that answer is returned before any
    // descriptor check. This means it can return true even for the id property or a read-only
    // property.
    if (pUseCollectionModifiedSupport && (newValue instanceof RepositoryFormList))
    {
      RepositoryFormList rfl = (RepositoryFormList) newValue;
    
      if (rfl.getSupportsIsModified())
        return rfl.getIsModified();
    }

    try 
    {
      RepositoryItemDescriptor descriptor = pItemToTestIfModified.getItemDescriptor();
      RepositoryPropertyDescriptor pdesc = 
        (RepositoryPropertyDescriptor)descriptor.getPropertyDescriptor(pKey);    
      
      // The descriptor check comes before the id and writability checks, so dictionary keys that
      // are not properties of the item are ignored.
      if (pdesc == null)
      {
        // unknown property: not treated as modified
        return false;
      }
      
      if (pKey.equalsIgnoreCase(pRepositoryIdPropertyName))  // repository id
        return false;


      // Properties the user cannot edit are never reported as modified. This covers properties
      // that are not writable and those marked uiwritable=false.
      if (pdesc != null && 
          (!pdesc.isWritable() || 
           RepositoryFormHandler.testPropertyAttribute(pdesc, "uiwritable", "false"))) {

        return false;
      }

      Object oldPropValue = pItemToTestIfModified.getPropertyValue(pKey);
      
      Object oldValue = oldPropValue;

      // Item-valued property. The form may send a dictionary for the nested item, so only its
      // entry under pRepositoryIdPropertyName is compared. The current item is reduced to its
      // repository id, so two ids are compared rather than an id and an item.
      if (pdesc != null && pdesc.getPropertyItemDescriptor() != null) { // repository scalar
        if (newValue != null && newValue instanceof Dictionary){
          newValue = ((Dictionary)newValue).get(pRepositoryIdPropertyName);
        } 
        // the form may submit the string "null" for an empty id
        if ("null".equals(newValue))
      	  newValue = null;
      

        if (oldValue instanceof RepositoryItem)
          oldValue = ((RepositoryItem)oldValue).getRepositoryId();

        if ((oldValue == null && newValue != null) || (oldValue != null && !oldValue.equals(newValue))) {
          return true;
        }
        // Reads the raw submitted value again, because newValue may already have been replaced by
        // the id taken out of a nested dictionary. A dictionary with more than one entry for an
        // item that already has a value means sub-properties were edited, so it counts as modified
        // even when the id is unchanged.
        Object value = pValuesDict.get(StringUtils.toUpperCase(pKey));
        if(value != null && value instanceof Dictionary){
            if(oldPropValue != null && !((Dictionary)value).isEmpty() && ((Dictionary)value).size() > 1 ){
                return true;
            }
        }
      

        return false;
      } else if (pdesc != null && pdesc.isMultiValued()) {         

        if (newValue instanceof RepositoryFormMap) { // repository map               

          Map oldMapValue = (Map)oldValue;
          int oldSize =  (oldMapValue != null) ? oldMapValue.size() : 0;
 
          if (oldSize != SingleAssetRepositoryFormHandler.getEffectiveRepositoryFormListSize
              ((RepositoryFormMap) newValue)) {
            return true;
          }
          
          // RepositoryFormMap *may* contain false entries
          Map newMapValue = new HashMap();
          String[] newkeys = ((RepositoryFormMap) newValue).getKeys();
          for (int i = 0; newkeys != null && i < newkeys.length; i++) {
            Object newkvalue = ((RepositoryFormMap) newValue).get(i);
            if(!newkvalue.equals("null")) {
              newkvalue = ((RepositoryFormMap) newValue).getValue(i);
              newMapValue.put(newkeys[i], newkvalue);
            }
          }
          
          if ((oldMapValue == null && newMapValue != null) || oldMapValue != null && !oldMapValue.equals(newMapValue)) {
            return true;
          }
        
          return false;
        } else if (newValue instanceof RepositoryFormList) {          
          // In prepend or append mode the list holds only additions, so any non-"null" entry means
          // a change. Old and new contents are not compared. Example: append with one real entry
          // returns true whatever the item held.
          String updateMode = ((RepositoryFormList) newValue).getUpdateMode();
          if (updateMode.equals("prepend") || updateMode.equals("append")) {
            if ( SingleAssetRepositoryFormHandler.getEffectiveRepositoryFormListSize((RepositoryFormList)newValue) != 0)
              return true;
            else
              return false;
          }
          // Set-typed properties are compared without regard to order. The list and array branch
          // below compares in order, so [a, b] against [b, a] is a change there but not here.
          if (Set.class.isAssignableFrom(pdesc.getPropertyType())) {
            Set oldSetValue = (Set)oldValue;
            int oldSize = (oldSetValue != null) ? oldSetValue.size() : 0;

            // The cheap size check runs first. The effective size leaves out placeholder entries,
            // so it can be compared with the stored collection's size directly.
            if (oldSize != SingleAssetRepositoryFormHandler.getEffectiveRepositoryFormListSize((RepositoryFormList) newValue)) {
              return true;
            }
            Set newSetValue = new HashSet();        
       
            for (int i = 0; i < ((RepositoryFormList) newValue).size(); i++) {
              Object newivalue = ((RepositoryFormList) newValue).get(i);
              
              // A non-empty dictionary element is a nested item edited in place. If the property
              // already has a value, this counts as modified without comparing the rest.
              if (newivalue != null && newivalue instanceof Dictionary && oldPropValue != null && !((Dictionary)newivalue).isEmpty() ){                    
                  return true;
              }
              // Entries that hold the literal "null" are placeholders and are not part of the new
              // contents. For the others the converted value from getValue is used, not the raw
              // entry from get.
              if(!newivalue.equals("null")) {
                newivalue = ((RepositoryFormList) newValue).getValue(i);
                newSetValue.add(newivalue);
              }
            }

            if ((oldSetValue == null && newSetValue != null) || oldSetValue != null && !oldSetValue.equals(newSetValue)) {
              return true;
            }

            return false;
          } else {
            List oldListValue = null;
            if (pdesc.getPropertyType().isArray()) {

              int oldSize = (oldValue != null) ? ((Object[])oldValue).length : 0;

              if (oldSize != SingleAssetRepositoryFormHandler.getEffectiveRepositoryFormListSize((RepositoryFormList) newValue)) {
                return true;
              }

              if (oldValue != null) {
                Object[] arr = (Object[])oldValue;
                oldListValue = new ArrayList(arr.length);
                
                for (int i = 0; i < arr.length; i++)
                  oldListValue.add(arr[i]);
              }

            } else {
              oldListValue = (List)oldValue;
              int oldSize = (oldListValue != null) ? oldListValue.size() : 0;
              if (oldSize !=  SingleAssetRepositoryFormHandler.getEffectiveRepositoryFormListSize((RepositoryFormList) newValue)) {
                return true;
              }
              
            }
        
            List newListValue = new ArrayList();
             
            for (int i = 0; i < ((RepositoryFormList) newValue).size(); i++) {
              Object newivalue = ((RepositoryFormList) newValue).get(i);
              
              if (newivalue != null && newivalue instanceof Dictionary && oldPropValue != null && !((Dictionary)newivalue).isEmpty()){
                  
                  return true;
              }
              if(!newivalue.equals("null")) {
                newivalue = ((RepositoryFormList) newValue).getValue(i);
                newListValue.add(newivalue);
              }
            }

            if ((oldListValue == null && newListValue != null) || oldListValue != null && !oldListValue.equals(newListValue)) {
              return true;
            }            
            return false;
          }
        }         
        // Any other multi-valued input, including one that is not a form list or map, is not
        // treated as a change.
        return false;
      }

      // The submitted value is converted to the property's type first. Then a blank string or an
      // empty array is treated as no value. Example: "   " against a null stored value is not a
      // change.
      newValue = CONVERTER.convertValue(pdesc,newValue);
      if (newValue!=null && ((newValue instanceof String && 
                              ((String)newValue).trim().length()==0) ||
                             (newValue.getClass().isArray() &&
                              Array.getLength(newValue)==0))) {
        newValue=null;
      }
      // Trimming applies only to properties named in pTrimProperties, compared ignoring case. It
      // runs after the blank check, so whitespace-only input is already null by now.
      if ((newValue instanceof String) 
         && arrayContainsIgnoreCase(pKey, pTrimProperties))
      {
        newValue = ((String)newValue).trim();
      }
 
      if ((oldValue == null && newValue != null) ||
         (oldValue != null && !oldValue.equals(newValue))){
          return true;
      }
    } 
    catch (RepositoryException re) 
    {
      // A descriptor lookup failure is reported as not modified rather than passed to the caller.
      return false;
    }
    return false;

  }



  public static boolean arrayContainsIgnoreCase(String pString, String[] pStringArray)
  {
    // A null string or array gives false, and null elements are skipped.
    if (pString != null && pStringArray != null)
    {
      int len = pStringArray.length;
      for (int i = 0; i < len; i++)
      { 
        String arrayString = pStringArray[i];            
        if ((arrayString != null) && (arrayString.equalsIgnoreCase(pString)))
          return true;
      }
    }
    return false;
  }

  /**
   * Returns the transaction manager for the specified repository, or
   * null if it cannot be found.
   */
  public static TransactionManager getRepositoryTransactionManager
    (Repository pRepository)
  {
    TransactionManager retValue = null;

    // Only these two repository kinds expose a transaction manager here. Any other repository, or
    // null, gives null.
    if (pRepository instanceof RepositoryImpl) {
      retValue = 
        ((RepositoryImpl) pRepository).getTransactionManager ();
    } else if (pRepository instanceof GenericSecuredRepository){
      retValue = 
         ((GenericSecuredRepository) pRepository).getTransactionManager ();
    }

    return retValue;
  }

  //-------------------------------------
}
