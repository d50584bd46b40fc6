/*
 * Supplies a new ProgramPm on each invocation, acting as a factory function bound to a Koin
 * Context. It reads the program id from the Koin property map and then resolves OutIntentsHelper
 * and ResourceHelper in that order. Each type is pushed on the context's shared resolution stack
 * before its instance is retrieved and must be the entry popped afterwards; a type already on the
 * stack is reported as a cyclic dependency.
 */
package ru.welsavia.sbervs.ui

import org.koin.Koin
import org.koin.dsl.context.Context
import org.koin.error.DependencyResolutionException
import org.koin.error.MissingPropertyException
import ru.welsavia.sbervs.system.OutIntentsHelper
import ru.welsavia.sbervs.system.ResourceHelper
import ru.welsavia.sbervs.ui.program.ProgramPm

// Builds ProgramPm from the "program_screen_program_id" property and the dependencies resolved from Koin.
internal class ProgramPmProvider(private val context: Context) : () -> ProgramPm {
    override fun invoke(): ProgramPm {
        val programId: Int?
        val koinContext = context.koinContext
        if (koinContext.propertyResolver.properties.containsKey("program_screen_program_id")) {
            // With `as? Int`, a boxed Integer is accepted, but a value stored as a Long such as
            // 5L, or as the String "5", becomes null and fails at the next check, so callers must
            // set this property as an Int.
            programId = koinContext.propertyResolver.properties["program_screen_program_id"] as? Int
        } else {
            throw MissingPropertyException("can't find property with key 'program_screen_program_id'")
        }
        if (programId == null) throw MissingPropertyException("Can't cast property with key 'program_screen_program_id' to " + Int::class)
        val outIntentsHelper: OutIntentsHelper
        val koinContext1 = context.koinContext
        val clazz = OutIntentsHelper::class
        Koin.logger.log("Resolving " + clazz)
        // A type already on the stack means its own construction has asked for it again, which the
        // else branch reports as a cycle.
        if (!koinContext1.resolutionStack.contains(clazz)) {
            koinContext1.resolutionStack.add(clazz)
            val beanDefinition = koinContext1.beanRegistry.searchAll(OutIntentsHelper::class)
            val result =
                koinContext1.instanceFactory.retrieveInstance<OutIntentsHelper>(beanDefinition)
            Koin.logger.log("Got instance  " + result)
            val startedClazz = koinContext1.resolutionStack.pop()
            // A mismatched head clears the shared stack so that stale entries do not make later,
            // unrelated lookups look cyclic.
            if (startedClazz != clazz) {
                koinContext1.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz + " but must be " + clazz)
            }
            outIntentsHelper = result
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext1.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + clazz)
        }
        // Reached only after OutIntentsHelper was resolved and popped, so the stack is back to its
        // prior state here.
        val resourceHelper: ResourceHelper
        val koinContext2 = context.koinContext
        val resourceHelperClazz = ResourceHelper::class
        Koin.logger.log("Resolving " + resourceHelperClazz)
        if (!koinContext2.resolutionStack.contains(resourceHelperClazz)) {
            koinContext2.resolutionStack.add(resourceHelperClazz)
            val beanDefinition = koinContext2.beanRegistry.searchAll(ResourceHelper::class)
            val result =
                koinContext2.instanceFactory.retrieveInstance<ResourceHelper>(beanDefinition)
            Koin.logger.log("Got instance  " + result)
            val startedClazz = koinContext2.resolutionStack.pop()
            if (startedClazz != resourceHelperClazz) {
                koinContext2.resolutionStack.clear()
                throw IllegalStateException("Calling HEAD was " + startedClazz + " but must be " + resourceHelperClazz)
            }
            resourceHelper = result
        } else {
            Koin.logger.log("Cyclic dependency error stack : " + koinContext2.resolutionStack)
            throw DependencyResolutionException("Cyclic dependency for " + resourceHelperClazz)
        }
        // The smart-cast programId is passed as a non-null Int, in constructor parameter order.
        return ProgramPm(programId, outIntentsHelper, resourceHelper)
    }
}
