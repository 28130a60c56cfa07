/*
 * Holds voice entries split into female, male and child lists.
 */
package cn.zenmeno.zxbl.entity

import java.io.Serializable

data class VoicesBen(
    val female: ArrayList<VoicesItemBen>,
    val male: ArrayList<VoicesItemBen>,
    val child: ArrayList<VoicesItemBen>
) :
    Serializable
