// Stand-in for the platform class atg.adapter.gsa.query.Builder: makes the queries of the in-memory repository.
package atg.adapter.gsa.query;

import atg.beans.DynamicPropertyConverterImpl;
import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryItemDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Makes Clause queries over the items of one item descriptor. A property expression
 * is a dotted path; through a multi-valued property it yields every element, and a
 * comparison holds if it holds for any of them. Items compare by id (also with a
 * string constant), numbers by value, dates by time, other values as strings.
 * Comparisons with a null value are false, except EQUALS / NOT_EQUALS to a null constant.
 */
public class Builder implements QueryBuilder
{
  RepositoryItemDescriptor mDescriptor;

  public Builder(RepositoryItemDescriptor pDescriptor) {
    mDescriptor = pDescriptor;
  }

  //-------------------------------------
  // expressions

  /** An item's value at a dotted property path */
  static class PropertyExpression implements QueryExpression
  {
    String[] mPath;

    PropertyExpression(String pPath) {
      mPath = pPath.split("\\.");
    }

    /** @return the values at the path; several through multi-valued properties */
    List values(RepositoryItem pItem) {
      List current = new ArrayList();
      current.add(pItem);
      for (String name : mPath) {
        List next = new ArrayList();
        for (Object o : current) {
          if (o instanceof RepositoryItem)
            addValues(next, ((RepositoryItem) o).getPropertyValue(name));
          else
            next.add(null);
        }
        current = next;
      }
      return current;
    }

    public String toString() {
      return String.join(".", mPath);
    }
  }

  /** A constant value */
  static class ConstantExpression implements QueryExpression
  {
    Object mValue;

    ConstantExpression(Object pValue) {
      mValue = pValue;
    }

    public String toString() {
      return String.valueOf(mValue);
    }
  }

  /**
   * Adds pValue to pTo: the elements of a collection or array, the values of
   * a map, else the value itself (also null)
   */
  public static void addValues(List pTo, Object pValue) {
    if (pValue instanceof Collection)
      pTo.addAll((Collection) pValue);
    else if (pValue instanceof Map)
      pTo.addAll(((Map) pValue).values());
    else if (pValue != null && pValue.getClass().isArray()) {
      for (int i = 0; i < Array.getLength(pValue); i++)
        pTo.add(Array.get(pValue, i));
    }
    else
      pTo.add(pValue);
  }

  static List values(QueryExpression pExpression, RepositoryItem pItem) {
    if (pExpression instanceof PropertyExpression)
      return ((PropertyExpression) pExpression).values(pItem);
    List list = new ArrayList();
    list.add(((ConstantExpression) pExpression).mValue);
    return list;
  }

  /**
   * @return the comparison of two values (negative, 0, positive), or null if they
   * cannot be compared
   */
  public static Integer compareValues(Object pLeft, Object pRight) {
    if (pLeft == null || pRight == null)
      return null;
    if (pLeft instanceof RepositoryItem || pRight instanceof RepositoryItem) {
      String left = pLeft instanceof RepositoryItem ? ((RepositoryItem) pLeft).getRepositoryId() : pLeft.toString();
      String right = pRight instanceof RepositoryItem ? ((RepositoryItem) pRight).getRepositoryId() : pRight.toString();
      return left.compareTo(right);
    }
    try {
      if (pLeft instanceof Number || pRight instanceof Number) {
        double left = ((Number) DynamicPropertyConverterImpl.CONVERTER.convertValue(Double.class, pLeft)).doubleValue();
        double right = ((Number) DynamicPropertyConverterImpl.CONVERTER.convertValue(Double.class, pRight)).doubleValue();
        return Double.compare(left, right);
      }
      if (pLeft instanceof Date || pRight instanceof Date) {
        Date left = (Date) DynamicPropertyConverterImpl.CONVERTER.convertValue(Date.class, pLeft);
        Date right = (Date) DynamicPropertyConverterImpl.CONVERTER.convertValue(Date.class, pRight);
        return Long.compare(left.getTime(), right.getTime());
      }
      if (pLeft instanceof Boolean || pRight instanceof Boolean) {
        Boolean left = (Boolean) DynamicPropertyConverterImpl.CONVERTER.convertValue(Boolean.class, pLeft);
        Boolean right = (Boolean) DynamicPropertyConverterImpl.CONVERTER.convertValue(Boolean.class, pRight);
        return left.compareTo(right);
      }
    }
    catch (RuntimeException e) {
      return null;
    }
    return pLeft.toString().compareTo(pRight.toString());
  }

  //-------------------------------------
  // QueryBuilder

  public QueryExpression createPropertyQueryExpression(String pPropertyName) throws RepositoryException {
    String first = pPropertyName.split("\\.")[0];
    if (mDescriptor != null && !mDescriptor.hasProperty(first))
      throw new RepositoryException("No property " + first + " in item descriptor "
                                    + mDescriptor.getItemDescriptorName());
    return new PropertyExpression(pPropertyName);
  }

  public QueryExpression createConstantQueryExpression(Object pValue) {
    return new ConstantExpression(pValue);
  }

