// Stand-in for the platform class atg.web.expreditor.targeting.TargetingExpressionService: the targeting
// expression being edited (as RQL text) and its context.
package atg.web.expreditor.targeting;

import atg.nucleus.GenericService;
import atg.targeting.RqlRules;
import atg.targeting.TargetingValidationException;
import atg.targeting.ValidateableTargeter;
import atg.web.expreditor.ExpressionModel;

/**
 * Holds the targeting expression being edited: its text (RQL rules) and
 * the context of the items it targets.
 */
public class TargetingExpressionService extends GenericService implements ExpressionModel, ValidateableTargeter
{
  String mExpressionText;
  JspTargetingExpressionContext mJspExpressionContext;

  /** Sets the expression's text (RQL rules). */
  public void setExpressionText(String pExpressionText) { mExpressionText = pExpressionText; }
  /** @return the expression's text (RQL rules) */
  public String getExpressionText() { return mExpressionText; }

  /** Sets the context of the targeted items. */
  public void setJspExpressionContext(JspTargetingExpressionContext pContext) { mJspExpressionContext = pContext; }

  /** @return the context of the targeted items (a new one if none was set) */
  public JspTargetingExpressionContext getJspExpressionContext() {
    if (mJspExpressionContext == null)
      mJspExpressionContext = new JspTargetingExpressionContext();
    return mJspExpressionContext;
  }

  /** @return the context of the targeted items */
  public JspTargetingExpressionContext getTargetingContext() {
    return getJspExpressionContext();
  }

  /** Clears the expression. */
  public void reset() {
    mExpressionText = null;
  }

  /** @return the errors of the expression against the context's items (empty if none) */
  public TargetingValidationException[] validateTargeter() {
    JspTargetingExpressionContext context = getJspExpressionContext();
    return RqlRules.validate(getExpressionText(), context.getItemRepositoryComponent(), context.getItemType());
  }
}
