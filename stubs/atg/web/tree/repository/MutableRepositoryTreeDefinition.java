// Stand-in for the platform class atg.web.tree.repository.MutableRepositoryTreeDefinition: a tree over
// the items of a repository, whose parent/child links are item properties, and whose nodes can be
// linked, moved, cloned, unlinked and deleted.
package atg.web.tree.repository;

import atg.nucleus.GenericService;
import atg.repository.MutableRepository;
import atg.repository.MutableRepositoryItem;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.repository.RepositorySecurityException;
import atg.repository.RepositoryUtils;
import atg.repository.RepositoryView;
import atg.service.asset.AssetResolverException;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;
import atg.versionmanager.AssetVersion;
import atg.versionmanager.exceptions.VersionException;
import atg.web.WebUIResources;
import atg.web.tree.CannotDeleteNonEmptyContainerException;
import atg.web.tree.CannotLinkNodeToItselfException;
import atg.web.tree.ItemAlreadyLinkedException;
import atg.web.tree.LinkPositionOccupiedException;
import atg.web.tree.MutableTreeDefinition;
import atg.web.tree.NoParentToRemoveFromException;
import atg.web.tree.TreeException;
import atg.web.tree.TreeNode;
import atg.web.tree.TreeSecurityException;
import atg.web.tree.UnlinkNotAllowedException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A tree over the items of one repository.
 * <p>
 * <code>treeLinks</code> maps a parent item type to its links, separated
 * by "|".  A link is either "childType:property" (the children are the
 * items of childType whose property, single or multi-valued, refers to the
 * parent) or "property" (the children are the items held by the parent's
 * property).  A link of a type applies to its sub-types too.
 * <p>
 * <code>rootTypes</code> lists the root items: "type" (every item of the type)
 * or "type:property" (the items of the type whose property is empty).
 * <p>
 * A node's path is the list of its items from the root, each as
 * "/type:id" (the id URL-encoded), e.g. "/fileFolder:f1/fileAsset:a7".
 */
public class MutableRepositoryTreeDefinition extends GenericService implements MutableTreeDefinition
{
  Repository mRepository;
  Map<String, String> mTreeLinks = new HashMap<String, String>();
  String[] mRootTypes = new String[0];
  int mDebugLevel;

  //-------------------------------------
  // properties
  //-------------------------------------

  /** Sets the repository of the tree's items. */
  public void setRepository(Repository pRepository) {
    mRepository = pRepository;
  }

  /** @return the repository of the tree's items */
  public Repository getRepository() {
    return mRepository;
  }

  /** Sets the links by parent item type ("childType:property" or "property", separated by "|"). */
  public void setTreeLinks(Map<String, String> pTreeLinks) {
    mTreeLinks = pTreeLinks == null ? new HashMap<String, String>() : pTreeLinks;
  }

  /** @return the links by parent item type */
  public Map<String, String> getTreeLinks() {
    return mTreeLinks;
  }

  /** Sets the roots: "type" or "type:property" (items whose property is empty). */
  public void setRootTypes(String[] pRootTypes) {
    mRootTypes = pRootTypes == null ? new String[0] : pRootTypes;
  }

  /** @return the roots: "type" or "type:property" (items whose property is empty) */
  public String[] getRootTypes() {
    return mRootTypes;
  }

  /** Sets the level of detail of debug logging. */
  public void setDebugLevel(int pDebugLevel) {
    mDebugLevel = pDebugLevel;
  }

  /** @return the level of detail of debug logging */
  public int getDebugLevel() {
    return mDebugLevel;
  }

  //-------------------------------------
  // links
  //-------------------------------------

  /**
   * A link between parent and child items: a reverse link (the child's
   * property refers to the parent) when the child type is set, else a
   * forward link (the parent's property holds the children).
   */
  protected static class Link {
    final String mParentType;
    final String mChildType;
    final String mProperty;

    Link(String pParentType, String pSpec) {
      mParentType = pParentType;
      int colon = pSpec.indexOf(':');
      mChildType = colon < 0 ? null : pSpec.substring(0, colon).trim();
      mProperty = (colon < 0 ? pSpec : pSpec.substring(colon + 1)).trim();
    }

