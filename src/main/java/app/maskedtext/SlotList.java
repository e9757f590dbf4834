/*
 * Holds PhoneSlot objects in an ArrayList and, after each insert or removal, resets the previous
 * and next links of the slots around the changed index so they follow list order. Slots are copied
 * on the way in, by createSlot, fromArray and the copy constructor. Parceling writes a typed
 * array, and reading it back rebuilds the links through fromArray.
 */
package app.maskedtext;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import phone.mask.PhoneSlot;

/**
 * The slots of a mask in order, each linked to its neighbours (getNext/getPrevious), as MaskedText
 * walks them.
 */
public class SlotList implements Parcelable, Iterable<PhoneSlot> {
    public static final Parcelable.Creator<SlotList> CREATOR = new Parcelable.Creator<SlotList>() {
        public SlotList createFromParcel(Parcel in) {
            return fromArray(in.createTypedArray(PhoneSlot.CREATOR));
        }

        public SlotList[] newArray(int size) {
            return new SlotList[size];
        }
    };

    private final List<PhoneSlot> slots = new ArrayList<>();

    public SlotList() {
    }

    /** A copy whose slots are copies of the given list's slots. */
    public SlotList(SlotList src) {
        for (PhoneSlot slot : src.slots) {
            createSlot(slots.size(), slot);
        }
    }

    public static SlotList fromArray(PhoneSlot[] array) {
        SlotList list = new SlotList();
        for (PhoneSlot slot : array) {
            list.createSlot(list.size(), slot);
        }
        return list;
    }

    /** Inserts a copy of template at index and links it; returns the new slot. */
    public PhoneSlot createSlot(int index, PhoneSlot template) {
        PhoneSlot slot = new PhoneSlot(template);
        slots.add(index, slot);
        // Three slots need relinking: the one before, the new one, and the one pushed from index
        // to index+1. For example, inserting N at 0 into [A,B] gives [N,A,B]; relink(-1) is
        // skipped, N gets null and A, and A gets N and B.
        relink(index - 1);
        relink(index);
        relink(index + 1);
        return slot;
    }

    public PhoneSlot removeAt(int index) {
        PhoneSlot slot = slots.remove(index);
        // The removed slot's links are cleared, and only the slots now at index-1 and index need
        // new links.
        slot.setNext(null);
        slot.setPrevious(null);
        relink(index - 1);
        relink(index);
        return slot;
    }

    private void relink(int index) {
        if (hasIndex(index)) {
            PhoneSlot slot = slots.get(index);
            slot.setPrevious(hasIndex(index - 1) ? slots.get(index - 1) : null);
            slot.setNext(hasIndex(index + 1) ? slots.get(index + 1) : null);
        }
    }

    public PhoneSlot get(int index) {
        // Out-of-range indices return null instead of throwing, so getFirst and getLast give null
        // on an empty list.
        return hasIndex(index) ? slots.get(index) : null;
    }

    public PhoneSlot getFirst() {
        return get(0);
    }

    public PhoneSlot getLast() {
        return get(slots.size() - 1);
    }

    public boolean hasIndex(int index) {
        return index >= 0 && index < slots.size();
    }

    public boolean isEmpty() {
        return slots.isEmpty();
    }

    public int size() {
        return slots.size();
    }

    @Override
    public Iterator<PhoneSlot> iterator() {
        return slots.iterator();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedArray(slots.toArray(new PhoneSlot[0]), flags);
    }
}
