// Stand-in for the platform class atg.nucleus.SimpleConfigurationState: a configuration state for one class.
package atg.nucleus;

import java.beans.IntrospectionException;

/**
 * The configuration state of a new component of a class.
 */
public class SimpleConfigurationState implements ConfigurationState
{
  Class mComponentClass;

  public SimpleConfigurationState(Class pComponentClass) throws IntrospectionException {
    mComponentClass = pComponentClass;
  }

  public Class getComponentClass() {
    return mComponentClass;
  }
}
