package atg.web.assetmanager.editor;

import atg.core.util.StringUtils;
import atg.droplet.DropletException;
import atg.servlet.DynamoHttpServletRequest;
import atg.servlet.DynamoHttpServletResponse;
import atg.web.assetmanager.AssetManagerResources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * This class allows a user to edit the contents of a
 * service/component properties file, specifying the
 * filename and class name of the component.
 * <p>
 * 
 * <table border="1">
 * <caption>NucleusFileFormHandler Properties</caption>
 * <tr>
 * <th>name</th>
 * <th>datatype</th>
 * <th>description</th>
 * </tr>
 * <tr>
 * <td>className</td>
 * <td>String</td>
 * <td>
 * The class name for the Nucleus component. Setting this will
 * insert the appropriate "$class" property into the properties
 * file. The property name can be overriden by setting the
 * classPropertyName property (below).
 * </td>
 * </tr>
 * <tr>
 * <td>classPropertyName</td>
 * <td>String</td>
 * <td>
 * The property name where the class name is placed in the
 * serialized contents. Normally this defaults to "$class".
 * </td>
 * </tr>
 * <tr>
 * <td>nucleusComponentName</td>
 * <td>String</td>
 * <td>
 * The name to use for the properties fle name. The ".properties"
 * extension is appended to this name, unless it already ends with it.
 * (This bean setter calls setFilename() behind the scenes,
 * rather than having its own private variable.)
 * </td>
 * </tr>
 * <tr>
 * <td>properties</td>
 * <td>Properties</td>
 * <td>
 * The properties that define the entire Nucleus component.
 * The contents of this property (combined with the class
 * name) will fill in the content property for the
 * remote item.
 * </td>
 * </tr>
 * <tr>
 * <td>removeExtraneousWhitespaces</td>
 * <td>boolean</td>
 * <td>
 * Normally this is true, in which case the
 * nucleusComponentName property (unless it already ends with
 * ".properties") will have whitespace trimmed from both ends and
 * all multiple consecutive whitespace characters within be replaced
 * with the first of them. If false, this will not apppply.
 * </td>
 * </tr>
 * </table>
 * 
 * 
 */
public class NucleusFileFormHandler extends FileAssetFormHandler {
	//-------------------------------------
	// class members and methods
	//-------------------------------------

	/** Class version string */
	public static String CLASS_VERSION =
		"$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/NucleusFileFormHandler.java#2 $$Change: 651448 $";

	/** Default extension for properties files */
	public static final String PROPERTIES_EXTENSION = ".properties";

	//-------------------------------------
	// properties
	//-------------------------------------

	/**
	 * Holds the original contents of the properties file,
	 * to determine whether the form has been modified.
	 * Note that this includes a "$class" property.
	 */
	private Properties mOriginalProperties = new Properties ();

	/**
	 * The Nucleus component class name.
	 */
	private String mClassName;

	/** Set the Nucleus component class name. */
	public void setClassName (String pClassName) {
		mClassName = pClassName;
	}

	/** Get the Nucleus component class name. */
	public String getClassName () {
		return mClassName;
	}

	/**
	 * The property name to use for the class name in the
	 * serialized properties.
	 */
	private String mClassPropertyName = "$class";

	/**
	 * Set the "class name" property name. Normally this will be
	 * "$class" but it can be overridden if that is not correct
	 * in a particular environment. This operation will only take
	 * place when the contents of the file are retrieved or updated.
	 */
	public void setClassPropertyName (String pClassPropertyName) {
		mClassPropertyName = pClassPropertyName;
	}

	/** Get the "class name" property name. */
	public String getClassPropertyName () {
		return mClassPropertyName;
	}