    boolean isReverse() {
      return mChildType != null;
    }

    public String toString() {
      return mParentType + "->" + (isReverse() ? mChildType + ":" : "") + mProperty;
    }
  }

  /** @return every configured link */
  protected List<Link> getAllLinks() {
    List<Link> links = new ArrayList<Link>();
    for (Map.Entry<String, String> entry : mTreeLinks.entrySet()) {
      for (String spec : entry.getValue().split("\\|")) {
        if (spec.trim().length() > 0)
          links.add(new Link(entry.getKey(), spec));
      }
    }
    return links;
  }

  /** @return the links configured for pType and for the types pType inherits from */
  protected List<Link> getLinks(RepositoryItemDescriptor pType) throws RepositoryException {
    List<Link> links = new ArrayList<Link>();
    for (Link link : getAllLinks()) {
      if (isOfType(pType, link.mParentType))
        links.add(link);
    }
    return links;
  }

  /** @return true if pDesc is the type pTypeName of the tree's repository or one of its sub-types */
  protected boolean isOfType(RepositoryItemDescriptor pDesc, String pTypeName) throws RepositoryException {
    if (pDesc == null || pTypeName == null)
      return false;
    if (pTypeName.equals(pDesc.getItemDescriptorName()))
      return true;
    RepositoryItemDescriptor type = getRepository().getItemDescriptor(pTypeName);
    return type != null && RepositoryUtils.isTypeOfItemDesc(pDesc, type);
  }

  /** @return true if pChild can be a child of the link pLink */
  protected boolean accepts(Link pLink, RepositoryItem pChild) throws RepositoryException {
    RepositoryItemDescriptor childDesc = pChild.getItemDescriptor();
    if (pLink.isReverse())
      return isOfType(childDesc, pLink.mChildType) && childDesc.hasProperty(pLink.mProperty);
    RepositoryItemDescriptor parentType = getRepository().getItemDescriptor(pLink.mParentType);
    if (parentType == null || !(parentType.getPropertyDescriptor(pLink.mProperty) instanceof RepositoryPropertyDescriptor))
      return false;
    RepositoryPropertyDescriptor pd = (RepositoryPropertyDescriptor) parentType.getPropertyDescriptor(pLink.mProperty);
    RepositoryItemDescriptor target = pd.getComponentItemDescriptor() != null
      ? pd.getComponentItemDescriptor() : pd.getPropertyItemDescriptor();
    return target == null || RepositoryUtils.isTypeOfItemDesc(childDesc, target);
  }

  /** @return true if the reverse link pLink is a single item reference */
  protected boolean isSingleReference(Link pLink, RepositoryItem pChild) throws RepositoryException {
    if (!pLink.isReverse())
      return false;
    Object pd = pChild.getItemDescriptor().getPropertyDescriptor(pLink.mProperty);
    return pd instanceof RepositoryPropertyDescriptor && !((RepositoryPropertyDescriptor) pd).isMultiValued();
  }

  /** @return the items of the link pAccessor ("childType:property" or "property") under pParent */
  protected List<RepositoryItem> getLinkedChildren(RepositoryItem pParent, Link pLink) throws RepositoryException {
    List<RepositoryItem> children = new ArrayList<RepositoryItem>();
    if (pLink.isReverse()) {
      for (RepositoryItem item : getItemsOfType(pLink.mChildType)) {
        if (item.getItemDescriptor().hasProperty(pLink.mProperty)
            && valueContains(item.getPropertyValue(pLink.mProperty), pParent))
          children.add(item);
      }
    }
    else {
      for (Object value : valueItems(pParent.getPropertyValue(pLink.mProperty))) {
        if (value instanceof RepositoryItem)
          children.add((RepositoryItem) value);
      }
    }
    return children;
  }

  /** @return every item of pType and its sub-types */
  protected RepositoryItem[] getItemsOfType(String pType) throws RepositoryException {
    RepositoryView view = getRepository().getView(pType);
    RepositoryItem[] items = view.executeQuery(view.getQueryBuilder().createUnconstrainedQuery());
    return items == null ? new RepositoryItem[0] : items;
  }

