/*
 * Returns true only when a non-empty string parses as a JSON object; any exception thrown while
 * parsing yields false.
 */
package app.alrofen.credentials

import org.json.JSONObject

abstract class JsonValidator {
  companion object {
    fun isValidJson(jsonString: String): Boolean {
      return jsonString.isNotEmpty() && try {
        JSONObject(jsonString)
        true
      }
      catch (e: Exception) {
        false
      }
    }
  }
}
