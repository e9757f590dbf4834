/*
 * Holds a phone input mask as a linked list of PhoneSlot objects and edits it. Inserted characters
 * go to the next slot that accepts them. Deletions clear slots and move the cursor back over fixed
 * slots, and toString renders the slots as text. A non-fixed mask grows by appending empty slots
 * tagged -149635 and trims surplus empty ones of that tag. The trailingOpen flag is recomputed
 * after edits and decides whether text building continues past empty slots. Every field is written
 * to and read from a Parcel in the same order.
 */
package app.maskedtext;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import phone.mask.PhoneSlot;

public class MaskedText implements MaskSequence {
   public static final Parcelable.Creator<MaskedText> CREATOR = new Parcelable.Creator<MaskedText>() {
      public MaskedText createFromParcel(Parcel in) {
         return new MaskedText(in);
      }

      public MaskedText[] newArray(int size) {
         return new MaskedText[size];
      }
   };
   /**
    * When true the slot count never changes: addSlots and mergeSlots return without effect.
    */
   private boolean fixed = true;
   /**
    * Null means getPlaceholder falls back to '_'.
    */
   private Character placeholder;
   /**
    * Lets insertAt place characters even past blocked editable slots, and makes buildText show
    * empty slots as the placeholder.
    */
   private boolean placeholderAllowed;
   /**
    * When set, findCursor never marks trailingOpen.
    */
   private boolean requireFull;
   /**
    * When set, insertAt refuses input once isFull holds from the cursor's slot onward.
    */
   private boolean stopWhenFull;
   private SlotList slots;
   private boolean trailingOpen = true;

   /**
    * Reads fields in exactly the order writeToParcel writes them; changing one side without the
    * other corrupts restored state.
    */
   protected MaskedText(Parcel in) {
      this.fixed = in.readByte() != 0;
      this.placeholder = (Character)in.readSerializable();
      this.placeholderAllowed = in.readByte() != 0;
      this.stopWhenFull = in.readByte() != 0;
      this.requireFull = in.readByte() != 0;
      this.trailingOpen = in.readByte() != 0;
      this.slots = (SlotList)in.readParcelable(SlotList.class.getClassLoader());
   }

   public MaskedText(MaskedText src) {
      this(src, src.fixed);
   }

   /**
    * The slot list is copied through the SlotList copy constructor; trailingOpen is first reset,
    * then taken from src.
    */
   public MaskedText(MaskedText src, boolean fixed) {
      this.trailingOpen = true;
      this.fixed = fixed;
      this.placeholder = src.placeholder;
      this.placeholderAllowed = src.placeholderAllowed;
      this.stopWhenFull = src.stopWhenFull;
      this.requireFull = src.requireFull;
      this.trailingOpen = src.trailingOpen;
      this.slots = new SlotList(src.slots);
   }

   /**
    * A non-fixed mask with a single slot gets one extension slot at once, so there is room to
    * grow.
    */
   public MaskedText(PhoneSlot[] slots, boolean fixed) {
      this.trailingOpen = true;
      this.fixed = fixed;
      this.slots = SlotList.fromArray(slots);
      if (this.slots.size() == 1 && !fixed) {
         this.addSlots(1);
      }

   }

   public static MaskedText fromSlots(PhoneSlot[] slots) {
      return new MaskedText(slots, true);
   }

   /**
    * Pushes from last to first so pop returns the original order: "12" pops '1' then '2'.
    */
   private Deque toDeque(CharSequence iSeq) {
      if (iSeq == null) {
         return null;
      } else {
         ArrayDeque deque = new ArrayDeque(iSeq.length());

         for(int i = iSeq.length() - 1; i >= 0; --i) {
            deque.push(iSeq.charAt(i));
         }

         return deque;
      }
   }

   /**
    * Counts empty slots backward from the end, stopping at the first filled one: values [1, null,
    * null] give 2.
    */
   private int countEmptySlots() {
      int count = 0;

      PhoneSlot curSlot;
      for(curSlot = this.slots.getLast(); curSlot != null && curSlot.getValue() == null; curSlot = curSlot.getPrevious()) {
         ++count;
      }

      return count;
   }

   // An open mask grows by appending empty slots tagged as extensions
   private void addSlots(int count) {
      // The decrement runs before the check, so count 1 appends exactly one empty slot after the
      // current last one.
      if (!this.fixed && count >= 1) {
         do {
            --count;
            if (count < 0) {
               return;
            }

            PhoneSlot slot = this.slots.createSlot(this.slots.size(), this.slots.getLast());
            slot.insert((Character)null);
            slot.addCodes(-149635);
         } while(true);
      }
   }

