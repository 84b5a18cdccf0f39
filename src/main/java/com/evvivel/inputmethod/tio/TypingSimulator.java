/*
 * Background thread that replays a text as simulated key presses, and it starts itself as soon as
 * it is constructed. run walks the text and types each non-letter character on its own. It splits
 * each run of letters into prefixes that the TioEngine dictionary returns exactly as a suggestion;
 * constructTypeableFragment finds these using the shared composingText and alternatives.
 */
package com.evvivel.inputmethod.tio;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TypingSimulator extends Thread {
	public interface KeyboardAccessor {
		void simulateKeyPress(int charCode);
		void simulateKeyLongPress(int charCode);
		TioEngine getTioEngine();
		KeyboardSwitcher getKeyboardSwitcher();
	}
	private KeyboardAccessor accessor;
	private static final Map<Character, Integer> keyMap;
	static {
		keyMap = new HashMap<Character, Integer>();
		keyMap.put('a', 0);
		keyMap.put('b', 11);
		keyMap.put('c', 2);
		keyMap.put('d', 2);
		keyMap.put('e', 2);
		keyMap.put('f', 3);
		keyMap.put('g', 11);
		keyMap.put('h', 12);
		keyMap.put('i', 5);
		keyMap.put('j', 4);
		keyMap.put('k', 5);
		keyMap.put('l', 6);
		keyMap.put('m', 4);
		keyMap.put('n', 12);
		keyMap.put('o', 6);
		keyMap.put('p', 7);
		keyMap.put('q', 0);
		keyMap.put('r', 3);
		keyMap.put('s', 1);
		keyMap.put('t', 11);
		keyMap.put('u', 4);
		keyMap.put('v', 3);
		keyMap.put('w', 1);
		keyMap.put('x', 1);
		keyMap.put('y', 12);
		keyMap.put('z', 0);
	}
	private TioEngine tioEngine;
	private CharSequence text;
	private Context context;
	final ComposingText composingText = new ComposingText();
	final AlternativeList alternatives;
	private boolean running = true;
	
	public TypingSimulator(final Context context, final KeyboardAccessor accessor, final int resourceId) {
		this.context = context;
		this.accessor = accessor;
		this.tioEngine = accessor.getTioEngine();
		this.alternatives = new AlternativeList(context, composingText);
		// All fields are set before start, so the new thread sees them. Here the text comes from a
		// string resource; the other constructor takes it directly.
		this.text = context.getText(resourceId);
		this.start();
	}
	
	public TypingSimulator(final Context context, final KeyboardAccessor accessor, final CharSequence text) {
		this.context = context;
		this.accessor = accessor;
		this.tioEngine = accessor.getTioEngine();
		this.alternatives = new AlternativeList(context, composingText);
		this.text = text;
		this.start();
	}
	
	public void run() {
		int i = 0;
		StringBuilder currentWord = new StringBuilder();
		String currentFragment = new String();
		String remainder = new String();
		while (running) {
			// A new fragment is chosen only after the previous one has been typed, and leftover
			// parts of a word are handled before reading further into the text.
			if (currentFragment.length() == 0) {
				if (remainder.length() > 0) {
					currentFragment = constructTypeableFragment(remainder);
					remainder = remainder.substring(currentFragment.length(), remainder.length());
				}
				else if (i == text.length()) {
					running = false;
					continue;
				}
				else if (Character.isLetter(text.charAt(i))) {
					// For a word like cats whose longest matched prefix is cat, cat is typed now
					// and s waits in remainder for the next pass.
					currentWord.setLength(0);
					while (i < text.length() && Character.isLetter(text.charAt(i))) currentWord.append(text.charAt(i++));
					currentFragment = constructTypeableFragment(currentWord.toString());
					remainder = currentWord.substring(currentFragment.length(), currentWord.length());
				}
				else {
					currentFragment = new String("" + text.charAt(i++));
					remainder = new String();
				}
			}
			if (currentFragment.length() > 0) {
				// Each char is passed as its character code, with no delay between presses.
				for (int k = 0; k < currentFragment.length(); k++) accessor.simulateKeyPress(currentFragment.charAt(k));
				currentFragment = new String();
			}
		}
	}

	/**
	 * Shortens the word one character at a time until one alternative equals it exactly. A single
	 * character is returned even without a match, so each call on non-empty input yields at least
	 * one character and run keeps advancing.
	 */
	private String constructTypeableFragment(final String currentWord) {
		boolean done = false;
		String rStr = currentWord;
		while (!done) {
			composingText.clear();
			composingText.append(rStr);
			tioEngine.queryDictionary(composingText.getWord(), composingText.hasEndDelimiter(), alternatives, false, true);
			for (AlternativeRecord alt : alternatives) {
				if (alt.suggestion.equals(rStr)) {
					done = true;
				}
			}
			if (!done && rStr.length() > 1) rStr = rStr.substring(0, rStr.length()-1);
			else done = true;
		}
		return rStr;
	}
}