  /** @return the links under which pChild is linked to pParent */
  protected List<Link> getLinksBetween(RepositoryItem pChild, RepositoryItem pParent) throws RepositoryException {
    List<Link> found = new ArrayList<Link>();
    for (Link link : getLinks(pParent.getItemDescriptor())) {
      if (!accepts(link, pChild))
        continue;
      Object value = link.isReverse() ? pChild.getPropertyValue(link.mProperty)
        : pParent.getPropertyValue(link.mProperty);
      if (valueContains(value, link.isReverse() ? pParent : pChild))
        found.add(link);
    }
    return found;
  }

  /** @return the first link of pParent's type that accepts pChild, or null */
  protected Link findLink(RepositoryItem pChild, RepositoryItem pParent) throws RepositoryException {
    for (Link link : getLinks(pParent.getItemDescriptor())) {
      if (accepts(link, pChild))
        return link;
    }
    return null;
  }

  //-------------------------------------
  // children and parents
  //-------------------------------------

  /**
   * @param pChildAccessor "childType:property" or "property"
   * @return the number of children of pItem through the link pChildAccessor
   */
  public int countChildrenForType(RepositoryItem pItem, String pChildAccessor)
    throws RepositoryException, TreeException
  {
    return getLinkedChildren(pItem, new Link(pItem.getItemDescriptor().getItemDescriptorName(), pChildAccessor)).size();
  }

  /**
   * @param pChildAccessor "childType:property" or "property"
   * @return pCount children (RepositoryItem) of pItem through the link
   * pChildAccessor, from the pStart'th, sorted by display name
   */
  public List getChildrenForType(RepositoryItem pItem, String pChildAccessor, int pStart, int pCount)
    throws RepositoryException, TreeException
  {
    List<RepositoryItem> children =
      getLinkedChildren(pItem, new Link(pItem.getItemDescriptor().getItemDescriptorName(), pChildAccessor));
    sortItems(children);
    int start = Math.max(0, Math.min(pStart, children.size()));
    int end = pCount < 0 ? children.size() : Math.min(children.size(), start + pCount);
    return new ArrayList<RepositoryItem>(children.subList(start, end));
  }

  /** @return every child of pItem through the links of its type, sorted by display name */
  public List<RepositoryItem> getChildItems(RepositoryItem pItem) throws RepositoryException {
    Set<String> seen = new LinkedHashSet<String>();
    List<RepositoryItem> children = new ArrayList<RepositoryItem>();
    for (Link link : getLinks(pItem.getItemDescriptor())) {
      for (RepositoryItem child : getLinkedChildren(pItem, link)) {
        if (seen.add(itemKey(child)))
          children.add(child);
      }
    }
    sortItems(children);
    return children;
  }

  /** @return every parent of pItem */
  public List<RepositoryItem> getParentItems(RepositoryItem pItem) throws RepositoryException {
    Set<String> seen = new LinkedHashSet<String>();
    List<RepositoryItem> parents = new ArrayList<RepositoryItem>();
    for (Link link : getAllLinks()) {
      if (!accepts(link, pItem))
        continue;
      List<RepositoryItem> candidates = new ArrayList<RepositoryItem>();
      if (link.isReverse()) {
        for (Object value : valueItems(pItem.getPropertyValue(link.mProperty))) {
          if (value instanceof RepositoryItem
              && isOfType(((RepositoryItem) value).getItemDescriptor(), link.mParentType))
            candidates.add((RepositoryItem) value);
        }
      }
      else {
        for (RepositoryItem item : getItemsOfType(link.mParentType)) {
          if (valueContains(item.getPropertyValue(link.mProperty), pItem))
            candidates.add(item);
        }
      }
      for (RepositoryItem parent : candidates) {
        if (seen.add(itemKey(parent)))
          parents.add(parent);
      }
    }
    return parents;
  }

  /** @return true if pAncestor is pItem or one of its ancestors */
  protected boolean isAncestorOrSelf(RepositoryItem pAncestor, RepositoryItem pItem) throws RepositoryException {
    List<RepositoryItem> todo = new ArrayList<RepositoryItem>();
    Set<String> seen = new LinkedHashSet<String>();
    todo.add(pItem);
    while (!todo.isEmpty()) {
      RepositoryItem item = todo.remove(todo.size() - 1);
      if (sameItem(item, pAncestor))
        return true;
      if (seen.add(itemKey(item)))
        todo.addAll(getParentItems(item));
    }
    return false;
  }

