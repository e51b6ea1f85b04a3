/*
 * Immutable record of a country's key, name and code.
 */
package com.zalveto.app.ui.getphone

data class CountryVO(
    val strKey: String,
    val countryName: String,
    val countryCode: String
)
