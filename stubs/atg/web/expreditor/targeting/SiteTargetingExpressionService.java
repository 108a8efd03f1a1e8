// Stand-in for the platform class atg.web.expreditor.targeting.SiteTargetingExpressionService: a targeting
// expression with per-site override rule sets.
package atg.web.expreditor.targeting;

import java.util.ArrayList;
import java.util.List;

/**
 * A targeting expression with override rule sets (one per line of the
 * override text).
 */
public class SiteTargetingExpressionService extends TargetingExpressionService
{
  String mOverrideText;

  /** Sets the override rule sets, one per line. */
  public void setOverrideText(String pOverrideText) { mOverrideText = pOverrideText; }
  /** @return the override rule sets, one per line */
  public String getOverrideText() { return mOverrideText; }

  /** @return the override rule sets (the non-blank lines of the override text) */
  public List getOverrideRulesetGroups() {
    List groups = new ArrayList();
    if (mOverrideText != null) {
      for (String line : mOverrideText.split("\r?\n")) {
        if (line.trim().length() > 0)
          groups.add(line.trim());
      }
    }
    return groups;
  }

  /** Clears the expression and its overrides. */
  public void reset() {
    super.reset();
    mOverrideText = null;
  }
}