  //-------------------------------------
  // operations on items
  //-------------------------------------

  /**
   * Links pChild under pParent through the first link of pParent's type
   * that accepts pChild.
   */
  public void linkItem(RepositoryItem pChild, RepositoryItem pParent)
    throws RepositoryException, TreeException
  {
    if (isAncestorOrSelf(pChild, pParent))
      throw new CannotLinkNodeToItselfException("Cannot link " + pChild + " under itself or its descendant " + pParent);
    Link link = findLink(pChild, pParent);
    if (link == null)
      throw new TreeException("No tree link from " + pParent + " to " + pChild);
    if (!getLinksBetween(pChild, pParent).isEmpty())
      throw new ItemAlreadyLinkedException(pChild + " is already linked under " + pParent);
    if (isSingleReference(link, pChild) && pChild.getPropertyValue(link.mProperty) != null)
      throw new LinkPositionOccupiedException(pChild + " already has the parent " + pChild.getPropertyValue(link.mProperty));
    addLink(link, pChild, pParent);
  }

  /**
   * Unlinks pChild from pParent.  A single parent reference cannot be
   * unlinked (the item would leave the tree).
   */
  public void unlinkItem(RepositoryItem pChild, RepositoryItem pParent)
    throws RepositoryException, TreeException
  {
    List<Link> links = pParent == null ? Collections.<Link>emptyList() : getLinksBetween(pChild, pParent);
    if (links.isEmpty())
      throw new NoParentToRemoveFromException(pChild + " is not linked under " + pParent);
    for (Link link : links) {
      if (isSingleReference(link, pChild))
        throw new UnlinkNotAllowedException(pChild + " cannot be unlinked from its only parent " + pParent);
    }
    for (Link link : links)
      removeLink(link, pChild, pParent);
  }

  /**
   * Unlinks pChild from all its parents.  Refused if one of them is a
   * single parent reference.
   */
  public void unlinkItemFromAll(RepositoryItem pChild) throws RepositoryException, TreeException {
    List<RepositoryItem> parents = getParentItems(pChild);
    if (parents.isEmpty())
      throw new NoParentToRemoveFromException(pChild + " has no parent");
    for (RepositoryItem parent : parents) {
      for (Link link : getLinksBetween(pChild, parent)) {
        if (isSingleReference(link, pChild))
          throw new UnlinkNotAllowedException(pChild + " cannot be unlinked from its only parent " + parent);
      }
    }
    for (RepositoryItem parent : parents)
      unlinkItem(pChild, parent);
  }

  /**
   * Moves pChild from pOldParent (null for none) to pNewParent.
   */
  public void moveItem(RepositoryItem pChild, RepositoryItem pOldParent, RepositoryItem pNewParent)
    throws RepositoryException, TreeException
  {
    if (pOldParent != null && sameItem(pOldParent, pNewParent))
      throw new ItemAlreadyLinkedException(pChild + " is already under " + pNewParent);
    if (isAncestorOrSelf(pChild, pNewParent))
      throw new CannotLinkNodeToItselfException("Cannot move " + pChild + " under itself or its descendant " + pNewParent);
    Link link = findLink(pChild, pNewParent);
    if (link == null)
      throw new TreeException("No tree link from " + pNewParent + " to " + pChild);
    if (!getLinksBetween(pChild, pNewParent).isEmpty())
      throw new ItemAlreadyLinkedException(pChild + " is already linked under " + pNewParent);
    Object position = link.isReverse() ? pChild.getPropertyValue(link.mProperty) : null;
    if (isSingleReference(link, pChild) && position != null
        && !(pOldParent != null && valueContains(position, pOldParent)))
      throw new LinkPositionOccupiedException(pChild + " already has the parent " + position);
    if (pOldParent != null) {
      for (Link old : getLinksBetween(pChild, pOldParent))
        removeLink(old, pChild, pOldParent);
    }
    addLink(link, pChild, pNewParent);
  }

