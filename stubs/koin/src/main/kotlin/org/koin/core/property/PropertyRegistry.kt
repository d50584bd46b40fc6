// Stand-in for Koin 0.x (org.koin.core.property.PropertyRegistry): only the members this app calls.
package org.koin.core.property

class PropertyRegistry {
    val properties = HashMap<String, Any>()
}
