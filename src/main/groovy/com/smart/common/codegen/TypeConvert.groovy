/*
 * Maps database column type names to Java type names for code generation, and returns any type it
 * does not know unchanged.
 */
package com.smart.common.codegen

/**
 * 字段类型转换类
 * 数据库中的字段类型转换成Java中的类型
 *
 */
class TypeConvert {

	/**
	 * Keys are matched exactly as written, so "INT" or "varchar(20)" will not be found.
	 */
	private static def typeList = [
		"int":"Integer",
		"tinyint":"Integer",
		"mediumint":"Integer",
		"smallint":"Integer",
		"bigint":"BigInteger",
		"varchar":"String",
		"char":"String",
		"text":"String",
		"date":"Date",
		"datetime":"Date",
		"timestamp":"Date",
		"decimal":"BigDecimal",
		"bit":"boolean"
	]
	
	static boolean containsType(String type){
		return typeList.containsKey(type)
	}
	
	static String convertToG(String type){
		if(!containsType(type))
			// Example: "json" is not a key, so it returns "json".
			return type
		
		return typeList.get(type)
	}
	
}
