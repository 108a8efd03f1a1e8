// Stand-in for the platform class atg.remote.assetmanager.configuration.TaskConfigurationBase: the base of
// a task configuration, which the configuration manager keys by workflow, task and activity.
package atg.remote.assetmanager.configuration;

/**
 * A task configuration: a configuration with the key the manager stores it under.
 */
public class TaskConfigurationBase
  extends ConfigurationBase
{
  //-------------------------------------

  protected String mKey;

  /** Returns the key of this task configuration (workflow:task:activity). */
  public String getKey()
  {
    return mKey;
  }

  /** Sets the key of this task configuration. */
  public void setKey(String pKey)
  {
    mKey = pKey;
  }
}
