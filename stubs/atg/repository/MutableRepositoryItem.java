// Stand-in for the platform interface atg.repository.MutableRepositoryItem: a repository item whose properties can be set.
package atg.repository;

/**
 * A repository item whose property values can be changed.
 */
public interface MutableRepositoryItem extends RepositoryItem
{
  /** Sets the value of the named property */
  public void setPropertyValue(String pPropertyName, Object pValue);
}
