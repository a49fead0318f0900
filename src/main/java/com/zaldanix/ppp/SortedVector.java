package com.zaldanix.ppp;

import java.util.Comparator;
import java.util.Vector;

/** A sorted vector class that provides basic Insert and Find functionality.
 */
public class SortedVector extends Vector
{
	private static final long serialVersionUID = -6097161762019541519L;

	Comparator m_comparer = null;
	Comparator m_finder = null;
	
	public SortedVector()
	{
	}
	
	public SortedVector(Comparator comparer, Comparator finder)
	{
		setSortFunction(comparer);
		setFindFunction(finder);
	}
	
	public SortedVector(int size)
	{
		super(size);
	}

	public SortedVector(int size, int increment)
	{
		super(size, increment);
	}

	/** Uses a binary search to find where this should be inserted.*/
	public void sortedAdd(Object obj)
	{
		int nCount, nMin = 0, nMax, nPos=-1, nMid, nOld=-1, nHit=0;
		
		if(m_comparer==null)
			addElement(obj);
		else
		{
			nCount = size();
			nMax = nCount-1;
		
			if(nCount == 0)
				nPos = 0;
		
			while(nPos==-1)
			{
				nMid = (nMax + nMin)/2;
				if(nMax == nMin)
					nMid = nMax;
		
				nHit = m_comparer.compare(obj, elementAt(nMid));
		
				if(nHit < 0)
				{
					if(nMid < nMax)
						nMax = nMid-1;
				}
				else if(nHit > 0)
				{
					if(nMid < nMax)
						nMin = nMid+1;
				}
				else if(nHit == 0)
					nPos = nMid;	// Already in list...
		
				// The midpoint has stopped moving, so the range has shrunk to one slot and the
				// object goes before or after it.
				if(nOld == nMid)
				{
					// On the last try, insert before or after the current position...
					if(nHit < 0)
						nPos = nMid;
					else
						nPos = nMid+1;
				}
				
				nOld = nMid;
			}
		
			insertElementAt(obj, nPos);
		}
	}
	
	/** Uses a binary search to find the passed object.  Will return null if the object is NOT
	 *  found in the Vector.
	 * @param obj To search for
	 * @return The object found in the Vector.  Will return null if the object is NOT found in the Vector.
	 */
	public Object Find(Object obj)
	{
		int nCount, nMin = 0, nMax, nPos=-1, nMid, nOld=-1, nHit=0;
		Object ret = null;
		
		if(m_finder==null || size() <= 0)
			return ret;
		
		nCount = size();
		nMax = nCount-1;
	
		if(nCount == 0)
			nPos = 0;
	
		while(nPos==-1)
		{
			nMid = (nMax + nMin)/2;
			if(nMax == nMin)
				nMid = nMax;
	
			nHit = m_finder.compare(obj, elementAt(nMid));
	
			if(nHit < 0)
			{
				if(nMid < nMax)
					nMax = nMid-1;
			}
			else if(nHit > 0)
			{
				if(nMid < nMax)
					nMin = nMid+1;
			}
			else if(nHit == 0)
				nPos = nMid;
	
			// A midpoint that repeats means the range cannot narrow any further, so the object is
			// absent.
			if(nOld == nMid)
				break;

			nOld = nMid;
		}
	
		if(nPos >= 0)
			ret = elementAt(nPos);
	
		return ret;
	}
	
	/**
	 * Natural String order; a non-String argument throws ClassCastException.
	 */
	protected static class StringCompare implements Comparator
	{
		public int compare(Object o1, Object o2)
		{
			return ((String)o1).compareTo((String)o2);
		}
	
		public boolean equals(Object obj)
		{
			return false;
		}
	}
	
	public static Comparator NewStringComparator()
	{
		return new StringCompare();
	}

	public void setFindFunction(Comparator newVal)
	{
		m_finder = newVal;
	}
	
	public void setSortFunction(Comparator newVal)
	{
		m_comparer = newVal;
	}
}
