package atg.web.assetmanager.editor;

import atg.repository.MutableRepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;

import java.io.IOException;

import javax.servlet.ServletException;

/**
 * Interface for form handlers on JSP pages that edit
 * or add a single asset associated with a fixed repository.
 * <p>
 *
 * This could be an actual item in a repository
 * (using repository-based forms) or a file in a file system.
 * <p>
 *
 * This interface allows changing of the properties
 * that determine what asset to edit.
 * <p>
 *
 * These methods are typically called from, or on behalf of, a
 * JSP form, which has tied the properties to URL query
 * parameters and therefore can set them when a request
 * comes in.
 *
 */
public interface SingleAssetRepositoryForm {

	/**
	 * Class version string
	 */
	public final static String CLASS_VERSION =
		"$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/SingleAssetRepositoryForm.java#2 $$Change: 651448 $";


	//------------------------------
	// Methods
	//------------------------------
	
	/** Set the repository id property. This is a standard property
	 * for repository-based items but should be silently ignored
	 * for forms that don't have this property.
	 */
	public void setRepositoryId (String pRepositoryId);

	/** Set the item descriptor name property. This is a standard property
	 * for repository-based items but should be silently ignored
	 * for forms that don't have this property.
	 */
	public void setItemDescriptorName (String pItemDescriptorName);

	/** Set the repository path name. This is a standard property
	 * for file-based items but should be silently ignored
	 * for forms that don't have this property.
	 */
	public void setRepositoryPathName (String pRepositoryPathName);

	/** Set the transient item to edit. */
	public void setTransientItem (MutableRepositoryItem pTransientItem);

	/** Set the update-success page. This is a standard property
	 * for any form that allows updating. Should be silently ignored
	 * for forms that don't allow update.
	 */
	public void setUpdateSuccessURL (String pUpdateSuccessURL);

	/** Set the update-no-change page. This is a standard property
	 * for any form that allows updating. Should be silently ignored
	 * for forms that don't allow update.
	 */
	public void setUpdateNoChangeURL (String pUpdateNoChangeURL);

	/** Set the add-success page. This is a standard property
	 * for any form that allows adding. Should be silently ignored
	 * for forms that don't allow adding.
	 */
	public void setAddSuccessURL (String pAddSuccessURL);

	/** Set the cancel page. This is a standard property
	 * for any form that can be cancelled. Should be silently ignored
	 * for forms that don't allow cancelation.
	 */
	public void setCancelURL (String pCancelURL);

	/** 
	 * Determine if any of the properties in this form have been
	 * modified.
	 * <p>
	 * Typically, this is determined by comparing all
	 * of the repository item properties for equality
	 * with their original values, or comparing original
	 * and current file contents.
	 * <p>
	 *
	 * @return true, if the item's properties are changed
	 *         since this item was loaded or since an update
	 *         was last successfully performed.
	 *
	 */
	public boolean isModified ();

	/**
	 * Update the item to save any properties
	 * that have been modified since it was
	 * loaded in. This method should do nothing
	 * (in particular it should not throw an error)
	 * if the item has not been changed, except
	 * for possibly saving some additional information
	 * like the last visited page.
	 * <p>
	 *
	 * @param pRequest Dynamo HTTP Servlet Request
	 * @param pResponse Dynamo HTTP Servlet Response
	 *
	 * @return <code>true</code> if the items were successfully updated,
	 *         or <code>false</code> if the operation resulted in
	 *         an error.
	 * @throws ServletException An error processing servlet details
	 * @throws IOException Error writing servlet response
	 */
	public boolean handleUpdate
		(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
		throws ServletException, IOException;

	/**
	 * Adds an item to the repository. This is done by
	 * saving the values of all of the member properties.<p>
	 *
	 * @param pRequest Dynamo HTTP Servlet Request
	 * @param pResponse Dynamo HTTP Servlet Response
	 *
	 * @return <code>true</code> if the items were successfully added,
	 *         or <code>false</code> if the operation resulted in
	 *         an error.
	 * @throws ServletException An error processing the servlet details
	 * @throws IOException An error writing the servlet response
	 */
	public boolean handleAdd
		(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
		throws ServletException, IOException;

	/**
	 * Handles an attempt to cancel this, for example, by hitting
	 * a "cancel" button. You can do whatever you want, typically
	 * either redirect to the "cancel" page or do nothing.
	 *
	 * @param pRequest DYnamo HTTP Servlet Request
	 * @param pResponse Dynamo HTTP Servlet Response
	 *
	 * @return the result of the cancel operation
	 * @throws ServletException An error processing the servlet details
	 * @throws IOException An error writing to the servlet response
	 *
	 */
	public boolean handleCancel
		(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
		throws ServletException, IOException;

	/**
	 * Handles an attempt to switch tabs.
	 *
	 * @param pRequest Dynamo HTTP Servlet Request
	 * @param pResponse Dynamo HTTP Servlet Response
	 *
	 * @return <code>true</code> if the items were successfully updated,
	 *         or <code>false</code> if the operation resulted in
	 *         an error.
	 * @throws ServletException An error processing the servlet details
	 * @throws IOException An error writing the servlet response
	 */
	public boolean handleTabChange
		(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
		throws ServletException, IOException;

}
