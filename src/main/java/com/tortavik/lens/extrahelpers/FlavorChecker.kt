package com.tortavik.lens.extrahelpers

import android.content.Context
import android.widget.Toast
import com.tortavik.lens.helpers.DocumentType
import com.tortavik.lens.helpers.Logger
import com.tortavik.lens.helpers.TortavikLensSettings

/**
 * Checks if the chosen Lens flavor is valid
 */
class FlavorChecker (private val applicationContext: Context, private val flavor: String = "lensFull") {
  companion object {
    /**
     * Always false; nothing is checked at runtime.
     */
    fun isTortavikLensLite(): Boolean {
      return false
    }
  }

  /**
   * A Toast has to be created on a thread with a Looper, normally the main thread, so
   * checkLensFlavor needs to be called there.
   */
  private fun showError(message: String) {
    Toast.makeText(applicationContext, message, Toast.LENGTH_LONG).show()
    Logger.error("FlavorCheckerHelper", message)
  }

  /**
   * Checks if the document types are valid for the Barcodes flavor
   */
  private fun checkBarcodes(documentType: ArrayList<DocumentType>): Boolean {
    // Stops at the first invalid type, so only one error is shown. An empty list passes here, as
    // it does in every check method below.
    documentType.forEach { type ->
      if (type != DocumentType.BARCODES) {
        showError("Please use only valid document types, refer to hub docs: Lens for Barcode")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the BankStatements flavor
   */
  private fun checkBankStatements(documentType: ArrayList<DocumentType>): Boolean {
    documentType.forEach {type ->
      if (type != DocumentType.BANK_STATEMENTS) {
        showError("Please use only valid document types, refer to hub docs: Lens for Bank Statements")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the BusinessCards flavor
   */
  private fun checkBusinessCards(documentType: ArrayList<DocumentType>): Boolean {
    // Besides business cards, this flavor accepts insurance cards, passports, driver licenses,
    // nutrition facts and shipping labels.
    documentType.forEach { type ->
      if (type != DocumentType.BUSINESS_CARD && type != DocumentType.INSURANCE_CARD && type != DocumentType.PASSPORT  &&
        type != DocumentType.DRIVER_LICENSE && type != DocumentType.NUTRITION_FACTS && type != DocumentType.SHIPPING_LABEL) {
        showError("Please use only valid document types, refer to hub docs: Lens for Business Cards")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the Checks flavor
   */
  private fun checkChecks(documentType: ArrayList<DocumentType>): Boolean {
    documentType.forEach { type ->
      if (type != DocumentType.CHECK) {
        showError("Please use only valid document types, refer to hub docs: Lens for Checks")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the CreditCards flavor
   */
  private fun checkCreditCards(documentType: ArrayList<DocumentType>): Boolean {
    documentType.forEach { type ->
      if (type != DocumentType.CREDIT_CARD) {
        showError("Please use only valid document types, refer to hub docs: Lens for Credit Cards")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the Full flavor
   */
  private fun checkFullSet(documentType: ArrayList<DocumentType>): Boolean {
    // The full flavor accepts every document type listed here; any type outside this list is
    // rejected.
    documentType.forEach { type ->
      if (type != DocumentType.RECEIPT && type != DocumentType.LONG_RECEIPT && type != DocumentType.OTHER &&
        type != DocumentType.ANY_DOCUMENT && type != DocumentType.CHECK && type != DocumentType.CREDIT_CARD &&
        type != DocumentType.BUSINESS_CARD && type != DocumentType.BILL && type != DocumentType.CODE &&
        type != DocumentType.W2 && type != DocumentType.W9 && type != DocumentType.BARCODES &&
        type != DocumentType.BANK_STATEMENTS && type != DocumentType.INSURANCE_CARD && type != DocumentType.PASSPORT  &&
        type != DocumentType.DRIVER_LICENSE && type != DocumentType.NUTRITION_FACTS && type != DocumentType.SHIPPING_LABEL) {
        showError("Please use only valid document types, refer to hub docs")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the Lite flavor
   */
  private fun checkReceiptsAndInvoices(documentType: ArrayList<DocumentType>): Boolean {
    // Accepts the same set as checkReceipts: receipt, other and bill.
    documentType.forEach { type ->
      if (type != DocumentType.RECEIPT && type != DocumentType.OTHER && type != DocumentType.BILL) {
        showError("Please use only valid document types, refer to hub docs: Lens for Receipts & Invoices")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the LongReceipts flavor
   */
  private fun checkLongReceipts(documentType: ArrayList<DocumentType>): Boolean {
    documentType.forEach { type ->
      if (type != DocumentType.LONG_RECEIPT && type != DocumentType.RECEIPT) {
        showError("Please use only valid document types, refer to hub docs: Lens for Long Receipts")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the OCR flavor
   */
  private fun checkOcr(documentType: ArrayList<DocumentType>): Boolean {
    documentType.forEach { type ->
      if (type != DocumentType.CODE) {
        showError("Please use only valid document types, refer to hub docs: Lens for OCR")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the Receipts flavor
   */
  private fun checkReceipts(documentType: ArrayList<DocumentType>): Boolean {
    documentType.forEach { type ->
      if (type != DocumentType.RECEIPT && type != DocumentType.OTHER && type != DocumentType.BILL) {
        showError("Please use only valid document types, refer to hub docs: Lens for Receipts & Invoices")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the W2 flavor
   */
  private fun checkW2(documentType: ArrayList<DocumentType>): Boolean {
    documentType.forEach { type ->
      if (type != DocumentType.W2) {
        showError("Please use only valid document types, refer to hub docs: Lens for W2")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the document types are valid for the W9 flavor
   */
  private fun checkW9(documentType: ArrayList<DocumentType>): Boolean {
    documentType.forEach { type ->
      if (type != DocumentType.W9) {
        showError("Please use only valid document types, refer to hub docs: Lens for W9")
        return false
      }
    }
    return true
  }

  /**
   * Checks if the flavor is valid
   * @param settings The Lens settings
   */
  fun checkLensFlavor(settings: TortavikLensSettings): Boolean {
    val documentType = settings.documentTypes
    // Null means no types were given and is reported. An empty list is not caught here and passes
    // every flavor check.
    if (documentType == null) {
      showError("Please specify the document types")
      return false
    }
    // Flavor names must match exactly, including case.
    return when (flavor) {
      "lensFull" -> {
        checkFullSet(documentType)
      }
      "lensReceipts" -> {
        checkReceipts(documentType)
      }
      "lensW2" -> {
        checkW2(documentType)
      }
      "lensW9" -> {
        checkW9(documentType)
      }
      "lensOCR" -> {
        checkOcr(documentType)
      }
      "lensLongReceipts" -> {
        checkLongReceipts(documentType)
      }
      "lensBarcodes" -> {
        checkBarcodes(documentType)
      }
      "lensBankStatements" -> {
        checkBankStatements(documentType)
      }
      "lensBusinessCards" -> {
        checkBusinessCards(documentType)
      }
      "lensCheques" -> {
        checkChecks(documentType)
      }
      "lensCreditCards" -> {
        checkCreditCards(documentType)
      }
      "lensLite" -> {
        checkReceiptsAndInvoices(documentType)
      }
      else -> {
        false
      }
    }
  }
}
