package atg.web.assetmanager.editor;

/**
 * <p>
 * A form bean that is used to store the data needed to create new repository items
 * that are referenced by repository items already being edited.
 * </p>
 */
public interface LinkAssetRepositoryForm 
    extends SingleAssetRepositoryForm {
    /** A constant indicating the version of this class. */
    public static final String CLASS_VERSION = "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/editor/LinkAssetRepositoryForm.java#2 $$Change: 651448 $";

    /**
     * Sets the repository ID of the item that this new item will be linked to
     * @param pParentRepositoryId
     */
    public void setParentRepositoryId(String pParentRepositoryId);
    
    /**
     * Sets the URI (as used by AssetResolver) that identifies the item that this new item will be linked to
     * @param pParentAssetURI
     */
    public void setParentAssetURI(String pParentAssetURI);
    
    /**
     * Sets the name of the item descriptor that describes the item that this new item will be linked to
     * @param pParentItemDescriptorType
     */
    public void setParentItemDescriptorName(String pParentItemDescriptorType);
    
    /**
     * Sets the nucleus path of the repository that contains the item that this new item will be linked to
     * (optional - if not specified, the currently configured repository is used)
     * @param pParentRepositoryPathName
     */
    public void setParentRepositoryPathName(String pParentRepositoryPathName);
    
    /**
     * Sets the property name that connects the item that this new item will be linked to
     * @param pParentLinkPropertyName
     */
    public void setParentLinkPropertyName(String pParentLinkPropertyName);
    
    /**
     * Sets the map key (if the property name is a map)
     * @param pParentLinkPropertyKey
     */
    public void setParentLinkPropertyKey(String pParentLinkPropertyKey);
    
}
