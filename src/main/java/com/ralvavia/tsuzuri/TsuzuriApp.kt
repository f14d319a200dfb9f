/*
 * Application subclass that builds the app-wide repository, PIN manager, settings and sync client
 * once in onCreate and exposes them with private setters. SyncClient takes the already built repo,
 * so repo must be assigned before it.
 */
package com.ralvavia.tsuzuri

import android.app.Application
import com.ralvavia.tsuzuri.data.DiaryRepository
import com.ralvavia.tsuzuri.security.PinManager
import com.ralvavia.tsuzuri.sync.SyncClient

class TsuzuriApp : Application() {
    lateinit var repo: DiaryRepository
        private set
    lateinit var pins: PinManager
        private set
    lateinit var settings: AppSettings
        private set
    lateinit var sync: SyncClient
        private set

    override fun onCreate() {
        super.onCreate()
        repo = DiaryRepository(this)
        pins = PinManager(this)
        settings = AppSettings(this)
        sync = SyncClient(this, repo)
    }
}
