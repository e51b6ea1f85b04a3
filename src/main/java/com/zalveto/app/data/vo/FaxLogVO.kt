/*
 * Fax log entry keyed by id; as a data class, equals, hashCode and toString see only id, and copy
 * resets every other field to its default.
 */
package com.zalveto.app.data.vo

import java.util.Date

data class FaxLogVO(
    val id: String
) {
    var folder : String? = null
    var status : String? = null
    var dateCreated : Date? = null
    var dateModified : Date? = null
    var appUserId : String? = null
    var phoneFrom : String? = null
    var phoneTo : String? = null
    var phoneFromSid : String? = null
    var phoneToSid : String? = null
    var phoneFromId : String? = null
    var phoneToId : String? = null
    /**
     * Plain Int flags default to 0 rather than null, as do star, deleted and read below.
     */
    var scheduled : Int = 0
    var dateScheduled : Date? = null
    var fileURL : String? = null
    var messageText : String? = null
    var faxSid : String? = null
    var pageCount : String? = null
    var bitRate : String? = null
    var resolution : String? = null
    var remoteStationId : String? = null
    var mediaUrl : String? = null
    var processingMessage : String? = null
    var contactName : String? = null
    var star : Int = 0
    var deleted : Int = 0
    var read : Int = 0
}
