// Stand-in for the platform interface atg.repository.servlet.RepositoryFormData: what the value objects of a repository form read from the form.
package atg.repository.servlet;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

/**
 * The form that a value dictionary (RepositoryFormHashtable) or a collection
 * value (RepositoryFormList, RepositoryFormMap) belongs to: the item being
 * edited and its type, whose current values show where the form sets none.
 */
public interface RepositoryFormData
{
  /** @return the item the form edits, or null for none (yet) */
  public RepositoryItem getRepositoryItem();

  /** @return the type of the item the form edits, or null if unknown */
  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException;
}
