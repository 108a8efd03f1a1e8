// Stand-in for the platform class atg.versionmanager.VersionManager: the versions of the assets of the
// versioned repositories, and the workspaces that work on them.
package atg.versionmanager;

import atg.adapter.version.RepositoryVersionContainer;
import atg.adapter.version.VersionRepository;
import atg.dtm.TransactionManagerImpl;
import atg.nucleus.GenericService;
import atg.nucleus.ServiceException;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.versionmanager.event.VersionEvent;
import atg.versionmanager.event.VersionListener;
import atg.versionmanager.exceptions.VersionException;
import atg.versionmanager.impl.WorkingVersionRepositoryImpl;
import atg.versionmanager.impl.WorkspaceRepositoryImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the versions of the assets of its versioned repositories. The items that a
 * repository holds are the heads (the main branch). A workspace checks assets out:
 * each gets a working version whose item is the workspace's copy; adding or deleting
 * an item in a workspace makes an added or deleted working version. Checking a
 * workspace in makes each working version the head, writes it to the repository and
 * tells the version listeners.
 */
public class VersionManager extends GenericService
{
  Repository[] mRepositories = new Repository[0];
  final Branch mMainBranch = new Branch("main", "main", this);
  final Map<String, WorkspaceRepositoryImpl> mWorkspaces = new LinkedHashMap<>();
  final Map<String, Asset> mAssets = new HashMap<>();
  final List<VersionListener> mVersionListeners = new CopyOnWriteArrayList<>();
  int mLastWorkspaceId;

  //-------------------------------------
  // configuration

  /** Sets the versioned repositories */
  public void setRepositories(Repository[] pRepositories) {
    mRepositories = pRepositories == null ? new Repository[0] : pRepositories;
  }

  /** @return the versioned repositories */
  public Repository[] getRepositories() {
    return mRepositories;
  }

  /** Tells each versioned repository that this version manager keeps its versions. */
  public void doStartService() throws ServiceException {
    for (Repository repository : mRepositories) {
      VersionRepository versionRepository = toVersionRepository(repository);
      if (versionRepository != null)
        versionRepository.setVersionManager(this);
    }
  }

  static VersionRepository toVersionRepository(Repository pRepository) {
    if (pRepository instanceof VersionRepository)
      return (VersionRepository)pRepository;
    if (pRepository instanceof RepositoryVersionContainer)
      return ((RepositoryVersionContainer)pRepository).getVersionRepository();
    return null;
  }

  /** @return the versioned repositories */
  public Set getVersionedRepositoriesOnlySet() {
    Set<Repository> repositories = new LinkedHashSet<>();
    Collections.addAll(repositories, mRepositories);
    return repositories;
  }

  /** @return the versioned repositories that a versioned file system shows: none here */
  public Set getVVFSVersionedRepositories() {
    return new LinkedHashSet();
  }

  /** @return the versioned repository pRepository, or null if it is not versioned here */
  public RepositoryVersionContainer findVersionContainer(Repository pRepository) {
    for (Repository repository : mRepositories)
      if (repository == pRepository && repository instanceof RepositoryVersionContainer)
        return (RepositoryVersionContainer)repository;
    return null;
  }

  /** @return the name of the versioned repository with the Nucleus name pAbsoluteName, or null */
  public String getRepositoryNameInVersionManager(String pAbsoluteName) {
    for (Repository repository : mRepositories)
      if (repository instanceof GenericService && ((GenericService)repository).getAbsoluteName().equals(pAbsoluteName))
        return repository.getRepositoryName();
    return null;
  }

  /** @return the versioned repository named pRepositoryName, or null */
  public VersionRepository getVersionRepository(String pRepositoryName) {
    for (Repository repository : mRepositories)
      if (repository.getRepositoryName().equals(pRepositoryName))
        return toVersionRepository(repository);
    return null;
  }

  //-------------------------------------
  // development lines

  /** @return the main branch: the line of the versions checked in */
  public Branch getMainBranch() {
    return mMainBranch;
  }

  /**
   * @return a new workspace named pName
   * @throws VersionException if a workspace has that name
   */
  public synchronized Workspace createWorkspace(String pName) throws VersionException {
    if (mWorkspaces.containsKey(pName))
      throw new VersionException("A workspace named " + pName + " exists");
    WorkspaceRepositoryImpl workspace = new WorkspaceRepositoryImpl("ws" + (++mLastWorkspaceId), pName, this);
    mWorkspaces.put(pName, workspace);
    return workspace;
  }

  /** @return the workspace named pName, or null */
  public synchronized Workspace getWorkspaceByName(String pName) throws VersionException {
    return pName == null ? null : mWorkspaces.get(pName);
  }

  /** @return the workspaces */
  public synchronized List<Workspace> getWorkspaces() {
    return new ArrayList<>(mWorkspaces.values());
  }

  //-------------------------------------
  // assets

