package atg.web.assetmanager.transfer.validators;

import atg.repository.RepositoryItem;
import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.AssetManagerResources;

import java.util.ArrayList;
import java.util.List;

/*  ValidateRepItemList
    This validates a property that is a Collection of RepositoryItems.
    It tries to locate each repository item individually using
    ValidateRepItem.lookupRepItem, and optionally checks for duplicates.
-------------------------------------*/
public class ValidateRepItemList extends CollectionFieldValidator {

    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateRepItemList.java#2 $$Change: 651448 $";

    //-------------------------------------
    // A count of component repositoryItems missing from this repository.
    private int mMissingWarningCount;
    /**
     * These counters are reset only in validate. Calling validateList directly adds to the
     * previous counts.
     */
    public int getComponentMissingWarningCount(){
        return mMissingWarningCount;
    }
    private int mMissingErrorCount;
    public int getComponentMissingErrorCount(){
        return mMissingErrorCount;
    }
    //-------------------------------------
    // A count of component repositoryItems which are duplicated in this list.
    private int mDuplicateCount;
    public int getDuplicateCount(){
        return mDuplicateCount;
    }

    //-------------------------------------
    // A list of repositoryItems, the list that is already assigned to this property
    // when the importer began importing data for this collection. This is for duplicate checking.
    private List mOriginalValue;
    /**
     * Elements must be RepositoryItem instances, because originalValueContains casts each one.
     */
    public List getOriginalValue(){
        return mOriginalValue;
    }
    public void setOriginalValue(List pOriginalValue){
        mOriginalValue = pOriginalValue;
    }

    //-------------------------------------
    /*  ValidateRepItemList.validateList
        This validates a list of RepositoryItems specified as String ids.
        The converted value is set to null first, and to the list of
        trimmed ids once all components have been checked.
    -------------------------------------*/
    public ValidateStatus validateList(DynamoHttpServletRequest pRequest){
        // For an empty or null component array the result is SUCCESS with a null converted value
        // (not an empty list) and null component results.
        setConvertedValue(null);
        if (getComponentValues() == null || getComponentValues().length == 0) {
            return ValidateStatus.SUCCESS;
        }
        // ------------- ok -----------

        ValidateStatus overallStatus = ValidateStatus.SUCCESS;
        ValidateStatus[] componentValidateResults = new ValidateStatus[getComponentValues().length];
        // prepare as a new list in case there are white spaces
        List trimmedValues = new ArrayList();

        String collValues[] = getComponentValues();
        boolean prohibitDuplicates = false;
        // sets the prohibitDuplicates flag, to decide whether items in this collection can be duplicated.
        String prohibitDupsAttr = (String)getPropertyDescriptor().getValue("prohibitDuplicates");
        prohibitDuplicates = prohibitDupsAttr != null &&
                             prohibitDupsAttr.equalsIgnoreCase("true");

        ValidateStatus duplicateStatus = ValidateStatus.SUCCESS;
        // Every component must be non-null, because trim is called on it without a check.
        for (int i = 0; i < collValues.length; i++){
            // trim all the id-strings down into a collection
            String trimmedValue = collValues[i].trim();
            // Duplicates are compared as trimmed, case-sensitive ids against earlier components
            // and the original items. For example, components "a", " a ", "b" with an original
            // item "b" mark the second and third as duplicates, so the count is 2. The first
            // occurrence is never flagged.
            if(prohibitDuplicates &&
               (trimmedValues.contains(trimmedValue)||originalValueContains(trimmedValue))){
                // when trimmed and appended, this item is a repeat of another item
                // already appended.
                    duplicateStatus = ValidateStatus.FAILURE;
                    mDuplicateCount++;
            } else {
                // Reset for each component so a previous duplicate does not mark this one.
                duplicateStatus = ValidateStatus.SUCCESS;
            }
            // Duplicates are still added and looked up, so the converted list keeps one entry per
            // component.
            trimmedValues.add(trimmedValue);
            // Checks for the repItem of this collection component.
            ValidateStatus lookupStatus = 
                ValidateRepItem.lookupRepItem(pRequest,
                                              trimmedValue,
                                              getPropertyDescriptor(),
                                              getItemDescriptor());
            if (lookupStatus == ValidateStatus.WARNING) {
                mMissingWarningCount++;
            }
            if (lookupStatus == ValidateStatus.FAILURE) {
                mMissingErrorCount++;
            }
            // -- Here, we need to combine 2 ValidateStatus bits. 
            componentValidateResults[i] = FieldValidator.worstValidateStatus(duplicateStatus,lookupStatus);

            // Duplicate and lookup results are combined, so a duplicate whose lookup only warned
            // still makes the overall status FAILURE.
            overallStatus = FieldValidator.worstValidateStatus(overallStatus,
                                                               componentValidateResults[i]);

        } // for
        // -- still just an unrolled string-list
        setComponentValidateResults(componentValidateResults);

        setConvertedValue(trimmedValues);
        return overallStatus;
    }//end validateList()

