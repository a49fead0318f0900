/*
 * Feeds a spoken-style sentence to TokenParser and walks through it word by word. advanceToken
 * matches regardless of case and despite trailing punctuation, and a failed match consumes
 * nothing, because the call after the miss still matches "Event".
 */
package com.zaldanix.clusbsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The word stream that voice commands are read from (VoiceCommand.parse). */
public class TokenParserTest {
    @Test
    public void readsSpokenCommandWordByWord() {
        TokenParser tokens = new TokenParser();
        // parse accepts the whole sentence, and the comma and full stop do not prevent the
        // following matches.
        assertTrue(tokens.parse("add an Event, lunch with Sam."));

        assertTrue(tokens.advanceToken(new String[] { "Create", "Add", "Insert" }));
        assertTrue(tokens.advanceToken(new String[] { "A", "An" }));
        assertFalse(tokens.advanceToken(new String[] { "Contact", "DejaContact" }));
        assertTrue(tokens.advanceToken(new String[] { "Event", "Calendar" }));
        assertEquals("lunch", tokens.nextToken());
        // the longest phrase that matches wins
        assertTrue(tokens.advanceToken(new String[] { "with", "with sam" }));
        assertFalse(tokens.hasMoreTokens());
    }
}
