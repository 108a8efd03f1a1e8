package atg.web.targeting;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.secure.GenericSecuredRepositoryItemDescriptor;
import atg.nucleus.TimedOperationService;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.nucleus.RepositoryGroupContainerService;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.VersionManager;
import atg.versionmanager.event.VersionEvent;
import atg.versionmanager.event.VersionListener;
import atg.versionmanager.exceptions.VersionException;
import atg.vfs.repository.RepositoryVirtualFile;

/**
 * This component listens to AVM events and deletes any
 * corresponding segment configuration entries after segments
 * are changed.
 *
 **/
public class SegmentVersionListener extends TimedOperationService implements
    VersionListener {
  // -------------------------------------
  // Class version string
  public static String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/targeting/SegmentVersionListener.java#2 $$Change: 651448 $";
  
  // -------------------------------------
  // Member variables.
  // -------------------------------------
  
  /**
   * The version manager
   */
  private VersionManager mVersionManager;

  /**
   * The Repository groups container service.
   */
  private RepositoryGroupContainerService mContainerService;
  
  /**
   * The names of the item descriptor(s) associated with a segment.
   */
  private String[] mDescriptorNames;
  
  // -------------------------------------
  /**
   * Sets property VersionManager
   */
  public void setVersionManager (VersionManager pVersionManager) {
    mVersionManager = pVersionManager;
  }

  /**
   * @return the VersionManager
   */
  public VersionManager getVersionManager () {
    return mVersionManager;
  }

  // -------------------------------------
  /**
   * Sets property RepositoryGroupContainerService
   */
  public void setRepositoryGroupContainerService (RepositoryGroupContainerService pContainerService) {
    mContainerService = pContainerService;
  }

  /**
   * @return the RepositoryGroupContainerService
   */
  public RepositoryGroupContainerService getRepositoryGroupContainerService () {
    return mContainerService;
  }
  
  // -------------------------------------
  /**
   * Sets property DescriptorNames
   */
  public void setDescriptorNames (String[] pDescriptorNames) {
    mDescriptorNames = pDescriptorNames;
  }

  /**
   * @return the DescriptorNames
   */
  public String[] getDescriptorNames () {
    return mDescriptorNames;
  }
  
  // -------------------------------------
  // Methods.
  // -------------------------------------
  
  public SegmentVersionListener() {
    super();
  }
  
  /**
   * Starts the service. Adds this as a VersionListener with the
   * VersionManager.
   */
  public void doStartService() {
    // Registration only happens here, so the version manager must be set before the service
    // starts; events are received only between start and stop.
    mVersionManager.addVersionListener(this);
  }


  /**
   * Stop the service. Removes this from the VersionManager as a
   * VersionListener.
   */
  public void doStopService () {
    mVersionManager.removeVersionListener(this);
  }
  
  // -------------------------------------
  /**
   * This is called when a versioned asset changes.  Deletes any segment
   * configuration entries that correspond to modified or deleted segments.
   *
   * @param pEvent VersionEvent which contains info about the changed assets.
   */
  public void managedItemChanged (VersionEvent pEvent) {
    try {
      AssetVersion assetVersion = pEvent.getAsset();
      RepositoryItem item = assetVersion.getRepositoryItem();
      // An asset version with no repository item has nothing to match against, so the event is
      // ignored.
      if (item == null) {
        if (isLoggingDebug()) {
          logDebug("Asset version repository item is null.");
        }
        return;
      }
      if (isLoggingDebug()) {
        logDebug("Asset version: " + assetVersion.getDisplayName() +
            ", status: " + assetVersion.getStatus() + ", item: " + item);
      }
      
      boolean found = false;
      RepositoryItemDescriptor assetID;
      
      int statusCode = assetVersion.getStatusCode();
      // If modified, then we'd better clear out static config tree if necessary.
      if ((statusCode == AssetVersion.STATUS_DELETED) || (statusCode == AssetVersion.STATUS_MODIFIED)) {
        assetID = item.getItemDescriptor();
        // Each descriptor kind is matched by name and then walks its own supertype chain. A plain
        // descriptor is matched by its own name only.
        if (assetID instanceof GenericSecuredRepositoryItemDescriptor) {
          found = checkSecuredItemDescriptor((GenericSecuredRepositoryItemDescriptor) assetID);
        }
        else if (assetID instanceof GSAItemDescriptor) {
          found = checkGSAItemDescriptor((GSAItemDescriptor) assetID);
        }
        else {
          found = checkItemDescriptor(assetID);
        }
        if (isLoggingDebug()) {
          logDebug("Item descriptor of deleted or modified asset (" + assetID.getItemDescriptorName() +
              ") " + (found ? "" : "not ") + "found.");
        }
      }
      // Deleted assets use their current path. Modified assets go through the rename check below
      // first.
      if (found) {
        RepositoryVirtualFile file = assetVersion.getVirtualFile();
        if (file == null) {
          return;
        }
        String path = file.getAbsolutePath();
        // Modified may be due to modify or rename. Determine if path already exists.
        if (statusCode == AssetVersion.STATUS_MODIFIED) {
          AssetVersion parentVersion = assetVersion.getParentVersion();
          if (parentVersion == null) {
            return;
          }
          file = parentVersion.getVirtualFile();
          if (file == null) {
            return;
          }
          // If same path, this is a modify, not a rename.
          if (path.equals(file.getAbsolutePath())) {
            return;
          }
          if (isLoggingDebug()) {
            logDebug("Item was renamed, deleting old configuration");
          }
          path = file.getAbsolutePath();
        }
        // Timing starts just before the delete, so only the deletion is counted as the handled
        // request.
        long start = getRequestStartTime();
        // We need to clear the group container for this path, but the services file
        // has a different extension. Strip off the extension.
        path = path.substring(0, path.length() - ".properties".length());
        if (isLoggingDebug()) {
          logDebug("Deleting configuration at path " + path);
        }
        getRepositoryGroupContainerService().deleteConfiguration(path);
        notifyHandledRequest(start);
      }
    }
    catch (VersionException ve) {
      // Failures are logged and not rethrown, so the version manager never sees an exception from
      // this listener.
      if (isLoggingError()) {
        logError(ve);
      }
    }
    catch (RepositoryException re) {
      if (isLoggingError()) {
        logError(re);
      }
    }
  }
  
  // -------------------------------------
  /**
   * This method checks the item descriptor and all of it's super type
   * item descriptors looking for the names that were defined for this component.
   *
   * @param pAssetID the item descriptor of the item that was changed.
   * @return a boolean that is true if the items descriptor name or one of it's super types names
   * match the names of the item descriptor passed in
   */
  protected boolean checkSecuredItemDescriptor(GenericSecuredRepositoryItemDescriptor pAssetID) {
    if (checkItemDescriptor(pAssetID)) {
      return true;
    }
    
    // The search ends with false when there is no parent, or when the parent is neither a secured
    // nor a GSA descriptor.
    RepositoryItemDescriptor superTypeDescriptor = pAssetID.getParentItemDescriptor();
    if (superTypeDescriptor == null) {
      return false;
    }
    else if (superTypeDescriptor instanceof GenericSecuredRepositoryItemDescriptor) {
      return checkSecuredItemDescriptor((GenericSecuredRepositoryItemDescriptor) superTypeDescriptor);
    }
    else if (superTypeDescriptor instanceof GSAItemDescriptor) {
      return checkGSAItemDescriptor((GSAItemDescriptor) superTypeDescriptor);
    }
    else return false;
  }
  
  /**
   * This method checks the item descriptor and all of it's super type
   * item descriptors looking for the names that were defined for this component.
   *
   * @param pAssetID the item descriptor of the item that was changed.
   * @return a boolean that is true if the items descriptor name or one of it's super types names
   * match the names of the item descriptor passed in
   */
  protected boolean checkGSAItemDescriptor(GSAItemDescriptor pAssetID) {
    if (checkItemDescriptor(pAssetID)) {
      return true;
    }
    
    // Recursion climbs the GSA supertype chain until a name matches or the root has no supertype.
    GSAItemDescriptor superTypeDescriptor = pAssetID.getSuperTypeDescriptor();
    if (superTypeDescriptor != null) {
      return checkGSAItemDescriptor(superTypeDescriptor);
    }
    else {
      return false;
    }
  }
  
  /**
   * This method checks the names of the item descriptor with the list
   * of item descriptor names that were defined for this component.
   *
   * @param pAssetID the item descriptor of the item that was changed.
   * @return a boolean that is true if the items descriptor name matches one of the names
   */
  protected boolean checkItemDescriptor(RepositoryItemDescriptor pAssetID) {
    String assetIDName = pAssetID.getItemDescriptorName();
    String [] descriptorNames = getDescriptorNames();
    // Names are compared exactly and case-sensitively. The descriptorNames property must be set.
    // An empty array never matches.
    for (int i = 0; i < descriptorNames.length; i++) {
      if (assetIDName.equals(descriptorNames[i])) {
        return true;
      }
    } 
    return false;
  }
}
