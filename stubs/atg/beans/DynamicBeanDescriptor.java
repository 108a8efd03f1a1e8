// Stand-in for the platform class atg.beans.DynamicBeanDescriptor: the name, display name and attributes of a bean type.
package atg.beans;

import java.beans.FeatureDescriptor;

/**
 * Describes a bean type as a whole: name, display name, hidden/expert flags
 * and named attributes (FeatureDescriptor.getValue).
 */
public class DynamicBeanDescriptor extends FeatureDescriptor
{
  public DynamicBeanDescriptor(String pName) {
    setName(pName);
  }
}
