// Stand-in for the platform class atg.beans.PropertyNotFoundException: a property that a bean does not have.
package atg.beans;

import java.beans.IntrospectionException;

/**
 * Thrown when a bean has no property of the given name.
 */
public class PropertyNotFoundException extends IntrospectionException
{
  public PropertyNotFoundException(String pMessage) {
    super(pMessage);
  }
}
