// Stand-in for the platform interface atg.naming.NameResolver: resolves a component name to an object.
package atg.naming;

/**
 * Resolves Nucleus names to the objects they name.
 */
public interface NameResolver
{
  /**
   * @param pName an absolute or relative Nucleus name
   * @return the named object, or null
   */
  public Object resolveName(String pName);
}
