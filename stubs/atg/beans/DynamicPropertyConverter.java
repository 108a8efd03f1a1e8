// Stand-in for the platform interface atg.beans.DynamicPropertyConverter: converts values (mostly strings) to a property's type.
package atg.beans;

/**
 * Converts values to the type of a property or to a given class.
 */
public interface DynamicPropertyConverter
{
  /**
   * @return pValue converted to the type of the property pDescriptor
   * @throws IllegalArgumentException if the value cannot be converted
   */
  public Object convertValue(DynamicPropertyDescriptor pDescriptor, Object pValue);

  /**
   * @return pValue converted to pType
   * @throws IllegalArgumentException if the value cannot be converted
   */
  public Object convertValue(Class pType, Object pValue);
}
