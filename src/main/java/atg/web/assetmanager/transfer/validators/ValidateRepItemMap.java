package atg.web.assetmanager.transfer.validators;

import atg.servlet.DynamoHttpServletRequest;
import atg.web.assetmanager.AssetManagerResources;

import java.util.ArrayList;
import java.util.List;

/*  ValidateRepItemMap
    This validates a property value that is Map type on the repositoryItem.
    The Map's keys can be any string and do not matter here. The map's values
    are repositoryItems and these are evaluated as such.
-------------------------------------*/
public class ValidateRepItemMap extends CollectionFieldValidator {

    public static String CLASS_VERSION =
        "$Id: //product/AssetUI/version/10.0.3/src/classes/atg/web/assetmanager/transfer/validators/ValidateRepItemMap.java#2 $$Change: 651448 $";

    //-------------------------------------
    // A count of component repositoryItems in this map that are not formatted properly in the input.
    private int mFormatErrorCount;
    /**
     * Reset at the start of validateMap, so calling it directly also starts from zero.
     */
    public int getFormatErrorCount(){
        return mFormatErrorCount;
    }
    //-------------------------------------
    // A count of component Ids in this Map with values that are not valid.
    private int mMissingErrorCount;
    public int getMissingErrorCount(){
        return mMissingErrorCount;
    }

    //-------------------------------------
    /*  ValidateRepItemMap.validateMap
        This validates a set of RepositoryItems specified in key-value pairs.
        Each component is expected in the form:
            key=repositoryId
        The value part of each pair is looked up as a repositoryItem.
        The converted value is the list of trimmed key=value strings.
    -------------------------------------*/
    public ValidateStatus validateMap(DynamoHttpServletRequest pRequest){
        // Resetting here keeps the counts of a reused validator from adding up across values.
        mMissingErrorCount = 0;
        mFormatErrorCount = 0;
        setConvertedValue(null);
        // An empty array gives SUCCESS with a null converted value. The message step then sees a
        // total of 0 and zero counts, and sets no message.
        if (getComponentValues() == null || getComponentValues().length == 0) {
            return ValidateStatus.SUCCESS;
        }
        // ------------- ok -----------
        ValidateStatus overallStatus = ValidateStatus.SUCCESS;
        ValidateStatus[] componentValidateResults = new ValidateStatus[getComponentValues().length];
        // prepare as a new list in case there are white spaces
        List trimmedKeyValuePairs = new ArrayList();

        String collValues[] = getComponentValues();
        for (int i = 0; i < collValues.length; i++){
            // trim all the id-strings down into a collection
            String keyValuePair = collValues[i].trim();

            // The split is at the first "=". "k=a=b" gives key "k" and value "a=b", "=id" gives an
            // empty key, and "k=" gives an empty value, which the lookup treats as SUCCESS.
            int indexOfEqual = keyValuePair.indexOf("=");
            if (indexOfEqual == -1) {
                // cant find an "=" - this is a format failure.
                trimmedKeyValuePairs.add(keyValuePair);
                componentValidateResults[i] = ValidateStatus.FAILURE;
                mFormatErrorCount++;
            } else {
                // pluck out the keyValue pair
                String theKey = keyValuePair.substring(0,indexOfEqual);
                theKey = theKey.trim();
                String theValue = keyValuePair.substring(indexOfEqual+1);
                theValue = theValue.trim();
                // Spaces around both parts are dropped. For example, " k = id " becomes "k=id".
                trimmedKeyValuePairs.add(new String(theKey + "=" + theValue) );
                componentValidateResults[i] =
                                       ValidateRepItem.lookupRepItem(pRequest,
                                                                     theValue,
                                                                     getPropertyDescriptor(),
                                                                     getItemDescriptor());
                // A WARNING lookup is also counted as a missing error.
                if (componentValidateResults[i] != ValidateStatus.SUCCESS)
                    mMissingErrorCount++;
                }
            overallStatus = FieldValidator.worstValidateStatus(overallStatus, componentValidateResults[i]);
        } // for
        setComponentValidateResults(componentValidateResults);
        setConvertedValue(trimmedKeyValuePairs);
        return overallStatus;
    }//end validateMap()

    //-------------------------------------
    /*  Validate
    -------------------------------------*/
    protected ValidateStatus validate(DynamoHttpServletRequest pRequest){
        ValidateStatus retStatus = ValidateStatus.SUCCESS;
        String propertyTypeString =
                getPropertyDescriptor().getPropertyType().getName();
        // type is a Map. lookup repItems one at a time.
        retStatus = validateMap(pRequest);
        // the return status here is a rollup of all subvalues.
        createCollectionValidateMessage(pRequest, retStatus);
        return retStatus;
    }

//-------------------------------------
    /*  CreateCollectionValidateMessage:
        This sets the message from the missing and format error counts
        of the map's components.
    -------------------------------------*/
    public void createCollectionValidateMessage(DynamoHttpServletRequest pRequest, ValidateStatus pRetStatus) {
        int totalsize = 0;
        // Every component adds one entry to the converted list, so this equals the component
        // count. It is 0 when nothing was converted.
        if (getConvertedValue() instanceof List) {
            totalsize = ((List)getConvertedValue()).size();
        }
        if (mMissingErrorCount > 0){
            String msg = null;
            String[] params = {
                              Integer.toString(mMissingErrorCount),
                              Integer.toString(totalsize)
                          };
            // Any format error forces FAILURE, so missing items that only warned are still
            // reported with the error wording in that case.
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

        if (mFormatErrorCount > 0){
            String msg = getMsg();
            String[] params = {
                Integer.toString(mFormatErrorCount),
                Integer.toString(totalsize)
            };
            String formatMsg = AssetManagerResources.format(
                                                             "error.import.validateRepItemCollFormatErr",
                                                             params,
                                                             pRequest);
            // The format message comes after the missing-item message. For example, 1 missing and
            // 2 malformed among 4 gives both messages joined by a space.
            msg = (msg != null) ? msg + " " + formatMsg : formatMsg;
            setMsg(msg);
        }
    }
}
