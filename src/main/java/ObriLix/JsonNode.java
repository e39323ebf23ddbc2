/*
 * Node of a named tree whose children form a doubly linked list with first and last pointers and a
 * count. find consumes one token per level from a StringTokenizer. "." and ".." select the node or
 * its parent, and a name selects a child by case-insensitive match, with "*" matching anything. An
 * optional bracketed indexer picks the n-th or a last matching child, and the search then recurses
 * on the match. getPath rebuilds a path from the root down to a node.
 */
package ObriLix;

import java.util.StringTokenizer;

public class JsonNode extends AbstractToken {

	private JsonNode parent;
	private JsonNode previousSibling;
	private JsonNode nextSibling;
	private JsonNode firstChild;
	private JsonNode lastChild;
	StringBuffer text = new StringBuffer();
	int depth;
	int endOffset;
	private int childCount = 0;
	private String name = "";
	/**
	 * Set only by find when a bracketed indexer picks this node; otherwise it stays 0, which
	 * displayName shows for unnamed nodes.
	 */
	private int index = 0;

	public JsonNode() {

	}

	public JsonNode(JsonNode parent, int depth) {
		this(parent, "", depth);
	}

	public JsonNode(JsonNode parent, String name, int depth) {
		this.name = name;
		this.parent = parent;
		this.depth = depth;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String displayName() {
		return (name.length() > 0) ? name : "[" + index + "]";
	}

	/**
	 * Builds a root-first path where an unnamed node shows its index. For example, "/a/[2]" is the
	 * child that find picked as [2] under "a".
	 */
	public String getPath() {
		String path = "";
		if(parent != null) {
			path = parent.getPath();
		}
		return path + "/" + displayName();
	}

	public JsonNode getParent() {
		return parent;
	}

	/**
	 * st must hold at least one token, because nextToken is called unchecked. When atCurrentNode
	 * is true, the first token is tested against this node rather than its children, and a numeric
	 * indexer other than 1 fails. Any step that finds nothing yields null.
	 */
	public JsonNode find(StringTokenizer st, boolean atCurrentNode) {
		JsonNode result = null;
		String token = st.nextToken();
		if(token.equals(".")) {
			result = this;
		}
		else if(token.equals("..")) {
			result = parent;
		}
		else {
			int n = 0;
			int state = 0;
			String indexer = "";
			if((n = token.indexOf("[")) > -1) {
				// An indexer without its closing bracket matches nothing.
				if(token.indexOf("]", n) < 0) {
					return null;
				}
				indexer = token.substring(n + 1, token.indexOf("]", n)).trim();
				token = token.substring(0, n).trim();
			}
			if(indexer.length() > 0 && firstChild != null) {
				if(isNumber(indexer)) {
					int m = parseNumber(indexer);
					// m is 1-based, and the range check counts all children, not only those whose
					// names match.
					if(m < 1 || m > childCount) {
						return null;
					}
					if(!atCurrentNode) {
						result = firstChild;
						while(result != null) {
							// With children a, b, a and token "a[2]", m drops from 2 to 1 at the
							// first a. b is skipped, and m reaches 0 at the third child, which is
							// returned with index 2.
							if(result.matchesName(token)) m--;
							if(m == 0) break;
							result = result.nextSibling;
						}
						if(result == null) {
							return null;
						}
						result.index = this.parseNumber(indexer);
					}
					else if (m != 1) {
						return null;
					}
				}
				else if(indexer.startsWith("last()")) {
					// A missing or empty number after "-" gives offset 0, so "last()" and
					// "last()-" both pick the last match.
					int m = indexer.indexOf("-");
					int offset = 0;
					if(m > -1) {
						String offsetStr = indexer.substring(m + 1).trim();
						if(isNumber(offsetStr)) {
							offset = this.parseNumber(offsetStr);
						}
						else {
							return null;
						}
					}
					// Walks backward from the last child, skipping offset matches. With three
					// children named a, "a[last()-1]" gives lastIndex 3 - 1 = 2 and returns the
					// middle child.
					result = lastChild;
					int lastIndex = result.parent.childCount - offset;
					while(result != null) {
						if(result.matchesName(token)) {
							if(offset == 0) {
								break;
							}
							offset--;
						}
						result = result.previousSibling;
					}
					if(result == null) {
						return null;
					}
					result.index = lastIndex;
				}
				else {
					return null;
				}
			}
			else if(!atCurrentNode) {
				result = firstChild;
				while(result != null) {
					if(result.matchesName(token)) {
						break;
					}
					result = result.nextSibling;
				}
			}
		}
		// When atCurrentNode is set and no early return happened, this node becomes the result if
		// its name matches the token with the indexer removed.
		if(atCurrentNode) {
			if(this.matchesName(token)) {
				result = this;
			}
		}
		if(st.hasMoreTokens() && result != null) {
			return result.find(st, false);
		}
		return result;
	}

	public boolean matchesName(String token) {
		boolean result = false;
		if(token.length() == 0 || token.equals("*")) {
			result = true;
		}
		else {
			result = name.equalsIgnoreCase(token);
		}
		return result;
	}

	/**
	 * An empty string counts as a number here.
	 */
	private static boolean isNumber(String s) {
		for (int i = 0; i < s.length(); i++) {
			if(!Character.isDigit(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes decimal digits only, with no overflow check.
	 */
	private static int parseNumber(String s) {
		int result = 0;
		for (int i = 0; i < s.length(); i++) {
			result = result * 10 + (s.charAt(i) - '0');
		}
		return result;
	}

	public void addChild(JsonNode node) {
		node.parent = this;
		insertAfter(lastChild, node);
	}

	/**
	 * childCount grows before linking. An empty list or a null refChild puts newChild at the
	 * front. addChild passes lastChild, so children end up in call order.
	 */
	private void insertAfter(JsonNode refChild, JsonNode newChild) {
		childCount++;
		if(firstChild == null || lastChild == null || refChild == null) {
			addFirst(newChild);
		}
		else {
			JsonNode succ = refChild.nextSibling;
			refChild.nextSibling = newChild;
			newChild.previousSibling = refChild;
			newChild.nextSibling = succ;
			if(succ == null) {
				lastChild = newChild;
			}
		}
	}

	private void addFirst(JsonNode node) {
		if(firstChild == null) {
			lastChild = node;
			firstChild = lastChild;
			node.nextSibling = null;
			node.previousSibling = null;
		}
		else {
			node.nextSibling = firstChild;
			firstChild.previousSibling = node;
			firstChild = node;
		}
	}

	public Object clone() {
		return super.clone();
	}

}