    /*  originalValueContains - checks whether one of the original repositoryItems
        has the given repository id.
    */
    boolean originalValueContains(String pId){
        // A null original list means nothing is a duplicate of it. The ids must match exactly.
        for(int i = 0; (getOriginalValue()!=null && i < getOriginalValue().size()); i++){
            if (((RepositoryItem)getOriginalValue().get(i)).getRepositoryId().equals(pId)){
                return true;
            }
        }
        return false;
    }

    //-------------------------------------
    /*  Validate
    -------------------------------------*/
    protected ValidateStatus validate(DynamoHttpServletRequest pRequest){
        // Resetting here means each doValidate builds its message from this run's counts alone.
        mMissingWarningCount = 0;
        mMissingErrorCount = 0;
        mDuplicateCount = 0;
        ValidateStatus retStatus = ValidateStatus.SUCCESS;
        String propertyTypeString =
                getPropertyDescriptor().getPropertyType().getName();
        // lookup repItems
        retStatus = validateList(pRequest);
        // the return status here is a rollup of all subvalues.
        createCollectionValidateMessage(pRequest, retStatus);
        return retStatus;
    }

//-------------------------------------
    /*  CreateCollectionValidateMessage:
        This sets the message from the missing and duplicate counts
        of the collection's components.
    -------------------------------------*/
    public void createCollectionValidateMessage(DynamoHttpServletRequest pRequest, ValidateStatus pRetStatus) {
        // Warnings and errors are reported together. For example, 1 warning plus 2 errors among 5
        // components gives the parameters "3" and "5". Any missing item makes the overall status
        // at least WARNING, so one of the two messages is always chosen.
        int missingCount = getComponentMissingWarningCount() + getComponentMissingErrorCount();
        if (missingCount > 0){
            String msg = null;
            // The total counts every component, including duplicates and empty ones.
            String[] params = {
                              Integer.toString(missingCount),
                              Integer.toString(getComponentValues().length)
                          };
            // The overall status can be FAILURE because of duplicates even when lookups only
            // warned, and then the error wording is used.
            if (pRetStatus == ValidateStatus.WARNING) {
            msg = AssetManagerResources.format("error.import.validateRepItemCollWarn",
                                                  params,
                                                  pRequest);
            }
            else if (pRetStatus == ValidateStatus.FAILURE) {
            msg = AssetManagerResources.format("error.import.validateRepItemCollErr",
                                                  params,
                                                  pRequest);
            }
            setMsg(msg);
        }
        // The duplicate message is appended after any missing-item message, separated by a space.
        if (mDuplicateCount > 0){
            String msg = null;
            msg = AssetManagerResources.format("error.import.validateDuplicates",
                                               Integer.valueOf(mDuplicateCount),
                                               pRequest);
            if (getMsg() != null)
                setMsg(getMsg() + " " + msg);
            else
                setMsg(msg);
        }
    }
}
