/*
 * Holds the one in-memory order ticket as a list of Ejf entries plus a TrackHeader, an argument
 * entry and a clerk number, reached through getInstance. The entry list's own add and clear
 * methods keep the static last-registered entry pointer in step, which getLastRegPlu then filters.
 * Query methods scan the list, mostly skipping deleted entries, to get quantities, the active
 * destination, emptiness and the change state. save writes the instance to a private app file with
 * Java serialization, and load reads it back and then deletes the file. Static fields are not
 * serialized, so the last-registered entry is not restored by load.
 */
package com.quarera.phoenix;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class Track implements Serializable {

    private static final String TRACK_FILE_NAME = "track.dat";
    private static final long serialVersionUID = 8201451253378403215L;
    /**
     * Replaced as a whole by load, so callers should not keep an old reference across a load.
     */
    private static Track sInstance = new Track();
    private static Ejf sLastRegEjf;
    private final TrackHeader mHeader = new TrackHeader();
    /**
     * Every add, whether appended or inserted at an index, becomes the last-registered entry, and
     * clear resets it to null; remove is not overridden and leaves it unchanged.
     */
    private final List<Ejf> mEjfList = new ArrayList<Ejf>() {
        private static final long serialVersionUID = -1327366368970493872L;

        @Override
        public boolean add(Ejf object) {
            Track.setLastRegEjf(object);
            return super.add(object);
        }

        @Override
        public void add(int index, Ejf object) {
            Track.setLastRegEjf(object);
            super.add(index, object);
        }

        @Override
        public void clear() {
            Track.setLastRegEjf(null);
            super.clear();
        }
    };
    private Ejf mArgument;
    private int mClerk;

    /**
     * Private so that instances come only from the static field or from deserialization.
     */
    private Track() {

    }

    public static Track getInstance() {
        return sInstance;
    }

    public static void setLastRegEjf(Ejf ejf) {
        sLastRegEjf = ejf;
    }

    public static Ejf getLastRegEjf() {
        return sLastRegEjf;
    }

    /**
     * Returns the last-registered entry only while it is still an open EjfPlu: not stored, not
     * deleted, price exactly -1, and set menu, course and condiment group all zero; otherwise
     * returns null.
     */
    public static EjfPlu getLastRegPlu() {
        if (sLastRegEjf != null && sLastRegEjf instanceof EjfPlu) {
            EjfPlu ep = (EjfPlu) sLastRegEjf;
            if (!ep.isStored() && !ep.isDeleted() && ep.getPrice() == -1 &&
                    ep.getSetMenu() == 0 && ep.getCourse() == 0 && ep.getCondimentGroup() == 0) {
                return ep;
            }
        }
        return null;
    }

    public List<Ejf> getEjfList() {
        return mEjfList;
    }

    /**
     * Copies through the overriding add, so the last element of the given list becomes the
     * last-registered entry; null just leaves the list empty.
     */
    public void setEjfList(List<Ejf> ejfList) {
        mEjfList.clear();

        if (ejfList != null) {
            for (Ejf ejf : ejfList) {
                mEjfList.add(ejf);
            }
        }
    }

    public void setArgument(Ejf ejf) {
        mArgument = ejf;
    }

    public Ejf getArgument() {
        return mArgument;
    }

    public void setClerk(int clerk) {
        mClerk = clerk;
    }

    public int getClerk() {
        return mClerk;
    }

    public TrackHeader getHeader() {
        return mHeader;
    }

    public void clear() {
        mEjfList.clear();
        mHeader.clear();
        mArgument = null;
    }

    /**
     * An empty list or a changed person count counts as modified before any entry is checked, so a
     * fresh ticket always reports true.
     */
    public boolean isModified() {
        boolean modified = mEjfList.size() == 0 || mHeader.getPersonDifference() != 0;

        if (!modified) {
            for (Ejf ejf : mEjfList) {
                if (ejf.isModified()) {
                    modified = true;
                    break;
                }
            }
        }
        return modified;
    }

    /**
     * True when every entry is deleted, including when the list has no entries.
     */
    public boolean isEmpty() {
        boolean empty = true;

        for (Ejf ejf : mEjfList) {
            if (!ejf.isDeleted()) {
                empty = false;
                break;
            }
        }
        return empty;
    }

    /**
     * Sums quantities of open entries whose PLU code matches, counting entries with or without
     * children.
     */
    public int getCurrentPluQuantity(Plu plu) {
        int qty = 0;
        EjfPlu ep;

        for (Ejf ejf : mEjfList) {
            if (ejf instanceof EjfPlu && !ejf.isDeleted() && !ejf.isStored()) {
                ep = (EjfPlu) ejf;
                if (plu.getCode().equals(ep.getPlu().getCode())) {
                    qty += ep.getQuantity();
                }
            }
        }
        return qty;
    }

    /**
     * Same as getCurrentPluQuantity but counts only entries that have children, which
     * reducePluQuantity cannot take quantity from.
     */
    public int getMinimumPluQuantity(Plu plu) {
        int qty = 0;
        EjfPlu ep;

        for (Ejf ejf : mEjfList) {
            if (ejf instanceof EjfPlu && !ejf.isDeleted() && !ejf.isStored()) {
                ep = (EjfPlu) ejf;
                if (plu.getCode().equals(ep.getPlu().getCode()) && ep.hasChild()) {
                    qty += ep.getQuantity();
                }
            }
        }
        return qty;
    }

    /**
     * Takes up to reduce units from matching open entries without children, newest first because
     * each match is inserted at index 0. Example: entries of 2 then 3 with reduce 4 are visited as
     * 3 then 2; the 3 is deleted leaving 1, and the 2 becomes 1. If reduce exceeds the total,
     * every such entry is deleted.
     */
    public void reducePluQuantity(Plu plu, int reduce) {

        if (reduce > 0) {
            List<EjfPlu> epList = new ArrayList<>();
            EjfPlu ep;

            for (Ejf ejf : mEjfList) {
                if (ejf instanceof EjfPlu && !ejf.isDeleted() && !ejf.isStored()) {
                    ep = (EjfPlu) ejf;
                    if (plu.getCode().equals(ep.getPlu().getCode()) && !ep.hasChild()) {
                        epList.add(0, ep);
                    }
                }
            }

            for (EjfPlu epItem : epList) {
                int qty = epItem.getQuantity();

                if (qty > reduce) {
                    epItem.setQuantity(qty - reduce);
                    break;
                }
                epItem.delete();
                reduce -= qty;

                if (reduce == 0) {
                    break;
                }
            }
        }
    }

    /**
     * Seats are always restorable. Other entries need a live parent, or none, and the nearest seat
     * before them in the list, taking only seats that are stored or not deleted, must not be
     * deleted.
     */
    public boolean isRestorable(Ejf ejf) {
        boolean restorable = false;

        if (ejf instanceof EjfSeat) {
            restorable = true;
        } else {
            Ejf parent = ejf.getParent();

            if (parent == null || !parent.isDeleted()) {
                Ejf seat = null;

                for (Ejf e : mEjfList) {
                    if (e == ejf) {
                        break;
                    } else if (e instanceof EjfSeat) {
                        if (e.isStored() || !e.isDeleted()) {
                            seat = e;
                        }
                    }
                }
                if (seat == null || !seat.isDeleted()) {
                    restorable = true;
                }
            }
        }
        return restorable;
    }

    /**
     * The last non-deleted destination entry wins, and 0 is returned when there is none.
     */
    public int getDestination() {
        int dest = 0;

        for (Ejf ejf : mEjfList) {
            if (!ejf.isDeleted() && ejf instanceof EjfDestination) {
                dest = ((EjfDestination) ejf).getDestination().getNumber();
            }
        }
        return dest;
    }

    /**
     * Destinations are compared by reference. A different one is appended, and the previous one is
     * removed first only when it is unstored and still the final entry, so an unsent choice is
     * replaced rather than stacked.
     */
    public void setDestinations(Destination destination) {
        EjfDestination ed = null;

        for (Ejf ejf : mEjfList) {
            if (!ejf.isDeleted() && ejf instanceof EjfDestination) {
                ed = (EjfDestination) ejf;
            }
        }

        if (ed == null) {
            mEjfList.add(new EjfDestination(destination));
        } else if (ed.getDestination() != destination) {
            if (!ed.isStored() && mEjfList.get(mEjfList.size() - 1) == ed) {
                mEjfList.remove(mEjfList.size() - 1);
            }
            mEjfList.add(new EjfDestination(destination));
        }
    }

    /**
     * Integer.MAX_VALUE marks that no recallable PLU was found and is mapped to 0.
     */
    public int getKpRecallCategory() {
        int category = getKpRecallCategory(mEjfList, Integer.MAX_VALUE);

        if (category == Integer.MAX_VALUE) {
            category = 0;
        }
        return category;
    }

    /**
     * Walks entries and their child lists depth-first, carrying the smallest category seen so far
     * among PLUs that can be recalled.
     */
    private int getKpRecallCategory(List<Ejf> ejfList, int category) {

        if (ejfList != null) {
            for (Ejf ejf : ejfList) {
                if (ejf instanceof EjfPlu) {
                    EjfPlu ep = (EjfPlu) ejf;

                    if (ep.canKpRecall() && ep.getCategory() < category) {
                        category = ep.getCategory();
                    }
                    category = getKpRecallCategory(ep.getChildList(), category);
                }
            }
        }
        return category;
    }

    public void setKpRecallCategory(int category) {
        setKpRecallCategory(mEjfList, category);
    }

    /**
     * Marks every recallable PLU of exactly this category as sent, at any depth of children.
     */
    private void setKpRecallCategory(List<Ejf> ejfList, int category) {

        if (ejfList != null) {
            for (Ejf ejf : ejfList) {
                if (ejf instanceof EjfPlu) {
                    EjfPlu ep = (EjfPlu) ejf;

                    if (ep.canKpRecall() && ep.getCategory() == category) {
                        ep.setSentKpRecall(true);
                    }
                    setKpRecallCategory(ep.getChildList(), category);
                }
            }
        }
    }

    /**
     * Errors are printed and swallowed, so a failed save leaves no file and no signal to the
     * caller.
     */
    public static void save(Context context) {
        LogUtil.d(null, "Track save");

        try (FileOutputStream fos =
                    context.openFileOutput(TRACK_FILE_NAME, Context.MODE_PRIVATE);
             ObjectOutputStream oos = new ObjectOutputStream(fos)) {

            oos.writeObject(sInstance);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file is deleted even after a failed read; a second load without a save in between finds
     * no file and keeps the current instance.
     */
    public static void load(Context context) {
        LogUtil.d(null, "Track load");

        try (FileInputStream fis = context.openFileInput(TRACK_FILE_NAME);
             ObjectInputStream ois = new ObjectInputStream(fis)) {

            sInstance = (Track) ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
        }
        context.deleteFile(TRACK_FILE_NAME);
    }
}
