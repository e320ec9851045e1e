/*
 * Declares an empty abstract base class with no fields or methods.
 */
package com.tortavik.lens.service;

public abstract class ServiceBase {
}
