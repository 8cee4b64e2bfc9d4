/*
 * Looks up each CUI from cui.txt, with an optional date, by POSTing a JSON array to the ANAF VAT
 * endpoint, retrying on failure. Each found object is flattened into slash-separated keys. The
 * fields listed in campuri.txt, or all fields, are joined with '#' and written one line per object
 * to out.txt. raw_http.txt gets the request/response dump and raw_fields.txt gets every flattened
 * map. Any exception replaces out.txt with "ERR#" plus the message and exits with status 1.
 */
package diel.anaf

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.extensions.jsonBody
import com.github.kittinunf.fuel.core.isSuccessful
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.getOrNull
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import org.joda.time.LocalDate
import org.joda.time.format.ISODateTimeFormat
import org.slf4j.LoggerFactory
import java.io.File
import java.util.Arrays
import kotlin.system.exitProcess

const val ANAF_API = "https://webservicesp.anaf.ro/api/PlatitorTvaRest/v9/tva"
private val log = LoggerFactory.getLogger("Main")

/**
 * Overwrites out.txt in the working directory; both normal results and the error marker end up
 * here.
 */
fun writeOutput(content: String) {
    val f = File("out.txt")
    f.writeText(content, Charsets.UTF_8)
    log.info("a fost scris fisierul de iesire: ${f.absoluteFile}")
}

/**
 * Up to 3 attempts; returns the first successful or 404 response and throws once all attempts fail.
 */
fun makeRequestRetrying(jsonBody: String): Triple<Request, Response, Result<String, FuelError>> {
    val retries = 3
    for (i in 1..retries) {
        // The anaf.api system property, when set, replaces the endpoint; each attempt builds a new
        // blocking POST with the same body.
        val (request, response, result) = System.getProperty("anaf.api", ANAF_API)
            .httpPost()
            .jsonBody(jsonBody)
            .responseString()

        log.info("cerere ANAF (incercarea $i): $request")
        log.info("raspuns ANAF: $response")

        if (response.isSuccessful)
            return Triple(request, response, result)

        // if request failed: sleep then try again
        // only sleep if we are going to try again
        log.info("apelul a esuat: $result")
        // A 404 is returned at once without retry; main then sees a non-successful response and
        // fails. With 500 on all three tries, it sleeps after tries 1 and 2 only, then throws.
        if (response.statusCode == 404) {
            log.info("eroare nu merita re-incercata")
            return Triple(request, response, result)
        } else if (i < retries) {
            log.info("se incearca din nou in 3 secunde")
            Thread.sleep(3000)
        }
    }
    throw Exception("apelarea ANAF a esuat de $retries ori")
}

fun main(args: Array<String>) {
    log.info("starting... v1.2.1 args=${Arrays.toString(args)}")
    log.info("folder: ${System.getProperty("user.dir")}")
    try {
        // Pretty printing shapes both the request body and raw_fields.txt.
        val gson = Gson().newBuilder().setPrettyPrinting().create()
        val cuiTxt = File("cui.txt")
        if (!cuiTxt.isFile)
            throw Exception("fisierul 'cui.txt' nu a fost gasit")
        // campuri e optionala
        val campuri = mutableListOf<String>()
        val campuriTxt = File("campuri.txt")
        if (campuriTxt.isFile) {
            // Blank lines are dropped and order is kept; a repeated field name appears twice in
            // every output line.
            campuriTxt.readLines().filter { it.isNotBlank() }.map { it.trim() }.forEach { campuri.add(it) }
            log.info("campuri citite din campuri.txt: $campuri")
        } else {
            log.info("nu a fost gasit fisierul campuri.txt in ${System.getProperty("user.dir")}/campuri.txt")
            log.info("se vor scrie toate campurile primite")
        }
        // read cui.txt
        val body = cuiTxt.readLines().filter { it.isNotBlank() }.map { s ->
            val split = s.trim().split(Regex("\\s+"))
            if (split.isEmpty())
                throw Exception("eroare la citire 'cui.txt', linia '$s' e invalida")
            val cui = split[0].toLongOrNull() ?: throw Exception("CUI '${split[0]}' nu e un numar")
            // A single token means today's date, two tokens parse the second as an ISO local date,
            // and three or more reject the line.
            val data = when (split.size) {
                1 -> LocalDate.now()
                2 -> LocalDate.parse(split[1], ISODateTimeFormat.localDateParser())
                else -> throw Exception("eroare la citire 'cui.txt', linia '$s' e invalida")
            }
            // Each date is re-rendered as yyyy-MM-dd, and the whole list is serialized as one JSON
            // array of {cui, data} objects.
            AnafRequestEntry(cui, data.toString("yyyy-MM-dd"))
        }.let(gson::toJson)
        // apel catre ANAF
        val (request, response, result) = makeRequestRetrying(body)
        try {
            // A failure writing this debug dump is only logged and does not stop the run.
            File("raw_http.txt").writeText("$request\n$response")
        } catch (e: Exception) {
            log.error("eroare la scriere debug output", e)
        }
        if (response.isSuccessful) {
            // A successful status whose body could not be read still counts as an API error.
            val responseString = result.getOrNull() ?: throw Exception("eroare API, vezi consola")
            val json = gson.fromJson(responseString, AnafResponse::class.java)
            if (json.found.isEmpty())
                throw Exception("nici un CUI nu a fost gasit")
            // convert each object to map, then filter, only keeping fields specified in campuri.txt
            val outLines = json.found.map { m ->
                val map = flattenJsonObject(m)
                // The pair keeps the full map for raw_fields.txt. Without campuri the map's own
                // key order is used. Fields the map lacks get a marker; for campuri [a, x] and map
                // {a=1} the line is "1#!! camp inexistent 'x' !!".
                map to (if (campuri.isEmpty()) map.keys else campuri)
                    .joinToString("#") { k -> map[k] ?: "!! camp inexistent '$k' !!" }
            }
            writeOutput(outLines.map { it.second }.joinToString("\n"))
            File("raw_fields.txt").writeText(gson.toJson(outLines.map { it.first }))
        } else {
            log.info("apelul catre ANAF a esuat: $result")
            throw Exception("eroare API, vezi consola")
        }
    } catch (e: Exception) {
        // This also catches the retry-exhaustion exception; a null message yields "ERR#null".
        log.error("eroare", e)
        writeOutput("ERR#" + e.message)
        exitProcess(1)
    }
}

// flattens nested objects and arrays into "a/b/0"-style keys mapped to primitive values
fun flattenJsonObject(
    v: JsonElement,
    prefix: String = "",
    out: MutableMap<String, String> = mutableMapOf()
): Map<String, String> {
    // Recursion shares the single out map. For {"a":{"b":[1,null]}} it produces a/b/0=1 and
    // a/b/1=null, and a bare top-level primitive lands under the empty key.
    val sep = "/"
    if (v.isJsonObject) {
        val obj: JsonObject = v.asJsonObject
        for (key in obj.keySet()) {
            // Top-level keys get no leading separator because the prefix starts empty.
            flattenJsonObject(obj.get(key), if (prefix.isEmpty()) key else "$prefix$sep$key", out)
        }
    } else if (v.isJsonArray) {
        val arr: JsonArray = v.asJsonArray
        for ((i, e) in arr.withIndex()) {
            flattenJsonObject(e, if (prefix.isEmpty()) i.toString() else "$prefix$sep$i", out)
        }
    } else if (v.isJsonPrimitive) {
        // Numbers and booleans are stored as their string form, so every value in the map is text.
        out[prefix] = v.asString
    } else if (v.isJsonNull) {
        out[prefix] = "null"
    }
    return out
}
