/*
 * Models the four outcomes of an update check. Because the class is sealed, an exhaustive when
 * must handle each one.
 */
package com.xt.echoo.ui

/** 更新检查的状态 */
sealed class UpdateState {
    data class HasUpdate(val versionName: String, val notes: String, val apkUrl: String) : UpdateState()
    data class UpToDate(val current: String) : UpdateState()
    data class Error(val message: String) : UpdateState()
    data object Checking : UpdateState()
}
