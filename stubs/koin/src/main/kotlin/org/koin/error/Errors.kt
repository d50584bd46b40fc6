// Stand-in for Koin 0.x (org.koin.error): only the exceptions this app uses.
package org.koin.error

class DependencyResolutionException(msg: String) : RuntimeException(msg)

class MissingPropertyException(msg: String) : RuntimeException(msg)