   /**
    * Only an empty slot that is neither fixed nor tagged as an extension makes the mask not full,
    * so trailing extension slots never block fullness.
    */
   private boolean isFull(PhoneSlot slot) {
      if (slot == null) {
         throw new IllegalArgumentException("first slot is null");
      } else {
         do {
            if (!slot.containsCode(-149635) && !slot.isFixed() && slot.getValue() == null) {
               return false;
            }

            slot = slot.getNext();
         } while(slot != null);

         return true;
      }
   }

   /**
    * Two slots merge only when both carry the extension tag and both are empty.
    */
   private boolean canMerge(PhoneSlot first, PhoneSlot second) {
      boolean result = first.containsCode(-149635) && second.containsCode(-149635);
      if (result && (first.getValue() != null || second.getValue() != null)) {
         result = false;
      }

      return result;
   }

   /**
    * Walks backward from cursor for length steps, clearing non-fixed slots. A fixed slot is
    * cleared only on a one-character left-anchored delete. Then it trims trailing extensions and
    * steps back over fixed slots. For example, nextCursor 5 with slots 4 and 3 fixed stops at
    * prevCursor 2 and returns 3. It returns 2 instead when the slot at the original cursor is
    * fixed and length is 1. A result outside 0..size becomes 0.
    */
   private int findCursor(int cursor, int length, boolean anchorLeft) {
      int curCursor = cursor;

      for(int step = 0; step < length; ++step) {
         if (this.slots.hasIndex(curCursor)) {
            PhoneSlot slot = this.slots.get(curCursor);
            if (slot != null && (!slot.isFixed() || anchorLeft && length == 1)) {
               curCursor += slot.insert((Character)null);
            }
         }

         --curCursor;
      }

      int nextCursor = curCursor + 1;
      this.mergeSlots();

      // Step back over fixed slots to find where editable input ends
      int prevCursor = nextCursor;
      PhoneSlot prev;
      do {
         prev = this.slots.get(--prevCursor);
      } while(prev != null && prev.isFixed() && prevCursor > 0);

      // trailingOpen is set only when the walk reached index 0, meaning nothing editable precedes
      // it, and requireFull is off.
      this.trailingOpen = prevCursor <= 0 && !this.requireFull;
      if (prevCursor > 0) {
         if (this.slots.hasIndex(cursor) && this.slots.get(cursor).isFixed() && length == 1) {
            nextCursor = prevCursor;
         } else {
            nextCursor = prevCursor + 1;
         }
      }

      return nextCursor >= 0 && nextCursor <= this.slots.size() ? nextCursor : 0;
   }

   private String getText(boolean returnHidden) {
      return !this.slots.isEmpty() ? this.buildText(this.slots.getFirst(), returnHidden) : "";
   }

   /**
    * Slots tagged 14779 are skipped unless returnHidden is set, but step still counts them. An
    * unfilled slot ends the text unless placeholders are allowed, or trailingOpen holds and the
    * hasIndex check passes. When shown, an empty slot renders as the placeholder.
    */
   private String buildText(PhoneSlot startSlot, boolean returnHidden) {
      StringBuilder sb = new StringBuilder();
      int step = 0;

      for(PhoneSlot slot = startSlot; slot != null; slot = slot.getNext()) {
         Character slotValue = slot.getValue();
         if (returnHidden || !slot.containsCode(14779)) {
            boolean hasFilledValue = slot.hasFilledValue();
            if (!hasFilledValue && !this.placeholderAllowed && (!this.trailingOpen || !this.slots.hasIndex(slot.getLength() - 1 + step))) {
               break;
            }

            if (slotValue == null && (this.placeholderAllowed || hasFilledValue)) {
               slotValue = this.getPlaceholder();
            }

            if (slotValue == null) {
               break;
            }

            sb.append(slotValue);
         }

         ++step;
      }

      return sb.toString();
   }

   /**
    * Drops the last slot while it and its predecessor are both empty extensions. For example,
    * filled, ext, ext, ext becomes filled, ext, keeping one empty extension slot.
    */
   private void mergeSlots() {
      if (!this.fixed && !this.slots.isEmpty()) {
         PhoneSlot it = this.slots.getLast();

         for(PhoneSlot previousSlot = it.getPrevious(); this.canMerge(it, previousSlot); previousSlot = previousSlot.getPrevious()) {
            this.slots.removeAt(this.slots.size() - 1);
            it = previousSlot;
         }

      }
   }

