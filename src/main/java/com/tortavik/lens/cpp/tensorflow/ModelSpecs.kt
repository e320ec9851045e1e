/*
 * Each model is a singleton that hands its asset name to ModelSpec, grouped as document, fraud,
 * blur and card models. ModelType and CardModelSpec are sealed, so all their subclasses are known
 * at compile time and a when over them can be exhaustive.
 */
package com.tortavik.lens.cpp.tensorflow

/*
 * The encrypted model assets the detectors load; each name is the asset path.
 */

// Documents
internal object DocumentModelInfo : ModelSpec("document_model.tflite")
internal object FastModelInfo : ModelSpec("document_fast_model.tflite")
internal object TextModelInfo : ModelSpec("document_text_model.tflite")

// Fraud: LCD (photo of a screen), receipt objects, card stickers
internal object LcdModelInfo : ModelSpec("lcd_model.tflite")
internal object ReceiptModelInfo : ModelSpec("receipt_fraud_model.tflite")
/**
 * A CardModelSpec rather than a plain ModelSpec, so it is accepted wherever a card model is
 * expected.
 */
internal object CardFraudModelInfo : CardModelSpec("card_fraud_model.tflite")

internal sealed class ModelType(name: String) : ModelSpec(name) {
    object BLUR : ModelType("blur_model.tflite")
}

// Cards
internal sealed class CardModelSpec(name: String) : ModelSpec(name) {
    /**
     * The same object, typed as ModelSpec; nothing is copied.
     */
    val spec: ModelSpec get() = this
}

internal object FullCardModelSpec : CardModelSpec("card_full_model.tflite")
internal object HalfCardModelSpec : CardModelSpec("card_half_model.tflite")
internal object FastCardModelSpec : CardModelSpec("card_fast_model.tflite")
internal object FrontTextModelSpec : CardModelSpec("card_front_text_model.tflite")
internal object BackTextModelSpec : CardModelSpec("card_back_text_model.tflite")
internal object NumberTextModelSpec : CardModelSpec("card_number_text_model.tflite")
internal object ExpiryTextModelSpec : CardModelSpec("card_expiry_text_model.tflite")
internal object NameTextModelSpec : CardModelSpec("card_name_text_model.tflite")
