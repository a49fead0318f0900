/*
 * Stand-in for the Places library's AutocompletePrediction in this project (see ../Places): one
 * held place that matched a search.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AutocompletePrediction
{
    private final String placeId;
    private final String fullText;
    private final List<Place.Type> placeTypes;
    private final String[] matchedWords;

    /**
     * matchedWords are the search's words, found in fullText.
     */
    public AutocompletePrediction(String placeId, String fullText, List<Place.Type> placeTypes, String[] matchedWords)
    {
        this.placeId = placeId;
        this.fullText = fullText;
        this.placeTypes = new ArrayList<Place.Type>(placeTypes);
        this.matchedWords = matchedWords.clone();
    }

    public String getPlaceId()
    {
        return placeId;
    }

    public List<Place.Type> getPlaceTypes()
    {
        return placeTypes;
    }

    /**
     * The place's name and address; with a style (may be null), each matched word is marked with it.
     */
    public SpannableString getFullText(CharacterStyle matchStyle)
    {
        SpannableString text = new SpannableString(fullText);
        String sLower = fullText.toLowerCase(Locale.ROOT);
        if (matchStyle != null && sLower.length() == fullText.length())
        {
            for (String sWord : matchedWords)
                for (int i = sLower.indexOf(sWord); sWord.length() > 0 && i >= 0; i = sLower.indexOf(sWord, i + sWord.length()))
                    text.setSpan(CharacterStyle.wrap(matchStyle), i, i + sWord.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return text;
    }
}
