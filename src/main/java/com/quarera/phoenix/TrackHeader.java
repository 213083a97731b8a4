/*
 * Holds the header values of a ticket (ids, table, bill, clerk, person count, subtotal,
 * destination, name and flags) with a link to the header it was copied from. copyFrom copies
 * another header's fields and remembers that header itself, not a copy, as the original. undo then
 * restores the fields from that original, and getPersonDifference measures the person change
 * against it. clear resets the fields and drops the original.
 */
package com.quarera.phoenix;

import java.io.Serializable;
import java.util.Date;

public final class TrackHeader implements Serializable {

    private static final long serialVersionUID = -1603496419868537733L;
    private long mId;
    private int mLocation;
    private int mPerson;
    private int mSubtotal;
    private Date mDate;
    private boolean mBusy;
    private boolean mDisableSubtotalBill;
    private int mDestination;
    private String mName = "";
    /**
     * Points at the very header passed to copyFrom, so later changes to that object also change
     * what undo restores.
     */
    private TrackHeader mOriginal;
    private int mTable;
    private int mBill;
    private int mClerk;

    TrackHeader() {

    }

    TrackHeader(int table) {
        mTable = table;
    }

    TrackHeader(int table, int bill) {
        mTable = table;
        mBill = bill;
    }

    TrackHeader(TrackHeader th) {
        copyFrom(th);
    }

    public void setId(long id) {
        mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setClerk(int clerk) {
        mClerk = clerk;
    }

    public int getClerk() {
        return mClerk;
    }

    public void setTable(int table) {
        mTable = table;
    }

    public int getTable() {
        return mTable;
    }

    public void setBill(int bill) {
        mBill = bill;
    }

    public int getBill() {
        return mBill;
    }

    public void setLocation(int location) {
        mLocation = location;
    }

    public int getLocation() {
        return mLocation;
    }

    public void setPerson(int person) {
        mPerson = person;
    }

    public int getPerson() {
        return mPerson;
    }

    public void setSubtotal(int subtotal) {
        mSubtotal = subtotal;
    }

    public int getSubtotal() {
        return mSubtotal;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public Date getDate() {
        return mDate;
    }

    /**
     * Can only set the flag; clear or copyFrom are the ways it becomes false.
     */
    public void setBusy() {
        mBusy = true;
    }

    public boolean isBusy() {
        return mBusy;
    }

    public boolean isDisableSubtotalBill() {
        return mDisableSubtotalBill;
    }

    public void setDisableSubtotalBill(boolean disableSubtotalBill) {
        mDisableSubtotalBill = disableSubtotalBill;
    }

    public void setDestination(int destination) {
        mDestination = destination;
    }

    public int getDestination() {
        return mDestination;
    }

    /**
     * Null is stored as an empty string, so getName never returns null through this setter.
     */
    public void setName(String name) {
        mName = name == null ? "" : name;
    }

    public String getName() {
        return mName;
    }

    public void clear() {
        mId = 0;
        mClerk = 0;
        mPerson = 0;
        mTable = 0;
        mBill = 0;
        mLocation = 0;
        mSubtotal = 0;
        mDestination = 0;
        mName = "";
        mBusy = false;
        mDisableSubtotalBill = false;
        mOriginal = null;
    }

    /**
     * Passing null behaves like clear and leaves no original to undo to.
     */
    public void copyFrom(TrackHeader h) {

        if (h == null) {
            clear();
        } else {
            mId = h.mId;
            mClerk = h.mClerk;
            mPerson = h.mPerson;
            mTable = h.mTable;
            mBill = h.mBill;
            mLocation = h.mLocation;
            mSubtotal = h.mSubtotal;
            mDestination = h.mDestination;
            mName = h.mName;
            mBusy = h.mBusy;
            mDisableSubtotalBill = h.mDisableSubtotalBill;
            mOriginal = h;
        }
    }

    /**
     * Keeps mOriginal, so undo can be repeated; with no original it does nothing.
     */
    public void undo() {
        if (mOriginal != null) {
            mId = mOriginal.mId;
            mClerk = mOriginal.mClerk;
            mPerson = mOriginal.mPerson;
            mTable = mOriginal.mTable;
            mBill = mOriginal.mBill;
            mLocation = mOriginal.mLocation;
            mSubtotal = mOriginal.mSubtotal;
            mDestination = mOriginal.mDestination;
            mName = mOriginal.mName;
            mBusy = mOriginal.mBusy;
            mDisableSubtotalBill = mOriginal.mDisableSubtotalBill;
        }
    }

    /**
     * Without an original the whole person count is the difference. Example: original 2, now 5,
     * gives 3; with no original, 5 gives 5.
     */
    public int getPersonDifference() {
        int diff = mPerson;

        if (mOriginal != null) {
            diff = mPerson - mOriginal.mPerson;
        }
        return diff;
    }
}
