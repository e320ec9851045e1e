/*
 * Gives classes of this package second names; a typealias makes no new type, so each alias and its
 * target are interchangeable in any signature.
 */
package com.tortavik.lens.helpers

// Other names under which the SDK's code uses these classes.

typealias ApplicationHolder = TortavikLensHelper
typealias AnalyticsEvent = LensEvent
typealias BroadcastHelper = BroadcastSender
typealias FileHelper = FilesHelper
typealias TortavikLensRegion = UploadConfig
typealias DocumentListener = UploadCallback
typealias DocumentTransferListener = UploadTransferListener
typealias JsonRequestCallback = ResponseCallback
typealias JsonResponseHelper = JsonErrorBuilder
/**
 * JsonErrorBuilder has two aliases, so both names mean the one class.
 */
typealias ResponseErrorHelper = JsonErrorBuilder
typealias ServerErrorParser = PdfUploader
typealias DisplayHelper2 = DisplayHelper
typealias ScreenHelper = DisplayHelper
