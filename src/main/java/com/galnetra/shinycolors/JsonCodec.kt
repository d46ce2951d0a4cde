/*
 * Declares an empty singleton object with no members at all.
 */
package com.galnetra.shinycolors

object JsonCodec {

}
