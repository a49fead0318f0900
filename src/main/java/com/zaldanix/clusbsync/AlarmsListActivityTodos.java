package com.zaldanix.clusbsync;

import android.os.Bundle;

/**
 * Task alarm list activity.
 * 
 * This class simply inherits from AlarmsListActivity and sets the
 * RECORD_TYPE to tasks.
 * 
 * AlarmsListActivity handles the displaying of the alarm list.
 *
 */
public class AlarmsListActivityTodos extends AlarmsListActivity
{
    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Must be set before super.onCreate, which builds the title bar from RECORD_TYPE and
        // queries with it.
        RECORD_TYPE = 3;
        super.onCreate(savedInstanceState);
    }
}
