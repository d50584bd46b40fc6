/*
 * Declares a JSON:API resource with no attributes, registered under the type name default.
 */
package ru.welsavia.sbervs.network.dto

import moe.banana.jsonapi2.JsonApi
import moe.banana.jsonapi2.Resource

@JsonApi(type = "default")
class Unknown: Resource()
