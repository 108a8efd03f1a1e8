// Stand-in for the platform interface atg.repository.RepositoryItemDescriptorContainer: an item descriptor with a super-type and sub-types.
package atg.repository;

/**
 * An item descriptor that knows its super-type and its immediate sub-types.
 */
public interface RepositoryItemDescriptorContainer
{
  /** @return the names of the immediate sub-types */
  public String[] getItemDescriptorNames();

  /** @return the super-type, or null */
  public RepositoryItemDescriptor getParentItemDescriptor();
}
