// Stand-in for the platform interface atg.repository.content.ContentPropertyItemDescriptor: an item type whose items hold content.
package atg.repository.content;

import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;

/**
 * An item descriptor of content (file-like) items: the properties that hold the
 * content, its length, its last-modified time, its path, its name and its parent folder.
 * Each is null when the type does not define it.
 */
public interface ContentPropertyItemDescriptor extends RepositoryItemDescriptor
{
  /** @return the property holding the content */
  public RepositoryPropertyDescriptor getContentProperty();

  /** @return the property holding the content's length */
  public RepositoryPropertyDescriptor getContentLengthProperty();

  /** @return the property holding the last-modified time */
  public RepositoryPropertyDescriptor getLastModifiedProperty();

  /** @return the property holding the item's path */
  public RepositoryPropertyDescriptor getContentPathProperty();

  /** @return the property holding the item's own name within its folder */
  public RepositoryPropertyDescriptor getContentNameProperty();

  /** @return the property referring to the parent folder */
  public RepositoryPropertyDescriptor getFolderIdProperty();
}
