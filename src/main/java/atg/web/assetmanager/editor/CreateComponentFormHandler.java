package atg.web.assetmanager.editor;

import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.nucleus.SimpleConfigurationState;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.assetmanager.AssetManagerResources;

import java.beans.IntrospectionException;
import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Creates a configuration-state asset for the class named by assetType and sets it as the
 * transient asset on an asset editor's context.
 */
public class CreateComponentFormHandler extends GenericFormHandler{

  public static String CLASS_VERSION =
     "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/" + 
    "editor/CreateComponentFormHandler.java#2 $$Change: 651448 $";

  /**
   * The path to the instance of AssetEditor component on the page that needs
   * to have the asset set on its AssetContext.
   */
  private String mAssetEditorPath;


  /**
   * Sets the path to the AssetEditor from whose asset context we need
   * to set the transient asset.
   */
  public void setAssetEditorPath(String pAssetEditorPath){
    mAssetEditorPath = pAssetEditorPath;
  }
  
  /**
   * Gets the path to the AssetEditor from whose asset context we need
   * to set the transient asset.
   */
  public String getAssetEditorPath(){
    return mAssetEditorPath;
  }


  /**
   * The name of the class used to instantiate the ConfigurationState object.
   */
  private String mAssetType;

  /**
   * Sets the assetType property to pAssetType.
   * @param pAssetType  The name of the class used to instantiate the 
   * ConfigurationState object.
   */
  public void setAssetType(String pAssetType){
    mAssetType = pAssetType;
  }

  /**
   * Gets the assetType property
   */
  public String getAssetType(){
    return mAssetType;
  }

  /**
   * The path of the container of the assetType.
   */
  private String mContainerPath;

  /**
   * Sets the containerPath property to pContainerPath.
   * @param pContainerPath  The path of the container of the assetType.
   */
  public void setContainerPath(String pContainerPath){
    mContainerPath = pContainerPath;
  }

  /**
   * Gets the containerPath property
   */
  public String getContainerPath(){
    return mContainerPath;
  }



  /**
   * Instantiates a ConfigurationState object using assetType mapping.
   * Then this object is set on the Transient Asset of the AssetContext
   * in the AssetEditor component pointed by the AssetEditorPath.
   */
  public boolean handleCreate (DynamoHttpServletRequest pRequest,
    DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {

    try{
      // assetType must be a fully qualified class name visible to this class's loader. Otherwise
      // the ClassNotFoundException becomes a form error.
      Class cl = Class.forName(getAssetType());
      SimpleConfigurationState state = new SimpleConfigurationState(cl);
      AssetEditor assetEditor = 
        (AssetEditor) pRequest.resolveName (getAssetEditorPath ());
        // The URI is built from the class name under the "configurationState" type, with every
        // other part null.
        String uri = AssetUtils.createAssetURI (null, null, null, 
          "configurationState", null, null,
          cl.getName());
      AssetContext assetContext = 
        assetEditor.getAssetContext ();
        assetContext.setTransientAsset (new ConfigurationStateAssetWrapper 
          (state, uri));
    } catch(AssetResolverException are){
      addFormException(new DropletException(AssetManagerResources.format("create.error.generic", pRequest), are));
    } catch(ClassNotFoundException cnfe){
      addFormException(new DropletException(AssetManagerResources.format("create.error.generic", pRequest), cnfe));
    } catch(IntrospectionException ie){
      addFormException(new DropletException(AssetManagerResources.format("create.error.generic", pRequest), ie));
    }
    // Always returns true, so no redirect is issued, even after a form exception was added.
    return true;
  }

}
