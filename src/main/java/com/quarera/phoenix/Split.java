package com.quarera.phoenix;

/*
 * Split interface.
 */
public interface Split
{
    /**
     * Quantities are in thousandths, so 1000 is one whole unit.
     */
    int getSplit();                         // return quantity moved to the split side
    void setSplit(int split);               // set quantity moved to the split side
    int getSplitRemain();                   // return quantity remaining on the ordered side
}
