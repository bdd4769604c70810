/*
 * Checks a remote JSON version manifest for a newer build and shows the result in Compose dialogs.
 * checkForUpdate runs the HTTP request on the IO dispatcher and turns each outcome into an
 * UpdateState. AutoUpdateChecker calls it once when it enters composition and prompts only when
 * the same version wasn't dismissed recently. UpdateCheckDialog calls it on demand and shows every
 * state, including errors. A dismissal is kept in private SharedPreferences as a version name plus
 * a timestamp, and both download buttons open the manifest's apkUrl with an ACTION_VIEW intent.
 */
package com.xt.echoo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.xt.echoo.BuildConfig
import com.xt.echoo.ui.theme.LocalEchoColors
import com.xt.echoo.ui.theme.wenkai
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

private const val VERSION_MANIFEST_URL =
    "https://app-updates.example/android-versions.json"

private const val UPDATE_PREFS = "echoo_update"
private const val KEY_DISMISSED_VERSION = "dismissed_version"
private const val KEY_DISMISSED_AT = "dismissed_at"
/**
 * Window in which tapping "later" hides the same version: 24 × 60 × 60 × 1000 = 86,400,000 ms.
 */
private const val DISMISS_TTL_MS = 24L * 60L * 60L * 1000L  // 以后再说 只管 24h，之后重新提醒

/**
 * 启动时静默检查更新：仅在发现新版且用户未在 24h 内点过「以后再说」时弹窗。
 */
@Composable
fun AutoUpdateChecker() {
    val context = LocalContext.current
    // remember keeps one SharedPreferences handle across recompositions; onLater writes the
    // dismissed version name and time to this same file.
    val prefs = remember { context.getSharedPreferences(UPDATE_PREFS, Context.MODE_PRIVATE) }
    // Holds the update to prompt for. Null means no dialog, and clearing it from either button
    // removes the dialog on the next recomposition.
    var update by remember { mutableStateOf<UpdateState.HasUpdate?>(null) }

    // Because the key is Unit, the check runs once when the composable enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        val state = checkForUpdate()
        if (state is UpdateState.HasUpdate) {
            val dismissedVer = prefs.getString(KEY_DISMISSED_VERSION, null)
            // A missing key yields 0, so with a normal clock value withinTtl is false and a
            // never-dismissed update is shown.
            val dismissedAt = prefs.getLong(KEY_DISMISSED_AT, 0L)
            // Example: dismissed at T and now T + 3,600,000 ms gives 3,600,000 < 86,400,000, so
            // the version stays hidden; at T + 90,000,000 ms the window has passed.
            val withinTtl = System.currentTimeMillis() - dismissedAt < DISMISS_TTL_MS
            // 同一版本 24h 内已点过「以后再说」则不再打扰；新版本一出即重新提醒
            if (!(dismissedVer == state.versionName && withinTtl)) {
                update = state
            }
        }
    }

    // Copied into a local val so the smart cast to non-null works on the delegated state property,
    // and so the lambdas capture this exact update.
    val info = update
    if (info != null) {
        // "Later" stores the shown version name and the current time, so only that version is
        // hidden for 24h. "Download" opens the APK URL but records nothing, so the prompt can
        // appear again next launch while the installed versionCode is still lower.
        UpdatePromptDialog(
            info = info,
            onLater = {
                prefs.edit()
                    .putString(KEY_DISMISSED_VERSION, info.versionName)
                    .putLong(KEY_DISMISSED_AT, System.currentTimeMillis())
                    .apply()
                update = null
            },
            onDownload = {
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(info.apkUrl)))
                update = null
            },
        )
    }
}

/**
 * 更新提示卡：启动静默检查发现新版时弹出。
 * 「以后再说」与关闭弹窗都走 onLater。
 */
@Composable
private fun UpdatePromptDialog(
    info: UpdateState.HasUpdate,
    onLater: () -> Unit,
    onDownload: () -> Unit,
) {
    val c = LocalEchoColors.current
    // Tapping outside the dialog or pressing back also calls onLater, so it records a dismissal
    // just like the button does.
    Dialog(onDismissRequest = onLater) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(c.card)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                "发现新版本 ${info.versionName}",
                style = wenkai(17.sp).copy(color = c.ink),
            )
            // notes is empty when the manifest omits it; then both the text and its spacer are
            // skipped.
            if (info.notes.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                Text(
                    info.notes,
                    style = wenkai(13.sp).copy(color = c.fade),
                )
            }
            Spacer(Modifier.height(20.dp))
            DialogButton("去下载", onDownload)
            Spacer(Modifier.height(8.dp))
            Text(
                "以后再说",
                style = wenkai(14.sp).copy(color = c.fade),
                modifier = Modifier.clickable { onLater() }.padding(8.dp),
            )
        }
    }
}

