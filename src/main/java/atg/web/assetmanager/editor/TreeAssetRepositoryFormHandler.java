package atg.web.assetmanager.editor;

import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * The form handler of an asset that lives in a folder tree (a file, a folder,
 * a content item). The parent folder is given as for any linked asset
 * (parentAssetURI, or parentRepositoryId and parentItemDescriptorName). When
 * the new item is added, its folder property (parentFolderPropertyName) is
 * set to the parent folder, unless the form already gives it a folder; that
 * is done before the pre-add hooks run, so they see the folder.
 */
public class TreeAssetRepositoryFormHandler extends LinkAssetRepositoryFormHandler {

  /** The name of the property of the new item that refers to its folder */
  private String mParentFolderPropertyName = "parentFolder";

  /**
   * Sets the name of the property of the new item that refers to its folder
   * (default "parentFolder").
   *
   * @param pParentFolderPropertyName the folder property's name
   */
  public void setParentFolderPropertyName(String pParentFolderPropertyName) {
    mParentFolderPropertyName = pParentFolderPropertyName;
  }

  /**
   * @return the name of the property of the new item that refers to its folder
   */
  public String getParentFolderPropertyName() {
    return mParentFolderPropertyName;
  }

  /**
   * Links the new item to its parent folder, then adds it.
   *
   * @param pRequest the request of the form submit
   * @param pResponse the response of the form submit
   * @return false if the request was redirected
   */
  @Override
  public boolean handleAdd(DynamoHttpServletRequest pRequest,
                           DynamoHttpServletResponse pResponse)
    throws ServletException, IOException {
    linkToParentFolder();
    return super.handleAdd(pRequest, pResponse);
  }

  /**
   * Sets the folder property of the new item to the parent folder, if the
   * item type has the property (an item reference), there is a parent folder
   * and the form does not already name a folder.
   */
  protected void linkToParentFolder() {
    String folderProperty = getParentFolderPropertyName();
    RepositoryItem parent = getParentRepositoryItem();
    if (folderProperty == null || parent == null) {
      return;
    }
    try {
      RepositoryItemDescriptor desc = getItemDescriptor();
      Object pd = desc == null ? null : desc.getPropertyDescriptor(folderProperty);
      if (!(pd instanceof RepositoryPropertyDescriptor)
          || ((RepositoryPropertyDescriptor) pd).getPropertyItemDescriptor() == null) {
        return;
      }
    } catch (RepositoryException e) {
      if (isLoggingError()) {
        logError(e);
      }
      return;
    }
    String idPath = folderProperty + ".repositoryId";
    if (getValueProperty(idPath) == null) {
      if (isLoggingDebug()) {
        logDebug("linking the new item to the folder " + parent);
      }
      setValueProperty(idPath, parent.getRepositoryId());
    }
  }
}
