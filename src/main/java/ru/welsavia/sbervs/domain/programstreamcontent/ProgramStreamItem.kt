/*
 * A marker interface with no members; every item class in this package implements it, so mixed
 * items can share one list.
 */
package ru.welsavia.sbervs.domain.programstreamcontent

interface ProgramStreamItem
