/*
 * Holds a family member's name, phone and id. Equality and hash cover all three fields, so
 * changing name or phone while the object sits in a hash-based collection breaks lookup.
 */
package app.model

class FamilyMember(var name: String? = null, var phone: String? = null, val memberId: Int = 0) {
	override fun toString(): String {
		return "FamilyMember(name=$name, phone=$phone, id=$memberId)"
	}

	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other !is FamilyMember) return false

		if (name != other.name) return false
		if (phone != other.phone) return false
		return memberId == other.memberId
	}

	override fun hashCode(): Int {
		var result = name?.hashCode() ?: 0
		result = 31 * result + (phone?.hashCode() ?: 0)
		result = 31 * result + memberId.hashCode()
		return result
	}
}
