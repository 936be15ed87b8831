/*
 * Intercepts Hibernate so that reads are limited to rows that are not soft-deleted and belong to
 * the current tenant, and so that writes get tenant, audit and soft-delete values filled in.
 * initialize must run first: autoConfig fills filterConfig (table name to a map of logical key to
 * column name), then the interceptor is put into every session factory. After that,
 * onPrepareStatement passes select SQL through injectFilters, getFilters and getFilter, while
 * onSave and onFlushDirty call the auto* helpers, which all end in autoValue. Both paths read the
 * shared filterConfig, which nothing changes after startup.
 */
package com.smart.common.hibernate

import com.smart.common.util.CacheUtils
import com.smart.common.util.LogUtil
import com.smart.common.util.SessionConstants

import grails.core.GrailsApplication
import grails.util.GrailsNameUtils

import java.lang.annotation.Annotation
import java.lang.reflect.Field
import java.math.BigInteger

import org.grails.core.artefact.DomainClassArtefactHandler
import org.grails.orm.hibernate.cfg.GrailsAnnotationConfiguration
import org.hibernate.EmptyInterceptor
import org.hibernate.Interceptor
import org.hibernate.SessionFactory
import org.hibernate.type.Type
import org.springframework.context.ApplicationContext
import org.springframework.util.ReflectionUtils
import org.springframework.web.context.request.RequestContextHolder

/**
 * 对Hibernate进行拦截处理，目的包括：
 *   1，对查询语句自动添加租户ID限定；
 *   2，对保存操作，自动添加或更新租户id、系统时间；
 *   3，对保存操作，自动添加或更新创建人、最后更新人；
 *   4，由注解约定确定表、字段。
 */
class MyHibernateInterceptor extends EmptyInterceptor {
	/**
	 * Single shared instance; filterConfig lives on it, so the instance that was initialized must
	 * be the one registered with Hibernate.
	 */
	public static final Interceptor INSTANCE = new MyHibernateInterceptor()

	/** 过滤方式配置信息，包括表名、软删除字段、租户字段 */
	private Map filterConfig

	/**
	 * 注入hibernate interceptor
	 * @param applicationContext Spring context
	 */
	void initialize(ApplicationContext applicationContext) {
		GrailsApplication grailsApplication = applicationContext.getBean(GrailsApplication)

		// Builds the table config before registering, so the interceptor has filterConfig before
		// it receives statements or saves.
		autoConfig(grailsApplication)

		applicationContext.getBeansOfType(org.hibernate.SessionFactory)
						.each { entry ->
							__debug("Inject interceptor into session factory: %s", entry.key)
							injectInterceptor(entry.value)
						}
	}

	/**
	 * 自动配置
	 * 	1，根据注解确定需要自动填充的字段；
	 *  2，根据类名、字段名，自动计算对应数据库表名、列名。
	 * @param grailsApplication grailsApplication Spring Bean
	 */
	@SuppressWarnings("unchecked")
	private void autoConfig(GrailsApplication grailsApplication) {
		filterConfig = new HashMap()

		for (Class item : grailsApplication.allArtefacts){
			if (grailsApplication.isArtefactOfType(DomainClassArtefactHandler.TYPE, item)) {
				__debug("Class: %s", item.name)
				String tableName = configTableName(item)

				__debug("table: %s", tableName)

				// An empty string means the table has no such column; getFilter and autoValue skip
				// empty entries.
				String colDelete = ""
				String colTenant = ""
				String colCreateBy = ""
				String colUpdateBy = ""
				String colCreateAt = ""
				String colUpdateAt = ""

				// Only fields declared on the class itself are checked, matched
				// case-insensitively; the column names are fixed, not derived from the field name.
				for (Field field : item.declaredFields) {
					if (field.name.toLowerCase().equals("isdelete") ) {
						colDelete = "is_delete"
					} else if (field.name.toLowerCase().equals("isdeleted") ) {
						colDelete = "is_deleted"
					} else if (field.name.toLowerCase().equals("createby") ) {
						colCreateBy = "create_by"
					} else if (field.name.toLowerCase().equals("lastupdateby") ) {
						colUpdateBy = "last_update_by"
					} else if (field.name.toLowerCase().equals("createat") ) {
						colCreateAt = "create_at"
					} else if (field.name.toLowerCase().equals("lastupdateat") ) {
						colUpdateAt = "last_update_at"
					}
				}

				Annotation[] annotations = item.annotations
				for (Annotation annotation : annotations) {
					// The tenant column is enabled only by the TenantFilter annotation, and its
					// name is taken from column(); a tenant field without the annotation is not
					// filtered or filled.
					if (annotation.annotationType().equals(com.smart.common.annotation.TenantFilter.class)) {
						colTenant = ((com.smart.common.annotation.TenantFilter) annotation).column()
						break
					}
				}

				// The keys are the property names that the auto* helpers pass to autoValue;
				// getFilter reads only "isDeleted" and "tenantId".
				Map map = new HashMap()
				map.put("isDeleted", colDelete)
				map.put("tenantId", colTenant)
				map.put("createBy", colCreateBy)
				map.put("lastUpdateBy", colUpdateBy)
				map.put("createAt", colCreateAt)
				map.put("lastUpdateAt", colUpdateAt)

				filterConfig.put(tableName, map)
			}
		}
	}

