// Stand-in for the platform interface atg.repository.content.FolderItem: a repository item with a path in a folder tree.
package atg.repository.content;

import atg.repository.RepositoryItem;

/**
 * A repository item placed in a tree of folders.
 */
public interface FolderItem extends RepositoryItem
{
  /** @return the item's path from the root folder, e.g. "/a/b" */
  public String getItemPath();
}
