/*
 * Holds one table column's metadata for code generation: column and property names, database and
 * property types, nullability, lengths and comment. toString() renders every field as a bracketed
 * list of label: value pairs.
 */
package com.smart.common.codegen

/**
 * 表字段对象
 */
class ColInfo {
    String colName  // 表字段名称
    String attrName // 表字段转化成的属性名
    String dataType // 数据库字段类型
    String attrType // 字段属性类型
    boolean isNull  // 字段值是否可为空
    int maxLength   // 设置的字段最大长度或者text类型最大长度
    /**
     * Under that rule, a value of 10 Chinese characters needs 30 bytes.
     */
    int maxBytes    // 字段存储真实最大长度(中文按照3位计算)
    String comment  // 表字段含义注释
    String key
    String extra

    @Override
    String toString() {
        StringBuffer stringBuffer = new StringBuffer()
        stringBuffer.append("[ ClassName: ColInfo, ")
        stringBuffer.append("colName: ${colName}, ")
        stringBuffer.append("attrName: ${attrName}, ")
        stringBuffer.append("dataType: ${dataType}, ")
        stringBuffer.append("attrType: ${attrType}, ")
        stringBuffer.append("isNull: ${isNull}, ")
        stringBuffer.append("maxLength: ${maxLength}, ")
        stringBuffer.append("maxBytes: ${maxBytes}, ")
        stringBuffer.append("comment: ${comment}, ")
        stringBuffer.append("key: ${key}, ")
        stringBuffer.append("extra: ${extra} ]")
        return stringBuffer.toString()
    }
}