	/**
	 * 通过反射取得SessionFactoryOptions中的配置对象，并将本拦截器设置进去
	 * @param sessionFactory SessionFactory
	 */
	private void injectInterceptor(SessionFactory sessionFactory) {
		try {
			Class oClass = sessionFactory.sessionFactoryOptions.getClass()
			// Depends on the options object holding the configuration in a field named "val$cfg";
			// if that field is missing, initialize fails rather than leave this factory unfiltered.
			Field field = oClass.getDeclaredField("val\$cfg")

			if (field != null) {
				ReflectionUtils.makeAccessible(field)
				GrailsAnnotationConfiguration cfg = ReflectionUtils.getField(field, sessionFactory.sessionFactoryOptions)

				if (cfg != null) {
					cfg.setInterceptor(this)
				}
			}
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException e) {
			throw new IllegalStateException("Cannot inject interceptor into session factory", e)
		}
	}

	/**
	 * 根据类名（大、小驼峰形式），自动生成数据库表名
	 * @param className 类名
	 * @return 数据库表名
	 */
	public String className2TableName(String className) {
		// Every byte below 'a' counts as an uppercase letter: it becomes "_" plus that letter
		// moved up by 32. The leading underscore is then dropped, so "UserRole" becomes
		// "_user_role" and then "user_role".
		byte[] bytes = className.bytes
		StringBuffer sb = new StringBuffer()
		for (byte b : bytes) {
			if (b < 'a') {
				sb.append('_')
				sb.append((char) (b + 32))
			} else {
				sb.append((char) b)
			}
		}
		return sb.toString().substring(1)
	}

	/**
	 * 根据类计算filterConfig中的表名，autoConfig与autoValue共用
	 * @param clazz 领域类
	 * @return 表名
	 */
	private String configTableName(Class clazz) {
		// Example: short name "SysUserRole" gives "sys_user_role", which the next step renames to
		// "s_user_role".
		String tableName = className2TableName(GrailsNameUtils.getShortName(clazz))

		// 对平台表的处理
		if (tableName.startsWith("sys_")) {
			tableName = "s_" + tableName.substring("sys_".length())
		}
		return tableName
	}

	/**
	 * 获取当前的租户ID
	 * @return 当前租户ID
	 */
	private BigInteger getCurrentTenantId() {
		// Reads the tenant id cached for the current request's session id. Any failure, such as no
		// bound request, a missing value or a non-numeric value, yields zero, so the filters and
		// saves then use 0.
		try {
			String sessionId  = RequestContextHolder.currentRequestAttributes().sessionId
			String sId = CacheUtils.getFromSession(sessionId, SessionConstants.KEY_TENANT_ID)

			return BigInteger.valueOf(Long.parseLong(sId))
		} catch (Exception e ) {
			return BigInteger.ZERO
		}
	}

	/**
	 * 获取当前的用户名
	 * @return 当前用户名
	 */
	private String getCurrentUserName() {
		// Same lookup as the tenant id; a missing user or any failure gives an empty string.
		try {
			String sessionId  = RequestContextHolder.currentRequestAttributes().sessionId
			String userName = CacheUtils.getFromSession(sessionId, SessionConstants.KEY_USER_NAME)

			return (userName == null) ? "" : userName
		} catch (Exception e ) {
			return ""
		}
	}

	/**
	 * 根据表名、别名，获取需要注入的过滤条件
	 * @param tableName 表名
	 * @param alias 表别名
	 * @return 过滤条件
	 */
	@SuppressWarnings("unchecked")
	private String getFilter(String tableName, String alias) {
		try {
			String filter = ""
			// Tables not in filterConfig get no condition. Example: table with is_deleted and
			// tenant column tenant_id, alias "o", tenant 5 gives "o.is_deleted = 0 and o.tenant_id
			// = 5".
			if (filterConfig.containsKey(tableName)) {
				Map map = filterConfig.get(tableName)
				String colDelete = map.get("isDeleted").toString()
				String colTenant = map.get("tenantId").toString()
				if (! colDelete.isEmpty()) {
					filter += " and " + alias + "." + colDelete + " = 0"
				}
				if (! colTenant.isEmpty()) {
					filter += " and " + alias + "." + colTenant + " = " + getCurrentTenantId().toString()
				}
			}
			return filter.startsWith(" and ") ? filter.substring(" and ".length()) : filter
		} catch (Exception e) {
			e.printStackTrace()
			return ""
		}
	}

