// Stand-in for the pages of the web application and the platform's request pipeline: the page-script host.
// It starts Nucleus on the configuration folder and runs a page script, one line a step, in one session:
//   set /path/Component.property value     what a form input or a page's c:set does
//                                           (a value "bean:/path/Other.property" takes that value, as beanvalue does)
//   param name value | header name value   request parameters and headers for the next submit, droplet or call
//   upload /path/Component.property file   an uploaded file for the next submit
//   submit /path/FormHandler.name           calls handleName(request, response)
//                                           (between the form's beforeSet and afterSet, as the pipeline does)
//   droplet /path/Droplet name=value ...    calls service(request, response), prints each rendered oparam
//                                           (name=bean:/path/Other.property: an object parameter, as beanvalue does)
//   get /path/Component.property[.sub...]   prints a value as a page reads it
//   call /path/Component.method arg ...     calls a public method, the request and response filled in
//                                           (/path/Component.property.method: a method of that property's value)
//                                           (a response sent as an attachment is saved to the file it names)
//   wait /path/Component.property value     repeats the get, as a polling page does, until it prints value
//   # a comment
package atg.servlet;

import atg.beans.DynamicBeans;
import atg.beans.DynamicPropertyDescriptor;
import atg.droplet.DropletException;
import atg.droplet.GenericFormHandler;
import atg.nucleus.Configuration;
import atg.nucleus.GenericService;
import atg.nucleus.Nucleus;
import atg.repository.RepositoryException;
import atg.repository.RepositoryItem;
import atg.service.asset.AssetUtils;
import atg.service.asset.AssetWrapper;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.*;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Runs page scripts against the components of the configuration folder.
 * Usage: PageScriptHost [script-file]; with no file (or "-") it reads standard input.
 */
public class PageScriptHost
{
  static {
    // the servlet mocks log through log4j's API, which has no provider here: keep it quiet
    System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory");
  }

  final PrintStream mOut;
  final MockHttpSession mSession = new MockHttpSession();
  /** parameters, headers, uploads and request-scope settings for the next submit, droplet or call */
  final List<String[]> mPending = new ArrayList<>();
  DynamoHttpServletRequest mRequest;
  DynamoHttpServletResponse mResponse;

  public PageScriptHost(PrintStream pOut) {
    mOut = pOut;
  }

  public static void main(String[] pArgs) throws IOException {
    Reader in = pArgs.length == 0 || pArgs[0].equals("-")
      ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
      : new InputStreamReader(new FileInputStream(pArgs[0]), StandardCharsets.UTF_8);
    new PageScriptHost(System.out).run(in);
    System.out.flush();
  }

  /** Runs each line of the script as one request of the session. */
  public void run(Reader pScript) throws IOException {
    BufferedReader reader = new BufferedReader(pScript);
    String line;
    while ((line = reader.readLine()) != null) {
      line = line.trim();
      if (line.length() == 0 || line.startsWith("#"))
        continue;
      mOut.println("> " + line);
      try {
        runLine(line);
      }
      catch (Exception e) {
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        mOut.println("exception: " + cause);
      }
      finally {
        ServletUtil.setCurrentRequest(null);
      }
    }
  }

  void runLine(String pLine) throws Exception {
    String[] verbAndRest = pLine.split("\\s+", 2);
    String verb = verbAndRest[0];
    String rest = verbAndRest.length > 1 ? verbAndRest[1] : "";
    startRequest();
    switch (verb) {
      case "set":
        set(rest);
        break;
      case "param":
      case "header":
      case "upload":
        String[] nameAndValue = rest.split("\\s+", 2);
        mPending.add(new String[] { verb, nameAndValue[0], nameAndValue.length > 1 ? nameAndValue[1] : "" });
        break;
      case "submit":
        submit(rest.trim());
        break;
      case "droplet":
        droplet(tokens(rest));
        break;
      case "get":
        print(getValue(rest.trim()), "");
        break;
      case "call":
        call(tokens(rest));
        break;
      case "wait":
        waitFor(rest.trim());
        break;
      default:
        throw new IllegalArgumentException("unknown verb " + verb);
    }
  }

