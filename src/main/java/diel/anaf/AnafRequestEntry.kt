/*
 * Holds one CUI number and its date string, sent to the service.
 */
package diel.anaf

data class AnafRequestEntry(
    val cui : Long,
    val data : String,
)