	/** Set the Nucleus component name. */
	public void setNucleusComponentName (String pNucleusComponentName) {
		// Whitespace is collapsed only for names that do not already end in the extension, so a
		// name given with ".properties" is stored exactly as passed. Example: "  my   comp "
		// becomes "my comp.properties".
		if (pNucleusComponentName != null &&
		    ! pNucleusComponentName.endsWith (PROPERTIES_EXTENSION) &&
		    isRemoveExtraneousWhitespaces ()) 
		{
			pNucleusComponentName = removeExtraneousWhitespaces
			  (pNucleusComponentName);
		}
		if (pNucleusComponentName != null &&
		    ! pNucleusComponentName.endsWith (PROPERTIES_EXTENSION))
			pNucleusComponentName += PROPERTIES_EXTENSION;
		setFilename (pNucleusComponentName);
	}

	// Remove whitespace as described in the class description
	private String removeExtraneousWhitespaces (String pName) {
		// Remove leading or trailing whitespace
		pName = pName.trim();
		int length = pName.length();
		StringBuilder buffer = new StringBuilder (length);
		boolean foundWhitespace = false;
		
		// Each run of whitespace is replaced by its first character, not by a space: "a\t  b"
		// becomes "a\tb". The trim above means no run is left at either end.
		for (int i = 0; i < length; i++) {
			char c = pName.charAt (i);
			if (Character.isWhitespace (c) && ! foundWhitespace) {
				buffer.append (c);
				foundWhitespace = true;
			}

			if (! Character.isWhitespace (c)) {
				buffer.append (c);
				foundWhitespace = false;
			}
		}

		return buffer.toString();
	}

	/** Get the Nucleus component name. */
	public String getNucleusComponentName () {
		String name = getFilename ();
		// Only a name ending in the extension goes through removeExtension. Any other name, and
		// null, is returned as stored.
		if (name != null && name.endsWith (PROPERTIES_EXTENSION)) {
			name = StringUtils.removeExtension (name);
		}
		return name;
	}

	/**
	 * Holds the properties that define the entire content
	 * of this Nucleus component.
	 */
	private Properties mProperties = new Properties ();

	/** Set the properties that define the component's content. */
	public void setProperties (Properties pProperties) {
		mProperties = pProperties;
	}

	/** Get the properties that define the component's content. */
	public Properties getProperties () {
		return mProperties;
	}

	/** 
	 * When the Nucleus component name is set, whether to remove 
	 * extraneous whitespace from it.
	 */
	private boolean mRemoveExtraneousWhitespaces = true;

	/** Whether to remove whitespace in the component name. */
	public boolean isRemoveExtraneousWhitespaces () {
		return mRemoveExtraneousWhitespaces;
	}

	/** Set whether to remove whitespace in the component name. */
	public void setRemoveExtraneousWhitespaces (boolean pRemoveExtraneousWhitespaces) {
		mRemoveExtraneousWhitespaces = pRemoveExtraneousWhitespaces;
	}

	//-------------------------------------
	// methods
	//-------------------------------------

	/**
	 * Overridden to update the properties with the contents of
	 * the remote file. This way we can tell if the losded properties
	 * have in fact been modified.
	 */
	public void setRepositoryId (String pId) {

		// Pass on to super. This will make it possible to determine
		// whether the filename has changed.
		super.setRepositoryId (pId);

		// Load up the properties from the file contents.
		try {
			// Both maps are cleared first, so null content or a failed load leaves them empty
			// instead of holding the previously loaded file.
			mOriginalProperties.clear ();
			mProperties.clear ();
			byte[] content = getContent ();
			if (content != null) {
				// Each map gets its own stream over the same bytes, since load consumes its
				// stream. The two maps start equal, so isModified reports no property change until
				// the form edits mProperties.
				mOriginalProperties.load (new ByteArrayInputStream (content));
				mProperties.load (new ByteArrayInputStream (content));
			}
		} catch (Exception e) {
			if (isLoggingError ()) logError (e);
		}

	}

	/**
	 * Overridden. Before calling the super method,
	 * calls the updateProperties() method to create a "content"
	 * property.
	 */

