/*
 * Exception subclass with no message or cause, so catchers can tell it apart only by its type.
 */
package ru.welsavia.sbervs.domain.map

class AddressNotFoundException : Exception()
