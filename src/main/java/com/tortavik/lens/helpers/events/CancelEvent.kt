/*
 * Event object that carries one JSONObject, read through json.
 */
package com.tortavik.lens.helpers.events

import org.json.JSONObject

class CancelEvent(val json: JSONObject)
