/*
 * Event object wrapping a single JSONObject, exposed as json.
 */
package com.tortavik.lens.helpers.events

import org.json.JSONObject

class ResultsEvent(val json: JSONObject)
