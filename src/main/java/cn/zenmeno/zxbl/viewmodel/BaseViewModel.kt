package cn.zenmeno.zxbl.viewmodel

import androidx.lifecycle.ViewModel

/**
 *
 * 基类BaseViewModel
 **/
open class BaseViewModel : ViewModel() {
}
