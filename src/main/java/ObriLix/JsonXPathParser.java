/*
 * Parses JSON text one character at a time through a numbered state machine. Names, values and
 * whitespace runs are reported to an optional ResponseListener, and a JsonNode tree is built when
 * buildDom is set; slash paths can then select from that tree. feed sends each character through
 * consume, which caches it when CacheContent is on and counts it for node offsets. processChar
 * then moves between states, while containerStack tracks the open objects and arrays. Each object
 * member and array element gets its own node, which is attached to its parent when it closes;
 * selectPath sets the node that getText reads.
 */
package ObriLix;

import java.util.StringTokenizer;
import java.util.Vector;

public class JsonXPathParser extends HeaderRecorder
{
  /**
   * Characters consumed since the last reset, raised before each one is processed, so the first
   * character sits at offset 1; nodes use it as start and end offsets.
   */
  private int charCount = 0;
  /**
   * 0 start, 1 expect object or array, 4 object before key, 5 expecting a value, 6 key text, 7
   * string value, 8 number, 9 literal, 10 after key, 11 after value, 13 outermost container
   * closed.
   */
  private int state     = 0;
  /**
   * Open containers, innermost on top: 2 for an object, 3 for an array; a closing bracket must pop
   * the matching code.
   */
  private IntStack containerStack = new IntStack();
  /**
   * Names of the open members and elements, kept only when no DOM is built.
   */
  private Vector nameStack = new Vector();

  /**
   * The node under construction; after a full parse with the DOM built, it walks back up to the
   * parentless top node.
   */
  protected JsonNode root = null;
  protected JsonNode current = null;

  private StringBuffer rawBuffer = new StringBuffer();
  /**
   * Pending whitespace run, key or value text, emptied by every flushToken.
   */
  private StringBuffer tokenBuffer = null;

  private boolean buildDom = false;

  private boolean useXPathPaths = true;
  /**
   * Characters treated as whitespace besides the five standard ones.
   */
  private String extraDelimiters = "";

  private String currentPath = "";

  /**
   * Not updated when whitespace returns early in states 1, 4, 5, 10 and 11, so state 11 sees the
   * last non-whitespace character and can tell an empty container from a filled one.
   */
  private char lastChar = 0;
  /**
   * Set when the text opens with '(' so that one ')' may follow the JSON.
   */
  private boolean inParens = false;
  /**
   * Characters still to be taken literally after a backslash: 1 for the escaped character, then
   * reset to 4 after 'u' so that the hex digits are covered.
   */
  private int escapeCount = 0;
  private boolean unescape = false;

  private ResponseListener listener = null;

  /**
   * Creates a new instance of the JSON codec.
   */
  public JsonXPathParser(Object responseListener, Object lock)
  {
    super(lock);

    // Any other object leaves the listener null, and every callback then does nothing.
    if(responseListener instanceof ResponseListener)
      listener = (ResponseListener)responseListener;

    clearParseState();
  }

  private void clearParseState()
  {
    lastChar = 0;
    escapeCount = 0;
    charCount = 0;
    state = 0;
    inParens = false;
    containerStack.clear();
    nameStack.clear();
    // Caching stays as CacheContent set it; a new parse starts with an empty cache.
    rawBuffer = (rawBuffer == null ? null : new StringBuffer());
    tokenBuffer = new StringBuffer();
    root = null;
    current = null;

    setCharset("utf-8");
  }

  /**
   * Unlike clearParseState, also drops the selected path and the stored exception. This is needed
   * before another document, since state 13 rejects any non-whitespace.
   */
  public void reset()
  {
    clearParseState();
    currentPath = "";
    setLastException(null);
  }

  protected String getConfigProperty(ParsedParameter p)
  {
    if(p.nameEquals("CacheContent"))
    {
      // A bare CacheContent reports "true" or "false"; with a value it switches caching and
      // returns an empty string.
      if(p.isValueless())
        return ""+hasRawBuffer();
      setRawBuffer(p.getBoolean());
      return "";
    }

    return super.getConfigProperty(p);
  }

  public void setBuildDom(boolean b)
  {
    this.buildDom = b;
  }

  public void setRawBuffer(boolean b)
  {
    // Turning caching on discards earlier cached text and starts with room for 65536 characters.
    this.rawBuffer = (b ? new StringBuffer(65536) : null);
  }

  public boolean isUnescape()
  {
    return this.unescape;
  }

  public void setUnescape(boolean b)
  {
    this.unescape = b;
  }

  public boolean hasRawBuffer()
  {
    return rawBuffer != null;
  }

