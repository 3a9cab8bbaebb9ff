/*
 * 平台替身：业务事件中心的服务插件接口。
 */
package kd.bos.bec.api;

import kd.bos.bec.model.KDBizEvent;

public interface IEventServicePlugin {

    Object handleEvent(KDBizEvent e);
}
