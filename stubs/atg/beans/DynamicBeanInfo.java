// Stand-in for the platform interface atg.beans.DynamicBeanInfo: the properties of a dynamic bean type.
package atg.beans;

/**
 * Describes the properties of a bean type whose properties may be known only at run time.
 */
public interface DynamicBeanInfo
{
  /** @return the descriptor of the type as a whole */
  public DynamicBeanDescriptor getBeanDescriptor();

  /** @return the named property's descriptor, or null */
  public DynamicPropertyDescriptor getPropertyDescriptor(String pName);

  /** @return all property descriptors */
  public DynamicPropertyDescriptor[] getPropertyDescriptors();

  /** @return all property names */
  public String[] getPropertyNames();

  /** @return true if the type has the named property */
  public boolean hasProperty(String pName);

  /** @return true if pBean is of this type */
  public boolean isInstance(Object pBean);

  /** @return true if every bean of pBeanInfo's type is of this type */
  public boolean areInstances(DynamicBeanInfo pBeanInfo);
}
