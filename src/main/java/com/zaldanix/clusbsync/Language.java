/*
 * Describes a selectable interface language by its language code, an optional country and a
 * localized display name, and builds the fixed list offered to the user.
 */
package com.zaldanix.clusbsync;

import android.content.Context;

import java.util.ArrayList;

/** Defines a language and the local that we may want to change to
 * 
 */
public class Language
{
    public String m_sLanguageCode = null;
    public String m_sLanguageCountry = null; //i.e., for zh it could be "tw" or "cn" - chinese traditional / chinese simplified, respectively.
    public String m_sDisplayName = null;
    
    public Language(String sLanguageCode, String sLanguageCountry, String sDisplayName)
    {
        m_sLanguageCode = sLanguageCode;
        m_sLanguageCountry = sLanguageCountry;
        m_sDisplayName = sDisplayName;
    }
    
    /**
     * Returns a fixed order with US English first. English and Chinese each appear twice, told
     * apart by country (null or "gb", "cn" or "tw"), so the language code alone does not identify
     * an entry. The display names are read from the given context's resources.
     */
    public static Language [] getAll(Context context)
    {
        ArrayList<Language> array = new ArrayList<Language>();
        
        array.add(new Language("en", null,  context.getString(R.string.language_english_us)));
        array.add(new Language("cs", null,  context.getString(R.string.language_czech)));
        array.add(new Language("de", null,  context.getString(R.string.language_german)));
        array.add(new Language("en", "gb",  context.getString(R.string.language_english_unitedkingdom)));
        array.add(new Language("es", null,  context.getString(R.string.language_spanish)));
        array.add(new Language("fr", null,  context.getString(R.string.language_french)));
        array.add(new Language("it", null,  context.getString(R.string.language_italian)));
        array.add(new Language("ja", null,  context.getString(R.string.language_japanese)));
        array.add(new Language("ko", null,  context.getString(R.string.language_korean)));
        array.add(new Language("nl", null,  context.getString(R.string.language_dutch)));
        array.add(new Language("pt", null,  context.getString(R.string.language_portuguese)));
        array.add(new Language("sl", null,  context.getString(R.string.language_slovenian)));
        array.add(new Language("zh", "cn",  context.getString(R.string.language_chinese_simplified)));
        array.add(new Language("zh", "tw",  context.getString(R.string.language_chinese_traditional)));
        
        return array.toArray(new Language [array.size()]);
    }
    
    /**
     * Returns the display name, so list widgets that render items through toString show the
     * localized name.
     */
    public String toString()
    {
        return m_sDisplayName;
    }
}
