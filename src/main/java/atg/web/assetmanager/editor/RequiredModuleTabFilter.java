package atg.web.assetmanager.editor;

import atg.applauncher.AppLauncher;
import atg.applauncher.AppModule;
import atg.nucleus.GenericService;
import atg.web.viewmapping.MappedItemView;

import java.util.Iterator;

/**
 * Implementation of ItemViewMappingFilter that
 * will accept a MappedItemView if the
 * item-view-mapping informing it has a "requiredModule"
 * attribute that matches the logical name of a
 * currently-running module.
 * <p>
 * The attribute list is consulted to see if the
 * "requiredModule" attribute is present. This attribute
 * names a module. If present, this service obtains the
 * module list from "this" AppLauncher and verifies the
 * the named module is present. If not, it returns false.
 * If the attribute is missing, an error is logged and
 * the view is accepted.
 * 
 * 
 */
public class RequiredModuleTabFilter
	extends GenericService
	implements ItemViewMappingFilter {

	//------------------------------
	// Class members and methods
	//------------------------------

	/** Class version string */
	public static String CLASS_VERSION =
		"$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/RequiredModuleTabFilter.java#2 $$Change: 651448 $";

	/** The "required module" attribute name */
	public final static String REQUIRED_MODULE_ATTR = "requiredModule";

	//------------------------------
	// Methods
	//------------------------------

	/** Accept a MappedItemView if its required module is running. */
	public boolean acceptItemViewMapping (MappedItemView pView)
	{
		// A value that is not a String makes this cast throw ClassCastException.
		String requiredModule = (String) pView.getAttributes().get (REQUIRED_MODULE_ATTR);
		
		// If the attribute isn't given, better to show it than not
		// but report an error
		if (requiredModule == null) {
			if (isLoggingError ())
				logError ("itemViewMapping attribute " + REQUIRED_MODULE_ATTR +
					  " must be specified");
			// A missing attribute accepts the view every time it is checked, and logs the error
			// each time.
			return true; // Show it
		}

		// See if the module is running
		AppLauncher launcher = AppLauncher.getAppLauncher (getClass());
		Iterator iter = launcher.getModules().iterator();
		while (iter.hasNext()) {
			AppModule module = (AppModule) iter.next();
			// Module names must match exactly, including case. The first match accepts the view.
			if (requiredModule.equals (module.getName())) {
				// It's running. Show the tab.
				return true;
			}
		}

		// If we get here, the required module isn't running.
		return false;

	}

}
