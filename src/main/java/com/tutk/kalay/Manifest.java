/*
 * Holds permission name strings as constants so code can refer to them by field.
 */
package com.tutk.kalay;

public final class Manifest {

	public static final class permission {
        public static final String yunjia = "baidu.push.permission.WRITE_PUSHINFOPROVIDER.com.tutk.yunjia";
        public static final String C2D_MESSAGE = "com.tutk.yunjia.permission.C2D_MESSAGE";
    }
}
