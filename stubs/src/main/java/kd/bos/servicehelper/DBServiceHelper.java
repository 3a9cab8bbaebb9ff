/*
 * 平台替身：全局 id（取 kd.bos.id.ID）。
 */
package kd.bos.servicehelper;

import kd.bos.id.ID;

public class DBServiceHelper {

    public static long genGlobalLongId() {
        return ID.genLongId();
    }
}
