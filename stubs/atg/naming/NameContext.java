// Stand-in for the platform interface atg.naming.NameContext: a Nucleus folder that holds named components.
package atg.naming;

/**
 * A folder of named elements.
 */
public interface NameContext
{
  /** @return the element of that name in this folder, or null */
  public Object getElement(String pName);

  /** Binds pElement to pName in this folder. */
  public void putElement(String pName, Object pElement);
}
