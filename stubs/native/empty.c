/* Stand-in for the native libraries the app loads (the RDP engine's ngs, nvc*, curl, efs, svpn):
 * an empty shared object, so that System.loadLibrary succeeds. */
