/*
 * Object that can be passed wherever a program click handler is required and ignores the click.
 */
package ru.welsavia.sbervs.ui.home.adapter

import ru.welsavia.sbervs.domain.program.Program

internal object IgnoreProgramClick : (Program) -> Unit {
    override operator fun invoke(program: Program) {}
}