  /**
   * Checks whether a path exists.
   *
   * @param pattern the pattern to match.
   * @return true if the pattern matches existing nodes in the DOM tree.
   */
  public boolean hasPath(String pattern)
  {
    // An empty pattern or "." never counts, and before any container is parsed there is no tree to
    // search.
    if(pattern == null || pattern.equals("") || pattern.equals("."))
      return false;
    else if (root == null)
      return false;

    return findNode(pattern) != null;
  }

  /**
   * Checks whether a path exists.
   * Throws a <code>ObriLixException</code>
   * if no matching nodes found.
   *
   * @param s the pattern to match.
   * @throws ObriLixException if the pattern does not match any element
   *   in the DOM tree.
   */
  public void checkPath(String s)
  {
    if(s == null || s.equals("") || s.equals("."))
      return;

    if(!selectPath(s))
      throw new ObriLixException(10233, "Invalid XPath.");
  }

  /**
   * Selects the first element matching a path as the current node.
   * If the path starts with '/' then it selects from the root node
   * otherwise it selects from the current node.
   *
   * @param pattern the pattern to match.
   * @return false if no match is found.
   * @throws ObriLixException if the DOM tree has not been built.
   */
  public boolean selectPath(String pattern)
  {
    if(pattern == null || pattern.equals("") || pattern.equals("."))
      return false;
    else if (root == null)
      throw new ObriLixException(10234, "DOM tree unavailable (set BuildDOM to true and reparse).");

    JsonNode n = findNode(pattern);
    if(n != null)
    {
      this.current = n;

      // useXPathPaths is never changed in this class, so the node's own path is kept.
      if(useXPathPaths)
        currentPath = n.getPath();
      else
        currentPath = pattern;
    }

    return n!=null;
  }

  public JsonNode findNode(String pattern)
  {
    // "/a/b" gives tokens a and b searched from root; "b" starts at current once one is selected.
    // A pattern made only of slashes returns the start node itself.
    StringTokenizer st = new StringTokenizer(pattern, "/");
    boolean fromRoot = pattern.startsWith("/") || current==null;

    JsonNode n = (fromRoot ? root : current);
    if(st.hasMoreTokens() && n != null)
      n = n.find(st, fromRoot);

    return n;
  }

  public String getText()
  {
    if(current == null)
      return "";
    return current.text.toString();
  }

  public void feed(String s)
  {
    int length = s.length();
    for(int i=0; i<length; i++)
      consume(s.charAt(i));
  }

  protected void consume(char c)
  {
    if(rawBuffer != null)
      rawBuffer.append(c);

    charCount++;
    processChar(c);
  }

