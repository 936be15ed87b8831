package com.smart.common.service

/**
 * Description:  Service层基接口
 * 所有service的共有方法，需定义在此接口内
 *
 */
interface BaseService {

}
