package com.draterio.fndmob.android.data.schema;

import com.draterio.fndmob.android.data.TableDefinition;

/**
 * Named counters. counter_name is the primary key, so each counter exists once.
 */
public class MmCounterAndId extends TableDefinition {
    @Override
    protected String getObjectName() {
        return "mm_counter_and_id";
    }

    public MmCounterAndId() {
        addAttribute(new PrimaryKeyColumnDefinition("counter_name", 3).setMaxLength(128));
        // The three value columns share type code 8 and have no mandatory flag or default.
        addAttribute(new ColumnDefinition("starting_value", 8));
        addAttribute(new ColumnDefinition("minimum_value", 8));
        addAttribute(new ColumnDefinition("last_value_used", 8));
        addAttribute(new ColumnDefinition("description", 3).setMaxLength(256));
    }
}
