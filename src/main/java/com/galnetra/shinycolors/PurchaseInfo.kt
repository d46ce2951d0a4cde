/*
 * Holds a purchase's revenue, currency and order id as read-only values.
 */
package com.galnetra.shinycolors

class PurchaseInfo(
    val revenue: Double,
    val currency: String,
    val orderId: String
)
