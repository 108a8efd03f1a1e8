// Stand-in for the platform class atg.repository.rql.RqlStatement: a parsed RQL query run against a repository view.
package atg.repository.rql;

import atg.repository.Query;
import atg.repository.QueryBuilder;
import atg.repository.QueryExpression;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.repository.RepositoryView;
import atg.repository.SortDirective;
import atg.repository.SortDirectives;

import java.util.ArrayList;
import java.util.List;

/**
 * An RQL statement. Supported: comparisons (= != < <= > >=) of a (dotted) property
 * with a string "..", a number, TRUE/FALSE or a parameter ?n; STARTS WITH, ENDS WITH,
 * CONTAINS (each optionally IGNORECASE); IS NULL, IS NOT NULL; INCLUDES value,
 * INCLUDES ANY {..}, INCLUDES ALL {..}; ID IN {..}; ALL; AND, OR, NOT and parentheses;
 * then ORDER BY prop [SORT ASC|DESC], ... and RANGE start+count (or +count, start+).
 */
public class RqlStatement
{
  String mText;

  RqlStatement(String pText) {
    mText = pText;
  }

  /**
   * @return the statement for the RQL text
   * @throws RepositoryException if the text is not valid RQL
   */
  public static RqlStatement parseRqlStatement(String pText) throws RepositoryException {
    RqlStatement statement = new RqlStatement(pText);
    // Unlike the platform, which keeps the parsed statement, only the text is kept here; each
    // execute parses it again with the view's query builder.
    new Parser(pText, null, null).statement();
    return statement;
  }

  /** @return the matching items of pView with the parameters ?0.. of pParams, or null if none */
  public RepositoryItem[] executeQuery(RepositoryView pView, Object[] pParams) throws RepositoryException {
    Parser parser = new Parser(mText, pView.getQueryBuilder(), pParams);
    Query query = parser.statement();
    return pView.executeQuery(query, parser.mStart, parser.mEnd, parser.mSortDirectives);
  }

  /** @return the matching items, bypassing caches (there are none here), or null if none */
  public RepositoryItem[] executeQueryUncached(RepositoryView pView, Object[] pParams) throws RepositoryException {
    return executeQuery(pView, pParams);
  }

  /** @return the number of matching items of pView */
  public int executeCountQuery(RepositoryView pView, Object[] pParams) throws RepositoryException {
    return pView.executeCountQuery(new Parser(mText, pView.getQueryBuilder(), pParams).statement());
  }

  public String toString() {
    return mText;
  }

  /**
   * Parses RQL; with a null builder it only checks the syntax.
   */
  static class Parser
  {
    List<Object> mTokens = new ArrayList<>();
    int mPos;
    QueryBuilder mBuilder;
    Object[] mParams;
    SortDirectives mSortDirectives;
    int mStart = 0;
    int mEnd = -1;
    String mText;

    /** a keyword or symbol token */
    static class Word
    {
      String mText;

      Word(String pText) {
        mText = pText;
      }

      public String toString() {
        return mText;
      }
    }

    /** a parameter token ?n */
    static class Param
    {
      int mIndex;

      Param(int pIndex) {
        mIndex = pIndex;
      }
    }

    Parser(String pText, QueryBuilder pBuilder, Object[] pParams) throws RepositoryException {
      mText = pText;
      mBuilder = pBuilder;
      mParams = pParams;
      tokenize(pText);
    }