  /** A new request of the session, made the current request. */
  void startRequest() {
    MockHttpServletRequest request = new MockHttpServletRequest();
    request.setSession(mSession);
    MockHttpServletResponse response = new MockHttpServletResponse();
    mRequest = new DynamoHttpServletRequest(request);
    mResponse = new DynamoHttpServletResponse(response);
    mRequest.setResponse(mResponse);
    ServletUtil.setCurrentRequest(mRequest);
  }

  /** Applies the pending parameters, headers, uploads and settings to the current request. */
  void applyPending() throws Exception {
    MockHttpServletRequest request = (MockHttpServletRequest)mRequest.getRequest();
    for (String[] pending : mPending) {
      if (pending[0].equals("param"))
        request.addParameter(pending[1], pending[2]);
      else if (pending[0].equals("header"))
        request.addHeader(pending[1], pending[2]);
      else if (pending[0].equals("upload")) {
        File file = new File(pending[2]);
        setValue(pending[1], new UploadedFile(file, file.getName(), URLConnection.guessContentTypeFromName(file.getName())));
      }
      else
        setValue(pending[1], beanValue(pending[2]));
    }
    mPending.clear();
  }

  //-------------------------------------
  // verbs

  /** set /path/Component.property value; held for the next submit, droplet or call when the component is request scoped */
  void set(String pRest) throws Exception {
    String[] pathAndValue = pRest.split("\\s+", 2);
    String[] split = splitPath(pathAndValue[0]);
    String value = pathAndValue.length > 1 ? pathAndValue[1] : "";
    Configuration config = Nucleus.getGlobalNucleus().getConfiguration(split[0]);
    if (config != null && "request".equals(config.getScope()))
      mPending.add(new String[] { "set", pathAndValue[0], value });
    else
      setValue(pathAndValue[0], beanValue(value));
  }

  /** @return the value of the property that "bean:/path/Component.property" names, else pValue */
  Object beanValue(String pValue) throws Exception {
    return pValue.startsWith("bean:") ? getValue(pValue.substring(5)) : pValue;
  }

  void submit(String pPath) throws Exception {
    applyPending();
    String[] split = splitPath(pPath);
    Object handler = component(split[0]);
    String name = split[1];
    Method method = handler.getClass().getMethod("handle" + Character.toUpperCase(name.charAt(0)) + name.substring(1),
                                                 DynamoHttpServletRequest.class, DynamoHttpServletResponse.class);
    Object result;
    if (handler instanceof GenericFormHandler) { // the pipeline's steps around a submit
      GenericFormHandler form = (GenericFormHandler)handler;
      form.resetFormExceptions();
      form.beforeSet(mRequest, mResponse);
      try {
        result = method.invoke(handler, mRequest, mResponse);
      }
      finally {
        form.afterSet(mRequest, mResponse);
      }
    }
    else
      result = method.invoke(handler, mRequest, mResponse);
    mOut.println("result: " + result);
    MockHttpServletResponse response = (MockHttpServletResponse)mResponse.getResponse();
    if (response.getRedirectedUrl() != null)
      mOut.println("redirect: " + response.getRedirectedUrl());
    if (response.getForwardedUrl() != null)
      mOut.println("forward: " + response.getForwardedUrl());
    if (handler instanceof GenericFormHandler) {
      for (Object exception : ((GenericFormHandler)handler).getFormExceptions())
        mOut.println("form exception: " + ((DropletException)exception).getMessage());
    }
  }

  void droplet(List<String> pTokens) throws Exception {
    applyPending();
    MockHttpServletRequest request = (MockHttpServletRequest)mRequest.getRequest();
    for (String token : pTokens.subList(1, pTokens.size())) {
      int eq = token.indexOf('=');
      if (token.startsWith("bean:", eq + 1)) // an input parameter given a component's value, as beanvalue does
        mRequest.mParameters.put(token.substring(0, eq), beanValue(token.substring(eq + 1)));
      else
        request.addParameter(token.substring(0, eq), token.substring(eq + 1));
    }
    DynamoServlet droplet = (DynamoServlet)component(pTokens.get(0));
    droplet.service(mRequest, mResponse);
    for (Map.Entry<String, Map<String, Object>> rendered : mRequest.getRenderedParameters()) {
      mOut.println("oparam " + rendered.getKey());
      for (Map.Entry<String, Object> param : rendered.getValue().entrySet())
        print(param.getValue(), "  " + param.getKey() + " = ");
    }
  }

