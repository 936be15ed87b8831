/*
 * Holds the code generator's database connection settings (driver, URL, schema, account and
 * password) as mutable properties.
 */
package com.smart.common.codegen

/**
  代码自动生成器 数据库参数类
 */
class DbParams {

    String dbDriverName	//数据库驱动
    String dbUrl	//数据库链接地址
    String dbSchema	//数据库名称
    String dbUser	//数据库账号
    String dbPass	//数据库密码
    
    @Override
	public String toString() {
		return "[ ClassName: DbParams, dbDriverName: ${dbDriverName}, dbUrl: ${dbUrl}, dbSchema: ${dbSchema}, dbUser: ${dbUser}, dbPass: ${dbPass ? '******' : dbPass} ]"
	}
    
}