    void tokenize(String pText) throws RepositoryException {
      int i = 0;
      while (i < pText.length()) {
        char c = pText.charAt(i);
        if (Character.isWhitespace(c)) {
          i++;
        }
        else if (c == '"') {
          StringBuilder sb = new StringBuilder();
          i++;
          while (i < pText.length() && pText.charAt(i) != '"') {
            if (pText.charAt(i) == '\\' && i + 1 < pText.length())
              i++;
            sb.append(pText.charAt(i++));
          }
          if (i >= pText.length())
            throw error("unterminated string");
          i++;
          mTokens.add(sb.toString());
        }
        else if (c == '?') {
          int j = ++i;
          while (i < pText.length() && Character.isDigit(pText.charAt(i)))
            i++;
          if (j == i)
            throw error("parameter without a number");
          mTokens.add(new Param(Integer.parseInt(pText.substring(j, i))));
        }
        else if (Character.isDigit(c) || (c == '-' && i + 1 < pText.length() && Character.isDigit(pText.charAt(i + 1)))) {
          int j = i++;
          while (i < pText.length() && (Character.isDigit(pText.charAt(i)) || pText.charAt(i) == '.'))
            i++;
          String n = pText.substring(j, i);
          mTokens.add(n.contains(".") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n));
        }
        else if (Character.isLetter(c) || c == '_' || c == '$') {
          int j = i;
          while (i < pText.length() && (Character.isLetterOrDigit(pText.charAt(i)) || "_$.-".indexOf(pText.charAt(i)) >= 0))
            i++;
          mTokens.add(new Word(pText.substring(j, i)));
        }
        else if (pText.startsWith("!=", i) || pText.startsWith("<=", i) || pText.startsWith(">=", i)) {
          mTokens.add(new Word(pText.substring(i, i + 2)));
          i += 2;
        }
        else if ("=<>(){},+".indexOf(c) >= 0) {
          mTokens.add(new Word(String.valueOf(c)));
          i++;
        }
        else
          throw error("unexpected character '" + c + "'");
      }
    }

    RepositoryException error(String pMessage) {
      return new RepositoryException("Bad RQL \"" + mText + "\": " + pMessage);
    }

    boolean isWord(String pWord) {
      return mPos < mTokens.size() && mTokens.get(mPos) instanceof Word
        && ((Word) mTokens.get(mPos)).mText.equalsIgnoreCase(pWord);
    }

    boolean accept(String pWord) {
      if (!isWord(pWord))
        return false;
      mPos++;
      return true;
    }

    void expect(String pWord) throws RepositoryException {
      if (!accept(pWord))
        throw error("expected " + pWord + " at " + (mPos < mTokens.size() ? mTokens.get(mPos) : "the end"));
    }

    Query statement() throws RepositoryException {
      Query query = or();
      if (accept("ORDER")) {
        expect("BY");
        mSortDirectives = new SortDirectives();
        do {
          String property = name();
          int dir = SortDirective.DIR_ASCENDING;
          if (accept("SORT")) {
            if (accept("DESC"))
              dir = SortDirective.DIR_DESCENDING;
            else
              expect("ASC");
          }
          mSortDirectives.addDirective(new SortDirective(property, dir));
        } while (accept(","));
      }
      if (accept("RANGE")) {
        if (accept("+")) {
          mEnd = number().intValue();
        }
        else {
          mStart = number().intValue();
          expect("+");
          if (mPos < mTokens.size() && !(mTokens.get(mPos) instanceof Word))
            mEnd = mStart + number().intValue();
        }
      }
      if (mPos < mTokens.size())
        throw error("unexpected " + mTokens.get(mPos));
      return query;
    }

    Number number() throws RepositoryException {
      Object v = mPos < mTokens.size() ? mTokens.get(mPos++) : null;
      if (v instanceof Param) {
        if (mBuilder == null)
          return 0;
        v = param((Param) v);
      }
      if (!(v instanceof Number))
        throw error("expected a number");
      return (Number) v;
    }

    Query or() throws RepositoryException {
      List<Query> parts = new ArrayList<>();
      parts.add(and());
      while (accept("OR"))
        parts.add(and());
      return parts.size() == 1 || mBuilder == null ? parts.get(0) : mBuilder.createOrQuery(parts.toArray(new Query[0]));
    }

    Query and() throws RepositoryException {
      List<Query> parts = new ArrayList<>();
      parts.add(not());
      while (accept("AND"))
        parts.add(not());
      return parts.size() == 1 || mBuilder == null ? parts.get(0) : mBuilder.createAndQuery(parts.toArray(new Query[0]));
    }

    Query not() throws RepositoryException {
      if (accept("NOT")) {
        Query q = not();
        return mBuilder == null ? null : mBuilder.createNotQuery(q);
      }
      return primary();
    }

