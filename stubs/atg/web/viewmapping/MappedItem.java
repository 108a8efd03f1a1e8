// Stand-in for the platform class atg.web.viewmapping.MappedItem: an item type with its views, configured in config/.
package atg.web.viewmapping;

import atg.web.viewmapping.r2j.FormHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The view mapping of an item: the item (for instance an item type), the
 * repository path and name that identify it, the mode it is mapped for,
 * the form handler that edits it and its views (MappedItemView) in order.
 */
public class MappedItem
{
  String mName;
  String mDescription;
  String mMode;
  Object mItem;
  Object mItemEditor;
  String mItemPath;
  String mItemName;
  String mValueDictionaryName;
  Map mAttributes = new HashMap();
  List mViewMappings = new ArrayList();
  FormHandler mFormHandler;

  /** Creates a mapping to be configured by its setters */
  public MappedItem() {
  }

  /** Creates a mapping with the given name */
  public MappedItem(String pName) {
    mName = pName;
  }

  /** Sets the mapping's name */
  public void setName(String pName) {
    mName = pName;
  }

  /** @return the mapping's name */
  public String getName() throws ItemMappingException {
    return mName;
  }

  /** Sets the mapping's description */
  public void setDescription(String pDescription) {
    mDescription = pDescription;
  }

  /** @return the mapping's description */
  public String getDescription() throws ItemMappingException {
    return mDescription;
  }

  /** Sets the mode the item is mapped for (such as AssetManager) */
  public void setMode(String pMode) {
    mMode = pMode;
  }

  /** @return the mode the item is mapped for */
  public String getMode() throws ItemMappingException {
    return mMode;
  }

  /** Sets the mapped item */
  public void setItem(Object pItem) {
    mItem = pItem;
  }

  /** @return the mapped item */
  public Object getItem() {
    return mItem;
  }

  /** Sets the editor (form handler) working on the item */
  public void setItemEditor(Object pItemEditor) {
    mItemEditor = pItemEditor;
  }

  /** @return the editor (form handler) working on the item */
  public Object getItemEditor() {
    return mItemEditor;
  }

  /** Sets the Nucleus path of the repository of the mapped item */
  public void setItemPath(String pItemPath) {
    mItemPath = pItemPath;
  }

  /** @return the Nucleus path of the repository of the mapped item */
  public String getItemPath() throws ItemMappingException {
    return mItemPath;
  }

  /** Sets the name of the mapped item (its item type) */
  public void setItemName(String pItemName) {
    mItemName = pItemName;
  }

  /** @return the name of the mapped item (its item type) */
  public String getItemName() throws ItemMappingException {
    return mItemName;
  }

  /** Sets the name of the form handler's value dictionary that the views use */
  public void setValueDictionaryName(String pValueDictionaryName) {
    mValueDictionaryName = pValueDictionaryName;
  }

  /** @return the name of the form handler's value dictionary that the views use */
  public String getValueDictionaryName() {
    return mValueDictionaryName;
  }

  /** @return true if the item has at least one view */
  public boolean isMapped() throws ItemMappingException {
    List views = getViewMappings();
    return views != null && !views.isEmpty();
  }

  /** Sets the attributes of the mapping */
  public void setAttributes(Map pAttributes) {
    mAttributes = pAttributes == null ? new HashMap() : pAttributes;
  }

  /** @return the attributes of the mapping, never null */
  public Map getAttributes() throws ItemMappingException {
    return mAttributes;
  }

  /** Sets the views, MappedItemView objects in display order */
  public void setViewMappings(List<MappedItemView> pViewMappings) {
    mViewMappings = pViewMappings == null ? new ArrayList() : pViewMappings;
  }

  /** @return the views, MappedItemView objects in display order */
  public List getViewMappings() throws ItemMappingException {
    return mViewMappings;
  }

  /** Sets the form handler that edits the item */
  public void setFormHandler(FormHandler pFormHandler) {
    mFormHandler = pFormHandler;
  }

  /** @return the form handler that edits the item */
  public FormHandler getFormHandler() throws ItemMappingException {
    return mFormHandler;
  }

  public String toString() {
    try {
      return "MappedItem:" + getName() + " " + getViewMappings();
    }
    catch (ItemMappingException e) {
      return "MappedItem:" + mName;
    }
  }
}
