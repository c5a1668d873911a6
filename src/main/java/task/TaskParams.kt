package task

/**
 * Type used as the Params / Result type argument of background tasks (AsyncTask).
 * Tasks keep results in fields and pass them to listeners, so no value is made and null is always returned.
 */
class TaskParams
