// Stand-in for the vendored 2GIS map SDK (renamed ru.alneria.sdk): the SDK's R, whose resources are merged into the
// app's (src/main/res), as aapt does for a library.
package ru.alneria.sdk;

public final class R {
  public static final class attr extends ru.zenrenix.taxophone.R.attr {}
  public static final class drawable extends ru.zenrenix.taxophone.R.drawable {}
  public static final class id extends ru.zenrenix.taxophone.R.id {}
  public static final class layout extends ru.zenrenix.taxophone.R.layout {}
  public static final class string extends ru.zenrenix.taxophone.R.string {}
  public static final class style extends ru.zenrenix.taxophone.R.style {}
}
