/*
 * Models the service reply: a code, a message and the found objects.
 */
package diel.anaf

import com.google.gson.JsonObject

data class AnafResponse(
    val cod : Int,
    val message: String,
    val found: List<JsonObject>
)
