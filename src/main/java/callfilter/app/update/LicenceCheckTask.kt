package callfilter.app.update

/**
 * Runs the license check on background
 */
class LicenceCheckTask (
    private val helper : LicenceHelper,
    private val licenceKey : String, private val licenceValue : String,
    private val attempt : Int)   {

    /**
    * Main cal
    */
    fun run() {
        // Runs on the calling thread and passes the attempt count through unchanged.
        helper.verifyWithServer(attempt, licenceKey, licenceValue)
    }

}
