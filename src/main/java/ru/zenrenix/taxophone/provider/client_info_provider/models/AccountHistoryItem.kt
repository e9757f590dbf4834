package ru.zenrenix.taxophone.provider.client_info_provider.models

import com.google.gson.annotations.SerializedName

/**
 * One operation on a cashless or bonus account, as the account history request gives it;
 * createTime is "yyyyMMddHHmmss" and sum a decimal string. Two items are the same operation when
 * their ids are equal.
 */
open class AccountHistoryItem(
    @SerializedName("oper_id") var operationId: Int,
    @SerializedName("create_time") val createTime: String?,
    @SerializedName("sum") val sum: String?,
    @SerializedName("oper_type") val operationType: OperationType?,
    @SerializedName("order_id") val orderId: Long?,
    @SerializedName("cancelled_oper_id") val cancelledOperId: Long?,
    @SerializedName("cancelled_by_oper_id") val cancelledByOperId: Long?,
    @SerializedName("oper_kind") val operationKind: OperationKind?
) {
    enum class OperationType {
        @SerializedName("receipt") RECEIPT,
        @SerializedName("expense") EXPENSE
    }

    enum class OperationKind {
        @SerializedName("order_payment") ORDER_PAYMENT,
        @SerializedName("order_extra_operations") ORDER_EXTRA_OPERATIONS,
        @SerializedName("cancel_order_penalty") CANCEL_ORDER_PENALTY,
        @SerializedName("replenish_balance") REPLENISH_BALANCE,
        @SerializedName("referral") REFERRAL,
        @SerializedName("referrer") REFERRER,
        @SerializedName("promo_code") PROMO_CODE,
        @SerializedName("other") OTHER
    }

    /** The account whose history is asked for. */
    enum class AccountKind {
        CASHLESS,
        BONUS
    }

    override fun equals(other: Any?): Boolean =
        other is AccountHistoryItem && other.operationId == operationId

    override fun hashCode(): Int = operationId.hashCode()
}
