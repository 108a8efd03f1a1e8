// Stand-in for the platform class atg.remote.assetmanager.configuration.ConfigurationBase: the base of the
// beans that a ConfigurationParser fills from a task configuration file.
package atg.remote.assetmanager.configuration;

import java.util.Map;

/**
 * A configuration bean: the parser that made it, its id and its children.
 */
public class ConfigurationBase
{
  //-------------------------------------

  protected String mId;

  /** Returns the id of this configuration. */
  public String getId()
  {
    return mId;
  }

  /** Sets the id of this configuration. */
  public void setId(String pId)
  {
    mId = pId;
  }

  //-------------------------------------

  protected ConfigurationParser mConfigurationParser;

  /** Returns the parser that created this configuration. */
  public ConfigurationParser getConfigurationParser()
  {
    return mConfigurationParser;
  }

  /** Sets the parser that created this configuration. */
  public void setConfigurationParser(ConfigurationParser pConfigurationParser)
  {
    mConfigurationParser = pConfigurationParser;
  }

  //-------------------------------------

  /**
   * Returns a map of child configuration objects, if any. This
   * implementation has no children and returns null.
   */
  public Map getChildren()
  {
    return null;
  }
}
