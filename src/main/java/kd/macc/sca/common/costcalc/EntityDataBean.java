package kd.macc.sca.common.costcalc;

import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;

/**
 * 实体数据类的公共部分（提供静态 getDataEntityType() 的数据类）
 * <p>
 * 计算报告、计算结果单等数据类需要提供静态方法 getDataEntityType()，与 DynamicObject 的同名实例方法冲突，
 * 因此不继承 DynamicObject，而是持有一个该实体（或分录）类型的 DynamicObject 存放属性值，
 * 并通过 {@link Supplier#get()} 交给ORM：保存、更新时ORM写这个对象，加载时ORM把读出的值填入这个对象。
 * 属性按实体字段名存取；{@link #setDirtyFlag(String)} 按属性名（如 "UseTime"，即不区分大小写的字段名）标记。
 * </p>
 */
abstract class EntityDataBean implements Supplier<DynamicObject> {

    /** 存放属性值的实体对象 */
    private final DynamicObject dataEntity;

    /**
     * @param dataClass 数据类，元数据中以 "class" 指明它代表的实体或分录
     */
    protected EntityDataBean(Class<?> dataClass) {
        this.dataEntity = new DynamicObject((DynamicObjectType) OrmUtils.getDataEntityType(dataClass));
    }

    /**
     * 存放属性值的实体对象（ORM读写用）
     */
    @Override
    public DynamicObject get() {
        return dataEntity;
    }

    /**
     * 标记属性已修改，BusinessDataWriter.update 只写被标记的属性
     *
     * @param property 属性名（如 "Status"、"UseTime"），不区分大小写
     */
    public void setDirtyFlag(String property) {
        dataEntity.setDirtyFlag(property);
    }

    protected Long getLongValue(String field) {
        return dataEntity.getLong(field);
    }

    protected String getStringValue(String field) {
        return dataEntity.getString(field);
    }

    protected void setValue(String field, Object value) {
        dataEntity.set(field, value);
    }
}
