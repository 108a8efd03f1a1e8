// Stand-in for the platform's view of a versioned repository (atg.adapter.version): queries that see the current workspace.
package atg.adapter.version;

import atg.adapter.gsa.GSAItemDescriptor;
import atg.adapter.gsa.GSAView;
import atg.adapter.gsa.query.Clause;
import atg.repository.Query;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.SortDirectives;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a type of a versioned repository as the current workspace sees them:
 * outside a workspace the heads (as the head type's view); in one, the heads that it
 * did not check out and its own copies (not those it deleted).
 */
public class VersionRepositoryView extends GSAView
{
  VersionRepository mRepository;

  VersionRepositoryView(VersionRepository pRepository, GSAItemDescriptor pHeadDescriptor) {
    super(pHeadDescriptor);
    mRepository = pRepository;
  }

  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    return mRepository.getItemDescriptor(getViewName());
  }

  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex,
                                       SortDirectives pSortDirectives) throws RepositoryException {
    Workspace workspace = mRepository.workspace();
    if (workspace == null)
      return super.executeQuery(pQuery, pStartIndex, pEndIndex, pSortDirectives);
    List<RepositoryItem> items = VersionItemDescriptor.page(matching(pQuery, workspace), pSortDirectives,
                                                            pStartIndex, pEndIndex);
    return items.isEmpty() ? null : items.toArray(new RepositoryItem[0]);
  }

  public int executeCountQuery(Query pQuery) throws RepositoryException {
    Workspace workspace = mRepository.workspace();
    return workspace == null ? super.executeCountQuery(pQuery) : matching(pQuery, workspace).size();
  }

  List<RepositoryItem> matching(Query pQuery, Workspace pWorkspace) throws RepositoryException {
    List<RepositoryItem> items = new ArrayList<>();
    // This stub reads the heads in full and overlays the workspace's copies in memory. The
    // platform's view puts the workspace into the SQL query instead.
    RepositoryItem[] heads = super.executeQuery(pQuery, 0, -1, null);
    if (heads != null)
      for (RepositoryItem head : heads)
        if (mRepository.workingVersion(head.getRepositoryId(), pWorkspace) == null)
          items.add(head);
    RepositoryItemDescriptor desc = super.getItemDescriptor();
    for (WorkingVersion working : pWorkspace.getWorkingVersions()) {
      if (working.getAsset().getRepository() != mRepository || working.isDeleted())
        continue;
      RepositoryItem item = VersionRepository.workingItem(working);
      if (desc.areInstances(item.getItemDescriptor()) && ((Clause)pQuery).matches(item))
        items.add(item);
    }
    return items;
  }
}
