/*
 * 平台替身：服务器时间，取本机当前时间。
 */
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {

    public static Date now() {
        // This takes the local machine's clock, where the platform returns the server's time.
        return new Date();
    }
}
