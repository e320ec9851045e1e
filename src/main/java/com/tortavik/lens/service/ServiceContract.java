/*
 * Declares an empty abstract class that can be subclassed but not instantiated.
 */
package com.tortavik.lens.service;

public abstract class ServiceContract {
}
