package atg.web.assetmanager.editor;

import atg.droplet.DropletException;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.assetmanager.AssetManagerResources;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 *
 * An extension of {@link TreeAssetRepositoryFormHandler} that supports folder
 * creation in a hierarchical assets set. During addition of a new folder,
 * FileFolderFormHandler validates the name of the folder.
 *
 */

public class FileFolderFormHandler extends TreeAssetRepositoryFormHandler {

  //-------------------------------------
  // Static
  //-------------------------------------

  /**
  * Class version
  */
  public static String CLASS_VERSION = 
    "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/FileFolderFormHandler.java#2 $$Change: 651448 $";

  //-------------------------------------
  // Instance properties
  //-------------------------------------
  
  /**
   * Keeps the name of the folder name property of the file folder.
   */
  private String mFilenamePropertyName = "name";


  /**
   * Get the name of the FileFolder's property that is used for storing
   * folder's name.
   *
   * @return The name of FileFolder's name-propery.
   */
  public String getFilenamePropertyName() {
    return mFilenamePropertyName;
  }

  /**
   * Set the name of the FileFolder's name-property.
   * This property is used for storing folder's name.
   *
   * @param pFilenamePropertyName The desired name for FileFolder's name-property.
   */
  public void setFilenamePropertyName(String pFilenamePropertyName) {
    mFilenamePropertyName=pFilenamePropertyName;
  }

  /**
   * Indicates if files' filenames should be compared in case-sensitive
   * or not using method <code>equals()</code> or <code>equalsIgnoreCase()</code>
   * respectively. The default value is '<code>false</code>'.
   */
  private boolean mUseCaseSensitiveDuplicateFilenameChecking = false;


  /**
   * Indicates if files' filenames should be compared in case-sensitive
   * or not using method <code>equals()</code> or <code>equalsIgnoreCase()</code>
   * respectively. The default value is '<code>false</code>'.
   *
   * @param pUseCaseSensitiveDuplicateFilenameChecking
   *        If '<code>true</code>', the filename duplicates are checked in the
   *        case-sensitive mode, if '<code>false</code>', a filename duplicate
   *        is detected if created file name and an existing file name are
   *        equivalent ignoring cases of both strings.
   */
  public void setUseCaseSensitiveDuplicateFilenameChecking(
          boolean pUseCaseSensitiveDuplicateFilenameChecking) {
    mUseCaseSensitiveDuplicateFilenameChecking =
            pUseCaseSensitiveDuplicateFilenameChecking;
  }

  /**
   * Indicates if files' filenames should be compared in case-sensitive
   * or not using method <code>equals()</code> or <code>equalsIgnoreCase()</code>
   * respectively. The default value is '<code>false</code>'.
   *
   * @return '<code>true</code>' if the filename duplicates are checked in the
   *          case-sensitive mode, if '<code>false</code>', a filename duplicate
   *          is detected if created file name and an existing file name are
   *          equivalent ignoring cases of both strings.
   */
  public boolean getUseCaseSensitiveDuplicateFilenameChecking() {
    return mUseCaseSensitiveDuplicateFilenameChecking;
  }

  //-------------------------------------
  // Methods
  //-------------------------------------

  /*-----------------*/
  /* Public Methods  */
  /*-----------------*/

  /**
   * Called before the form is validated for add.  Checks the form values for
   * consistency.
   *
   * @param pRequest The request associated with the form's submission.
   * @param pResponse The response associated with the form's submission.
   */

  @Override
  protected void preAddItem(DynamoHttpServletRequest pRequest,
                            DynamoHttpServletResponse pResponse)
    throws IOException, ServletException {
      
    // The folder name is read from the item's value property, not from a separate form field.
    // Forbidden characters are checked first, and any error skips the remaining checks.
    checkFilename();
    
    if (!getFormError()) {
      RepositoryItem parent = getParentRepositoryItem();
      // A folder cannot be added without a parent in context; the superclass step is then skipped.
      if (parent == null) {
          addFormException(new DropletException(AssetManagerResources.
                                                format("fileAssetFormHandler" +
                                                       ".error.noParent")));
        return;
      } else {
        // Check with repository for an item with the same name having the
        // given parent.
        final String filename = (String) getValueProperty(getFilenamePropertyName());

        // Folder and file names share one namespace in the parent, so a new folder may not reuse a
        // file's "filename" either. These property names are fixed here and do not follow
        // getFilenamePropertyName.
        if (containsDuplicateChildItems(parent,
                                        "fileFolder",
                                        "parentFolder",
                                        "name",
                                        filename) ||
            containsDuplicateChildItems(parent,
                                        "fileAsset",
                                        "parentFolder",
                                        "filename",
                                        filename)) {
            addFormException(new DropletException(AssetManagerResources.
                                                  format("fileFolderFormHandler" +
                                                         ".error.folderExists")));
          return;
        }

        // Runs only when the character check and both duplicate checks pass.
        super.preAddItem(pRequest, pResponse);
      }
    }
  }

