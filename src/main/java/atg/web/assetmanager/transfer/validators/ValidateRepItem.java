package atg.web.assetmanager.transfer.validators;

import atg.beans.DynamicPropertyDescriptor;
import atg.repository.Repository;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;
import atg.repository.RepositoryPropertyDescriptor;
import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.AssetManagerResources;

/*  ValidateRepItem
    This validates a property that holds a RepositoryItem value.
    It tries to locate the repository item in the repository of the
    property's item descriptor.
    This has a static lookupRepItem method for others to find RepositoryItems.
-------------------------------------*/
public class ValidateRepItem extends FieldValidator {

    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateRepItem.java#2 $$Change: 651448 $";

    //-------------------------------------
    /*  validate
    -------------------------------------*/
    protected ValidateStatus validate(DynamoHttpServletRequest pRequest){
        ValidateStatus status = ValidateStatus.SUCCESS;
        // Trimming lets ids with surrounding spaces still match. Whitespace-only input becomes ""
        // and succeeds without a lookup.
        String value = getValue();
        if (value != null)
            value = value.trim();
        // the converted repItem is just the trimmed String id.
        setConvertedValue(value);
        if (value != null && value.length()>0){
            // it is safe to reference this RepositoryItem
            status = lookupRepItem(pRequest, value, getPropertyDescriptor(),
                                   getItemDescriptor());

            String msg = null;
            if (status == ValidateStatus.WARNING) {
                msg = AssetManagerResources.format("error.import.validateRepItemWarn", pRequest);
            }
            else if (status == ValidateStatus.FAILURE) {
                msg = AssetManagerResources.format("error.import.validateRepItemErr", pRequest);
            }
            // On SUCCESS msg is null here, so this also leaves no message.
            setMsg(msg);
        }
        return status;
    } // end validate()


    //-------------------------------------
    /*  lookupRepItem
        static method other validators can use to test to see if a repItem
        exists in the repository of the property's item descriptor.
        If it is found, this succeeds. If it is missing and the property's
        item descriptor and the parent item descriptor are instances of each
        other, this sends a WARNING; otherwise it FAILS.
        An empty id succeeds.
    -------------------------------------*/
    public static ValidateStatus lookupRepItem(DynamoHttpServletRequest pRequest, 
                                               String pId, 
                                               DynamicPropertyDescriptor pDesc, 
                                               RepositoryItemDescriptor pParentItemDescrip ){
        // Empty ids do reach this point. The list and map validators pass trimmed empty components
        // and empty map values here, and each one counts as SUCCESS.
        if (pId == null || pId.length() == 0) {
            // this should have been weeded out by the callers
            return ValidateStatus.SUCCESS;
        }
        RepositoryItem item = null;
        boolean isWarning = false;
        try {
            Repository repository = null;
            String componentDescName = null;
            // Only a RepositoryPropertyDescriptor can name the target item type. Any other
            // descriptor leaves repository null, and the lookup fails.
            if (pDesc instanceof RepositoryPropertyDescriptor) {
                RepositoryItemDescriptor propItemDesc =  
                    ((RepositoryPropertyDescriptor)pDesc).getComponentItemDescriptor();
                // The component item descriptor is tried first. The property item descriptor is
                // used only when it is null.
                if (propItemDesc == null)
                    propItemDesc = 
                            ((RepositoryPropertyDescriptor)pDesc).getPropertyItemDescriptor();
                if (propItemDesc != null) {
                    componentDescName = propItemDesc.getItemDescriptorName();
                    repository = propItemDesc.getRepository();
                }
                // areInstances rather than a name compare, in case either uses derived types
                if(propItemDesc != null && (propItemDesc.areInstances(pParentItemDescrip)))
                    isWarning = true;
            }
            // Without a target item type or repository there is nothing to look the id up in, so
            // the id fails.
            if (componentDescName == null || repository == null)
                return ValidateStatus.FAILURE;
            item = repository.getItem(pId, componentDescName);

        } catch (RepositoryException re) {
            System.out.println("vRepItemList:lookupRepItem: RepositoryException: "+re);
            // the item could not be looked up: never a mere warning
            return ValidateStatus.FAILURE;
        }
        // A found item succeeds. A missing one is a WARNING only when the target type and the
        // parent type are instances of each other; otherwise it is a FAILURE.
        if(item == null){
            if (isWarning) {
                return ValidateStatus.WARNING;
            }
            else {
                return ValidateStatus.FAILURE;
            }
        } else {
            return ValidateStatus.SUCCESS;
        }
    }
}
