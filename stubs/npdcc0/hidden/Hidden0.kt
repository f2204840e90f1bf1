// Stand-in for npdcc0.hidden.Hidden0, the class initialiser part of the hidden native code (see
// npdcc0.DtcLoader); the native code can't be had here, so it does nothing.
package npdcc0.hidden

object Hidden0 {
    @JvmStatic
    fun special_clinit_0_280(cls: Class<*>) {}
}
