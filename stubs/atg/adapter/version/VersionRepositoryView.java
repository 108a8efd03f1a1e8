// Stand-in for the platform's view of a versioned repository (atg.adapter.version): queries that see the current workspace.
package atg.adapter.version;

import atg.adapter.gsa.query.Clause;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryOptions;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryView;
import atg.repository.SortDirectives;
import atg.versionmanager.WorkingVersion;
import atg.versionmanager.Workspace;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of a type of a versioned repository as the current workspace sees them:
 * outside a workspace the heads; in one, the heads that it did not check out and its
 * own copies (not those it deleted).
 */
public class VersionRepositoryView implements RepositoryView
{
  VersionRepository mRepository;
  RepositoryView mHeadView;

  VersionRepositoryView(VersionRepository pRepository, RepositoryView pHeadView) {
    mRepository = pRepository;
    mHeadView = pHeadView;
  }

  public String getViewName() { return mHeadView.getViewName(); }

  public RepositoryItemDescriptor getItemDescriptor() throws RepositoryException {
    return mRepository.getItemDescriptor(mHeadView.getItemDescriptor().getItemDescriptorName());
  }

  public QueryBuilder getQueryBuilder() { return mHeadView.getQueryBuilder(); }

  public RepositoryItem[] executeQuery(Query pQuery) throws RepositoryException {
    return executeQuery(pQuery, 0, -1, null);
  }

  public RepositoryItem[] executeQuery(Query pQuery, SortDirectives pSortDirectives) throws RepositoryException {
    return executeQuery(pQuery, 0, -1, pSortDirectives);
  }

  public RepositoryItem[] executeQuery(Query pQuery, QueryOptions pOptions) throws RepositoryException {
    return executeQuery(pQuery, pOptions.getStartIndex(), pOptions.getEndIndex(), pOptions.getSortDirectives());
  }

  public RepositoryItem[] executeQuery(Query pQuery, int pStartIndex, int pEndIndex,
                                       SortDirectives pSortDirectives) throws RepositoryException {
    Workspace workspace = mRepository.workspace();
    if (workspace == null)
      return mHeadView.executeQuery(pQuery, pStartIndex, pEndIndex, pSortDirectives);
    List<RepositoryItem> items = matching(pQuery, workspace);
    if (pSortDirectives != null)
      VersionItemDescriptor.sort(items, pSortDirectives.getDirectives());
    int start = Math.max(0, pStartIndex);
    int end = pEndIndex < 0 ? items.size() : Math.min(pEndIndex, items.size());
    if (start >= end)
      return null;
    return items.subList(start, end).toArray(new RepositoryItem[0]);
  }

  public int executeCountQuery(Query pQuery) throws RepositoryException {
    Workspace workspace = mRepository.workspace();
    return workspace == null ? mHeadView.executeCountQuery(pQuery) : matching(pQuery, workspace).size();
  }

  List<RepositoryItem> matching(Query pQuery, Workspace pWorkspace) throws RepositoryException {
    List<RepositoryItem> items = new ArrayList<>();
    RepositoryItem[] heads = mHeadView.executeQuery(pQuery, 0, -1, null);
    if (heads != null)
      for (RepositoryItem head : heads)
        if (mRepository.workingVersion(head.getRepositoryId(), pWorkspace) == null)
          items.add(head);
    RepositoryItemDescriptor desc = mHeadView.getItemDescriptor();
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
