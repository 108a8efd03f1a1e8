// Stand-in for the platform class atg.beans.DynamicPropertyDescriptor: the type and flags of a dynamic bean property.
package atg.beans;

import java.beans.FeatureDescriptor;
import java.util.Collection;
import java.util.Map;

/**
 * Describes one property: its name, display name, attributes (getValue), type,
 * component type for multi-valued properties and the readable/writable flags.
 */
public class DynamicPropertyDescriptor extends FeatureDescriptor
{
  Class mPropertyType;
  Class mComponentPropertyType;
  boolean mReadable = true;
  boolean mWritable = true;

  public DynamicPropertyDescriptor(String pName) {
    setName(pName);
  }

  /** @return the property's value type */
  public Class getPropertyType() {
    return mPropertyType;
  }

  public void setPropertyType(Class pPropertyType) {
    mPropertyType = pPropertyType;
  }

  /** @return the element type of a multi-valued property, or null */
  public Class getComponentPropertyType() {
    return mComponentPropertyType;
  }

  public void setComponentPropertyType(Class pComponentPropertyType) {
    mComponentPropertyType = pComponentPropertyType;
  }

  /** @return true if the property can be read */
  public boolean isReadable() {
    return mReadable;
  }

  public void setReadable(boolean pReadable) {
    mReadable = pReadable;
  }

  /** @return true if the property can be written */
  public boolean isWritable() {
    return mWritable;
  }

  public void setWritable(boolean pWritable) {
    mWritable = pWritable;
  }

  /** @return true if the property holds an array, a collection or a map */
  public boolean isMultiValued() {
    Class type = getPropertyType();
    return type != null && ((type.isArray() && type != byte[].class) // binary data is one value
                            || Collection.class.isAssignableFrom(type) || Map.class.isAssignableFrom(type));
  }

  public String toString() {
    return getClass().getSimpleName() + ":" + getName();
  }
}
