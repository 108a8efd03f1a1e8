package atg.web.assetmanager.multiedit;

import atg.droplet.DropletException;
import atg.epub.PublishingConfiguration;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.versionmanager.VersionManager;
import atg.versionmanager.WorkingContext;
import atg.versionmanager.Workspace;
import atg.versionmanager.exceptions.VersionException;
import atg.web.assetmanager.AssetManagerResources;

import java.util.List;
import java.util.Vector;

/**
 * This is the base class for performing multi edit operations.
 * It's the parent class for other multi edit classes that performing 
 * multi edit operations like asset association, setting properties,
 * deployment etc.  
 *
 */
public class MultiEditRunnable 
  extends GenericService
  implements Runnable
{
  //---------------------------------------------------------------------------
  /**
   * Class version
   */
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/multiedit/MultiEditRunnable.java#2 $$Change: 651448 $";
    
  //---------------------------------------------------------------------------
  /**
   * A List of the selected assets (the "short form" URLs) to be edited.
   */
  List mAssetURIs;

  /**
   * set a List of the selected assets (the "short form" URLs) that were checked.
   * 
   * @param pAssetURIs
   *            a List of the selected assets (the "short form" URLs) that were
   *            checked.
   */
  public void setAssetURIs(List pAssetURIs) {
    mAssetURIs = pAssetURIs;
  }

  /**
   * get a List of the selected assets (the "short form" URLs) that were checked.
   * 
   * @return a List of the selected assets (the "short form" URLs)
   */
  public List getAssetURIs() {
    return mAssetURIs;
  }
  
  //---------------------------------------------------------------------------
  // Boolean flag to denote the finished state of a multiedit operation
  
  volatile boolean mIsFinished = true;
  
  /**
   * returns boolean denoting the finished status of a multiedit operation
   * @return boolean denoting the finished status of a multiedit operation
   */
  public boolean getMultiEditFinished() {
    return mIsFinished;
  }

  /**
   * sets the finished status of a multiedit operation
   * 
   * @param pIsFinished the finished status of a multiedit operation
   */
  public void setMultiEditFinished(boolean pIsFinished) {
    mIsFinished = pIsFinished;
  }
  
  //---------------------------------------------------------------------------
  // Number denoting the %(percentage) of a multi edit associate or unassociate operationis complete
  
  volatile Number mPercentFinished = new Integer(100);
  
  /** 
   * returns Number denoting the %(percentage) of a multi edit associate or unassociate operation is complete
   * @return Number denoting the %(percentage) of a multi edit associate or unassociate operationis complete
   */
  public Number getMultiEditPercentFinished() {
    return mPercentFinished;
  }
  
  /**
   * sets the %(percentage) of a multi edit associate or unassociate operationis complete
   * @param pPercentFinished the %(percentage) of a multi edit associate or unassociate operation is complete
   */
  public void  setMultiEditPercentFinished(Number pPercentFinished) {
    mPercentFinished = pPercentFinished;
  }
  
  //------------------ -----------------------------------------------------------------------
  /**
   * The flag used to indicate that the multi edit has been stopped
   */
  volatile boolean mMultiEditStopped = false;
  
  /**
   * returns the flag stating whether the multiedit operation was stopped
   * @return the flag stating whether the multiedit operation was stopped
   */
  public boolean getMultiEditStopped() {
    return mMultiEditStopped;
  }
  
  /**
   * sets the flag stating whether the multiedit operation was stopped
   * @param pStopped the flag stating whether the multiedit operation was stopped
   */
  public void setMultiEditStopped(boolean pStopped) {
    mMultiEditStopped = pStopped;
  }
  
  //---------------------------------------------------------------------------
  /**
   * The multi-edit information needed for the edit
   */
  MultiEditSessionInfo mMultiEditInfo;
  
  /**
   * sets the multi-edit information needed for the edit
   * @param pMultiEditInfo the multi-edit information needed for the edit
   */
  public void setMultiEditInfo(MultiEditSessionInfo pMultiEditInfo) {
    mMultiEditInfo = pMultiEditInfo;
  }

  /**
   * returns the multi-edit information needed for the edit
   * @return the multi-edit information needed for the edit
   */
  public MultiEditSessionInfo getMultiEditInfo() {
    return mMultiEditInfo;
  }

  //---------------------------------------------------------------------------
  /**
   * The activity key to associate to the multiedit changes
   */
  String mActivityKey;
  
  /**
   * sets the activity key to associate to the multiedit changes
   * @param pActivityKey the activity key to associate to the multiedit changes
   */
  public void setActivityKey(String pActivityKey) {
    mActivityKey = pActivityKey;
  }

  /**
   * gets the activity key to associate to the multiedit changes
   * @return the activity key to associate to the multiedit changes
   */
  public String getActivityKey() {
    return mActivityKey;
  }
  
  //---------------------------------------------------------------------------
  /**
   * The workspace name of the project/workflow we are in
   */
  String mWorkspaceName;
  
  /**
   * returns the workspace for the project/workflow we are in
   * @return the workspace for the project/workflow we are in
   */
  public String getWorkspaceName() {
    return mWorkspaceName;
  }

  /**
   * sets the workspace for the project/workflow we are in
   * @param pWorkspaceName the workspace for the project/workflow we are in
   */
  public void setWorkspaceName(String pWorkspaceName) {
    mWorkspaceName = pWorkspaceName;
  }
  
  //---------------------------------------------------------------------------
  //Version manager
  VersionManager mVersionManager;
  
  /**
   * sets the VersionManager instance
   */
  public void setVersionManager(VersionManager pVersionManager) {
    mVersionManager = pVersionManager;
  }

  /**
   * get the version manager instance
   */
  public VersionManager getVersionManager() {
    return mVersionManager;
  }

  //---------------------------------------------------------------------------
  /**
   * Marks the multi edit as not finished and performs it.
   */
  public void run() {
    // Marked unfinished before any work starts, so anything polling the flag sees the edit as in
    // progress for its whole run.
    setMultiEditFinished(false);
    doMultiEdit();
  }

  /**
   * Switches to the project workspace, if one is set, processes the assets
   * and switches back, then marks the multi edit as finished.
   */
  public void doMultiEdit() {
    try {
      String workspaceName = getWorkspaceName();

      // With no workspace name, assets are processed in the current development line and nothing
      // is pushed or popped.
      if (workspaceName != null) {
        // get the workspace for the workflow
        PublishingConfiguration pubConfig = (PublishingConfiguration)Nucleus.getGlobalNucleus ().resolveName("/atg/epub/Configuration");
        Workspace projectWorkspace = pubConfig.getVersionManager().getWorkspaceByName(workspaceName);
        // Each push is paired with the pop below, which runs only when a workspace was pushed.
        WorkingContext.pushDevelopmentLine(projectWorkspace);
      }

      processMultiEditAssets();
      
      // switch back workspace
      if (workspaceName != null)
        WorkingContext.popDevelopmentLine();
   
    } catch (VersionException ve) {
      // no asset was edited: each is an error
      Vector errors = new Vector();
      // A workspace failure records every asset as an error with the same message. The asset
      // values are null because no form values exist.
      errors.add(new DropletException(AssetManagerResources.format("merunnable.workspace.error", getWorkspaceName()), ve));
      // A null asset list records nothing.
      for (int i = 0; getAssetURIs() != null && i < getAssetURIs().size(); i++)
        getMultiEditInfo().setErrorAsset(getActivityKey(), (String) getAssetURIs().get(i), null, errors);
    }

    // This reset runs after both a normal run and a workspace failure. It clears the stopped flag
    // so the next run does not start out stopped, and sets progress to 100.
    setMultiEditFinished(true);
    setMultiEditStopped(false);
    setMultiEditPercentFinished(100);
  }
  
  //---------------------------------------------------------------------------
  /**
   * This is the method which will do the real processing for assets 
   * being multiedited. 
   * Subclasses need to implement this method.
   */
  public void processMultiEditAssets() {
    
  }
  
}
