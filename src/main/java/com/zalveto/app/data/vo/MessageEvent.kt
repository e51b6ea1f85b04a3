/*
 * Immutable pair of a type string and a message string.
 */
package com.zalveto.app.data.vo

data class MessageEvent (val type:String,val message:String)
