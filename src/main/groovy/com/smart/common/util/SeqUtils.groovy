/*
 * Draws the next value of a database sequence by native SQL and returns it as a zero-padded string
 * of fixed width. Both public methods build a statement from the prefix and pass it to the private
 * helper, which pads, keeps the last digits and draws again when they are all zeros.
 */
package com.smart.common.util

import java.math.BigInteger

import org.hibernate.SQLQuery
import org.hibernate.Session

/**
 * 功能: 序列处理帮助类
 */
public class SeqUtils {

	static private String getSeqValBySQL(Session session,  String sql, Integer length) {
		SQLQuery query = session.createSQLQuery(sql)
		List list = query.list()
		BigInteger id = BigInteger.valueOf(Long.valueOf(list.get(0).toString()))
		
		// With length 4 this builds %04d, so 7 becomes 0007 and 12345 is cut to 2345.
		String fmt = String.format('%%0%dd', length)
		String ret = String.format(fmt, id)
		
		// 取后面几位
		if (ret.length() > length) {
			ret = ret.substring(ret.length() - length)
		}
		
		// 截取后全为 0 时重新取号
		if (ret.equals(String.format(fmt, 0))) {
			return getSeqValBySQL(session, sql, length)
		}
		return ret
	}
	static public String getSeqVal(Session session, String prefix, Integer length) {
		String sql = String.format("SELECT NEXTVAL('%s')", prefix)
		return getSeqValBySQL(session, sql, length)
	}
	// 获取当日自增的编号，比如订单号
	static public String getSeqValToday(Session session, String prefix, Integer length) {
		String sql = String.format("SELECT NEXTVAL_TODAY('%s')", prefix)
		return getSeqValBySQL(session, sql, length)
	}
}
