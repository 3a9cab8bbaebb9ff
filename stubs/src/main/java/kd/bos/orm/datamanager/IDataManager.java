/*
 * 平台替身：按数据实体类型直接读表的数据管理器。
 */
package kd.bos.orm.datamanager;

public interface IDataManager {

    /** 只读本层（替身读出的对象本来就只带本层，下级分录用到时再读） */
    void setSelectHeadOnly(boolean selectHeadOnly);

    /** 读出本类型表中满足条件的行（元数据指定了数据类时是该类的实例） */
    Object[] read(ReadWhere where);
}
