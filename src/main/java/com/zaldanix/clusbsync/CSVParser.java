/*
 * Parses comma-separated text into rows of string cells, with an optional header row. parseData
 * normalizes line endings and splits the text into lines. It walks each line character by
 * character, using a quote flag to cut cells at unquoted commas, then optionally lets
 * verifyHeaders pick a header row, and finally checks that every row and the header list have the
 * same cell count. Results stay in two lists that getRow, size, getHeaders and indexOfHeader read;
 * each parseData call clears both first.
 */
package com.zaldanix.clusbsync;

import java.util.ArrayList;

public class CSVParser
{
    public static final String TAG   = "CSVParser";

    private ArrayList<String> m_arrayHeaders = new ArrayList<String>();
    private ArrayList<ArrayList<String>> m_arrayData = new ArrayList<ArrayList<String>>();

    public CSVParser()
    {

    }

    public boolean parseData(String strData)
    {
        return parseData(strData, null);
    }

    public boolean parseData(String strData, String strHeaders[])
    {
        boolean bReturn = false;
        // Declared outside the row loop, so the quote state carries from one line to the next
        // instead of restarting per line.
        boolean bInsideQuotes = false;
        String  strRows[] = null;

        if(strData == null || strData.length() == 0)
        {
            Log.d(TAG, "parseData() failed, no data available");
            return bReturn;
        }

        //normalize all line endings to a single \n
        strData = strData.replace("\r\n", "\n");
        strData = strData.replace("\r", "\n");

        m_arrayData.clear();
        m_arrayHeaders.clear();
        strRows = Utility.splitString(strData, "\n");
        for(String strRow: strRows)
        {
            ArrayList<String> arrayItems = new ArrayList<String>();
            int     iItemLength = 0;
            int     iCharacter = 0;
            String  strItem = "";

            iItemLength = strRow.length();
            for(iCharacter=0; iCharacter < iItemLength; iCharacter++)
            {
                // A line that is empty or holds only a pair of quotes produces no cells but still
                // adds an empty row, which fails the equal-length check if other rows have cells.
                if(strRow.equalsIgnoreCase("") || strRow.equalsIgnoreCase("\"\""))
                    continue;

                char cCharacter = strRow.charAt(iCharacter);

                if(cCharacter == '"')
                {
                    if(iCharacter + 1 < iItemLength)
                    {
                        char cNextCharacter = strRow.charAt(iCharacter + 1);
                        // Example: "x ""y""" yields the cell x "y". The first quote opens, each
                        // doubled quote adds one literal quote, and the final quote closes.
                        if(cNextCharacter == '"')
                        {
                            //this is a literal double quote because the next character is a double quote
                            strItem += "\"";
                            iCharacter++; //skip the next character because it is a double quote
                        }
                        else
                        {
                            //the next character is not a double quote so just treat this as the standard
                            //enter and exit character for a quoted item
                            if(!bInsideQuotes)
                                bInsideQuotes = true;
                            else
                                bInsideQuotes = false;
                        }
                    }
                    else
                    {
                        //the next character is not a double quote so just treat this as the standard
                        //enter and exit character for a quoted item
                        if(!bInsideQuotes)
                            bInsideQuotes = true;
                        else
                            bInsideQuotes = false;
                    }
                }
                else if(cCharacter == ',' && !bInsideQuotes)
                {
                    //We are out of the quotes so a comma ends the item
                    if(strItem.equalsIgnoreCase("\"")) //this test really just deals with a blank ,"", value
                        strItem = "";
                    // The pair of quotes in ,"", is read as one escaped quote, leaving a single
                    // quote in the item, which the check above turns back into an empty cell.
                    arrayItems.add(strItem);
                    strItem = "";
                }
                else
                {
                    //Keep adding to our string since the comma didn't stop us
                    strItem = strItem + cCharacter;
                }
            }

            // After a comma the final field is added even when empty, so a,b, yields three items.
            if(strItem.length() > 0 || arrayItems.size() > 0)
            {
                if(strItem.equalsIgnoreCase("\""))
                    strItem = "";
                arrayItems.add(strItem);
            }
            m_arrayData.add(arrayItems);
        }

        if(strHeaders != null)
        {
            // Runs before the length checks, so a recognized header row is removed from the data
            // and measured against the remaining rows.
            verifyHeaders(strHeaders);
        }

        // Succeeds if there are any rows or headers, and the checks below may turn it false; the
        // parsed lists are kept either way.
        if(m_arrayData.size() > 0 || m_arrayHeaders.size() > 0)
            bReturn = true;

        if(bReturn)
        {
            // Make sure all the columns have the same number of rows...
            int iRowCount = -1;

            // Every row must match the first row's cell count; for lines a,b and c the check fails
            // because 2 differs from 1.
            for(ArrayList<String> arrayRowTemp: m_arrayData)
            {
                if(iRowCount == -1)
                    iRowCount = arrayRowTemp.size();

                if(iRowCount != arrayRowTemp.size())
                {
                    Log.d(TAG, "parseData() failed, some columns do not have same number of rows");
                    Log.d(TAG, "Rows: " + arrayRowTemp.toString());
                    bReturn = false;
                    break;
                }
            }

            if(bReturn && iRowCount >= 0 && m_arrayHeaders.size() > 0)
            {
                if(iRowCount != m_arrayHeaders.size())
                {
                    Log.d(TAG, "parseData() failed, some columns do not have same number of header rows");
                    bReturn = false;
                }
            }
        }

        return bReturn;
    }