	/**
	 * 对sql中from、join后的每个表（表名 别名）生成过滤条件，并以and连接
	 * @param sql 原始sql语句
	 * @return 过滤条件
	 */
	private String getFilters(String sql) {
		List list = new ArrayList()
		// Splitting on single spaces works only because onPrepareStatement has already collapsed
		// whitespace and lowercased the SQL. The token after "from" or "join" is taken as the
		// table and the next one as the alias; a table that ends the statement or is followed by
		// a keyword has no alias and is named by itself.
		String[] tokens = sql.split(" ")
		for (int i = 0; i < tokens.length; i++){
			if (tokens[i].equals("from") || tokens[i].equals("join")) {
				boolean hasAlias = i + 2 < tokens.length && !(tokens[i + 2] in ["where", "join", "left", "right",
						"inner", "cross", "on", "group", "having", "order", "limit", "for", "union"])
				String filter = getFilter(tokens[i + 1], hasAlias ? tokens[i + 2] : tokens[i + 1])
				if (! filter.isEmpty()) {
					list.add(filter)
				}
				// Skips the table and alias tokens so they are not checked as keywords.
				i += hasAlias ? 2 : 1
			}
		}

		String ret =""
		for (String filter : list) {
			ret += " and " + filter
		}
		return ret.startsWith(" and ") ? ret.substring(" and ".length()) : ret
	}

	/**
	 * 生成过滤条件后，插入到原sql语句中，实现自动过滤。
	 * @param sql 原始sql语句
	 * @return 带自动过滤条件的新sql语句
	 */
	private String injectFilters(String sql) {
		String filter = getFilters(sql)
		if (filter.isEmpty()) {
			return sql
		}

		// Joins onto an existing where clause with "and", or opens a new where clause.
		if (sql.contains(" where ")) {
			filter = " and " + filter
		} else {
			filter = " where " + filter
		}

		// 跳过limit子句
		int index = sql.indexOf(" limit ")
		// 跳过order by、group by、having及for update子句
		// The conditions must come before whichever of these clauses appears first.
		// Example: "... from t x group by x.a order by x.a limit 10" gets them just before
		// " group by "; with none of them they are appended at the end.
		for (String clause : [" order by ", " group by ", " having ", " for update"]) {
			int n = sql.indexOf(clause)
			if (n > 0 && (index < 0 || n < index)) {
				index = n
			}
		}

		if (index < 0) {
			index = sql.length()
		}
		// An existing where condition is put in parentheses, so that an "or" in it cannot take
		// the filter as its last term.
		int where = sql.indexOf(" where ") + " where ".length()
		if (filter.startsWith(" and ") && where <= index) {
			sql = sql.substring(0, where) + "(" + sql.substring(where, index) + ")" + sql.substring(index)
			index += 2
		}
		sql = sql.substring(0, index) + filter + sql.substring(index)

		return sql
	}

	/**
	 * 自动填充租户ID
	 * @param entity 与数据库记录对应的对象
	 * @param state 对象中各字段的值
	 * @param propertyNames 对象中字段的名称
	 */
	private void autoTenantId(Object entity, Object[] state, String ... propertyNames) {
		BigInteger tenantId = getCurrentTenantId()

		autoValue(entity, state, propertyNames, "tenantId", tenantId)
	}

	/**
	 * 自动填充创建人
	 * @param entity 与数据库记录对应的对象
	 * @param state 对象中各字段的值
	 * @param propertyNames 对象中字段的名称
	 */
	private void autoCreateBy(Object entity, Object[] state, String ... propertyNames) {
		String userName = getCurrentUserName()

		autoValue(entity, state, propertyNames, "createBy", userName)
	}

	/**
	 * 自动填充创建时间
	 * @param entity 与数据库记录对应的对象
	 * @param state 对象中各字段的值
	 * @param propertyNames 对象中字段的名称
	 */
	private void autoCreateAt(Object entity, Object[] state, String ... propertyNames) {
		autoValue(entity, state, propertyNames, "createAt", new Date())
	}

	/**
	 * 自动填充更新人
	 * @param entity 与数据库记录对应的对象
	 * @param state 对象中各字段的值
	 * @param propertyNames 对象中字段的名称
	 */
	private void autoUpdateBy(Object entity, Object[] state, String ... propertyNames) {
		String userName = getCurrentUserName()

		autoValue(entity, state, propertyNames, "lastUpdateBy", userName)
	}

	/**
	 * 自动填充更新时间
	 * @param entity 与数据库记录对应的对象
	 * @param state 对象中各字段的值
	 * @param propertyNames 对象中字段的名称
	 */
	private void autoUpdateAt(Object entity, Object[] state, String ... propertyNames) {
		autoValue(entity, state, propertyNames, "lastUpdateAt", new Date())
	}

