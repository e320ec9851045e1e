/*
 * Event class without fields; its type alone is the signal.
 */
package com.tortavik.lens.helpers.events

class FailureEvent