  private void processChar(char c)
  {
    switch(state)
    {
    // A leading '(' is consumed here; any other first character falls through into state 1.
    case 0: // Start
      state = 1;
      if(c=='(')
      {
        inParens = true;
        break;
      }
    case 1: // Object or array
      if(isWhitespace(c))
      {
        // Whitespace is gathered and handed to onPrimitive by flushToken(1) when the next
        // non-whitespace character arrives.
        appendToken(c);
        return;
      }
      else // New object or array
      {
        flushToken(1);
        switch(c)
        {
        case '{': pushContainer(true, 2); break;
        case '[': pushContainer(true, 3); break;
          default : throw new ObriLixException(10232, "Invalid JSON markup.");
        }
      }
      break;
    case 4: // Object
      escapeCount = 0;
      if(isWhitespace(c))
      {
        appendToken(c);
        return;
      }
      else
      {
        flushToken(1);
        // For '{' then '}', state 11 steps back over the unused member node without attaching it,
        // and closeContainer here closes the node the object belongs to.
        if(c == '}') // None
        {
          state = 11;
          processChar(c);
          closeContainer();
        }
        else if(c == '\"') // Key
          state = 6;
        else
          throw new ObriLixException(10232, "Invalid JSON markup.");
      }
      break;
    case 5: // Array
      escapeCount = 0;
      if(isWhitespace(c))
      {
        appendToken(c);
        return;
      }
      else
      {
        flushToken(1);
        // The opening quote stays in the token; unescapeString drops it along with the closing
        // one.
        if(c == '\"') // String element
        {
          appendToken(c);
          state = 7;
        }
        else if(isNumberChar(c)) // Number element
        {
          appendToken(c);
          state = 8;
        }
        else // Other element
        {
          if(c == '{')
            pushContainer(true, 2);
          else if(c == '[')
            pushContainer(true, 3);
          else if(c == ']') // None
          {
            state = 11;
            processChar(c);
          }
          else
          {
            // Starts a literal, which must turn out to be true, false or null.
            appendToken(c);
            state = 9;
          }
        }
      }
      break;
    case 6: // Key characters
      if(escapeCount==0)
      {
        if(c == '\\')
        {
          // The backslash stays in the key so that unescapeString can read the escape.
          appendToken(c);
          escapeCount = 1;
        }
        else if(c == '\"') // End of key
        {
          // With the DOM built, root is the node made for this member at '{' or ',', so the key
          // becomes its name.
          if(root != null)
            root.setName(unescapeString(tokenBuffer.toString()));

          // pushName gets the key with its escapes not decoded.
          flushToken(2);
          state = 10;
        }
        else
          appendToken(c);
      }
      else
      {
        appendToken(c);
        escapeCount--;
        if(c=='u') escapeCount = 4;
      }
      break;
    case 7: // String element characters
      appendToken(c);
      if(escapeCount == 0)
      {
        if(c == '\\')
          escapeCount = 1;
        else if(c == '\"') // End of element
        {
          // The value goes to onString and to the node's text; the element's node then closes, and
          // state 11 waits for ',' or a closing bracket.
          flushToken(0);
          closeContainer();
          state = 11;
        }
      }
      else
      {
        escapeCount--;
        if(c=='u') escapeCount = 4;
      }
      break;
    case 8: // Number element characters
      // The delimiter is replayed in state 11 after the number's node closes. Numbers reach
      // onString like strings, and their syntax is not checked, so "1e-+" is accepted.
      if(isWhitespace(c) || isDelimiter(c)) // End of element
      {
        flushToken(0);
        closeContainer();
        state = 11;
        processChar(c);
      }
      else if(isNumberChar(c))
        appendToken(c);
      else
        throw new ObriLixException(10232, "Invalid JSON markup.");
      break;
    case 9: // null, true or false element characters
      if(isWhitespace(c) || isDelimiter(c)) // End of element
      {
        String tok = tokenBuffer.toString();
        // Case is ignored, so "TRUE" and "Null" pass.
        if(tok.equalsIgnoreCase("true")
        || tok.equalsIgnoreCase("false")
        || tok.equalsIgnoreCase("null"))
        {
          flushToken(0);
          closeContainer();
          state = 11;
          processChar(c);
        }
        else
          throw new ObriLixException(10232, "Invalid JSON markup.");
      }
      else if(tokenBuffer.length()<5)
        appendToken(c);
      else
        throw new ObriLixException(10232, "Invalid JSON markup.");
      break;
    case 10: // Key / element name delimiter
      if(isWhitespace(c))
      {
        appendToken(c);
        return;
      }
      else
      {
        flushToken(1);
        if(c == ':') // Value follows
          state = 5;
        else
        throw new ObriLixException(10232, "Invalid JSON markup.");
      }
      break;
    case 11: // After element value
      if(isWhitespace(c))
      {
        appendToken(c);
        return;
      }
      else
      {
        flushToken(1);
        switch(c)
        {
        // A comma makes a node for the next member or element without pushing the stack, since the
        // container on top stays the same.
        case ',':
          pushContainer(false, containerStack.peek()); 
          break;
        case '}':
          if(containerStack.pop()!=2)
            throw new ObriLixException(10232, "Invalid JSON markup.");

          // Otherwise the members are already closed, and closeContainer closes the node this
          // object is the value of.
          if(lastChar == '{')
          {
            if(buildDom)
              root = root.getParent();
          }
          else
            closeContainer();

          if(containerStack.size()==0)
            state = 13;
          break;

        case ']':
          if(containerStack.pop()!=3)
            throw new ObriLixException(10232, "Invalid JSON markup.");

          // An empty array drops the node made at '[' unattached, and pops the name pushContainer
          // pushed for it.
          if(lastChar == '[')
          {
            popName("");
            if(buildDom)
              root = root.getParent();
          }

          closeContainer();

          if(containerStack.size()==0)
            state = 13;
          break;
          default: throw new ObriLixException(10232, "Invalid JSON markup.");
        }
      }
      break;
    case 13: // End had been reached
      if(inParens && c==')')
        inParens = false;
      else if(!isWhitespace(c))
        throw new ObriLixException(10232, "Invalid JSON markup.");
      break;
    default:
      break;
    }

    lastChar = c;
  }

