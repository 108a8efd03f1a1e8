package atg.web.assetmanager.editor;

/**
 * Verifies that a string ends with one of a set of valid file extensions.
 * The extensions may be specified with or without a leading dot (.)
 *
 */
public class IsValidFileExtension {
    /** Class version string */
    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/IsValidFileExtension.java#2 $$Change: 651448 $";
    
    /**
     * Null means no restriction, and every non-null name is accepted.
     */
    String[] mValidExtensions;
    
    /**
     * Sets the valid file extensions to use in the checkValidFileName
     * method.
     * @param pValidExtensions
     */
    public void setValidExtensions(String[] pValidExtensions) {
        mValidExtensions = pValidExtensions;
    }
    
     /**
     * Returns the valid file extensions to use in the checkValidFileName
     * method.
     */
    public String[] getValidExtensions() {
        return mValidExtensions;
    }
    
    /**
     * Checks that a file ends with an extension that appears in the set of
     * valid file extensions.  If no valid extensions are set, returns "true".
     * @param pImageName
     * @return true if the filename provided ends with a valid extension in
     * the list of valid extensions.
     */
    public Boolean checkValidFileName(String pImageName) {
        if (pImageName == null)
            return new Boolean(false);
        
        // Not specified, so return true.
        String[] extns = getValidExtensions();
        // Only null disables the check. An empty array accepts no name at all.
        if (extns == null)
            return new Boolean(true);
        // Compare the end of the provided filename against our list of extensions.
        int nameLen = pImageName.length();
        for (int i = 0; i < extns.length; i++) {
            int len = extns[i].length();
            // Case-insensitive match on the last len characters. For "photo.JPG" (9) and "jpg" (3)
            // the comparison starts at offset 6 and matches. An extension longer than the name
            // gives a negative offset, which never matches. An extension without a dot also
            // matches "photojpg".
            if (pImageName.regionMatches(true, nameLen - len, extns[i], 0, len))
                return new Boolean(true);
        }
        return new Boolean(false);
    }
}
