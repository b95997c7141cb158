/*
 * Holds the EET status reported by the server and maps its state code to a Czech headline.
 * Instances come from parse for server JSON, or from the unavailable and demo factories.
 */
package cz.dalvovan.mobile

import org.json.JSONObject

data class EetStatus(
    val state: String,
    val message: String,
    val enabled: Boolean = false,
    val configured: Boolean = false,
    val pending: Int = 0,
    val rejected: Int = 0
) {
    /**
     * Any state outside the seven listed codes, including the factory's "unavailable", gets the
     * generic title.
     */
    val title get() = when (state) {
        "ok" -> "EET je v pořádku"
        "pending" -> "EET čeká na potvrzení"
        "error" -> "EET vyžaduje kontrolu"
        "paused" -> "EET je pozastavené"
        "locked" -> "EET je připravené"
        "demo" -> "EET není v ukázce aktivní"
        "disabled" -> "EET není zapnuté"
        else -> "Stav EET není dostupný"
    }

    companion object {
        /**
         * Missing keys fall back to state "unavailable", false flags and zero counts. Malformed
         * JSON makes the JSONObject constructor throw JSONException.
         */
        fun parse(json: String): EetStatus {
            val root = JSONObject(json)
            return EetStatus(
                state = root.optString("state", "unavailable"),
                message = root.optString("message", "Stav EET se nepodařilo načíst."),
                enabled = root.optBoolean("enabled"),
                configured = root.optBoolean("configured"),
                pending = root.optInt("pending"),
                rejected = root.optInt("rejected")
            )
        }

        fun unavailable() = EetStatus("unavailable", "Stav EET se nepodařilo načíst.")
        fun demo() = EetStatus("demo", "Lokální ukázka neodesílá žádné údaje do EET.")
    }
}
