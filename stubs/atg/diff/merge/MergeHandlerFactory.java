// Stand-in for the platform class atg.diff.merge.MergeHandlerFactory: picks the merge handler for a property's values.
package atg.diff.merge;

import atg.nucleus.GenericService;

import java.util.Collection;
import java.util.Map;

/**
 * Gives the merge handler for the values of a merge context: a collection merge for
 * lists, arrays, sets and maps; none for other values.
 */
public class MergeHandlerFactory extends GenericService
{
  /** @return the merge handler for pContext's values, or null if they cannot be merged */
  public MergeHandler getMergeHandler(MergeContext pContext) {
    Object value = pContext.getAnyValue();
    if (value instanceof Collection || value instanceof Map || (value != null && value.getClass().isArray()))
      return new CollectionMergeHandler(pContext);
    return null;
  }
}
