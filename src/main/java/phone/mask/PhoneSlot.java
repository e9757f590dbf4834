/*
 * Models one position of an input mask as a node in a doubly linked chain wired by setNext and
 * setPrevious. A slot has a flag mask, an optional current character, a CharMatcherSet acceptor
 * and a set of integer codes. Inserting writes at a slot and shifts displaced characters toward
 * the tail, while fixed slots skip a matching character or forward it. Inserting null deletes by
 * pulling later characters back. The links are transient and never parcelled, so a restored slot
 * stands alone until it is relinked.
 */
package phone.mask;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public final class PhoneSlot implements Serializable, Parcelable {
    private transient PhoneSlot next;
    private transient PhoneSlot previous;

    /**
     * Bit 2 makes a slot with a value fixed. Bit 1 on a bit-2 slot stops forced forwarding. Bit 4
     * makes a delete return 1, and bit 8 stops a write from advancing the returned position.
     */
    private int flags = 0;
    private Character value;
    /**
     * Codes added by addCodes and tested by containsCode; they play no part in matching
     * characters.
     */
    private final Set<Integer> matchers = new HashSet<>();

    private CharMatcherSet acceptor;

    public PhoneSlot(int flags, Character value, CharMatcherSet acceptor) {
        this.flags = flags;
        this.value = value;
        // A null acceptor becomes an empty set, so the public constructors never leave it null.
        this.acceptor = acceptor != null ? acceptor : new CharMatcherSet();
    }

    public PhoneSlot(Character value, CharMatcher... charMatchers) {
        this(0, value, CharMatcherSet.combine(charMatchers));
    }

    /**
     * Reads the fields in the exact order writeToParcel writes them; changing one side alone
     * breaks restoring.
     */
    protected PhoneSlot(Parcel in) {
        this.flags = in.readInt();
        this.value = (Character) in.readSerializable();
        this.acceptor = (CharMatcherSet) in.readSerializable();
        // Unused entry, always written as null
        in.readSerializable();
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            matchers.add(in.readInt());
        }
    }

    public PhoneSlot(PhoneSlot slot) {
        // Shares the source's acceptor object but copies its codes into this slot's own set; the
        // links stay null.
        this(slot.flags, slot.value, slot.getAcceptor());
        this.matchers.addAll(slot.matchers);
    }

    public int insert(Character c) {
        return insertWithFlag(c, false);
    }

    public PhoneSlot addCodes(Integer... codes) {
        if (codes == null) {
            return this;
        }
        for (Integer code : codes) {
            if (code != null) {
                matchers.add(code);
            }
        }
        return this;
    }

    public PhoneSlot getNext() {
        return next;
    }

    public PhoneSlot getPrevious() {
        return previous;
    }

    public CharMatcherSet getAcceptor() {
        return acceptor;
    }

    public interface CharMatcher extends Serializable {
        boolean matches(char c);
    }

    // Takes the value of the first non-fixed slot in the chain starting at start
    private Character resolveValue(PhoneSlot start) {
        if (start == null) {
            return null;
        }

        if (!start.isFixed()) {
            Character value = start.getValue();

            // The value moves only if this slot's acceptor takes it, and start then refills from
            // further on, so a delete ripples to the chain's end. For example, digit slots holding
            // 1, 2, 3 become 2, 3, null after deleting the first.
            if (value == null || this.matchesChar(value)) {
                start.updateValue();
                return value;
            }
            // A rejected value stops the pull: the caller's slot becomes empty and start keeps its
            // character.
            return null;
        }
        return resolveValue(start.getNext());
    }

    private int writeNext(int position, Character character, PhoneSlot nextSlot) {
        // At the end of the chain the forwarded character is dropped and 0 is returned.
        if (nextSlot == null) {
            return 0;
        }
        return next.insertSlot(position, character, true);
    }

    /**
     * Reports whether this slot or any later one holds a typed value, skipping fixed slots.
     */
    public boolean hasFilledValue() {
        if (this.value != null && !isFixed()) {
            return true;
        } else if (next != null) {
            return next.hasFilledValue();
        } else {
            return false;
        }
    }

    public boolean matchesValue(char c) {
        if (this.isFixed()) {
            return this.value.equals(c);
        }
        return matchesChar(c);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private int insertValue(int position, Character character, boolean nextSlot) {
        // Set only for a character forwarded from an earlier slot into a slot with bit 2 but not
        // bit 1; such a slot forwards even a character equal to its own.
        int multipleInsert = nextSlot && hasFlag(2) && !hasFlag(1) ? 1 : 0;

        // For example, a literal '(' given '(' keeps its value and returns position + 1. Given
        // '5', it forwards to the next slot at position + 1; an empty digit slot there stores '5',
        // so the call returns 2.
        if (isFixed() && multipleInsert == 0 && value.equals(character)) {
            if (!hasFlag(8)) {
                position += 1;
            }
        } else {
            boolean remove = false;
            Character tmpVal;

            if (hasFlag(2) || multipleInsert != 0) {
                position = writeNext(position + 1, character, next);
            } else {
                remove = true;
            }

            tmpVal = value;

            // Only slots with neither bit 1 nor bit 2 push their old character into the next slot,
            // and the result is ignored. Typing 9 into digit slots holding 1, 2 therefore gives 9,
            // 1, 2.
            if (tmpVal != null && (flags & 3) == 0) {
                writeNext(0, tmpVal, next);
            }

            if (remove) {
                this.value = character;
                if (!hasFlag(8)) {
                    position += 1;
                }
            }
        }
        return position;
    }

    private int insertSlot(int position, Character character, boolean nextSlot) {
        // A null character means delete: the slot refills from later ones, and the result is 1
        // only with bit 4.
        if (character == null) {
            updateValue();
            return hasFlag(4) ? 1 : 0;
        }

        return insertValue(position, character, nextSlot);
    }

    public void setNext(PhoneSlot next) {
        this.next = next;
    }

    public void setPrevious(PhoneSlot previous) {
        this.previous = previous;
    }

    private boolean hasFlag(int flag) {
        return (this.flags & flag) == flag;
    }

    private boolean matchesChar(char c) {
        return acceptor == null || acceptor.matches(c);
    }

    private void updateValue() {
        if (!this.isFixed()) {
            this.value = resolveValue(this.next);
        } else if (this.previous != null) {
            this.previous.updateValue();
        }
    }

    public boolean isFixed() {
        // A slot with bit 2 but no value is not fixed and behaves as editable.
        return this.value != null && hasFlag(2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.flags);
        dest.writeSerializable(this.value);
        dest.writeSerializable(this.acceptor);
        // Links are not written, so parcelling keeps only the slot's own fields.
        dest.writeSerializable(null);
        dest.writeInt(this.matchers.size());
        for (Integer matcher : matchers) {
            dest.writeInt(matcher);
        }
    }

    public static final Creator<PhoneSlot> CREATOR = new Creator<PhoneSlot>() {
        @Override
        public PhoneSlot createFromParcel(Parcel in) {
            return new PhoneSlot(in);
        }

        @Override
        public PhoneSlot[] newArray(int size) {
            return new PhoneSlot[size];
        }
    };

    public Character getValue() {
        return value;
    }

    public int getLength() {
        return getLengthFrom(0);
    }

    public int getLengthFrom(int initialCount) {
        // Counts the run of fixed slots starting here; from the linked '+' of fullPhoneSlots, the
        // run + 7 space ( gives 4. Returns -1 when this slot is not fixed.
        if (isFixed() && (this.next == null || !this.next.isFixed())) {
            return initialCount + 1;
        } else if (isFixed() && this.next.isFixed()) {
            return this.next.getLengthFrom(initialCount + 1);
        } else {
            return -1;
        }
    }

    public int insertWithFlag(Character character, boolean propagate) {
        // Starts at position 0; propagate makes a slot with bit 2 but not bit 1 forward even a
        // character equal to its value.
        return insertSlot(0, character, propagate);
    }

    public boolean containsCode(Integer code) {
        if (code == null) {
            return false;
        }
        return this.matchers.contains(code);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;

        PhoneSlot that = (PhoneSlot) other;

        // Links are ignored, so slots at different chain positions can compare equal.
        if (flags != that.flags) return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        if (matchers != null ? !matchers.equals(that.matchers) : that.matchers != null) return false;
        return acceptor != null ? acceptor.equals(that.acceptor) : that.acceptor == null;
    }

    @Override
    public int hashCode() {
        int result = flags;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (matchers != null ? matchers.hashCode() : 0);
        result = 31 * result + (acceptor != null ? acceptor.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Slot{" +
                "value=" + value +
                '}';
    }

}
