package app.device

object Settings {
    /** Runs and tests point it at the portal stand-in. */
    var baseUrl = "http://localhost:8080"

    /**
     * The path is appended as it is, so it must start with a slash.
     */
    fun apiUrl(path: String) = baseUrl + path
}
