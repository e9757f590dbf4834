/*
 * Wraps a string id; equality and hash follow that string alone.
 */
package app.model

class ItemId(val itemId: String) {
	companion object {}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other is ItemId) {
			return itemId == other.itemId
		}

		return false
	}

	override fun hashCode(): Int {
		return itemId.hashCode()
	}
}
