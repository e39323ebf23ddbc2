/*
 * Steps a regular-expression Matcher through its text, keeping the bounds of the latest match and
 * the end of the match before it.
 */
package ObriLix;

import java.util.regex.Matcher;

class MatcherCursor {
	private Matcher matcher = null;
	private int start = 0;
	private int end = 0;
	private int previousEnd = 0;
	private boolean matched = false;
	private String text = "";

	public MatcherCursor(String text, Matcher matcher) {
		this.text = text;
		this.matcher = matcher;
		reset();
	}

	public boolean hasMatch() {
		return matched;
	}

	public boolean find() {
		boolean result = false;
		if(matcher != null) {
			result = matcher.find();
			if(result) {
				previousEnd = end;
				start = matcher.start();
				end = matcher.end();
			}
		}
		return result;
	}

	public String group(int group) {
		return matcher.group(group);
	}

	/**
	 * Rewinds the matcher and tries one match at once, so hasMatch tells whether the text matches
	 * anywhere. Later find calls never change matched.
	 */
	public void reset() {
		if(matcher != null) {
			matcher.reset();
		}
		start = 0;
		end = 0;
		previousEnd = 0;
		matched = find();
	}

}