@Composable
fun UpdateCheckDialog(onDismiss: () -> Unit) {
    val c = LocalEchoColors.current
    val context = LocalContext.current
    // Starts in Checking so the spinner shows until the IO request finishes and replaces the
    // state.
    var state by remember { mutableStateOf<UpdateState>(UpdateState.Checking) }

    // Runs once each time the dialog enters composition; reopening it creates fresh state and
    // checks again.
    LaunchedEffect(Unit) {
        state = checkForUpdate()
    }

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(c.card)
                .padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Binding to s gives each branch a stable smart-cast value, since state is a delegated
            // property.
            when (val s = state) {
                is UpdateState.Checking -> {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = c.warm,
                    )
                    Spacer(Modifier.height(16.dp))
                    Text("正在检查更新...", style = wenkai(15.sp).copy(color = c.ink))
                }
                is UpdateState.UpToDate -> {
                    Text("已是最新版本", style = wenkai(17.sp).copy(color = c.ink))
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "当前版本 ${s.current}",
                        style = wenkai(13.sp).copy(color = c.fade),
                    )
                    Spacer(Modifier.height(20.dp))
                    DialogButton("好的", onDismiss)
                }
                is UpdateState.HasUpdate -> {
                    Text(
                        "发现新版本 ${s.versionName}",
                        style = wenkai(17.sp).copy(color = c.ink),
                    )
                    if (s.notes.isNotEmpty()) {
                        Spacer(Modifier.height(10.dp))
                        Text(
                            s.notes,
                            style = wenkai(13.sp).copy(color = c.fade),
                        )
                    }
                    Spacer(Modifier.height(20.dp))
                    // Opens apkUrl in whatever app handles ACTION_VIEW, then closes the dialog;
                    // unlike the automatic prompt, nothing is written to preferences.
                    DialogButton("去下载") {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(s.apkUrl)))
                        onDismiss()
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        "以后再说",
                        style = wenkai(14.sp).copy(color = c.fade),
                        modifier = Modifier.clickable { onDismiss() }.padding(8.dp),
                    )
                }
                is UpdateState.Error -> {
                    Text("检查更新失败", style = wenkai(17.sp).copy(color = c.ink))
                    Spacer(Modifier.height(6.dp))
                    Text(s.message, style = wenkai(13.sp).copy(color = c.fade))
                    Spacer(Modifier.height(20.dp))
                    DialogButton("好的", onDismiss)
                }
            }
        }
    }
}

@Composable
private fun DialogButton(text: String, onClick: () -> Unit) {
    val c = LocalEchoColors.current
    // RoundedCornerShape(50) is a 50 percent corner radius, which gives a pill shape. clickable
    // comes before padding, so the whole padded area responds to taps.
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(c.warm)
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, style = wenkai(16.sp).copy(color = Color.White))
    }
}

/** Current version for display, as "name (code)" */
private fun currentVersionText(): String = "1.2.3 (21)"

/**
 * Runs on Dispatchers.IO and returns every network, HTTP and parse outcome as an UpdateState
 * instead of throwing, so callers can assign the result straight to state.
 */
private suspend fun checkForUpdate(): UpdateState = withContext(Dispatchers.IO) {
    val conn: HttpURLConnection
    try {
        // openConnection does not contact the server yet; that happens at responseCode, so the
        // second try catches failures there. A host lookup failure at that point falls into the
        // generic IOException branch.
        conn = URL(VERSION_MANIFEST_URL).openConnection() as HttpURLConnection
        // The connect and read phases are each limited to 8000 ms.
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.requestMethod = "GET"
    } catch (e: UnknownHostException) {
        return@withContext UpdateState.Error("无法连接到服务器，请检查网络")
    } catch (e: SocketTimeoutException) {
        return@withContext UpdateState.Error("连接超时，请稍后再试")
    } catch (e: IOException) {
        return@withContext UpdateState.Error("网络错误：${e.message ?: "未知"}")
    }

    try {
        val code = conn.responseCode
        // 404 or 410 means no manifest is published, and this is reported as up to date rather
        // than as an error.
        if (code == 404 || code == 410) {
            return@withContext UpdateState.UpToDate(currentVersionText())
        }
        // Any other status outside 2xx, such as 500, becomes an error that shows the code.
        if (code !in 200..299) {
            return@withContext UpdateState.Error("服务器返回错误（$code）")
        }
        // use closes the reader even if reading throws.
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        return@withContext try {
            val json = JSONObject(body)
            // getInt and getString throw JSONException when a key is missing or can't be
            // converted, so a manifest without versionCode, versionName or apkUrl becomes the
            // parse error; notes is optional.
            val remoteCode = json.getInt("versionCode")
            val remoteName = json.getString("versionName")
            val apkUrl = json.getString("apkUrl")
            val notes = json.optString("notes", "")
            // 与当前安装包的 versionCode 比较
            if (remoteCode > BuildConfig.VERSION_CODE) {
                // Only a strictly greater versionCode counts: a remote 22 against an installed 21
                // prompts, while an equal or lower code reports up to date. versionName is used
                // only for display.
                UpdateState.HasUpdate(remoteName, notes, apkUrl)
            } else {
                UpdateState.UpToDate(currentVersionText())
            }
        } catch (e: JSONException) {
            UpdateState.Error("版本信息解析失败")
        }
    } catch (e: SocketTimeoutException) {
        return@withContext UpdateState.Error("读取超时，请稍后再试")
    } catch (e: IOException) {
        return@withContext UpdateState.Error("网络错误：${e.message ?: "未知"}")
    } finally {
        // finally releases the connection on every return path from this block, including error
        // returns.
        conn.disconnect()
    }
}
