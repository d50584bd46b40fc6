/*
 * Singleton callback that accepts a Program and does nothing with it.
 */
package ru.welsavia.sbervs.ui.learning.adapter

import ru.welsavia.sbervs.domain.program.Program

object ProgramStreamAdapterOnProgramClick : ((Program) -> Unit) {
    override fun invoke(program: Program) {
    }
}
