package com.dorravo.architecture.device.zebra;

/** Compression format of graphics. */
public enum CpclGraphicsType
{
    Expanded,
    
    /**
     * Selects CG; every other value, null included, writes EG.
     */
    Compressed
}
