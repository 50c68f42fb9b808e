/*
 * Gathers four custom permission name strings into a nested permission class, the same layout as
 * Android's Manifest.permission, so code can refer to them by constant instead of by repeating
 * literals.
 */
package com.jaltero.newcore_c0;

/**
 * Permission names carry the application package com.jaltero.free.mes, not this class's
 * package.
 */
public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE = "com.jaltero.free.mes.permission.MIPUSH_RECEIVE";

    public static final String PROCESS_PUSH_MSG = "com.jaltero.free.mes.permission.PROCESS_PUSH_MSG";

    public static final String PUSH_PROVIDER = "com.jaltero.free.mes.permission.PUSH_PROVIDER";

    public static final String PUSH_WRITE_PROVIDER = "com.jaltero.free.mes.permission.PUSH_WRITE_PROVIDER";
  }
}