  public Query createComparisonQuery(QueryExpression pLeft, QueryExpression pRight, int pOperation)
    throws RepositoryException
  {
    if (pOperation < EQUALS || pOperation > GREATER_THAN_OR_EQUALS)
      throw new RepositoryException("Unknown comparison " + pOperation);
    // The condition is evaluated in Java against each item's in-memory values, unlike the platform
    // Builder, which turns it into a SQL WHERE condition, so comparisons follow compareValues and
    // compares here instead of the database's own rules.
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        List rights = values(pRight, pItem);
        for (Object left : values(pLeft, pItem)) {
          for (Object right : rights) {
            if (compares(left, right, pOperation))
              return true;
          }
        }
        return false;
      }

      public String toString() {
        return pLeft + " " + OPERATORS[pOperation] + " " + pRight;
      }
    };
  }

  static final String[] OPERATORS = {"=", "!=", "<", ">", "<=", ">="};

  static boolean compares(Object pLeft, Object pRight, int pOperation) {
    if (pLeft == null || pRight == null) {
      if (pOperation == EQUALS)
        return pLeft == pRight;
      if (pOperation == NOT_EQUALS)
        return pRight == null && pLeft != null;
      return false;
    }
    Integer c = compareValues(pLeft, pRight);
    if (c == null)
      return pOperation == NOT_EQUALS;
    switch (pOperation) {
      case EQUALS: return c == 0;
      case NOT_EQUALS: return c != 0;
      case LESS_THAN: return c < 0;
      case GREATER_THAN: return c > 0;
      case LESS_THAN_OR_EQUALS: return c <= 0;
      default: return c >= 0;
    }
  }

  public Query createPatternMatchQuery(QueryExpression pProperty, QueryExpression pPattern, int pOperation,
                                       boolean pIgnoreCase) throws RepositoryException
  {
    if (pOperation < CONTAINS || pOperation > ENDS_WITH)
      throw new RepositoryException("Unknown pattern match " + pOperation);
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        List patterns = values(pPattern, pItem);
        for (Object value : values(pProperty, pItem)) {
          for (Object pattern : patterns) {
            if (value == null || pattern == null)
              continue;
            String v = value.toString();
            String p = pattern.toString();
            if (pIgnoreCase) {
              v = v.toLowerCase();
              p = p.toLowerCase();
            }
            if (pOperation == CONTAINS ? v.contains(p) : pOperation == STARTS_WITH ? v.startsWith(p) : v.endsWith(p))
              return true;
          }
        }
        return false;
      }

      public String toString() {
        return pProperty + (pOperation == CONTAINS ? " CONTAINS " : pOperation == STARTS_WITH ? " STARTS WITH " : " ENDS WITH ")
          + (pIgnoreCase ? "IGNORECASE " : "") + pPattern;
      }
    };
  }

  public Query createIncludesQuery(QueryExpression pCollection, QueryExpression pValue) {
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        List elements = values(pCollection, pItem);
        for (Object value : values(pValue, pItem)) {
          List wanted = new ArrayList();
          addValues(wanted, value);
          for (Object w : wanted) {
            for (Object element : elements) {
              if (compares(element, w, EQUALS))
                return true;
            }
          }
        }
        return false;
      }

      public String toString() {
        return pCollection + " INCLUDES " + pValue;
      }
    };
  }

  public Query createIsNullQuery(QueryExpression pProperty) {
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        for (Object value : values(pProperty, pItem)) {
          if (value != null)
            return false;
        }
        return true;
      }

      public String toString() {
        return pProperty + " IS NULL";
      }
    };
  }

  public Query createAndQuery(Query[] pQueries) throws RepositoryException {
    Clause[] clauses = clauses(pQueries);
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        for (Clause c : clauses) {
          if (!c.matches(pItem))
            return false;
        }
        return true;
      }

      public String toString() {
        return "(" + join(clauses, " AND ") + ")";
      }
    };
  }

  public Query createOrQuery(Query[] pQueries) throws RepositoryException {
    Clause[] clauses = clauses(pQueries);
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        for (Clause c : clauses) {
          if (c.matches(pItem))
            return true;
        }
        return false;
      }

      public String toString() {
        return "(" + join(clauses, " OR ") + ")";
      }
    };
  }

  public Query createNotQuery(Query pQuery) throws RepositoryException {
    Clause clause = clauses(new Query[] {pQuery})[0];
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        return !clause.matches(pItem);
      }

      public String toString() {
        return "NOT " + clause;
      }
    };
  }

  public Query createIdMatchingQuery(String[] pIds) {
    Set<String> ids = new HashSet<>(Arrays.asList(pIds));
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        return ids.contains(pItem.getRepositoryId());
      }

      public String toString() {
        return "ID IN " + ids;
      }
    };
  }

  public Query createUnconstrainedQuery() {
    return new Clause() {
      public boolean matches(RepositoryItem pItem) {
        return true;
      }

      public String toString() {
        return "ALL";
      }
    };
  }

  static Clause[] clauses(Query[] pQueries) throws RepositoryException {
    Clause[] clauses = new Clause[pQueries.length];
    for (int i = 0; i < pQueries.length; i++) {
      if (!(pQueries[i] instanceof Clause))
        throw new RepositoryException("Not a query of this repository: " + pQueries[i]);
      clauses[i] = (Clause) pQueries[i];
    }
    return clauses;
  }

  static String join(Clause[] pClauses, String pSeparator) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < pClauses.length; i++)
      sb.append(i == 0 ? "" : pSeparator).append(pClauses[i]);
    return sb.toString();
  }
}