  /**
   * @return the asset pURI names, or null if its repository has no such item and no
   * workspace added it
   * @throws VersionException if the URI names no versioned repository
   */
  public Asset getAsset(VersionManagerURI pURI) throws VersionException {
    VersionRepository repository = getVersionRepository(pURI.getRepositoryName());
    if (repository == null)
      throw new VersionException("Not a versioned repository: " + pURI.getRepositoryName());
    try {
      return getAsset(repository, pURI.getId(), pURI.getItemType());
    }
    catch (RepositoryException e) {
      throw new VersionException(e);
    }
  }

  /**
   * @return the version pURI names: its numbered version, else the version that the current
   * development line sees
   * @throws VersionException if there is no such asset or version
   */
  public AssetVersion getAssetVersion(VersionManagerURI pURI) throws VersionException {
    Asset asset = getAsset(pURI);
    if (asset == null)
      throw new VersionException("No asset " + pURI);
    if (pURI.getVersion() >= 0)
      return asset.getVersion(pURI.getVersion());
    AssetVersion version = asset.getVersion(WorkingContext.getDevelopmentLine());
    if (version == null)
      throw new VersionException("No version of " + pURI + " in the current development line");
    return version;
  }

  /**
   * @return the asset of the item pId of pRepository, made on first use for an item that the
   * repository holds (its first version is then the head); null if there is none
   */
  public synchronized Asset getAsset(VersionRepository pRepository, String pId, String pItemType)
    throws RepositoryException
  {
    String key = key(pRepository, pId);
    Asset asset = mAssets.get(key);
    if (asset != null)
      return asset;
    RepositoryItem head = pRepository.getHeadItem(pId, pItemType);
    if (head == null)
      return null;
    asset = new Asset(this, pRepository, head.getItemDescriptor().getItemDescriptorName(), pId);
    asset.addCheckedInVersion(new AssetVersion(asset, asset.nextVersionNumber(), AssetVersion.STATUS_ADDED,
                                               null, mMainBranch, null));
    mAssets.put(key, asset);
    return asset;
  }

  /** @return the asset of the item pId of pRepository if it has one already, else null */
  public synchronized Asset findAsset(VersionRepository pRepository, String pId) {
    return mAssets.get(key(pRepository, pId));
  }

  static String key(VersionRepository pRepository, String pId) {
    return pRepository.getRepositoryName() + "/" + pId;
  }

  //-------------------------------------
  // working versions

  /**
   * Checks pAsset out in pWorkspace.
   * @return the working version of the asset in the workspace
   * @throws VersionException if the asset has no head to check out (deleted)
   */
  public synchronized WorkingVersion checkOut(Asset pAsset, Workspace pWorkspace) throws VersionException {
    WorkingVersion working = pAsset.getWorkingVersion(pWorkspace);
    if (working != null)
      return working;
    AssetVersion head = pAsset.getMainVersion();
    if (head == null || head.isDeleted())
      throw new VersionException("Asset " + pAsset + " has no version to check out");
    try {
      int version = pAsset.nextVersionNumber();
      RepositoryItem copy = pAsset.getRepository().createWorkingItem(head.getRepositoryItem(), pWorkspace, version);
      working = new WorkingVersionRepositoryImpl(pAsset, version, AssetVersion.STATUS_MODIFIED, head, pWorkspace, copy);
    }
    catch (RepositoryException e) {
      throw new VersionException(e);
    }
    putWorkingVersion(pWorkspace, working);
    return working;
  }

  /**
   * Adds a new item to pRepository in pWorkspace: an added working version.
   * @return the working version
   * @throws VersionException if the asset exists
   */
  public synchronized WorkingVersion addAsset(VersionRepository pRepository, RepositoryItem pItem,
                                              Workspace pWorkspace)
    throws VersionException, RepositoryException
  {
    String type = pItem.getItemDescriptor().getItemDescriptorName();
    String key = key(pRepository, pItem.getRepositoryId());
    if (mAssets.containsKey(key) || pRepository.getHeadItem(pItem.getRepositoryId(), type) != null)
      throw new VersionException("An item with id " + pItem.getRepositoryId() + " already exists in "
                                 + pRepository.getRepositoryName() + ":" + type);
    Asset asset = new Asset(this, pRepository, type, pItem.getRepositoryId());
    mAssets.put(key, asset);
    int version = asset.nextVersionNumber();
    RepositoryItem copy = pRepository.createWorkingItem(pItem, pWorkspace, version);
    WorkingVersion working = new WorkingVersionRepositoryImpl(asset, version, AssetVersion.STATUS_ADDED, null,
                                                              pWorkspace, copy);
    putWorkingVersion(pWorkspace, working);
    return working;
  }

