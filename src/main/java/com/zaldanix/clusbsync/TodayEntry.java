/*
 * Empty abstract base type whose concrete subclasses must implement compareTo against other
 * TodayEntry objects.
 */
package com.zaldanix.clusbsync;

public abstract class TodayEntry implements Comparable<TodayEntry>
{
}
