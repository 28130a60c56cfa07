package cn.zenmeno.zxbl.aop

/**
 *    desc   : 标记需要打印调用日志的方法
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class Log
