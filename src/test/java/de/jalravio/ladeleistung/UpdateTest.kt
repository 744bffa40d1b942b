/*
 * Tests the update check against files served from a temporary folder by UpdateServer. The UI test
 * expects the check at start to raise Update.showDialog, the Info screen to offer the version and
 * a manual check, and the download button to open the file's URL. The direct test calls
 * Update.check, first with the site's JSON and then with the release JSON as fallback, and finally
 * with neither, and also checks newerThan's version comparison. Files are written before the
 * server is used and deleted between checks to pick which source answers.
 */
package de.jalravio.ladeleistung

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Paths under the served root that match the two sources the check reads. A file at one path makes
 * that source answer, and deleting it makes the source fail.
 */
private const val SITE = "downloads/chargemonitor.json"
private const val RELEASE = "repos/example-dev/ChargeMonitor/releases/latest"

/**
 * Creates the missing parent folders first, since both paths have several levels.
 */
private fun TemporaryFolder.serve(path: String, body: String) =
    File(root, path).apply { parentFile!!.mkdirs(); writeText(body) }

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule(order = 0) val fresh = Fresh()
    /**
     * The folder rule comes before the activity rule, so the folder exists when the app starts its
     * check at launch.
     */
    @get:Rule(order = 1) val files = TemporaryFolder()
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun theDailyAndTheManualCheckOfferTheDownload() {
        files.serve(SITE, """{"version": "v1.10", "download": "https://appsite.example/cm-1.10.apk"}""")
        UpdateServer(files.root).use {
            rule.accept()
            // The check runs without a tap after the disclaimer, so the test waits up to 10 s for
            // the dialog flag.
            rule.waitUntil(10_000) { Update.showDialog }
            rule.onNodeWithText("Später").performClick()
            rule.open("Info")
            rule.onNodeWithText("Neue Version v1.10 verfügbar").assertExists()
            rule.onNodeWithText("Jetzt prüfen").performClick()
            rule.waitUntil(10_000) { Update.showDialog }
            rule.onNodeWithText("Herunterladen").performClick()
        }
        // The started intent is read after the server is closed. It only needs to be recorded, not
        // served.
        val view = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://appsite.example/cm-1.10.apk", view.dataString)
    }
}

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    @get:Rule(order = 0) val fresh = Fresh()
    @get:Rule(order = 1) val files = TemporaryFolder()

    @Test
    fun checkReadsTheSiteThenFallsBackToTheReleaseElseFails() = runBlocking {
        UpdateServer(files.root).use {
            // The site's JSON has a version but no download entry.
            val site = files.serve(SITE, """{"version": "1.0.0"}""")
            files.serve(RELEASE, """{"tag_name": "v1.2", "html_url": "https://example.org/r",
                "assets": [{"name": "notes.txt"}, {"name": "cm.APK", "browser_download_url": "https://example.org/cm.apk"}]}""")
            // check returns true when a source answered. 1.0.0 is expected not to count as newer
            // than the installed version.
            assertTrue(Update.check(app))
            assertEquals("1.0.0", Update.latest)
            assertFalse(Update.available(app))                     // 1.0.0 is the installed 1.0
            site.delete()
            // Without the site file, the release JSON answers, and its tag_name v1.2 becomes the
            // latest version.
            assertTrue(Update.check(app))
            assertEquals("v1.2", Update.latest)
            assertTrue(Update.available(app))
            // Of the two assets, notes.txt is skipped and cm.APK, with its upper-case extension,
            // gives the download URL.
            Update.openDownload(app)
            assertEquals("https://example.org/cm.apk", shadowOf(app as android.app.Application).nextStartedActivity.dataString)
            File(files.root, RELEASE).delete()
            // With both files gone, check returns false and sets failed, yet the time of the
            // attempt is still stored under last.
            assertFalse(Update.check(app))
            assertTrue(Update.failed)
            assertTrue(app.getSharedPreferences("update", Context.MODE_PRIVATE).getLong("last", 0) > 0)
        }
        // The leading v is ignored and parts compare as numbers, so 10 beats 9. A missing trailing
        // zero counts as equal in both directions.
        assertTrue(newerThan("v1.10", "1.9"))
        assertFalse(newerThan("1.2", "1.2.0") || newerThan("1.2.0", "1.2"))
    }
}