   /**
    * Counts slots from the given one until a slot accepts the character. Blocked is set when any
    * skipped slot is editable. For example, two non-matching fixed slots before a matching one
    * give count 2 and blocked false. With no match, count reaches the number of slots to the end.
    */
   private MaskedText.ScanResult scanSlot(PhoneSlot slot, char value) {
      MaskedText.ScanResult result = new MaskedText.ScanResult();

      for(PhoneSlot slotToScan = slot; slotToScan != null && !slotToScan.matchesValue(value); ++result.count) {
         if (!result.blocked && !slotToScan.isFixed()) {
            result.blocked = true;
         }

         slotToScan = slotToScan.getNext();
      }

      return result;
   }

   /**
    * Counts only from index 0 up to the first empty slot, so filled slots after a gap are not
    * included.
    */
   public int getFilledCount() {
      int filledCount = 0;
      PhoneSlot slot = this.slots.get(0);

      while(slot != null && slot.getValue() != null) {
         slot = slot.getNext();
         ++filledCount;
      }

      return filledCount;
   }

   public Character getPlaceholder() {
      return this.placeholder != null ? this.placeholder : Character.valueOf('_');
   }

   /**
    * Inserts at index 0, the same as insertText(0, sequence).
    */
   public int appendText(CharSequence sequence) {
      return this.insertAt(0, sequence, true);
   }

   public int insertText(int position, CharSequence sequence) {
      return this.insertAt(position, sequence, true);
   }

   public int describeContents() {
      return 0;
   }

   public int erase(int position, int count) {
      return this.findCursor(position, count, false);
   }

   /**
    * Returns the cursor unchanged for an empty mask, an invalid index, null or empty text, or a
    * full mask when stopWhenFull is set. Otherwise it places each character in order, and a
    * non-fixed mask keeps at least one empty slot at the end after each placement.
    */
   public int insertAt(int cursor, CharSequence preproc, boolean rightAnchored) {
      if (!this.slots.isEmpty() && this.slots.hasIndex(cursor) && preproc != null && preproc.length() != 0) {
         this.trailingOpen = true;
         int curCursor = cursor;
         PhoneSlot slot = this.slots.get(cursor);
         if (this.stopWhenFull && this.isFull(slot)) {
            return cursor;
         } else {
            Deque deque = this.toDeque(preproc);

            while(!deque.isEmpty()) {
               char ch = ((Character)deque.pop()).charValue();
               MaskedText.ScanResult scanResult = this.scanSlot(slot, ch);
               // A blocked character is dropped without advancing the cursor unless placeholders
               // are allowed.
               if (this.placeholderAllowed || !scanResult.blocked) {
                  curCursor += scanResult.count;
                  PhoneSlot target = this.slots.get(curCursor);
                  if (target != null) {
                     // The flag tells the slot whether slots were skipped to reach it.
                     curCursor += target.insertWithFlag(Character.valueOf(ch), scanResult.count > 0);
                     slot = this.slots.get(curCursor);
                     if (!this.fixed && this.countEmptySlots() < 1) {
                        this.addSlots(1);
                     }
                  }
               }
            }

            // A right-anchored insert moves the cursor past the current slot's length.
            if (rightAnchored) {
               int slotLen = slot != null ? slot.getLength() : 0;
               if (slotLen > 0) {
                  curCursor += slotLen;
               }
            }

            PhoneSlot last = this.slots.get(curCursor);
            // The text stays open when the final cursor is past the end or its slot holds no
            // filled value.
            this.trailingOpen = last == null || !last.hasFilledValue();
            return curCursor;
         }
      } else {
         return cursor;
      }
   }

   public int deleteRange(int cursor, int length) {
      return this.findCursor(cursor, length, true);
   }

   public Iterator iterator() {
      return this.slots.iterator();
   }

   public String toString() {
      return this.getText(true);
   }

   public void writeToParcel(Parcel dest, int flags) {
      dest.writeByte((byte)(this.fixed ? 1 : 0));
      dest.writeSerializable(this.placeholder);
      dest.writeByte((byte)(this.placeholderAllowed ? 1 : 0));
      dest.writeByte((byte)(this.stopWhenFull ? 1 : 0));
      dest.writeByte((byte)(this.requireFull ? 1 : 0));
      dest.writeByte((byte)(this.trailingOpen ? 1 : 0));
      dest.writeParcelable(this.slots, flags);
   }

   /**
    * Scan outcome: how many slots were passed and whether an editable one was among them.
    */
   private static class ScanResult {
      boolean blocked;
      int count;

      private ScanResult() {
         this.count = 0;
      }
   }
}