  /**
   * Deletes pAsset in pWorkspace: an asset that the workspace added is dropped, any other
   * gets a deleted working version.
   */
  public synchronized void deleteAsset(Asset pAsset, Workspace pWorkspace) throws VersionException {
    WorkingVersion working = pAsset.getWorkingVersion(pWorkspace);
    if (working != null && working.isAdded()) {
      discard(pAsset, pWorkspace);
      return;
    }
    WorkingVersion deleted = working == null ? checkOut(pAsset, pWorkspace) : working;
    int status = deleted.getStatusCode();
    deleted.setStatusCode(AssetVersion.STATUS_DELETED);
    TransactionManagerImpl.logUndo(null, null, () -> deleted.setStatusCode(status));
  }

  /** Drops the working version of pAsset in pWorkspace: the workspace sees the head again. */
  public synchronized void discard(Asset pAsset, Workspace pWorkspace) {
    WorkingVersion working = pAsset.getWorkingVersion(pWorkspace);
    if (working == null)
      return;
    pWorkspace.removeWorkingVersion(pAsset);
    String key = key(pAsset.getRepository(), pAsset.getId());
    if (pAsset.getMainVersion() == null)
      mAssets.remove(key);
    TransactionManagerImpl.logUndo(null, null, () -> {
      synchronized (this) {
        mAssets.put(key, pAsset);
        pWorkspace.putWorkingVersion(working);
      }
    });
  }

  void putWorkingVersion(Workspace pWorkspace, WorkingVersion pWorking) {
    pWorkspace.putWorkingVersion(pWorking);
    TransactionManagerImpl.logUndo(null, null, () -> discard(pWorking.getAsset(), pWorkspace));
  }

  /**
   * Checks in every working version of pWorkspace: the added items are added to their
   * repositories, the modified ones written, the deleted ones removed; each new head is
   * told to the version listeners.
   * @throws VersionException if a working version is not up to date
   */
  public void checkIn(Workspace pWorkspace) throws VersionException {
    List<AssetVersion> heads = new ArrayList<>();
    synchronized (this) {
      List<WorkingVersion> conflicts = pWorkspace.getConflicts();
      if (!conflicts.isEmpty())
        throw new VersionException("Workspace " + pWorkspace.getName() + " has conflicts: " + conflicts);
      List<WorkingVersion> working = new ArrayList<>(pWorkspace.getWorkingVersions());
      // added items first, so that the others may refer to them
      working.sort((pA, pB) -> Boolean.compare(!pA.isAdded(), !pB.isAdded()));
      WorkingContext.pushDevelopmentLine(mMainBranch);
      try {
        for (WorkingVersion version : working)
          heads.add(checkIn(version));
      }
      catch (RepositoryException e) {
        throw new VersionException(e);
      }
      finally {
        WorkingContext.popDevelopmentLine();
      }
    }
    for (AssetVersion head : heads)
      fireVersionEvent(head);
  }

  AssetVersion checkIn(WorkingVersion pWorking) throws RepositoryException, VersionException {
    Asset asset = pWorking.getAsset();
    VersionRepository repository = asset.getRepository();
    AssetVersion previous = asset.getMainVersion();
    RepositoryItem item = pWorking.getRepositoryItem();
    AssetVersion head;
    if (pWorking.isAdded()) {
      repository.checkInItem(item, AssetVersion.STATUS_ADDED);
      head = new AssetVersion(asset, pWorking.getVersion(), AssetVersion.STATUS_ADDED, null, mMainBranch, null);
    }
    else if (pWorking.isDeleted()) {
      previous.freeze();
      repository.checkInItem(item, AssetVersion.STATUS_DELETED);
      head = new AssetVersion(asset, pWorking.getVersion(), AssetVersion.STATUS_DELETED, previous, mMainBranch,
                              previous.getRepositoryItem());
    }
    else {
      previous.freeze();
      repository.checkInItem(item, AssetVersion.STATUS_MODIFIED);
      head = new AssetVersion(asset, pWorking.getVersion(), AssetVersion.STATUS_MODIFIED, previous, mMainBranch, null);
    }
    asset.addCheckedInVersion(head);
    pWorking.getWorkspace().removeWorkingVersion(asset);
    return head;
  }

  //-------------------------------------
  // listeners

  /** Adds a listener told of each version checked in */
  public void addVersionListener(VersionListener pListener) {
    if (pListener != null && !mVersionListeners.contains(pListener))
      mVersionListeners.add(pListener);
  }

  /** Adds the listeners told of each version checked in */
  public void setVersionListeners(VersionListener[] pListeners) {
    for (VersionListener listener : pListeners)
      addVersionListener(listener);
  }

  /** Removes a version listener */
  public void removeVersionListener(VersionListener pListener) {
    mVersionListeners.remove(pListener);
  }

  /** Tells each version listener of pVersion */
  public void fireVersionEvent(AssetVersion pVersion) {
    VersionEvent event = new VersionEvent(this, pVersion);
    for (VersionListener listener : mVersionListeners) {
      try {
        listener.managedItemChanged(event);
      }
      catch (RuntimeException e) {
        if (isLoggingError())
          logError("Version listener " + listener + " failed", e);
      }
    }
  }
}