  /**
   * Called before the form is validated for update.  Checks the form values for
   * consistency.  If the folder name has been changed, the parent folder is
   * checked for an item with the same name.
   *
   * @param pRequest The request associated with the form's submission.
   * @param pResponse The response associated with the form's submission.
   */

  @Override
  protected void preUpdateItem(DynamoHttpServletRequest pRequest,
                               DynamoHttpServletResponse pResponse)
    throws IOException, ServletException {

    checkFilename();

    if (getFormError()) {
      return;
    }
    // The old name comes from the stored item and the new one from the pending value property; two
    // nulls count as unchanged.
    final String oldFilename = (String) getRepositoryItem().
      getPropertyValue(getFilenamePropertyName());
    final String newFilename = (String) getValueProperty(getFilenamePropertyName());
    if ((oldFilename == null && newFilename != null) ||
        (oldFilename != null && !oldFilename.equals(newFilename))) {
      // The filename has been modified.  We need to prevent duplicate
      // filenames.  The parentFolder might not be set.
      RepositoryItem parent =
        (RepositoryItem) getRepositoryItem().getPropertyValue("parentFolder");
      // Without a parentFolder the rename is accepted unchecked. The edited folder itself is
      // skipped, so changing only the case of its name does not conflict.
      if (parent != null &&
          (containsDuplicateChildItems(parent,
                                       "fileFolder",
                                       "parentFolder",
                                       "name",
                                       newFilename) ||
           containsDuplicateChildItems(parent,
                                       "fileAsset",
                                       "parentFolder",
                                       "filename",
                                       newFilename))) {
          addFormException(new DropletException(AssetManagerResources.
                                                format("fileFolderFormHandler" +
                                                       ".error.folderExists")));
      }
    }
    // Any duplicate or forbidden-character error stops the superclass step.
    if (!getFormError()) {
      super.preUpdateItem(pRequest, pResponse);
    }
  }

  // adds a form exception if the folder name contains forbidden characters
  protected void checkFilename() {

    final String filename = (String) getValueProperty(getFilenamePropertyName());

    // fail gracefully on null pointer
    if (filename == null) { 
		return;
	}

    String forbiddenChars;
    // Uses the same resource keys as the file handler, so folders and files share one forbidden
    // set, chosen by the server JVM's os.name.
    if (System.getProperty("os.name").toLowerCase().startsWith("windows")) {
      forbiddenChars = AssetManagerResources.
        format("fileAssetFormHandler.invalidFilenameCharsWindows");
    } else {
      forbiddenChars = AssetManagerResources.
        format("fileAssetFormHandler.invalidFilenameCharsUnix");
    }

    for(int i=0;i<filename.length();i++){
      char c = filename.charAt(i);
      if(forbiddenChars.indexOf(c) != -1){
        String msg  = AssetManagerResources.
          format("fileAssetFormHandler.error.invalidFilenameChars");
        addFormException(new DropletException(msg));
        // Only one error is added, however many forbidden characters occur.
        break;
      }
    }
  }

  /**
   * Determine if the given parentItem contains a child element of type
   * childType, referencing it at parentPropName, whose filenamePropName
   * value matches childName, other than the item being edited.
   * Returns <code>true</code> if it does.
   */
  private boolean containsDuplicateChildItems(RepositoryItem parentItem,
                                              String childType,
                                              String parentPropName,
                                              String filenamePropName,
                                              String childName) {
    try {
      // Children are filtered by parent in the query, and names are compared here so that the case
      // option applies.
      RepositoryView view = getRepository().getView(childType);
      QueryBuilder b = view.getQueryBuilder();
      QueryExpression propExp = b.createPropertyQueryExpression(parentPropName);
      QueryExpression itemExp = b.createConstantQueryExpression(parentItem);
      Query q = b.createComparisonQuery(propExp,itemExp,QueryBuilder.EQUALS);
      RepositoryItem[] items = view.executeQuery(q);

      if (items != null) {
        int numItems = items.length;
        for (int i = 0; i < numItems; i++) {
          if (items[i].equals(getRepositoryItem())) {
            continue;
          }
          String filename = (String) items[i].getPropertyValue(filenamePropName);
          if (getUseCaseSensitiveDuplicateFilenameChecking()) {
            if (filename.equals(childName)) {
              return true;
            }
          } else {
            if (filename.equalsIgnoreCase(childName)) {
              return true;
            }
          }
        }
      }
    }
    catch (RepositoryException e) {
        // A repository error is logged and reported as no duplicate.
        if (isLoggingError()) {
            logError(e);
        }
    }
    return false;
  }
}