    public void verifyHeaders(String strHeaders[])
    {
        if(m_arrayHeaders == null)
            m_arrayHeaders = new ArrayList<String>();

        // Headers already set by an earlier call or by makeFirstRowHeaders are kept. parseData
        // clears them first, so this applies only to direct calls.
        if(m_arrayHeaders.size() > 0)
        {
            Log.d(TAG, "verifyHeaders() already has headers set, ignoring");
            return;
        }

        if(m_arrayData != null && m_arrayData.size() > 0 && strHeaders != null && strHeaders.length > 0)
        {
            ArrayList<String> arrayRow = m_arrayData.get(0);
            int iHeaderCount = 0;

            for(String strCell: arrayRow)
            {
                for(String strExpectedHeader: strHeaders)
                {
                    if(strCell != null && strExpectedHeader != null)
                    {
                        if(strExpectedHeader.equalsIgnoreCase(strCell))
                        {
                            iHeaderCount++;
                            break;
                        }
                    }
                }
            }

            // One case-insensitive match is enough to make the whole first row the header list,
            // taken verbatim including unmatched cells: expected {Name, Date} against first row
            // name,date,x gives headers name, date, x.
            if(iHeaderCount > 0)
            {
                m_arrayData.remove(0);
                m_arrayHeaders.addAll(arrayRow);
            }

            // With no match, the expected names become headers only when their count equals the
            // first row's width, and that row stays as data: {Name, Date} against bob,5 adds Name
            // and Date. If a row was just removed, the header list is non-empty, so get(0) is
            // never reached.
            if(m_arrayHeaders.size() == 0 && strHeaders.length == m_arrayData.get(0).size())
            {
                for(String strHeader: strHeaders)
                {
                    m_arrayHeaders.add(strHeader);
                }
            }
        }
    }

    public int indexOfHeader(String strHeader)
    {
        int iReturn = -1;

        if(strHeader == null || strHeader.length() == 0)
            return iReturn;

        if(m_arrayHeaders == null || m_arrayHeaders.size() == 0)
            return iReturn;

        for(int i = 0, j = m_arrayHeaders.size(); i < j; i++)
        {
            String strHeaderLocal = m_arrayHeaders.get(i);

            // Case-insensitive; the first matching column wins, and -1 means no match.
            if(strHeaderLocal != null && strHeaderLocal.equalsIgnoreCase(strHeader))
            {
                iReturn = i;
                break;
            }
        }

        return iReturn;
    }

    public ArrayList<String> getRow(int iIndex)
    {
        ArrayList<String> arrayReturn = null;

        if(m_arrayData == null || m_arrayData.size() == 0)
            return null;

        // Negative or out-of-range indexes give null instead of throwing.
        if(iIndex >= 0 && iIndex < m_arrayData.size())
            arrayReturn = m_arrayData.get(iIndex);

        return arrayReturn;
    }

    public int size()
    {
        if(m_arrayData == null)
            return 0;

        return m_arrayData.size();
    }

    public void makeFirstRowHeaders()
    {
        if(m_arrayHeaders == null)
            m_arrayHeaders = new ArrayList<String>();

        if(m_arrayData == null || m_arrayData.size() == 0)
            return;

        if(m_arrayHeaders.size() > 0)
            return;

        ArrayList<String> arrayRow = m_arrayData.get(0);
        m_arrayHeaders.addAll(arrayRow);
        m_arrayData.remove(0);
    }

    public ArrayList<String> getHeaders()
    {
        // Returns the live list, so changes made by the caller alter the parser's headers.
        return m_arrayHeaders;
    }
}