  /**
   * Moves pChild from all its parents to pNewParent: the links to every
   * parent but the first are removed, then pChild moves from the first.
   */
  public void moveItemFromAll(RepositoryItem pChild, RepositoryItem pNewParent)
    throws RepositoryException, TreeException
  {
    List<RepositoryItem> parents = getParentItems(pChild);
    RepositoryItem first = null;
    for (RepositoryItem parent : parents) {
      if (first == null && !sameItem(parent, pNewParent)) {
        first = parent;
        continue;
      }
      for (Link link : getLinksBetween(pChild, parent))
        removeLink(link, pChild, parent);
    }
    moveItem(pChild, first, pNewParent);
  }

  /**
   * Clones pSourceItem (a shallow copy) under pDestItem, or as a root if
   * pDestItem is null.
   * @return the clone, added to the repository
   */
  public RepositoryItem cloneItem(RepositoryItem pSourceItem, RepositoryItem pDestItem)
    throws RepositoryException, TreeException
  {
    MutableRepository repository = (MutableRepository) pSourceItem.getRepository();
    MutableRepositoryItem clone = RepositoryUtils.cloneItem(pSourceItem, false, null, repository, null);
    // the copy's own parent references are cleared; it is linked under pDestItem below
    for (Link link : getAllLinks()) {
      if (link.isReverse() && accepts(link, clone)) {
        Object value = clone.getPropertyValue(link.mProperty);
        clone.setPropertyValue(link.mProperty, value instanceof Collection || (value != null && value.getClass().isArray())
                               ? removeFromValue(value, null, true) : null);
      }
    }
    RepositoryItem added = repository.addItem(clone);
    if (pDestItem != null)
      linkItem(added, pDestItem);
    return added;
  }

  /**
   * Throws CannotDeleteNonEmptyContainerException if pItemToDelete has children.
   */
  public void checkDeleteConstraints(RepositoryItem pItemToDelete) throws TreeException, RepositoryException {
    if (!getChildItems(pItemToDelete).isEmpty())
      throw new CannotDeleteNonEmptyContainerException(
        WebUIResources.format("tree.message.errorCannotDeleteNonEmptyContainer"));
  }

  /**
   * Deletes pItem after checkDeleteConstraints: the references to it are
   * removed, then the item.
   */
  public void deleteItem(RepositoryItem pItem) throws RepositoryException, TreeException {
    checkDeleteConstraints(pItem);
    RepositoryUtils.removeReferencesToItem(pItem);
    ((MutableRepository) pItem.getRepository()).removeItem(pItem.getRepositoryId(),
                                                          pItem.getItemDescriptor().getItemDescriptorName());
  }

  /** Adds the link pLink between pChild and pParent. */
  protected void addLink(Link pLink, RepositoryItem pChild, RepositoryItem pParent) throws RepositoryException {
    MutableRepositoryItem holder = RepositoryUtils.getMutableRepositoryItem(pLink.isReverse() ? pChild : pParent);
    RepositoryItem value = pLink.isReverse() ? pParent : pChild;
    Object current = holder.getPropertyValue(pLink.mProperty);
    Object pd = holder.getItemDescriptor().getPropertyDescriptor(pLink.mProperty);
    Class type = pd instanceof RepositoryPropertyDescriptor ? ((RepositoryPropertyDescriptor) pd).getPropertyType() : null;
    Object newValue;
    if (type != null && type.isArray()) {
      List list = new ArrayList(valueItems(current));
      list.add(value);
      newValue = list.toArray((Object[]) Array.newInstance(type.getComponentType(), 0));
    }
    else if (current instanceof Set || (type != null && Set.class.isAssignableFrom(type))) {
      Set set = new LinkedHashSet(valueItems(current));
      set.add(value);
      newValue = set;
    }
    else if (current instanceof Collection || (type != null && Collection.class.isAssignableFrom(type))) {
      List list = new ArrayList(valueItems(current));
      list.add(value);
      newValue = list;
    }
    else
      newValue = value;
    setValue(holder, pLink.mProperty, newValue);
  }

