/*
 * Drives MainActivity under Robolectric at a fixed 411×891 dp screen through splash, onboarding,
 * drawing and opening cards, favourites, sharing, settings and update checks. Each test gets a new
 * temporary folder that UpdateServer.serve switches to, and the app's update requests read the
 * android-versions.json that serve() writes there. With the Compose clock stepped by hand, every
 * acting helper (launch, click, clickDescribed, openSettings) advances it afterwards. Results are
 * read on screen through shows() and in storage through stored(). Update answers come from a real
 * background thread, so waitFor mixes real sleeps with clock steps.
 */
package com.xt.echoo

import android.app.Application
import android.content.ContextWrapper
import android.content.Intent
import android.content.res.AssetManager
import android.net.Uri
import androidx.activity.compose.setContent
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.xt.echoo.data.AppStore
import com.xt.echoo.data.ContentLibrary
import com.xt.echoo.data.EchoCard
import com.xt.echoo.stubs.UpdateServer
import com.xt.echoo.ui.theme.EchooTheme
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Each job through MainActivity as the app joins it; the update host points at stubs/update-server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppTest {
    /**
     * An empty rule launches no activity: tests start MainActivity themselves, which lets one test
     * launch it several times over the same stored state.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * The same Robolectric application backs the running app and every AppStore built here, so
     * stores made in a test share its persisted state.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Loaded once from the app's assets; used both to build stores and to look cards up by id.
     */
    private val library by lazy { ContentLibrary.load(app) }
    private lateinit var updates: File

    @Before
    fun setUp() {
        // A new folder per test, so a version file written in one test is not served in the next.
        updates = tmp.newFolder()
        // Repoints the running server at this test's folder; the server itself starts only on the
        // first call in the JVM.
        UpdateServer.serve(updates)
        // Main's breathing animation never lets Compose idle: the tests step the clock.
        rule.mainClock.autoAdvance = false
    }

    /** Launches the app and lets the 3 s splash and the 0.8 s crossfade pass. */
    private fun launch(): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also { advance(4_000) }

    /**
     * Marks onboarding done in storage before launching, so the app opens on the main screen, as
     * the first test checks.
     */
    private fun launchMain(): ActivityScenario<MainActivity> {
        AppStore(app, library).finishOnboarding()
        return launch()
    }

    /**
     * Each of the three clicks is followed by the default one-second clock step.
     */
    private fun finishOnboarding() {
        click("下一步")
        click("下一步")
        click("开始使用")
    }

    /**
     * Only this moves the Compose clock, since autoAdvance is off.
     */
    private fun advance(ms: Long) = rule.mainClock.advanceTimeBy(ms)

    /**
     * Counts every node whose whole text matches, so no match gives false rather than throwing,
     * and several matches are allowed.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String, ms: Long = 1_000) {
        // onNodeWithText fails unless exactly one node has this exact text.
        rule.onNodeWithText(text).performClick()
        advance(ms)
    }

    private fun clickDescribed(description: String, ms: Long = 1_000) {
        // For icon buttons, which are found by content description instead of text.
        rule.onNodeWithContentDescription(description).performClick()
        advance(ms)
    }

    /** The update check runs on a real IO thread: poll while the clock steps. */
    private fun waitFor(text: String) {
        // At most 150 rounds of 20 ms real sleep plus 100 ms of clock: about 3 s of wall time and
        // 15 s of Compose time.
        repeat(150) {
            if (shows(text)) return
            Thread.sleep(20)
            advance(100)
        }
        // On failure, lists every text on screen so the message shows where the app stopped.
        val shown = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
            .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text] }
        fail("never shown: $text; shown: $shown")
    }

    /**
     * Settings' 「检查更新」. Its dialog composes its content apart from the check, and the test's
     * effects resume on the check's IO thread: the answer is held until the dialog shows, so it
     * cannot land while that content first composes.
     */
    private fun checkForUpdates(answer: String) {
        // The check request stays blocked inside the server until this block returns, that is,
        // until the checking dialog has been seen.
        UpdateServer.hold {
            click("检查更新", 100)
            waitFor("正在检查更新...")
        }
        // Only after the hold is released can the server's answer reach the dialog.
        waitFor(answer)
    }

    /**
     * A new store reads back what the app persisted, not the running app's in-memory state.
     */
    private fun stored() = AppStore(app, library).state.value

    /**
     * Robolectric records started activities in order, and each call takes the next one.
     */
    private fun nextIntent(): Intent = shadowOf(app).nextStartedActivity

    /**
     * The code is compared against the app's own 21 (shown as "1.2.3 (21)"): 22 or 23 is newer, 21
     * is current.
     */
    private fun serve(code: Int, name: String) = File(updates, "android-versions.json").writeText(
        """{"versionCode":$code,"versionName":"$name","apkUrl":"https://app-updates.example/$name.apk","notes":"说明$name"}""",
    )

    private fun draw(): EchoCard {
        // Seven seconds lets the question's reveal finish before the history is read.
        click("抽一句", 7_000)
        // The newest draw is first in drawHistory; !! fails the test if its id is not in the
        // library.
        return library.card(stored().drawHistory.first().cardId)!!
    }

    private fun openCard(): EchoCard = draw().also { click("看看回声", 3_000) }

    private fun openSettings() {
        // Finds the settings entry as the only clickable node without text; onNode fails if the
        // main screen gains another such node.
        rule.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick()
        advance(1_000)
    }

    @Test
    fun launchShowsSplashThenOnboardingFirstAndMainLater() {
        // Without stored onboarding, the splash texts show at 1.5 s and onboarding's "下一步" by 4 s.
        ActivityScenario.launch(MainActivity::class.java).use {
            advance(1_500)
            assertTrue(shows("小回声") && shows("与自己仿若初见"))
            advance(2_500)
            assertTrue(shows("下一步"))
        }
        launchMain().use {
            assertTrue(shows("收藏"))
            assertFalse(shows("下一步"))
        }
    }

    @Test
    fun onboardingEndsOnMainAndIsStored() {
        launch().use {
            finishOnboarding()
            assertTrue(shows("收藏"))
            assertTrue(stored().hasSeenOnboarding)
        }
    }

    @Test
    fun contentThatFailsToLoadShowsTheNotice() {
        val broken = object : ContextWrapper(app) {
            override fun getAssets(): AssetManager = throw IOException("no assets")
        }
        val empty = ContentLibrary.load(broken)
        launch().use { scenario ->
            scenario.onActivity { it.setContent { EchooTheme { AppRoot(AppStore(app, empty)) } } }
            Snapshot.sendApplyNotifications()
            advance(100)
            assertTrue(shows("内容加载失败"))
        }
    }

    @Test
    fun drawRevealsTheQuestionAndTheEchoShowsTheCard() {
        launchMain().use {
            val card = draw()
            // Each character must be some node's whole text, so during the reveal the question is
            // laid out one character per node.
            card.question.forEach { assertTrue("$it", shows(it.toString())) }
            click("看看回声", 3_000)
            assertTrue(shows(card.category!!.displayName))
            assertTrue(shows(card.question))
            // The interpretation is shown with a break after each listed punctuation mark:
            // "累不是错，停下来也不是偷懒。" becomes "累不是错，\n停下来也不是偷懒。", with trim dropping the final break.
            assertTrue(shows(card.interpretation.replace(Regex("([，。！？；：、])"), "$1\n").trim()))
            assertTrue(shows("～小回声"))
        }
    }

    @Test
    fun backReturnsToTheQuestionAndAnotherDrawReturnsToIdle() {
        launchMain().use {
            val first = openCard().question.first().toString()
            // Back from the card returns to the revealed question, not to idle.
            clickDescribed("返回", 3_000)
            assertTrue(shows("看看回声") && shows(first))
            assertFalse(shows("～小回声"))
            click("看看回声", 3_000)
            // "再抽一句" clears the question and returns to the idle draw screen.
            click("再抽一句", 3_000)
            assertTrue(shows("抽一句") && shows("收藏"))
            assertFalse(shows(first) || shows("～小回声"))
        }
    }

    @Test
    fun heartAddsAndRemovesTheFavourite() {
        launchMain().use {
            val card = openCard()
            // The same button both adds and removes, and the stored list follows each click.
            clickDescribed("收藏", 500)
            assertEquals(listOf(card.id), stored().favoriteCardIds)
            clickDescribed("收藏", 500)
            assertEquals(emptyList<String>(), stored().favoriteCardIds)
        }
    }

    @Test
    fun shareStartsAChooserForTheCardImage() {
        launchMain().use {
            val card = openCard()
            clickDescribed("分享", 500)
            val chooser = nextIntent()
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps a SEND of a PNG whose content URI comes from the app's file
            // provider, and the image is written under cacheDir/shared.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND to "image/png", send.action to send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("content" to "com.xt.echoo.fileprovider", uri.scheme to uri.authority)
            assertTrue(File(app.cacheDir, "shared/echoo-${card.id}.png").isFile)
        }
    }

    @Test
    fun favouritesListNewestFirstAndFiltersByPresentCategories() {
        launchMain().use {
            click("收藏")
            assertTrue(shows("还没有收藏"))
        }
        val rest = library.card("rest-01")!!
        val fear = library.card("fear-01")!!
        // Favourited in a separate store before the next launch: rest first, then fear, so fear is
        // the newer one.
        AppStore(app, library).run { toggleFavorite(rest); toggleFavorite(fear) }
        launch().use {
            click("收藏")
            val top = { q: String -> rule.onNodeWithText(q).fetchSemanticsNode().boundsInRoot.top }
            // A smaller top means higher on screen, so the newer favourite is listed first.
            assertTrue(top(fear.question) < top(rest.question))
            click("全部")
            // Only clickable nodes inside the open popup, so the list row texts are not counted as
            // menu options.
            val menu = hasAnyAncestor(isPopup()) and hasClickAction()
            val options = rule.onAllNodes(menu).fetchSemanticsNodes()
                .map { it.config[SemanticsProperties.Text].joinToString() }
            // Only categories of present favourites appear after "全部".
            assertEquals(listOf("全部", rest.category!!.displayName, fear.category!!.displayName), options)
            rule.onNode(menu and hasText(fear.category!!.displayName)).performClick()
            advance(1_000)
            assertTrue(shows(fear.question))
            assertFalse(shows(rest.question))
        }
    }

    @Test
    fun favouriteRowOpensTheCardAndBackReturnsToTheList() {
        val card = library.card("care-01")!!
        AppStore(app, library).toggleFavorite(card)
        launchMain().use {
            click("收藏")
            // The row is clicked by the card's question text and opens the full card.
            click(card.question, 1_500)
            assertTrue(shows("～小回声"))
            clickDescribed("返回", 1_500)
            // Back lands on the favourites list with its filter, not on the main screen.
            assertTrue(shows(card.question) && shows("全部"))
            assertFalse(shows("～小回声"))
        }
    }

    @Test
    fun settingsShareLinksTutorialAndVersion() {
        launchMain().use {
            openSettings()
            // The version line joins versionName and versionCode as "name (code)".
            assertTrue(shows("1.2.3 (21)"))
            click("推荐给朋友")
            val text = nextIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getStringExtra(Intent.EXTRA_TEXT)!!
            assertTrue(text.startsWith("小回声") && text.endsWith("https://docs.example/"))
            click("隐私政策")
            assertEquals(Intent.ACTION_VIEW to "https://docs.example/privacy.html", nextIntent().let { it.action to it.dataString })
            click("帮助与支持")
            assertEquals(Intent.ACTION_VIEW to "https://docs.example/support.html", nextIntent().let { it.action to it.dataString })
            click("新手引导")
            // "新手引导" reopens onboarding from settings.
            assertTrue(shows("下一步"))
        }
    }

    @Test
    fun checkForUpdatesOffersTheNewerVersionAndConfirmsTheCurrentOne() {
        serve(22, "1.3.0")
        launchMain().use {
            // The automatic prompt comes first; the manual check does not heed its dismissal.
            waitFor("发现新版本 1.3.0")
            click("以后再说")
            openSettings()
            checkForUpdates("发现新版本 1.3.0")
            assertTrue(shows("说明1.3.0"))
            click("去下载")
            assertEquals(Intent.ACTION_VIEW to "https://app-updates.example/1.3.0.apk", nextIntent().let { it.action to it.dataString })
            // Serving the app's own code 21 makes the same check answer "已是最新版本".
            serve(21, "1.2.3")
            checkForUpdates("已是最新版本")
            assertTrue(shows("当前版本 1.2.3 (21)"))
        }
    }

    @Test
    fun updateCheckAnswersAMissingAFailingAndAMalformedFile() {
        launchMain().use {
            openSettings()
            val file = File(updates, "android-versions.json")
            // A missing file gets 404 and counts as up to date; a folder in the file's place
            // exists but cannot be read, giving 500; a cut-off JSON gets 200 but fails to parse.
            for ((prepare, answer) in listOf(
                {} to "已是最新版本",
                { file.mkdir() } to "服务器返回错误（500）",
                { file.delete(); file.writeText("{\"versionCode\":") } to "版本信息解析失败",
            )) {
                prepare()
                checkForUpdates(answer)
                // Each answer dialog is closed before the next case is prepared.
                click("好的")
            }
        }
    }

    @Test
    fun automaticCheckPromptsAgainOnlyForANewerVersionWithinADay() {
        serve(22, "1.3.0")
        launch().use {
            finishOnboarding()
            waitFor("发现新版本 1.3.0")
            click("以后再说")
            assertFalse(shows("发现新版本 1.3.0"))
        }
        launch().use {
            // About 2 s of clock and 400 ms of real time: enough for the automatic check to
            // answer, yet the dismissed 1.3.0 is not offered again.
            repeat(20) { Thread.sleep(20); advance(100) }
            assertFalse(shows("发现新版本 1.3.0"))
        }
        serve(23, "1.4.0")
        // A higher code, 23, is offered again even after 1.3.0 was dismissed.
        launch().use { waitFor("发现新版本 1.4.0") }
    }
}