  void call(List<String> pTokens) throws Exception {
    applyPending();
    String[] split = splitPath(pTokens.get(0));
    Object target = component(split[0]);
    // a method of a bean that a property path reaches, as /path/Component.property.method
    int dot = split[1].lastIndexOf('.');
    for (String name : dot < 0 ? new String[0] : split[1].substring(0, dot).split("\\."))
      target = property(target, name);
    split[1] = split[1].substring(dot + 1);
    List<String> args = pTokens.subList(1, pTokens.size());
    List<Method> methods = new ArrayList<>(Arrays.asList(target.getClass().getMethods()));
    // as a page would: the form taking the request first, then plain arguments before arrays, text to text
    methods.sort(Comparator.comparingInt((Method m) -> argumentCount(m) - m.getParameterCount())
                 .thenComparingInt(m -> (int)Arrays.stream(m.getParameterTypes()).filter(Class::isArray).count())
                 .thenComparingInt(m -> textToOtherTypes(m, args)));
    for (Method method : methods) {
      if (!method.getName().equals(split[1]) || argumentCount(method) != args.size())
        continue;
      Class[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      Iterator<String> arg = args.iterator();
      for (int i = 0; i < types.length; i++) {
        if (ServletRequest.class.isAssignableFrom(types[i]))
          values[i] = mRequest;
        else if (ServletResponse.class.isAssignableFrom(types[i]))
          values[i] = mResponse;
        else
          values[i] = argument(arg.next(), types[i], method.getGenericParameterTypes()[i]);
      }
      Object result = method.invoke(target, values);
      if (method.getReturnType() != void.class)
        print(result, "");
      download();
      return;
    }
    throw new NoSuchMethodException(split[1] + " with " + args.size() + " arguments in " + target.getClass().getName());
  }

  /**
   * wait /path/Component.property value: reads the property again, one request each time as a polling page
   * does, until it prints value (for a background operation to finish; ten seconds at most), then prints it
   */
  void waitFor(String pRest) throws Exception {
    String[] pathAndValue = pRest.split("\\s+", 2);
    String expected = pathAndValue.length > 1 ? pathAndValue[1] : "";
    long end = System.currentTimeMillis() + 10000;
    Object value = getValue(pathAndValue[0]);
    while (!expected.equals(format(value)) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      startRequest();
      value = getValue(pathAndValue[0]);
    }
    print(value, "");
  }

  /** Saves a response sent as an attachment to the file it names, as a browser's download does, and prints it. */
  void download() throws IOException {
    MockHttpServletResponse response = (MockHttpServletResponse)mResponse.getResponse();
    String disposition = response.getHeader("Content-Disposition");
    if (disposition == null || !disposition.contains("filename="))
      return;
    File file = new File(disposition.substring(disposition.indexOf("filename=") + 9).trim());
    java.nio.file.Files.write(file.toPath(), response.getContentAsByteArray());
    mOut.println("download: " + file + "\n" + response.getContentAsString(StandardCharsets.UTF_8).trim());
  }

  /** @return pArg converted to pType: an asset URI as the asset where one is expected, else as configuration values are */
  Object argument(String pArg, Class pType, java.lang.reflect.Type pGenericType) throws Exception {
    if (isAssetURI(pArg) && !pType.isAssignableFrom(String.class) && !Collection.class.isAssignableFrom(pType) && !pType.isArray()) {
      AssetWrapper asset = AssetUtils.getAssetResolver().resolveAsset(pArg);
      return pType.isInstance(asset) ? asset : asset.getAsset();
    }
    return Configuration.convertValue(pArg, pType, pGenericType, mRequest);
  }

  /** @return how many plain text arguments (not asset URIs) pMethod would take as other types than text */
  static int textToOtherTypes(Method pMethod, List<String> pArgs) {
    int count = 0, arg = 0;
    for (Class type : pMethod.getParameterTypes()) {
      if (ServletRequest.class.isAssignableFrom(type) || ServletResponse.class.isAssignableFrom(type) || arg >= pArgs.size())
        continue;
      if (!isAssetURI(pArgs.get(arg++)) && !type.isAssignableFrom(String.class))
        count++;
    }
    return count;
  }

  static boolean isAssetURI(String pArg) {
    return pArg.startsWith(AssetUtils.REPOSITORY_SCHEME) || pArg.startsWith(AssetUtils.FILE_SCHEME);
  }

  static int argumentCount(Method pMethod) {
    int count = 0;
    for (Class type : pMethod.getParameterTypes()) {
      if (!ServletRequest.class.isAssignableFrom(type) && !ServletResponse.class.isAssignableFrom(type))
        count++;
    }
    return count;
  }

  /** @return the words of pRest; "double quotes" keep spaces in a word */
  static List<String> tokens(String pRest) {
    List<String> tokens = new ArrayList<>();
    StringBuilder token = null;
    boolean quoted = false;
    for (char c : pRest.toCharArray()) {
      if (c == '"')
        quoted = !quoted;
      else if (Character.isWhitespace(c) && !quoted) {
        if (token != null)
          tokens.add(token.toString());
        token = null;
        continue;
      }
      else if (token == null)
        token = new StringBuilder().append(c);
      else
        token.append(c);
      if (c == '"' && token == null)
        token = new StringBuilder();
    }
    if (token != null)
      tokens.add(token.toString());
    return tokens;
  }

  //-------------------------------------
  // property paths

  /** @return { component path, property path } of /path/Component.property.sub */
  static String[] splitPath(String pPath) {
    int dot = pPath.indexOf('.', pPath.lastIndexOf('/'));
    if (dot < 0)
      return new String[] { pPath, "" };
    return new String[] { pPath.substring(0, dot), pPath.substring(dot + 1) };
  }

  Object component(String pPath) {
    Object component = mRequest.resolveName(pPath);
    if (component == null)
      throw new IllegalArgumentException("no component " + pPath);
    return component;
  }

  Object getValue(String pPath) throws Exception {
    String[] split = splitPath(pPath);
    Object value = component(split[0]);
    if (split[1].length() > 0) {
      for (String name : split[1].split("\\."))
        value = property(value, name);
    }
    return value;
  }

  /** Sets the last property of pPath, converting a string value to its type. */
  void setValue(String pPath, Object pValue) throws Exception {
    String[] split = splitPath(pPath);
    Object bean = component(split[0]);
    String[] names = split[1].split("\\.");
    for (int i = 0; i < names.length - 1; i++)
      bean = property(bean, names[i]);
    String name = names[names.length - 1];
    if (bean instanceof Map)
      ((Map)bean).put(name, pValue);
    else if (pValue instanceof String)
      Configuration.setProperty(bean, name, (String)pValue, mRequest);
    else {
      Method setter = Configuration.getPropertyDescriptor(bean.getClass(), name).getWriteMethod();
      if (pValue instanceof UploadedFile && setter.getParameterTypes()[0] == byte[].class)
        pValue = ((UploadedFile)pValue).toByteArray(); // an uploaded file into a content property
      setter.invoke(bean, pValue);
    }
  }

  /** @return a property as a page reads it: list and array elements by index, else through the dynamic beans */
  static Object property(Object pBean, String pName) throws Exception {
    if (pBean == null)
      return null;
    if (pBean instanceof List && pName.matches("\\d+"))
      return ((List)pBean).get(Integer.parseInt(pName));
    if (pBean.getClass().isArray() && pName.matches("\\d+"))
      return Array.get(pBean, Integer.parseInt(pName));
    return DynamicBeans.getPropertyValue(pBean, pName);
  }

  //-------------------------------------
  // printing

  /** Prints a value as a page reads it: collections, arrays and maps element by element. */
  void print(Object pValue, String pPrefix) {
    if (pValue instanceof Collection || (pValue != null && pValue.getClass().isArray() && !(pValue instanceof byte[]))) {
      List list = pValue instanceof Collection ? new ArrayList((Collection)pValue) : arrayList(pValue);
      mOut.println(pPrefix + "(" + list.size() + " elements)");
      for (int i = 0; i < list.size(); i++)
        mOut.println(pPrefix.replaceAll(".", " ") + "[" + i + "] " + format(list.get(i)));
    }
    else if (pValue instanceof Map) {
      Map map = (Map)pValue;
      mOut.println(pPrefix + "(" + map.size() + " entries)");
      for (Object key : new TreeMap<Object, Object>(stringKeys(map)).keySet())
        mOut.println(pPrefix.replaceAll(".", " ") + key + " = " + format(stringKeys(map).get(key)));
    }
    else
      mOut.println(pPrefix + format(pValue));
  }

  static List arrayList(Object pArray) {
    List list = new ArrayList();
    for (int i = 0; i < Array.getLength(pArray); i++)
      list.add(Array.get(pArray, i));
    return list;
  }

  static Map<Object, Object> stringKeys(Map pMap) {
    Map<Object, Object> keys = new HashMap<>();
    for (Object entry : pMap.entrySet())
      keys.put(String.valueOf(((Map.Entry)entry).getKey()), ((Map.Entry)entry).getValue());
    return keys;
  }

  /** @return one value on one line; a repository item as type:id with its properties */
  static String format(Object pValue) {
    if (pValue instanceof RepositoryItem) {
      RepositoryItem item = (RepositoryItem)pValue;
      StringBuilder text = new StringBuilder(name(item)).append(" {");
      try {
        String separator = "";
        for (DynamicPropertyDescriptor pd : item.getItemDescriptor().getPropertyDescriptors()) {
          Object value = item.getPropertyValue(pd.getName());
          if (value != null) {
            text.append(separator).append(pd.getName()).append('=').append(shortFormat(value));
            separator = ", ";
          }
        }
      }
      catch (RepositoryException e) {
        text.append(e);
      }
      return text.append('}').toString();
    }
    return shortFormat(pValue);
  }

  /** @return type:id of an item */
  static String name(RepositoryItem pItem) {
    try {
      return pItem.getItemDescriptor().getItemDescriptorName() + ":" + pItem.getRepositoryId();
    }
    catch (RepositoryException e) {
      return "?:" + pItem.getRepositoryId();
    }
  }

  /** @return a value on one line, items within it as type:id */
  static String shortFormat(Object pValue) {
    if (pValue instanceof RepositoryItem)
      return name((RepositoryItem)pValue);
    if (pValue instanceof Map) {
      StringJoiner text = new StringJoiner(", ", "{", "}");
      for (Object entry : ((Map)pValue).entrySet())
        text.add(((Map.Entry)entry).getKey() + "=" + shortFormat(((Map.Entry)entry).getValue()));
      return text.toString();
    }
    if (pValue instanceof Collection || (pValue != null && pValue.getClass().isArray() && !(pValue instanceof byte[]))) {
      StringJoiner text = new StringJoiner(", ", "[", "]");
      for (Object element : pValue instanceof Collection ? (Collection)pValue : arrayList(pValue))
        text.add(shortFormat(element));
      return text.toString();
    }
    if (pValue instanceof byte[])
      return new String((byte[])pValue, StandardCharsets.UTF_8);
    if (pValue instanceof GenericService && ((GenericService)pValue).getAbsoluteName() != null)
      return ((GenericService)pValue).getAbsoluteName();
    if (pValue != null && !(pValue instanceof GenericService) && declaresObjectToString(pValue))
      return beanFormat(pValue);
    return String.valueOf(pValue);
  }

  static boolean declaresObjectToString(Object pValue) {
    try {
      return pValue.getClass().getMethod("toString").getDeclaringClass() == Object.class;
    }
    catch (NoSuchMethodException e) {
      return false;
    }
  }

  /** @return a bean without a text of its own as Class{property=value, ...}, its plain properties only */
  static String beanFormat(Object pValue) {
    StringJoiner text = new StringJoiner(", ", pValue.getClass().getSimpleName() + "{", "}");
    try {
      for (PropertyDescriptor pd : Introspector.getBeanInfo(pValue.getClass(), Object.class).getPropertyDescriptors()) {
        Class type = pd.getPropertyType();
        if (pd.getReadMethod() != null && type != null && (type.isPrimitive() || type == String.class
            || type == Boolean.class || Number.class.isAssignableFrom(type)))
          text.add(pd.getName() + "=" + pd.getReadMethod().invoke(pValue));
      }
    }
    catch (Exception e) {
      text.add(e.toString());
    }
    return text.toString();
  }
}
