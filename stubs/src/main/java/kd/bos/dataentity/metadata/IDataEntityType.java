/*
 * 平台替身：数据实体类型的接口。DynamicObjectType（实体、分录）与 MainEntityType（实体）实现它。
 */
package kd.bos.dataentity.metadata;

/**
 * Declares no methods here, whereas the platform interface declares members such as getName and
 * getProperties.
 */
public interface IDataEntityType {
}
