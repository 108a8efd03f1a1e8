package atg.web.assetmanager.editor;

import atg.nucleus.logging.ApplicationLogging;
import atg.repository.Repository;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.servlet.RepositoryFormHashtable;
import atg.repository.servlet.RepositoryFormList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * An adapter between repository form list properties
 * (system lists) and the RepositoryPropertyAdapter interface.
 * The repository items of the list are kept in a local
 * collection which can be added to and removed from, and
 * are written back to the form list by
 * <code>updatePropertyValue</code>.
 * <p>
 * This class operates on <code>RepositoryItem</code>
 * values specifically, instead of generic <code>Object</code> values.
 * 
 * 
 */
public class RepositoryFormListPropertyAdapter
	implements RepositoryPropertyAdapter
{

	//------------------------------
	// Class members and methods
	//------------------------------

	/** Class version string */
	public static String CLASS_VERSION =
		"$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/RepositoryFormListPropertyAdapter.java#2 $$Change: 651448 $";

	//------------------------------
	// Properties
	//------------------------------

	/**
	 * The <code>ApplicationLogging</code> used to report
	 * any errors.
	 */
	private ApplicationLogging mLog;

	/**
	 * <code>List</code> of <code>String</code> error messages.
	 */
	private List mCurrentErrors = new ArrayList();

	/**
	 * The name of the property as declared in its
	 * repository form object.
	 */
	private String mPropertyName;

	/**
	 * The system list property beinf mananged. It is updated
	 * with the repository ids of the items when the list
	 * gets updated.
	 */
	private RepositoryFormList mFormList;

	/**
	 * The collection of <code>RepositoryItem</code> objects
	 * in this system list.
	 */
	private List mRepositoryItems = new ArrayList();

	/**
	 * Whether the list has been modified since it was read
	 * or last updated.
	 */
	private boolean mModified;

	//------------------------------
	// Methods
	//------------------------------

	/**
	 * Constructor: creates an adapter for a <code>RepositoryFormList</code>
	 * object (what the implementation calls a system list). The current
	 * contents of this list are read, sorted by item display name.
	 * @param pPropertyName The property name for this list
	 * @param pFormList The current value of the list
	 * @param pLog A ApplicationLogging object
	 */
	public RepositoryFormListPropertyAdapter
		(String pPropertyName, RepositoryFormList pFormList,
		 ApplicationLogging pLog)
	{
		mPropertyName = pPropertyName;
		mFormList = pFormList;
		mLog = pLog;

		// mLog and the form list are dereferenced here and below, so neither may be null.
		if (mLog.isLoggingDebug())
			mLog.logDebug ("Constructing RepositoryFormListPropertyAdapter for property " + pPropertyName);

		// Obtain the list of repository items by looping over the form objects
		if (! mFormList.isEmpty ()) {

			// Items are collected in form list order and then sorted by display name. mModified
			// stays false, so this reordering alone is never written back.
			Iterator iter = mFormList.iterator ();
			while (iter.hasNext ()) {
				RepositoryFormHashtable table = (RepositoryFormHashtable) iter.next ();
				mRepositoryItems.add (table.getRepositoryItem());
			}

			// Sort that list
			Collections.sort
				(mRepositoryItems, 
				 new Comparator() {
					 // String.compareTo is case sensitive, so "Zeta" sorts before "alpha".
					 public int compare (Object pObj1, Object pObj2) {
						 RepositoryItem item1 = (RepositoryItem) pObj1;
						 RepositoryItem item2 = (RepositoryItem) pObj2;
						 return item1.getItemDisplayName().compareTo
							 (item2.getItemDisplayName());
					 }
				 });

		}
	}

	/**
	 * The property name as declared in its repository form
	 * object.
	 *
	 * @return String representing the property name
	 */
	public String getPropertyName () {
		return mPropertyName;
	}

	/**
	 * Check if the current content of the property list differs
	 * from the original value.
	 *
	 * @return true, if the property value is modified and
	 * <code>updatePropertyValue</code> needs to be called to persist
	 * the current value of the property instance. Otherwise false.
	 */
	public boolean isModified () {
	  return mModified;
	}

	/**
	 * Update the property value if needed.
	 *
	 * @return true if property value was already up to date or
	 * was successfully updated. Otherwise false.
	 */
	public boolean updatePropertyValue () {

		// Errors from the previous call are dropped, so getCurrentErrors reflects only the latest
		// operation.
		mCurrentErrors.clear ();
		if (mLog.isLoggingDebug()) {
			mLog.logDebug ("Update property value");
		}

		if (! mModified) {
			if (mLog.isLoggingDebug()) {
				mLog.logDebug ("No action, because property was not modified");
			}
			return true; // No action required
		}

		// See if empty. In that case, we set it to the
		// magic value "null".
		int numItems = mRepositoryItems.size();
		if (numItems < 1) {
			if (mLog.isLoggingDebug()) 
				mLog.logDebug ("List is now empty; changing value to null");
			// An empty list is written as the single string "null" through setValues, not as an
			// empty id array.
			mFormList.setValues (new Object[] { "null" });
		}

		else {

			// Log what we're setting
			if (mLog.isLoggingDebug()) {
				StringBuffer buf = new StringBuffer ("Setting new list to {");
				for (int i = 0; i < numItems; i ++) {
					if (i > 0) buf.append (",");
					buf.append (((RepositoryItem)mRepositoryItems.get (i)).getRepositoryId());
				}
				buf.append ('}');
				mLog.logDebug (buf.toString ());
			}

			// Set its new values by setting all the repository ids.
			String[] ids = new String [numItems];
			// Ids are written in current list order: the sorted initial items first, then items
			// added since, in the order they were added.
			for (int i = 0; i < numItems; i++) {
				ids [i] = ((RepositoryItem) mRepositoryItems.get (i)).getRepositoryId();
			}
			// mModified is cleared only after the form list has been written. If setRepositoryIds
			// throws, the list stays marked modified.
			mFormList.setRepositoryIds (ids);
		}

		// Update modified status
		mModified = false;
		return true;
	}

	/**
	 * Obtain the collection objects that represent the
	 * property values.
	 *
	 * @return List of <code>RepositoryItem</code> objects
	 */
	public List getRepositoryItems () {
		// This is the live list. Changes made directly through it do not set mModified, and they
		// are written back only if another call marks the list modified.
		return mRepositoryItems;
	}

	/**
	 * Get the current error messages as List of String objects
	 *
	 * @return List, never null
	 */
	public List getCurrentErrors () {
		return mCurrentErrors;
	}

	/**
	 * Adds a repository item to the collection. The item is
	 * looked up by id in the repository of the list's component
	 * item descriptor; if it is already in the list or can't be
	 * found, an error message is recorded.
	 *
	 * @param pId the repository id of the item to be added.
	 * @return true, if the item was not previously added
	 * to the collection and the item could be added.
	 */
	public boolean addItem (String pId) {

		mCurrentErrors.clear ();

		if (mLog.isLoggingDebug()) 
			mLog.logDebug ("addItem: " + pId);

		// First see if it's in the list, comparing repository ids.
		Iterator iter = mRepositoryItems.iterator();
		// Duplicates are detected by repository id alone, before any repository lookup is made.
		while (iter.hasNext()) {
			RepositoryItem item = (RepositoryItem) iter.next();
			if (item.getRepositoryId().equals (pId)) {
				if (mLog.isLoggingDebug()) 
					mLog.logDebug ("Item is already in the list");
				mCurrentErrors.add ("Error: item is aleady in the list");
				return false;
			}
		}

		// It's not in the list. Get the repository item that matches this ID.
		// We get the item descriptor for this list component, and from that
		// we know the repository.
		RepositoryItemDescriptor desc = 
			mFormList.getPropertyDescriptor().getComponentItemDescriptor();
		Repository repository = desc.getRepository();

		try {

			// The lookup uses the component item descriptor of the list's property. A found item
			// is appended at the end and the list is not re-sorted.
			RepositoryItem item = repository.getItem
				(pId, desc.getItemDescriptorName());
			
			// A null result is recorded as an error message. Any exception from the lookup is
			// caught below, and both cases return false.
			if (item != null) {
				
				// We got our repository item to add. Add it to the collection
				mRepositoryItems.add (item);
				mModified = true;
				if (mLog.isLoggingDebug())
					mLog.logDebug ("Added " + item.getRepositoryId());
				return true;
				
			}
			
			else {
				
				if (mLog.isLoggingDebug())
					mLog.logDebug ("Can't find " + 
						repository.getRepositoryName() + ":" + 
						desc.getItemDescriptorName() + ":" +
						pId);
				mCurrentErrors.add ("Can't find " + 
					repository.getRepositoryName() + ":" +
					desc.getItemDescriptorName() + ":" +
					pId);
				return false;
				
			}
			
		}
		
		catch (Exception e) {
			
			if (mLog.isLoggingError()) mLog.logError (e);
			mCurrentErrors.add ("System error: " + e.getMessage());
			return false;
			
		}

	}

	/**
	 * Remove a repository item from the collection.
	 *
	 * @param pIndex The index into the collection of the item to be
	 * removed.
	 * @return true, if the item was removed.
	 */
	public boolean removeItem (int pIndex) {

		mCurrentErrors.clear ();

		// An index outside 0 to size-1 makes remove throw IndexOutOfBoundsException out of this
		// method instead of returning false.
		if (mLog.isLoggingDebug()) mLog.logDebug ("removeItem: " + pIndex);
		// Remove the index'th one from the list
		mRepositoryItems.remove (pIndex);
		mModified = true;
		return true;

	}

}
