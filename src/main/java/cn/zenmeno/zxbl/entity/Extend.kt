package cn.zenmeno.zxbl.entity

import java.io.Serializable

/**
 * Wraps one non-null call template; Serializable, as DigitalManBen that holds it.
 */
data class Extend(
    val call_template: CallTemplateBen
) : Serializable
