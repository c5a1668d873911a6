/*
 * Reports whether a string parses as a JSON object; empty text and any parse exception both give
 * false.
 */
package app.json

import org.json.JSONObject

abstract class JsonValidator {
    companion object {
        fun isValidJson(jsonString: String) :Boolean{
            return if(jsonString.isEmpty()) false else try {
                JSONObject(jsonString)
                true
            } catch (e: Exception){
                false
            }
        }
    }
}
