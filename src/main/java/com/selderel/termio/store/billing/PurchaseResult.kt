package com.selderel.termio.store.billing

/**
 * Outcome of a purchase flow.
 *
 * - [Success] carries the purchase token and product id.
 * - [Pending] means the purchase has not completed yet.
 * - [Cancelled] is distinct from [Error] so the UI can show "cancelled"
 *   copy instead of "failed".
 * - [Error] carries a free-form message string.
 */
sealed interface PurchaseResult {
    data class Success(val purchaseToken: String, val productId: String) : PurchaseResult
    /**
     * Pending and Cancelled carry no data, so as data objects they compare equal by identity in
     * when branches.
     */
    data object Pending : PurchaseResult
    data object Cancelled : PurchaseResult
    data class Error(val message: String) : PurchaseResult
}
