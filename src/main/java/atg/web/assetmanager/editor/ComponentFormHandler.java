/*
 * Form handler bean that carries an asset URI and a component manager, both supplied through
 * setters, and exposes a path, a value dictionary and a configuration state through getters only;
 * no method reads one property to derive another.
 */
package atg.web.assetmanager.editor;

import atg.droplet.GenericFormHandler;
import atg.nucleus.ConfigurationState;
import atg.ui.component.model.ComponentManager;

import java.util.Dictionary;
import java.util.Hashtable;

/**
 * This formhandler accepts an assetURI.
 * 
 */
public class
ComponentFormHandler
        extends
          GenericFormHandler
{
  //-------------------------------------
  /** Class version string. */
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/ComponentFormHandler.java#2 $$Change: 651448 $";


  //---------------------------------------------------------------------------
  // property AssetURI
  private String mAssetURI; 

  /**
   * Set the assetURI.
   */
  public void setAssetURI( String pAssetURI )
  { mAssetURI = pAssetURI; }
  
  /**
   * Returns whatever setAssetURI last stored, or null if it was never called.
   */
  public String getAssetURI() { return mAssetURI; }
  
  /**
   * Component Manager
   */
  private ComponentManager mComponentManager;
  public void setComponentManager( ComponentManager pComponentManager )
  { mComponentManager = pComponentManager; }
  public ComponentManager getComponentManager() { return mComponentManager; }

  
  private String mPath;
  public String getPath() { return mPath; }
  
  
  /**
   * Created empty per instance, so getValue never returns null; callers receive this same
   * Hashtable, which rejects null keys and values.
   */
  private Dictionary mValue = new Hashtable();
  public Dictionary getValue() { return mValue; }
  
  
  //---------------------------------------------------------------------------
  //  read-only property ConfigurationState
  private ConfigurationState mState;
  /**
   * Read-only: no setter for this state is declared in this class.
   */
  public ConfigurationState getConfigurationState() { return mState; }
  
}