  private String unescapeString(String s)
  {
    // Escapes are decoded only when unescaping is enabled; otherwise each escape is kept as
    // written. The surrounding quotes of a string value are dropped either way.
    if(s==null || s.length()==0)
      return s;

    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == '\\' && i < s.length() - 1) {
        i++;
        char c2 = s.charAt(i);
        switch (unescape ? c2 : 0) {
        case 'u' :
          if (i < s.length() - 4) {
            byte[] b = new byte[2];
            b[0] = (byte) (Integer.parseInt(s.substring(i + 1, i + 3), 16) & 0xFF);
            b[1] = (byte) (Integer.parseInt(s.substring(i + 3, i + 5), 16) & 0xFF);
            sb.append((char) (((b[0] & 0xFF) << 8) | (b[1] & 0xFF)));
            i += 4;
            break;
          }
          // Too short for a \\uXXXX escape: keep it as written
          sb.append('\\');
          sb.append(c2);
          break;
        case 'n':
          sb.append('\n');
          break;
        case 'r':
          sb.append('\r');
          break;
        case 't':
          sb.append('\t');
          break;
        case 'f':
          sb.append('\f');
          break;
        case 'b':
          sb.append('\b');
          break;
        case '"':
        case '\\':
        case '/':
          sb.append(c2);
          break;
        default:
          sb.append('\\');
          sb.append(c2);
          break;
        }
      } else {
        if( c=='"' && (i==0 || i==s.length()-1)) {
          // Surrounding quotes are dropped
        } else {
          sb.append(c);
        }
      }
    }

    return sb.toString();
  }

  /**
   * move is false after a comma: only a new node and state are needed. The top node named json is
   * made for the first container whatever buildDom says. Array element nodes push an empty name at
   * once, while object members are named later by their key.
   */
  private void pushContainer(boolean move, int type)
  {
    if(move)
      containerStack.push(type);

    if(root == null)
    {
      root = new JsonNode(root, "json", charCount);
      pushName("json");
    }

    if(type==2) // Object
    {
      if(buildDom)
        root = new JsonNode(root, charCount);
      state = 4;
    }
    else        // Array
    {
      if(buildDom)
        root = new JsonNode(root, "", charCount);
      pushName("");
      state = 5;
    }
  }

  private void closeContainer()
  {
    // In DOM mode the closing node's own name is reported; otherwise popName reports the stacked
    // name.
    popName(root==null ? "" : root.getName());

    if(buildDom)
    {
      root.endOffset = charCount;
      // Children are attached only when they close, and the parentless top node stays as root.
      if(root.getParent() != null)
      {
        root.getParent().addChild(root);
        root = root.getParent();
      }
    }
  }

  private void appendToken(char c)
  {
    tokenBuffer.append(c);
  }

  private void flushToken(int kind)
  {
    switch(kind)
    {
    case 0: // String element final token
      // A value token is decoded by unescapeString, so escapes are kept or decoded according to
      // the unescape flag.
      if(tokenBuffer.length() > 0)
      {
        String s = unescapeString(tokenBuffer.toString());
        onString(s);

        if(this.root != null)
          this.root.text.append(s);
      }
      break;
    case 1: // Other element final token
      // Passes the token through unchanged; in practice this is the whitespace gathered before a
      // structural character.
      if(tokenBuffer.length() > 0)
        onPrimitive(tokenBuffer.toString());
      break;
    case 2: // Name final token
      pushName(tokenBuffer.toString());
      break;
    }

    tokenBuffer.setLength(0);
  }

  private boolean isWhitespace(char c)
  {
    return c == ' '
    || c == '\t'
    || c == '\n'
    || c == '\r'
    || c == '\f'
    || extraDelimiters.indexOf(c)!=-1;
  }

  private boolean isNumberChar(char c)
  {
    return (c >= '0' && c <= '9')
    || c == '-'
    || c == '+'
    || c == '.'
    || c == 'e'
    || c == 'E';
  }

  private boolean isDelimiter(char c)
  {
    return c==','
    || c=='}'
    || c==']';
  }

  private void pushName(String name)
  {
    // With the DOM built, names live on the nodes and the stack stays empty.
    if(!buildDom)
      nameStack.add(name);

    onName(name);
  }

  private void popName(String name)
  {
    // The stacked name replaces the argument whenever one is present.
    if(!buildDom && nameStack.size() > 0)
    {
      name = (String)nameStack.elementAt(nameStack.size()-1);
      nameStack.removeElementAt(nameStack.size()-1);
    }
    onValueEnd(name);
  }

  public void onString(String s)
  {
    if(listener != null)
      listener.onString(CodecUtil.toBytes(s));
  }

  public void onValueEnd(String n) {
    if(listener != null)
      listener.onValueEnd(n);
  }

  public void onError(int code, String message)
  {
    if(listener != null)
      listener.onError(code, message);
  }

  public void onPrimitive(String s)
  {
    if(listener != null)
      listener.onPrimitive(s);
  }

  public void onName(String s)
  {
    if(listener != null)
      listener.onName(s);
  }
}
