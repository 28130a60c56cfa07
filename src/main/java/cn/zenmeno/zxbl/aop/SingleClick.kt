package cn.zenmeno.zxbl.aop

/**
 *    desc   : 标记防重复点击的方法
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class SingleClick(
    /** 快速点击的间隔（毫秒） */
    val value: Long = 1000
)