  /** Removes the link pLink between pChild and pParent. */
  protected void removeLink(Link pLink, RepositoryItem pChild, RepositoryItem pParent) throws RepositoryException {
    MutableRepositoryItem holder = RepositoryUtils.getMutableRepositoryItem(pLink.isReverse() ? pChild : pParent);
    RepositoryItem value = pLink.isReverse() ? pParent : pChild;
    Object current = holder.getPropertyValue(pLink.mProperty);
    setValue(holder, pLink.mProperty, removeFromValue(current, value, false));
  }

  /** Sets and stores a property of pItem. */
  protected void setValue(RepositoryItem pItem, String pProperty, Object pValue) throws RepositoryException {
    MutableRepositoryItem mutable = RepositoryUtils.getMutableRepositoryItem(pItem);
    mutable.setPropertyValue(pProperty, pValue);
    ((MutableRepository) pItem.getRepository()).updateItem(mutable);
  }

  //-------------------------------------
  // values
  //-------------------------------------

  /** @return the elements of a single, collection, array or map value */
  protected static List valueItems(Object pValue) {
    List items = new ArrayList();
    if (pValue == null)
      return items;
    if (pValue instanceof Collection)
      items.addAll((Collection) pValue);
    else if (pValue instanceof Map)
      items.addAll(((Map) pValue).values());
    else if (pValue.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(pValue); i++)
        items.add(Array.get(pValue, i));
    }
    else
      items.add(pValue);
    return items;
  }

  /** @return true if the value holds pItem */
  protected static boolean valueContains(Object pValue, RepositoryItem pItem) {
    for (Object element : valueItems(pValue)) {
      if (element instanceof RepositoryItem && sameItem((RepositoryItem) element, pItem))
        return true;
    }
    return false;
  }

  /** @return the value without pItem (or without any element if pAll); a single value becomes null */
  protected static Object removeFromValue(Object pValue, RepositoryItem pItem, boolean pAll) {
    if (pValue == null)
      return null;
    if (!(pValue instanceof Collection) && !pValue.getClass().isArray() && !(pValue instanceof Map))
      return pAll || (pValue instanceof RepositoryItem && sameItem((RepositoryItem) pValue, pItem)) ? null : pValue;
    List kept = new ArrayList();
    if (!pAll) {
      for (Object element : valueItems(pValue)) {
        if (!(element instanceof RepositoryItem && sameItem((RepositoryItem) element, pItem)))
          kept.add(element);
      }
    }
    if (pValue instanceof Set)
      return new LinkedHashSet(kept);
    if (pValue.getClass().isArray())
      return kept.toArray((Object[]) Array.newInstance(pValue.getClass().getComponentType(), 0));
    if (pValue instanceof Map) {
      Map map = new java.util.LinkedHashMap();
      for (Object e : ((Map) pValue).entrySet()) {
        if (kept.contains(((Map.Entry) e).getValue()))
          map.put(((Map.Entry) e).getKey(), ((Map.Entry) e).getValue());
      }
      return map;
    }
    return kept;
  }

  /** @return true if both are the same repository item */
  protected static boolean sameItem(RepositoryItem pOne, RepositoryItem pOther) {
    if (pOne == pOther)
      return true;
    if (pOne == null || pOther == null)
      return false;
    return itemKey(pOne).equals(itemKey(pOther));
  }

  /** @return "type:id" of pItem */
  protected static String itemKey(RepositoryItem pItem) {
    String type;
    try {
      type = pItem.getItemDescriptor().getItemDescriptorName();
    }
    catch (RepositoryException e) {
      type = "";
    }
    return type + ":" + pItem.getRepositoryId();
  }

  /** Sorts items by display name (then id). */
  protected static void sortItems(List<RepositoryItem> pItems) {
    Collections.sort(pItems, new Comparator<RepositoryItem>() {
      public int compare(RepositoryItem pOne, RepositoryItem pOther) {
        String one = displayName(pOne), other = displayName(pOther);
        int c = one.compareToIgnoreCase(other);
        return c != 0 ? c : pOne.getRepositoryId().compareTo(pOther.getRepositoryId());
      }
    });
  }

  static String displayName(RepositoryItem pItem) {
    String name = pItem.getItemDisplayName();
    return name == null ? pItem.getRepositoryId() : name;
  }

  //-------------------------------------
  // paths and nodes
  //-------------------------------------

  /** @return the path segment "/type:id" of pItem */
  protected String segment(RepositoryItem pItem) throws RepositoryException {
    try {
      return "/" + pItem.getItemDescriptor().getItemDescriptorName() + ":"
        + URLEncoder.encode(pItem.getRepositoryId(), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new RepositoryException(e);
    }
  }

  /** @return the segments of pPath */
  protected List<String> segments(String pPath) throws TreeException {
    List<String> segments = new ArrayList<String>();
    if (pPath == null)
      return segments;
    for (String segment : pPath.split("/")) {
      if (segment.length() == 0)
        continue;
      if (segment.indexOf(':') <= 0)
        throw new TreeException("Bad node path " + pPath);
      segments.add(segment);
    }
    return segments;
  }

  /** @return the item of the path segment "type:id" */
  protected RepositoryItem itemForSegment(String pSegment) throws RepositoryException, TreeException {
    int colon = pSegment.indexOf(':');
    String id;
    try {
      id = URLDecoder.decode(pSegment.substring(colon + 1), "UTF-8");
    }
    catch (UnsupportedEncodingException e) {
      throw new RepositoryException(e);
    }
    RepositoryItem item = getRepository().getItem(id, pSegment.substring(0, colon));
    if (item == null)
      throw new TreeException("No item " + pSegment);
    return item;
  }

  /** @return the item of the node at pPath */
  public RepositoryItem getItemForPath(String pPath) throws TreeException {
    List<String> segments = segments(pPath);
    if (segments.isEmpty())
      throw new TreeException("Bad node path " + pPath);
    try {
      return itemForSegment(segments.get(segments.size() - 1));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  /** @return the path of the parent node of pPath, or null for a root */
  protected String parentPath(String pPath) throws TreeException {
    List<String> segments = segments(pPath);
    if (segments.size() < 2)
      return null;
    return pPath.substring(0, pPath.lastIndexOf('/'));
  }

  /** @return the item of the parent node of pPath, or null for a root */
  public RepositoryItem getParentItemForPath(String pPath) throws TreeException {
    String parent = parentPath(pPath);
    return parent == null ? null : getItemForPath(parent);
  }

  /** @return the node of pItem at pPath */
  protected TreeNode makeNode(String pPath, RepositoryItem pItem) throws RepositoryException, TreeException {
    String uri;
    try {
      uri = AssetUtils.createAssetURI(pItem);
    }
    catch (AssetResolverException e) {
      throw new TreeException(e);
    }
    return new TreeNode(pPath, uri, displayName(pItem), !getLinks(pItem.getItemDescriptor()).isEmpty());
  }

  public List getRoots() throws TreeException {
    List<TreeNode> nodes = new ArrayList<TreeNode>();
    try {
      List<RepositoryItem> roots = new ArrayList<RepositoryItem>();
      Set<String> seen = new LinkedHashSet<String>();
      for (String spec : mRootTypes) {
        Link root = new Link(null, spec);
        String type = root.isReverse() ? root.mChildType : root.mProperty;
        for (RepositoryItem item : getItemsOfType(type)) {
          if (root.isReverse() && !valueItems(item.getPropertyValue(root.mProperty)).isEmpty())
            continue;
          if (seen.add(itemKey(item)))
            roots.add(item);
        }
      }
      sortItems(roots);
      for (RepositoryItem item : roots)
        nodes.add(makeNode(segment(item), item));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
    return nodes;
  }

  public List getChildren(String pPath) throws TreeException {
    List<TreeNode> nodes = new ArrayList<TreeNode>();
    try {
      for (RepositoryItem child : getChildItems(getItemForPath(pPath)))
        nodes.add(makeNode(pPath + segment(child), child));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
    return nodes;
  }

  public TreeNode createNode(String pPath) throws TreeException {
    try {
      return makeNode(pPath, getItemForPath(pPath));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  /** @return the name of the tree's repository */
  public String getContainerName(String pPath) {
    return getRepository() == null ? null : getRepository().getRepositoryName();
  }

  //-------------------------------------
  // operations on assets
  //-------------------------------------

  /** @return the repository item of pAsset */
  protected RepositoryItem getItem(AssetWrapper pAsset) throws TreeException, AssetResolverException {
    Object asset = pAsset == null ? null : pAsset.getAsset();
    try {
      if (asset instanceof AssetVersion)
        asset = ((AssetVersion) asset).getRepositoryItem();
    }
    catch (VersionException e) {
      throw new TreeException(e);
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
    if (!(asset instanceof RepositoryItem))
      throw new TreeException("Not a repository item: " + asset);
    RepositoryItem item = (RepositoryItem) asset;
    try {
      // the item as the current workspace sees it now (the wrapper may hold an older copy)
      RepositoryItem current = item.getRepository().getItem(item.getRepositoryId(),
                                                            item.getItemDescriptor().getItemDescriptorName());
      return current == null ? item : current;
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  /** @return a TreeException (a TreeSecurityException for an access refused) for pException */
  protected TreeException treeException(RepositoryException pException) {
    if (pException instanceof RepositorySecurityException)
      return new TreeSecurityException(pException.getMessage(), pException);
    return new TreeException(pException);
  }

  public String linkAsset(String pPath, String pParentPath) throws TreeException {
    try {
      RepositoryItem child = getItemForPath(pPath);
      linkItem(child, getItemForPath(pParentPath));
      return pParentPath + segment(child);
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void linkAsset(String pPath, AssetWrapper pParent) throws TreeException, AssetResolverException {
    try {
      linkItem(getItemForPath(pPath), getItem(pParent));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void linkAsset(AssetWrapper pAsset, AssetWrapper pParent) throws TreeException, AssetResolverException {
    try {
      linkItem(getItem(pAsset), getItem(pParent));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void unlinkAsset(String pPath) throws TreeException {
    RepositoryItem parent = getParentItemForPath(pPath);
    if (parent == null)
      throw new NoParentToRemoveFromException("The root node " + pPath + " has no parent");
    try {
      unlinkItem(getItemForPath(pPath), parent);
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void unlinkAssetFromAll(String pPath) throws TreeException {
    try {
      unlinkItemFromAll(getItemForPath(pPath));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void unlinkAssetFromAll(AssetWrapper pAsset) throws TreeException, AssetResolverException {
    try {
      unlinkItemFromAll(getItem(pAsset));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public String moveAsset(String pPath, String pParentPath, boolean pFromAll) throws TreeException {
    try {
      RepositoryItem child = getItemForPath(pPath);
      RepositoryItem newParent = getItemForPath(pParentPath);
      if (pFromAll)
        moveItemFromAll(child, newParent);
      else
        moveItem(child, getParentItemForPath(pPath), newParent);
      return pParentPath + segment(child);
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void moveAsset(String pPath, AssetWrapper pParent, boolean pFromAll)
    throws TreeException, AssetResolverException
  {
    try {
      RepositoryItem child = getItemForPath(pPath);
      if (pFromAll)
        moveItemFromAll(child, getItem(pParent));
      else
        moveItem(child, getParentItemForPath(pPath), getItem(pParent));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void moveAssetFromAll(AssetWrapper pAsset, AssetWrapper pParent) throws TreeException, AssetResolverException {
    try {
      moveItemFromAll(getItem(pAsset), getItem(pParent));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public String cloneAsset(String pPath, String pParentPath) throws TreeException {
    try {
      String destPath = pParentPath != null ? pParentPath : parentPath(pPath);
      RepositoryItem dest = destPath == null ? null : getItemForPath(destPath);
      RepositoryItem clone = cloneItem(getItemForPath(pPath), dest);
      return (destPath == null ? "" : destPath) + segment(clone);
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void cloneAsset(String pPath, AssetWrapper pParent) throws TreeException, AssetResolverException {
    try {
      cloneItem(getItemForPath(pPath), getItem(pParent));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void cloneAsset(AssetWrapper pAsset, AssetWrapper pParent) throws TreeException, AssetResolverException {
    try {
      cloneItem(getItem(pAsset), getItem(pParent));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void deleteAsset(String pPath) throws TreeException {
    try {
      deleteItem(getItemForPath(pPath));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }

  public void deleteAsset(AssetWrapper pAsset) throws TreeException, AssetResolverException {
    try {
      deleteItem(getItem(pAsset));
    }
    catch (RepositoryException e) {
      throw treeException(e);
    }
  }
}
