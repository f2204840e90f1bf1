// Stand-in for npdcc0.DtcLoader, the loader of the hidden native code of
// com.example.xinjieappyings.MainActivity. That native library can't be had here, so nothing is
// registered: the external methods stay unbound and calling one throws UnsatisfiedLinkError.
package npdcc0

object DtcLoader {
    @JvmStatic
    fun registerNativesForClass(index: Int, cls: Class<*>) {}
}
