/*
 * A plain Exception subclass with no message, cause or extra state.
 */
package ru.welsavia.sbervs.gateway

class UndefinedSizeException : Exception()
