/*
 * Pairs a command name with a payload of any type T.
 */
package com.zalveto.app.data.vo

data class ViewModelEventBridge<T> (val commandName:String, val jsonMessage:T)
