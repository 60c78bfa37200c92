package app.adhan

/**
 * An update failure; [code] is the error code that the updater replies with.
 */
class UpdateException(val code: String) : Exception(code)
