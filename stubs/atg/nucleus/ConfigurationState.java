// Stand-in for the platform interface atg.nucleus.ConfigurationState: the state of a component being configured.
package atg.nucleus;

/**
 * A component's configuration in the making.
 */
public interface ConfigurationState
{
  /** @return the class of the component */
  public Class getComponentClass();
}
