package atg.web.targeting;

import atg.beans.DynamicBeanInfo;
import atg.beans.DynamicPropertyDescriptor;
import atg.core.util.StringUtils;
import atg.droplet.DropletFormException;
import atg.epub.servlet.AssetFormContext;
import atg.epub.servlet.GenericFileAssetFormHandler;
import atg.nucleus.GenericService;
import atg.targeting.TargetingException;
import atg.targeting.TargetingValidationException;
import atg.targeting.html.TargetingConstants;
import atg.targeting.html.TargetingTools;
import atg.targeting.html.UserSegment;
import atg.vfs.VirtualFile;
import atg.vfs.VirtualPath;
import atg.web.expreditor.targeting.ContentGroupService;
import atg.web.expreditor.targeting.JspTargetingExpressionContext;
import atg.web.expreditor.targeting.SiteTargetingExpressionService;
import atg.web.expreditor.targeting.TargetingExpressionService;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;

import javax.servlet.ServletException;

/**
 * Form handler for editing user segments.  Users are targeted according
 * to the targeting rules specified in the segment.  This editor allows you
 * to create, edit, and rename segments.
 *
 */
public class SegmentExpressionFormHandler
    extends GenericFileAssetFormHandler
    implements TargetingConstants {
    //-------------------------------------
    /** version */
    public static String CLASS_VERSION = 
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/targeting/SegmentExpressionFormHandler.java#2 $ $Change: 651448 $";

    //-------------------------------------
    /** context attribute names for the form handler state */
    private static final String EDITOR_ATTRIBUTE = "segmentEditor";
    private static final String RULESTRING_ATTRIBUTE = "segmentRulestring";
    private static final String EDITABLE_ATTRIBUTE = "segmentEditable";
    private static final String EXPRESSION_INITIALIZED_ATTRIBUTE = "segmentExpressionInitialized";
    private static final String PROPERTIES_ATTRIBUTE = "segmentOriginalProperties";

    /** path under which all segments must live */
    private static final String REQUIRED_PARENT_PATH = 
        "/atg/registry/RepositoryGroups";

    /** required segment file extension */
    private static final String REQUIRED_EXTENSION = ".properties";
    /** used to check for "." which are not allowed in segment names */
    private static final char PERIOD_CHAR = '.';

    //-------------------------------------
    /** the editor */
    private SegmentExpressionEditor mEditor;

    /** the default profile type */
    private String mDefaultProfileType;
    /** the default profile repository path */
    private String mDefaultProfileReposPath;
    /** the original properties for the segment file */
    private Properties mOriginalProperties;

    //-------------------------------------
    /** helper with some useful targeting api */
    private TargetingTools mTargetingTools;

    /**
     * Returns the helper with some useful targeting api.
     * @return TargetingTools
     */
    public TargetingTools getTargetingTools() {
        return mTargetingTools;
    }

    /**
     * Sets the helper with some useful targeting api.
     * @param pTools TargetingTools
     */
    public void setTargetingTools(TargetingTools pTools) {
        mTargetingTools = pTools;
    }

    //-------------------------------------
    protected TargetingExpressionService mTargetingExpressionService = null;

    /** The service that edits the targeting rules strings for the editor. */
    public TargetingExpressionService getTargetingExpressionService() {
        return mTargetingExpressionService;
    }

    /** The service that edits the targeting rules strings for the editor. */
    public void setTargetingExpressionService(TargetingExpressionService pTargetingService) {
        this.mTargetingExpressionService = pTargetingService;
    }
    
    //-------------------------------------
    /** true if this segment is editable (i.e. based on targeting expression) */
    private boolean mEditable = true;
    /** the rulestring for this segment (non-editable only) */
    private String mRulestring;

    /**
     * Returns whether or not the segment expression is editable.
     */
    public boolean getEditable() {
        return mEditable;
    }
    /**
     * Sets whether or not the segment expression is editable.
     */
    public void setEditable(boolean pEditable) {
        mEditable = pEditable;
    }
    /**
     * Returns the segment rulestring (non-editable only).
     */
    public String getRulestring() {
        return mRulestring;
    }
    /**
     * Sets the segment rulestring (non-editable only).
     */
    public void setRulestring(String pString) {
        mRulestring = pString;
    }

    /**
     * Returns the group count computed by the targeting tools for this
     * segment's rulestring.
     * @throws TargetingException
     */
    public int getGroupCount()
        throws TargetingException {
        String rulestring = null;
        TargetingExpressionService tes = getTargetingExpressionService();

        // Editable segments with an expression service are counted against the expression being
        // edited, so unsaved edits count; otherwise the saved file's "rules" property is read.
        if (getEditable() && tes != null) {
            if (isLoggingDebug())
                logDebug("group is editable, getting rulestring from editor.");

            TargetingValidationException[] tves = tes.validateTargeter();
            // Only the first validation error is raised here, wrapped as a TargetingException;
            // update() reports every error instead.
            if (tves != null && tves.length > 0)
                throw new TargetingException(tves[0].getMessage(), tves[0]);
            rulestring = tes.getExpressionText();
        }
        else {
            if (isLoggingDebug())
                logDebug("Getting rulestring from asset file.");
            Properties props = new Properties();
            java.io.InputStream in = null;
            try {
                in = getFile().getInputStream();
                props.load(in);
                // A file without a "rules" key yields null, which is passed to the targeting tools
                // unchanged.
                rulestring = (String) props.get("rules");
            }
            catch (java.io.IOException ioe) {
                throw new TargetingException(ioe.getMessage(), ioe);
            }
            finally {
                // Close failures are ignored so they cannot replace the result or the IOException
                // already being thrown.
                try {
                    if (in != null)
                        in.close();
                }
                catch (java.io.IOException ioe) {}
            }
        }
        if (isLoggingDebug())
            logDebug("rulestring is " + rulestring);

        return getTargetingTools().getGroupCount(rulestring);
    }

    //-------------------------------------
    /** true if the expression has been initialized, false otherwise */
    private boolean mExpressionInitialized = false;

    /** returns true if the expression has been initialized, false otherwise */
    public boolean getExpressionInitialized() { return mExpressionInitialized; }
    /** sets the flag to indicate whether or not the expression has been initialized */
    public void setExpressionInitialized(boolean pInitialized) { mExpressionInitialized = pInitialized; }

    //-------------------------------------
    /** Save the state of this form handler to the context. */
    protected void saveContext(AssetFormContext pContext) {
        super.saveContext(pContext);
        // These keys must match the ones read in loadContext and written in reset(), or state is
        // lost between requests.
        pContext.setAttribute(EDITOR_ATTRIBUTE, mEditor);
        pContext.setAttribute(RULESTRING_ATTRIBUTE, mRulestring);
        // Flags are stored as Boolean objects; loadContext keeps the current field value when one
        // is missing.
        Boolean b = (mEditable ? Boolean.TRUE : Boolean.FALSE);
        pContext.setAttribute(EDITABLE_ATTRIBUTE, b);
        b = (mExpressionInitialized ? Boolean.TRUE : Boolean.FALSE);
        pContext.setAttribute(EXPRESSION_INITIALIZED_ATTRIBUTE, b);
        pContext.setAttribute(PROPERTIES_ATTRIBUTE, mOriginalProperties);

        if (isLoggingDebug())
            logDebug("Saved segment context, editor= " + mEditor
                         + ", editable=" + mEditable
                         + ", rulestring= " + mRulestring);
    }

    /** Load the state of this form handler from the context. */
    protected void loadContext(AssetFormContext pContext) {
        SegmentExpressionEditor editor = (SegmentExpressionEditor)
            pContext.getAttribute(EDITOR_ATTRIBUTE);
        // A stored editor still points at the handler that saved it; rebinding makes its getters
        // and setters act on this instance.
        if (editor != null){
            mEditor = editor;
            mEditor.updateFormHandler(this);
        }
        mRulestring = (String) pContext.getAttribute(RULESTRING_ATTRIBUTE);
        Boolean b = (Boolean) pContext.getAttribute(EDITABLE_ATTRIBUTE);
        if (b != null)
            mEditable = b.booleanValue();
        b = (Boolean) pContext.getAttribute(EXPRESSION_INITIALIZED_ATTRIBUTE);
        if (b != null)
            mExpressionInitialized = b.booleanValue();
        mOriginalProperties = (Properties) pContext.getAttribute(PROPERTIES_ATTRIBUTE);
        super.loadContext(pContext);
    }

    //---------------------------------------------------------------------
    /**
     * Get the editor for this form handler.
     */
    public Object getAssetEditor() {
        // Created lazily; loadContext may already have replaced it with the editor stored in the
        // context.
        if (mEditor == null)
            mEditor = new SegmentExpressionEditor(this);
        return mEditor;
    }
    
    //---------------------------------------------------------------------
    /**
     * Method called when updating a segment.  This method validates the
     * targeting rules and writes the segment definition out to its
     * properties file.
     *
     * @exception IOException thrown if an unrecoverable IO Error occurs
     * @exception ServletException
     */
    public void update()
        throws IOException, ServletException {
        // If this segment is not editable, nothing to update.
        if (!mEditable) {
            // The file is never rewritten for non-editable segments.
            if (isLoggingDebug())
                logDebug("update(): segment is not editable, nothing to update");
            return;
        }

        // validate the segment rules
        TargetingExpressionService tes = getTargetingExpressionService();
        TargetingValidationException[] tves = tes.validateTargeter();
        // if validation does not pass, report every error
        if (tves != null && tves.length > 0) {
            // Each validation error becomes its own form exception on assetEditor.targetingRules,
            // and nothing is written.
            for (int i = 0; i < tves.length; i++) {
                DropletFormException dfe = new DropletFormException(
                    tves[i].getMessage(), getAbsoluteName() + ".assetEditor.targetingRules");
                addFormException(dfe);
                if (isLoggingDebug())
                    logDebug("Error validating segment expression", dfe);
            }
            return;
        }

        // ensure the segment name doesn't clash with a non-group item property
        if (!isValidFilename()) return;

        OutputStream out = null;
        try {
            // A fresh Properties is built, so keys of the original file other than those set below
            // are not carried over.
            Properties props = new Properties();
            props.setProperty("$class",
                        UserSegment.class.getName());
            props.setProperty("$description",
                        ((SegmentExpressionEditor)getAssetEditor()).getDescription());

            String repos = getDefaultProfileRepositoryPath();
            String type = getDefaultProfileType();
            // Non-blank repository and view name from the loaded file win over the defaults, so
            // saving keeps an existing segment on its profile repository and type.
            if (mOriginalProperties != null) {
                String origRep = mOriginalProperties.getProperty("repository");
                String origType = mOriginalProperties.getProperty("repositoryViewName");
                if (!StringUtils.isBlank(origRep))
                    repos = origRep;
                if (!StringUtils.isBlank(origType))
                    type = origType;
            }
            props.setProperty("repository", repos);
            props.setProperty("repositoryViewName", type);

            String text = tes.getExpressionText();
            // An empty or null expression leaves the "rules" key out altogether.
            if (!StringUtils.isEmpty(text))
                props.setProperty("rules", text);

            if (tes instanceof SiteTargetingExpressionService) {
                SiteTargetingExpressionService svc = (SiteTargetingExpressionService) tes;
                // Exactly one of "siteRules" and "siteRules^" is written, depending on whether any
                // override groups exist.
                String nullPropertyName = "siteRules" + "^";

                // There are no overrides
                if (svc.getOverrideRulesetGroups().isEmpty()) {
                    props.remove("siteRules");
                    props.put(nullPropertyName, "/Constants.null");
                } 
                // Store the overrides
                else {
                    props.remove(nullPropertyName);
                    props.put("siteRules", svc.getOverrideText());
                }
            }

            VirtualFile vf = getFile();
            // A missing or read-only file is skipped: nothing is written and no form exception is
            // added.
            if (vf != null && vf.exists() && vf.canWrite()) {
                out = vf.getOutputStream();
                props.store(out, null);
                out.close();
                // Nulling the stream after a successful close keeps the finally block from closing
                // it again.
                out = null;
            }
        }
        catch (Exception e) {
            // Any failure while building or writing becomes one generic form error; the details go
            // only to the error log.
            DropletFormException dfe = new DropletFormException(
                 TargetingResources.getString("errorSavingSegment"),
                 getAbsoluteName() + ".assetEditor.targetingRules");
            addFormException(dfe);
            if (isLoggingError())
               logError("Error updating segment", e);
            return;
        }
        finally {
            if (out != null)
                out.close();
        }
    }

    //---------------------------------------------------------------------
    /**
     * Method called to clear target form handler state before initial load.
     */
    public void reset() {
        if (isLoggingDebug())
            logDebug("In reset, assetEditor= " + mEditor);
        
        // If this is the first load of the editor, initialize it from the segment file.
        if ((mEditor == null) || (!mExpressionInitialized)) {
            SegmentExpressionEditor editor = (SegmentExpressionEditor) getAssetEditor();
            editor.reset();
            mExpressionInitialized = true;
            // save the editor state in the AssetFormContext, if there is one
            if (getAssetInfo() != null) {
                AssetFormContext ctx = getAssetInfo().getContext();
                ctx.setAttribute(EDITOR_ATTRIBUTE, editor);
                ctx.setAttribute(RULESTRING_ATTRIBUTE, mRulestring);
                Boolean b = (mEditable ? Boolean.TRUE : Boolean.FALSE);
                ctx.setAttribute(EDITABLE_ATTRIBUTE, b);
                // Marked initialized so a later reset() on this context does not reload from the
                // file.
                ctx.setAttribute(EXPRESSION_INITIALIZED_ATTRIBUTE, Boolean.TRUE);
                ctx.setAttribute(PROPERTIES_ATTRIBUTE, mOriginalProperties);
                if (isLoggingDebug())
                    logDebug("Saved context after reset(), editor= " + editor
                                 + ", editable=" + mEditable
                                 + ", rulestring= " + mRulestring);
            }
        }
    }

    //---------------------------------------------------------------------
    /**
     * Get the path for creating a new segment.  The parent folder is
     * forced under:
     * <pre>
     * /atg/registry/RepositoryGroups
     * </pre>
     */
    public VirtualPath getCreatePath() {
        String path = getParentFolderPath();
        // The VFS separator is used when a VFS is present, so the path string and the VirtualPath
        // agree.
        String separator = 
            (getVFS() != null ? getVFS().separator() : getFileSeparator());
        if (path != null) {
            // A folder outside the required root is replaced by the root itself, not nested under
            // it; "/atg/other" becomes "/atg/registry/RepositoryGroups".
            if (!path.startsWith(REQUIRED_PARENT_PATH)) {
                path = REQUIRED_PARENT_PATH;
                if (isLoggingWarning())
                    logWarning("Segments must live under " + REQUIRED_PARENT_PATH
                                   + ", changing path");
            }
            // Example with "/" as separator: "/atg/registry/RepositoryGroups" plus
            // "Shoppers.properties" gives "/atg/registry/RepositoryGroups/Shoppers.properties".
            if (!path.endsWith(separator))
                path += separator;
        }
        path += getFileName();
        if (isLoggingDebug())
            logDebug("getCreatePath returning: " + path);
        return new VirtualPath(path, separator);
    }

    //---------------------------------------------------------------------
    /**
     * Compares old vs. new path and renames the file to the new path if
     * the paths differ.  Unlike the superclass method, first ensures that
     * the parent path we are moving to is in /atg/registry/RepositoryGroups.
     */
    protected boolean rename()
        throws ServletException {
        String name = getFileName();
        String path = getParentFolderPath();
        String oldname = (getFile() != null ? getFile().getName() : null);
        String oldpath =
            (getParentFile() != null ? getParentFile().getAbsolutePath() : "/");
        if (isLoggingDebug())
            logDebug("Checking segment rename, name= " + name
                         + ", path = " + path
                         + ", old name = " + oldname
                         + ", old path = " + oldpath);
        // Only a move to a different, non-blank folder outside the root is redirected to the root;
        // an unchanged folder is left as is.
        if (!StringUtils.isBlank(path) && !StringUtils.isBlank(oldpath) &&
            !path.equals(oldpath) && !path.startsWith(REQUIRED_PARENT_PATH)) {
            setParentFolderPath(REQUIRED_PARENT_PATH);
            if (isLoggingWarning())
                logWarning("Segments must live under " + REQUIRED_PARENT_PATH
                               + ", changing path");
        }
        // The superclass does the actual rename, using the corrected folder when one was set.
        return super.rename();
    }
    
    //---------------------------------------------------------------------
    /**
     * Return the default profile type (view name) for segments created
     * under this editor. The type is used when populating the field
     * in the new segment.
     * @return the type of user profiles this segment targets.
     */
    public String getDefaultProfileType() {
        // Cached after the first non-null lookup; stays null and is retried while no targeting
        // tools are set.
        if (mDefaultProfileType == null && mTargetingTools != null)
            mDefaultProfileType = mTargetingTools.getProfileType();
        return mDefaultProfileType;
    }

    /**
     * Return the default profile repository absolute path for segments created
     * under this editor. The repository is used when populating the field
     * in the new segment.
     * @return the absolute path of the profile repository.
     */
    public String getDefaultProfileRepositoryPath() {
        // Only a repository that is a GenericService yields an absolute name; otherwise the path
        // stays null.
        if (mDefaultProfileReposPath == null &&
            mTargetingTools != null &&
            mTargetingTools.getProfileRepository() instanceof GenericService)
            mDefaultProfileReposPath = 
                ((GenericService)mTargetingTools.getProfileRepository()).getAbsoluteName();
        return mDefaultProfileReposPath;
    }

    //---------------------------------------------------------------------
    //---------------------------------------------------------------------
    private boolean isValidFilename() {
        // check against content item
        String filename = getFileName();
        // Item property names carry no extension, so "Shoppers.properties" is checked as
        // "Shoppers".
        if (filename != null && filename.endsWith(REQUIRED_EXTENSION))
            filename = StringUtils.removeExtension(filename);
        try {
            DynamicBeanInfo beaninfo = getTargetingExpressionService().getTargetingContext().
                getContentItemBeanInfo();

            DynamicPropertyDescriptor dpd = 
                beaninfo.getPropertyDescriptor(filename);

            // A null property descriptor means no item property uses this name, so there is no
            // clash.
            if (dpd == null)
                // there's no property on the item using this name 
                return true;

            // A matching name is accepted only when the property is a Boolean carrying a
            // "GroupName" value.
            boolean isGroupProperty =
                (dpd.getPropertyType() == Boolean.class && dpd.getValue("GroupName") != null);

            if (isGroupProperty)
                return true;
        
            // for all other cases, fail
            String error = MessageFormat.format(TargetingResources.getString("errorSegmentInvalidName"),
                                                filename);
            DropletFormException dfe = new DropletFormException(error,
                                                                getAbsoluteName() + ".assetEditor.fileName");
            addFormException(dfe);
            return false;
        } catch (Exception e) {
            if (isLoggingError())
                logError(e);
        }
        
        // allow operation to continue
        return true;
    }
    
    //---------------------------------------------------------------------
    /**
     * Editor for creating user segments.
     */
    public class SegmentExpressionEditor {
        /**
         * The handler this editor reads and writes through; loadContext rebinds it via
         * updateFormHandler.
         */
        private SegmentExpressionFormHandler mFormHandler;
        private String mDescription;
        private String mTargetingRules;

        public SegmentExpressionEditor(SegmentExpressionFormHandler pFormHandler) {
            this.mFormHandler = pFormHandler;
        }

        public void updateFormHandler(SegmentExpressionFormHandler pFormHandler){
            this.mFormHandler = pFormHandler;
        }

        /**
         * Returns the file name (id).
         */
        public String getFileName() {
            // Example: a file "Shoppers.properties" is shown as "Shoppers".
            String filename = mFormHandler.getFileName();
            //never show the file extension
            if (filename != null && filename.endsWith(REQUIRED_EXTENSION))
                filename = StringUtils.removeExtension(filename);
            return filename;
        }
        /**
         * Sets the file name (id).
         * @param pFileName the file name
         */
        public void setFileName(String pFileName) {
            // Blank names pass through unchanged. Otherwise the extension is stripped before
            // periods are replaced, so its own period survives: "New.Buyers.properties" becomes
            // "New" + substitute + "Buyers.properties".
            String filename = pFileName;
            //only adjust non-blank names
            if (!StringUtils.isBlank(filename)){
                //remove the extension so we can work with it
                if (filename.endsWith(REQUIRED_EXTENSION))
                    filename = StringUtils.removeExtension(filename);
                //no periods allowed in segment names
                filename = StringUtils.replace(filename, 
                                               PERIOD_CHAR, 
                                               getIllegalFileNameSubstitute());            
                //make sure the file extension is always correct
                if (!filename.endsWith(REQUIRED_EXTENSION))
                    filename = filename + REQUIRED_EXTENSION;
            }            
            mFormHandler.setFileName(filename);
        }
        /**
         * Returns the parent folder path.
         */
        public String getParentFolderPath() {
            return mFormHandler.getParentFolderPath();
        }
        /**
         * Sets the parent folder path.
         * @param pFolderPath the parent folder path
         */
        public void setParentFolderPath(String pFolderPath) {
            mFormHandler.setParentFolderPath(pFolderPath);
        }
        /** Returns the segment description. */
        public String getDescription() { return mDescription; }
        /** Sets the segment description. */
        public void setDescription(String pDescription) {
            this.mDescription = pDescription;
        }

        /** Returns the targeting rules strings. */
        public String getTargetingRules() { return mTargetingRules; }
        /** Sets the targeting rules strings. */
        public void setTargetingRules(String pRules) {
            this.mTargetingRules = pRules;
        }
        
        /**
         * Method called to clear target expression editor state before initial load.
         */
        public void reset() {
            try {
                // get the properties from the segment file and update the
                // editor with the description and targeting rules
                if (mFormHandler.isLoggingDebug())
                    mFormHandler.logDebug("SegmentExpressionEditor is attempting to reset()");
                Properties props = new Properties();
                // The whole file is parsed as properties; keeping them in mOriginalProperties lets
                // update() preserve the repository and view name.
                ByteArrayInputStream bin = new ByteArrayInputStream(mFormHandler.getBinaryContents());
                props.load(bin);
                mFormHandler.mOriginalProperties = props;

                if (mFormHandler.isLoggingDebug())
                    mFormHandler.logDebug("SegmentExpressionEditor is being reset with properties: " + props);
                setDescription(
                    props.getProperty("$description"));
                String editable = props.getProperty("editable");
                // Only the value "false", in any case, makes a segment non-editable; a missing or
                // other value means editable. The read-only rulestring comes from the
                // "ruleStrings" key, not "rules".
                if (editable != null && editable.equalsIgnoreCase("false")) {
                    mFormHandler.mEditable = false;
                    mFormHandler.mRulestring =
                        props.getProperty("ruleStrings");
                }
                else {
                    mFormHandler.mEditable = true;
                }

                // If the service is not a ContentGroupService, the cast fails into the catch below
                // and is reported as a parse error.
                ContentGroupService expr = 
                    (ContentGroupService) getTargetingExpressionService();

                // clear any previous expression state
                expr.reset();

                // Tell the expression context which profile repository and type to use
                JspTargetingExpressionContext context =
                    expr.getJspExpressionContext();
            
                String repos = getDefaultProfileRepositoryPath();
                String type = getDefaultProfileType();
                // Same precedence as in update(): non-blank values from the file override the
                // defaults.
                if (props != null) {
                    String origRep = props.getProperty("repository");
                    String origType = props.getProperty("repositoryViewName");
                    if (!StringUtils.isBlank(origRep))
                        repos = origRep;
                    if (!StringUtils.isBlank(origType))
                        type = origType;
                }
                context.setItemRepository(repos);
                context.setItemType(type);

                // For a persisted segment, filter out its own group property,
                // named after the file without the extension.
                if (context instanceof JspTargetingExpressionContext) {
                    String groupPropertyToFilter = null;
                    // Transient segments filter nothing; a saved "Shoppers.properties" filters the
                    // property "Shoppers".
                    if (!mFormHandler.isTransient() && mFormHandler.getFile() != null) {
                        groupPropertyToFilter =  mFormHandler.getFile().getName();
                        if (groupPropertyToFilter != null && groupPropertyToFilter.endsWith(REQUIRED_EXTENSION))
                            groupPropertyToFilter = StringUtils.removeExtension(groupPropertyToFilter);
                    }
                    context.setGroupPropertyToFilter(groupPropertyToFilter);
                }

                String rulestring = 
                    props.getProperty("rules");
                // Without a "rules" key the expression stays as expr.reset() left it.
                if (rulestring != null)
                    expr.setExpressionText(rulestring);

                String strOverrideRules = props.getProperty("siteRules");
                // Set even when null, so a segment without "siteRules" carries no override text
                // from before.
                expr.setOverrideText(strOverrideRules);

                if (mFormHandler.isLoggingDebug())
                    mFormHandler.logDebug("Successfully reset the SegmentExpressionEditor");
            }
            catch (Exception e) {
                if (mFormHandler.isLoggingError())
                    mFormHandler.logError("Error reading segment properties in reset()", e);
                // Fields set before the failure keep their new values, and the handler's reset()
                // still marks the expression initialized.
                mFormHandler.addFormException(new ServletException(TargetingResources.getString("errorParsingSegmentContents")));
            }
        }
    }

    //---------------------------------------------------------------------
    /**
     * Simple Bean info for SegmentExpressionEditor.
     */
    public static class SegmentExpressionEditorBeanInfo
        extends SimpleBeanInfo {
        /** Property descriptor array. */
        private PropertyDescriptor[] mPropertyDescriptors;
        /** Bean descriptor. */
        private BeanDescriptor mBeanDescriptor;
        /** Event set descriptor array. */
        private EventSetDescriptor[] mEventSetDescriptors;
        /** Method descriptor array. */
        private MethodDescriptor[] mMethodDescriptors;

        /**
         * Get the property descriptor array.
         */
        public PropertyDescriptor[] getPropertyDescriptors() {
            // Built lazily in the order description, folder, name, rules; after an
            // IntrospectionException the field stays null, so null is returned and the build is
            // retried on the next call.
            if (mPropertyDescriptors == null) {
                try {
                    PropertyDescriptor d = 
                        new PropertyDescriptor("description", SegmentExpressionEditor.class);
                    d.setDisplayName(
                        TargetingResources.getString("segmentDescriptionDisplayName"));

                    PropertyDescriptor pfpd = 
                        new PropertyDescriptor("parentFolderPath", SegmentExpressionEditor.class);
                    pfpd.setDisplayName(
                        TargetingResources.getString("segmentFolderDisplayName"));

                    PropertyDescriptor fnd = 
                        new PropertyDescriptor("fileName", SegmentExpressionEditor.class);
                    fnd.setDisplayName(
                        TargetingResources.getString("segmentNameDisplayName"));

                    PropertyDescriptor trd = 
                        new PropertyDescriptor("targetingRules", SegmentExpressionEditor.class);
                    trd.setDisplayName(
                        TargetingResources.getString("segmentRulesDisplayName"));
                    
                    mPropertyDescriptors =
                        new PropertyDescriptor[] { d, pfpd, fnd, trd};
                }
                catch (IntrospectionException ie) {
                    System.out.println(ie);
                }
            }
            return mPropertyDescriptors;
        }

        /**
         * Returns the bean descriptor.
         */
        public BeanDescriptor getBeanDescriptor() {
            if (mBeanDescriptor == null) 
                mBeanDescriptor = new BeanDescriptor(SegmentExpressionEditor.class);
            return mBeanDescriptor;
        }

        /**
         * Returns the event set descriptors.
         */
        public EventSetDescriptor[] getEventSetDescriptors() {
            // An empty array declares that the editor exposes no events.
            if (mEventSetDescriptors == null) 
                mEventSetDescriptors = new EventSetDescriptor[0];
            return mEventSetDescriptors;
        }

        /**
         * Returns the method descriptors.
         */
        public MethodDescriptor[] getMethodDescriptors() {
            // An empty array declares that the editor exposes no methods.
            if (mMethodDescriptors == null) 
                mMethodDescriptors = new MethodDescriptor[0];
            return mMethodDescriptors;
        }
    }
}
