/*
 * Event object carrying one JSONObject for its receiver, as json.
 */
package com.tortavik.lens.helpers.events

import org.json.JSONObject

class JsonEvent(val json: JSONObject)
