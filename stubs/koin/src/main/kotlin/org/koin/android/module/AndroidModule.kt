// Stand-in for Koin 0.x (org.koin.android.module.AndroidModule): only the members this app calls.
package org.koin.android.module

import org.koin.dsl.module.Module

/** A module whose definitions can read the application as [context] (set by startAndroidContext). */
abstract class AndroidModule : Module() {
    lateinit var context: android.content.Context
        internal set
}
