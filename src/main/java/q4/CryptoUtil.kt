/*
 * Reports string decryption as unavailable: isAvailable is false, instance is null, and decrypt
 * returns null for every input, so callers must handle null.
 */
package q4

/**
 * The app's own string encryption (世纪加密), which the splash only tries out in a logged
 * self-test. Its code is not part of this source, so it reports itself unavailable: there is no
 * instance, and decrypt gives null.
 */
object CryptoUtil {
    val isAvailable: Boolean = false

    val instance: Any? = null

    fun decrypt(text: String): String? = null
}
