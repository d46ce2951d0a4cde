/*
 * Callbacks through which purchase outcomes and billing setup failures are reported.
 */
package com.galnetra.shinycolors.billing

interface PurchaseListener {
    fun onPurchaseCanceled()
    fun onPurchaseError()
    fun onPurchaseVerified(json: String)
    fun onSetupFailed()
}