	/**
	 * 自动填充软删除标志
	 * @param entity 与数据库记录对应的对象
	 * @param state 对象中各字段的值
	 * @param propertyNames 对象中字段的名称
	 */
	private void autoIsDeleted(Object entity, Object[] state, String ... propertyNames) {
		autoValue(entity, state, propertyNames, "isDeleted", false)
	}

	/**
	 * 设置指定字段的值
	 * @param entity 与数据库记录对应的对象
	 * @param state 对象中各字段的值
	 * @param propertyNames 对象中字段的名称
	 * @param fieldName 需设置的字段名（此处为对象中的名字）
	 * @param value 需设置的值
	 */
	private void autoValue(Object entity, Object[] state, String[] propertyNames, String fieldName, Object value) {
		// The class is turned into its table name by configTableName, as in autoConfig, to find its
		// config. The stored column name is turned back into a property name, e.g.
		// "last_update_by" becomes "last-update-by" and then "lastUpdateBy".
		String tableName = configTableName(entity.getClass())
		if (filterConfig.containsKey(tableName)) {
			Map map = filterConfig.get(tableName)
			// Unknown keys are ignored; known keys with an empty column name are skipped just
			// below.
			if (! map.containsKey(fieldName)) {
				return
			}
			String colName = map.get(fieldName).toString()
			if (! colName.isEmpty()) {
				String propName = GrailsNameUtils.getPropertyNameForLowerCaseHyphenSeparatedName(colName.replace("_", "-"))

				// 用新值接管需要保存的属性值
				for (int i = 0; i < propertyNames.length; i++) {
					// Changes only a slot whose value differs. The state array is what Hibernate
					// writes, and the entity field is set as well so the in-memory object matches
					// the row.
					if (propertyNames[i].equals(propName) && ! value.equals(state[i])) {
						state[i] = value

						// 反向设置对象中对应字段的值
						try {
							// getDeclaredField looks only at the entity's own class; an inherited
							// field is reported and left unset on the object, though state[i] is
							// already changed.
							Field field = entity.getClass().getDeclaredField(propName)
							ReflectionUtils.makeAccessible(field)
							field.set(entity, value)
						} catch (NoSuchFieldException e) {
							e.printStackTrace()
						} catch (IllegalAccessException e) {
							e.printStackTrace()
						}
						break
					}
				}
			}
		}
	}

	@Override
	public String onPrepareStatement(String sql) {
		__debug("onPrepareStatement: %s", sql)

		// Normalizes the whole statement to lowercase with single spaces, which getFilters and
		// injectFilters depend on when they match keywords and split tokens.
		sql = sql.replace("\r", " ").replace("\n", " ").replaceAll(" +", " ").toLowerCase()
		if (sql.startsWith("select ")) {
			// "select max(id) from" queries are left unfiltered, so they see every tenant's rows
			// and deleted rows.
			if ( ! sql.startsWith("select max(id) from ")) {
				sql = injectFilters(sql)
			}
		}

		__debug("Prepared: %s", sql)
		return super.onPrepareStatement(sql)
	}

	@Override
	public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames, Type... types) {
		__debug("onSave: %s", id)

		// On insert, all six values are filled: tenant, creator, creation time, updater, update
		// time, and the soft-delete flag set to false.
		autoTenantId(entity, state, propertyNames)
		autoCreateBy(entity, state, propertyNames)
		autoCreateAt(entity, state, propertyNames)
		autoUpdateBy(entity, state, propertyNames)
		autoUpdateAt(entity, state, propertyNames)
		autoIsDeleted(entity, state, propertyNames)

		return super.onSave(entity, id, state, propertyNames, types)
	}

	@Override
	public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState, Object[] previousState, String[] propertyNames, Type... types) {
		__debug("onFlushDirty: %s", id)

		// On dirty flush, only the tenant and update fields are refreshed; the creation fields
		// keep their stored values, and the tenant is overwritten with the current one if it
		// differs, unless there is no current tenant (zero, e.g. outside a request).
		if (getCurrentTenantId() != BigInteger.ZERO) {
			autoTenantId(entity, currentState, propertyNames)
		}
		autoUpdateBy(entity, currentState, propertyNames)
		autoUpdateAt(entity, currentState, propertyNames)

		return super.onFlushDirty(entity, id, currentState, previousState, propertyNames, types)
	}

	/**
	 * 记录调试信息
	 * @param msg 调试信息模板
	 * @param args 调试信息参数
	 */
	protected void __debug(String msg, Object ... args) {
		// Every message is logged under the fixed tag "HibernateInterceptor".
		LogUtil.logDebug("HibernateInterceptor", msg, args)
	}

}
