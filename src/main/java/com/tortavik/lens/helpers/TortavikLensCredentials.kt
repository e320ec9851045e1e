/*
 * Holds mutable username, API key, client id and URL strings, all empty by default.
 */
package com.tortavik.lens.helpers

open class TortavikLensCredentials{var username:String="";var apiKey:String="";var clientId:String="";var url:String=""}
