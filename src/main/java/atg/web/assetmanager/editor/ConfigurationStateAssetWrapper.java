package atg.web.assetmanager.editor;

import atg.beans.DynamicBeans;
import atg.nucleus.ConfigurationState;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetWrapper;

import java.beans.IntrospectionException;

/**
 * This is an asset wrapper class for <code>ConfigurationState</code> objects.
 *
 */
public class
ConfigurationStateAssetWrapper
        implements AssetWrapper {

  //-------------------------------------
  /** Class version string. */
  public static String CLASS_VERSION =
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/ConfigurationStateAssetWrapper.java#2 $$Change: 651448 $";

  /** Constant: ConfigurationStateAsset Family */
  public static final String ASSET_FAMILY = "configurationState";
  
  /**
   * Every configuration state reports "/" as both its container name and its container path.
   */
  public static final String CONTAINER_NAME = "/";
  public static final String CONTAINER_PATH  = "/";
  

  //-------------------------------------
  /** Local resource state. */
  private String mURI;
  private ConfigurationState mState;
  private String mType;
  private String mTypeDisplayName;


  //-------------------------------------
  public ConfigurationStateAssetWrapper(ConfigurationState pState, String pURI)
    throws AssetResolverException
  {
    mState = pState;
    mURI = pURI;
    // A null pState throws NullPointerException here, before any field depends on the class.
    Class cl = pState.getComponentClass();
    mType = cl.getName();
    try {
      // Introspection failure is rethrown as AssetResolverException, so callers deal with a single
      // exception type, and the message names the class.
      mTypeDisplayName = DynamicBeans.getBeanInfoFromType(cl).getBeanDescriptor().getDisplayName();
    }
    catch (IntrospectionException ie)
    {
      throw new AssetResolverException("Can't get bean info for class "+mType+": "+ie);
    }
  }


  /**
   * Method getId
   *
   * @return Return the name of the component class.
   */
  public String getId() {

    // The id is the component class name, so states of the same class share an id; only the URI
    // tells them apart.
    return mType;

  }


  /**
   * Method getAssetFamily
   *
   * @return Return a String repesenting the Asset Family
   */
  public String getAssetFamily() {

    return ASSET_FAMILY;

  }


  /**
   * Get the type that this ConfigurationState refers to.
   *  
   */
  public String getType() {

      return mType;
  }


  /**
   * Get the display name of the type that this ConfigurationState refers to.
   *
   */
  public String getTypeDisplayName() {

      return mTypeDisplayName;
  }


  /**
   * Method geturi
   *
   * @return Return the URI.
   *
   */
  public String geturi() {

    return mURI;
  }


  /**
   * Method getContainerName
   *
   * @return Return the Container Name
   *
   */
  public String getContainerName() {
    return CONTAINER_NAME;
  }


  /**
   * Method getContainerPath
   *
   * @return Return the container path
   *
   */
  public String getContainerPath() {

    return CONTAINER_PATH;
  }


  /**
   * Method getAsset
   *
   * @return Return the Asset
   *
   */
  public Object getAsset() {

    // This is the ConfigurationState itself, not a RepositoryItem.
    return mState;
  }


  /**
   * Method getDisplayName
   *
   * @return Return the Display Name
   *
   */
  public String getDisplayName() {

    // For a type display name of "Scheduler" this gives "(new Scheduler)"; a null display name
    // gives "(new null)".
    return "(new " + mTypeDisplayName + ")";
  }
}