	protected void preAddItem
		(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
		throws ServletException, IOException
	{

		// Update the properties. This converts the properties
		// into the ByteArray "content" properties.
		updateProperties (pRequest);

		// Pass control to super unless there is a user error
		if (! getFormError ()) {
			// Skipped while any form exception is pending, including one added by
			// updateProperties, so no item is added with missing content.
			super.preAddItem (pRequest, pResponse);
		}

	}

	/**
	 * Overridden. Before calling the super method, calls
	 * updateProperties() to construct the "content" property.
	 */
	protected void preUpdateItem
		(DynamoHttpServletRequest pRequest, DynamoHttpServletResponse pResponse)
		throws ServletException, IOException
	{

		// Update the properties. This converts the properties
		// into the ByteArray "content" properties.
		updateProperties (pRequest);

		// Pass control to super unless there is an error
		if (! getFormError ()) {
			// As in preAddItem, the update is skipped while any form exception is pending.
			super.preUpdateItem (pRequest, pResponse);
		}

	}

	/**
	 * Overridden to check whether the contents or the filename
	 * have been modified.
	 */
	public boolean isModified () {

		// Let super check filename
		if (super.isModified ()) return true;

		// Check properties
		if (isLoggingDebug()) logDebug ("NucleusFileFormHandler.isModified");
		// This pass finds keys added to or changed in mProperties. Keys present only in the
		// original are checked further down.
		Iterator iter = mProperties.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next ();
			Object oldValue = mOriginalProperties.get (key);
			Object newValue = mProperties.get (key);
			if ((oldValue == null && newValue != null) ||
				(oldValue != null && !oldValue.equals (newValue)))
			{
				if (isLoggingDebug())
					logDebug ("Modified: key=" + key + " old=" + oldValue + " new=" + newValue);
				return true;
			}
		}
		// Check the class name, and the properties that were removed
		if (getClassName () != null &&
		    ! getClassName ().equals (mOriginalProperties.get (getClassPropertyName ())))
			return true;
		// The class key is skipped here because mProperties only holds it after updateProperties
		// has run. The class is compared on its own just above, and a null class name never counts
		// as a change.
		iter = mOriginalProperties.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next ();
			if (! key.equals (getClassPropertyName ()) && ! mProperties.containsKey (key))
				return true;
		}
		// If we got here, the properties must all be the same
		if (isLoggingDebug()) logDebug ("Not modified");
		return false;
	}

	/**
	 * Updates the bytearray property of the java object from the
	 * properties specified in the JSP Form.
	 */
	private void updateProperties (DynamoHttpServletRequest pRequest) {
		try {
			Properties props = getProperties ();
			// This writes into the same Properties object the form edits, so the class key stays
			// in mProperties afterwards. A null class name makes the Hashtable put throw
			// NullPointerException, which is reported as the form exception below.
			props.put (getClassPropertyName(), getClassName ());
			ByteArrayOutputStream stream = new ByteArrayOutputStream ();
			// store always writes a timestamp comment line, even when the comment is null, so
			// saving equal properties twice yields different bytes.
			props.store (stream, null);
			setContent (stream.toByteArray());
		} catch (Exception e) {
			// Set the error and report this as a loggable error
			String msg = AssetManagerResources.format
				("nucleusFileFormHandler.error.contentProperty", pRequest);
			addFormException (new DropletException (msg));
			if (isLoggingError ()) logError (e);
		}
	}

	/** Overrode to show an error if the Nucleus component name is blank. */
	protected void checkFilename () {

		// Check base class
		super.checkFilename ();

		// If base class error, quit
		if (getFormError ()) return;

		// Check Nucleus component name is not blank
		String filename = getNucleusComponentName ();
		// The name is checked with its extension removed. Any non-null name set through
		// setNucleusComponentName carries the extension, so the raw filename would never look
		// blank.
		if (StringUtils.isBlank (filename)) {

			String msg = AssetManagerResources.format
				("nucleusFileFormHandler.error.missingFileName");
			addFormException (new DropletException (msg));
			
		}

	}

}