    Query primary() throws RepositoryException {
      if (accept("(")) {
        Query q = or();
        expect(")");
        return q;
      }
      if (accept("ALL"))
        return mBuilder == null ? null : mBuilder.createUnconstrainedQuery();
      if (isWord("ID") && mPos + 1 < mTokens.size() && mTokens.get(mPos + 1) instanceof Word
          && ((Word) mTokens.get(mPos + 1)).mText.equalsIgnoreCase("IN")) {
        mPos += 2;
        List<Object> ids = list();
        String[] strings = new String[ids.size()];
        for (int i = 0; i < strings.length; i++)
          strings[i] = String.valueOf(ids.get(i));
        return mBuilder == null ? null : mBuilder.createIdMatchingQuery(strings);
      }
      String property = name();
      QueryExpression prop = mBuilder == null ? null : mBuilder.createPropertyQueryExpression(property);
      if (accept("IS")) {
        boolean negate = accept("NOT");
        expect("NULL");
        if (mBuilder == null)
          return null;
        Query q = mBuilder.createIsNullQuery(prop);
        return negate ? mBuilder.createNotQuery(q) : q;
      }
      if (accept("INCLUDES")) {
        boolean any = accept("ANY");
        boolean all = !any && accept("ALL");
        if (!any && !all) {
          // INCLUDES ITEM (...), which the platform's RQL accepts for collections of items, fails
          // here, because constant() rejects the word ITEM.
          Object value = constant();
          return mBuilder == null ? null : mBuilder.createIncludesQuery(prop, constantExpression(value));
        }
        List<Object> values = list();
        if (mBuilder == null)
          return null;
        Query[] parts = new Query[values.size()];
        for (int i = 0; i < parts.length; i++)
          parts[i] = mBuilder.createIncludesQuery(prop, constantExpression(values.get(i)));
        return any ? mBuilder.createOrQuery(parts) : mBuilder.createAndQuery(parts);
      }
      int pattern = accept("STARTS") ? QueryBuilder.STARTS_WITH : accept("ENDS") ? QueryBuilder.ENDS_WITH
        : accept("CONTAINS") ? QueryBuilder.CONTAINS : -1;
      if (pattern >= 0) {
        if (pattern != QueryBuilder.CONTAINS)
          expect("WITH");
        boolean ignoreCase = accept("IGNORECASE");
        Object value = constant();
        return mBuilder == null ? null
          : mBuilder.createPatternMatchQuery(prop, constantExpression(value), pattern, ignoreCase);
      }
      String[] ops = {"=", "!=", "<", ">", "<=", ">="};
      int[] codes = {QueryBuilder.EQUALS, QueryBuilder.NOT_EQUALS, QueryBuilder.LESS_THAN,
                     QueryBuilder.GREATER_THAN, QueryBuilder.LESS_THAN_OR_EQUALS, QueryBuilder.GREATER_THAN_OR_EQUALS};
      for (int i = 0; i < ops.length; i++) {
        if (accept(ops[i])) {
          Object value = constant();
          return mBuilder == null ? null : mBuilder.createComparisonQuery(prop, constantExpression(value), codes[i]);
        }
      }
      // Other platform RQL forms such as MATCHES, MATCHES ANY and COUNT (...) also end in this
      // error, since no branch above accepts them.
      throw error("expected an operator after " + property);
    }

    String name() throws RepositoryException {
      if (mPos >= mTokens.size() || !(mTokens.get(mPos) instanceof Word))
        throw error("expected a property name");
      return ((Word) mTokens.get(mPos++)).mText;
    }

    Object constant() throws RepositoryException {
      if (mPos >= mTokens.size())
        throw error("expected a value");
      Object t = mTokens.get(mPos++);
      if (t instanceof Param)
        return param((Param) t);
      if (t instanceof Word) {
        String w = ((Word) t).mText;
        if (w.equalsIgnoreCase("TRUE"))
          return Boolean.TRUE;
        if (w.equalsIgnoreCase("FALSE"))
          return Boolean.FALSE;
        if (w.equalsIgnoreCase("NULL"))
          return null;
        throw error("expected a value at " + w);
      }
      return t;
    }

    List<Object> list() throws RepositoryException {
      expect("{");
      List<Object> values = new ArrayList<>();
      if (!accept("}")) {
        do {
          values.add(constant());
        } while (accept(","));
        expect("}");
      }
      return values;
    }

    Object param(Param pParam) throws RepositoryException {
      if (mBuilder == null)
        return null;
      if (mParams == null || pParam.mIndex >= mParams.length)
        throw error("no value for parameter ?" + pParam.mIndex);
      return mParams[pParam.mIndex];
    }

    QueryExpression constantExpression(Object pValue) throws RepositoryException {
      return mBuilder.createConstantQueryExpression(pValue);
    }
  }
}
