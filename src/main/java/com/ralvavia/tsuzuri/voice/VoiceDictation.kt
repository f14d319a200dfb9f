/*
 * Wraps the platform SpeechRecognizer to keep dictating until told to stop. start() creates the
 * recognizer and opens one listening session. Each final result or silence error schedules the
 * next session through a main-looper Handler. The shared `active` flag decides whether a restart
 * happens and whether callbacks are still reported. stop() and destroy() clear it and drop pending
 * restarts. The companion builds the Japanese recognition intent, maps error codes to messages,
 * and turns spoken command words into punctuation.
 */
package com.ralvavia.tsuzuri.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * 音声入力（音声認識）— 日本語を想定。
 *
 * - 無音が続くと認識セッションが終わるため、エラーにしないで自動再開。
 * - 句読点は自動で入らないので「読点／句点／改行」と言ったら記号に置き換え、
 *   末尾がそれらの語で終わった認識結果も末尾を記号に置き換える（簡易コマンド）。
 */
class VoiceDictation(
    private val context: Context,
    private val listener: Listener,
) {
    /**
     * Callbacks from the recognizer thread are delivered as-is. onPartial and onFinal receive only
     * non-blank first hypotheses.
     */
    interface Listener {
        fun onPartial(text: String)
        fun onFinal(text: String)
        /** 停止時（stop() またはエラー）。error が null なら正常停止 */
        fun onStopped(error: String?)
    }

    /**
     * Created lazily in start() and reused across start/stop cycles until destroy() releases it.
     */
    private var recognizer: SpeechRecognizer? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Readable by callers but only changed here. It is the gate every restart and error path
     * checks.
     */
    var active = false
        private set

    private val recognitionListener = object : RecognitionListener {
        override fun onResults(results: Bundle?) {
            results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { listener.onFinal(it) }
            // Runs even when no usable text arrived, so an empty session still leads to the next
            // one.
            if (active) restartSoon()          // 録り続ける
        }
        override fun onPartialResults(partialResults: Bundle?) {
            partialResults?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.let { listener.onPartial(it) }
        }
        override fun onError(error: Int) {
            // Errors that arrive after stop() or destroy() are ignored, so onStopped is not
            // reported twice.
            if (!active) return
            when (error) {
                SpeechRecognizer.ERROR_CLIENT,
                SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> {
                    // 認識を取り消してから少し待って再開する
                    recognizer?.cancel()
                    // For example, a busy recognizer is cancelled and then retried 250 ms later,
                    // while `active` stays true.
                    restartSoon()
                }
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> restartSoon() // 無音は再開で受ける
                else -> {
                    // Cleared before notifying, so a listener that calls stop() in response sees
                    // it inactive and returns immediately.
                    active = false
                    listener.onStopped(errorMessage(error))
                }
            }
        }
        override fun onReadyForSpeech(params: Bundle?) {}
        override fun onBeginningOfSpeech() {}
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() {}
        override fun onEvent(eventType: Int, params: Bundle?) {}
    }

    /** 録音開始（メインスレッドから呼ぶ） */
    fun start() {
        // Calling start() again while active just opens another session on the same recognizer.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
                setRecognitionListener(recognitionListener)
            }
        }
        active = true
        listenOnce()
    }

    /** 録音停止（必ずメインスレッドから呼ぶ） */
    fun stop() {
        if (!active) return
        active = false
        // Drops any queued restart so a delayed listenOnce cannot reopen the microphone.
        handler.removeCallbacksAndMessages(null)
        // Any result delivered after this point reaches the listener through onFinal, but no
        // restart follows because `active` is already false.
        recognizer?.stopListening()   // 確定結果が来て onResults に流れる
        listener.onStopped(null)
    }

    /**
     * Unlike stop(), this does not call onStopped. A later start() creates a fresh recognizer.
     */
    fun destroy() {
        active = false
        handler.removeCallbacksAndMessages(null)
        recognizer?.destroy()
        recognizer = null
    }

    private fun listenOnce() {
        // Guards a delayed restart that fires after stop().
        if (!active) return
        recognizer?.startListening(
            recognizerIntent().apply {
                putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            }
        )
    }

    private fun restartSoon() {
        // Clears earlier pending restarts so at most one is queued.
        handler.removeCallbacksAndMessages(null)
        handler.postDelayed({ listenOnce() }, 250)
    }

    companion object {
        /** この端末（既定の認識器）で音声入力が使えるか */
        fun isAvailable(context: Context): Boolean =
            SpeechRecognizer.isRecognitionAvailable(context)

        fun recognizerIntent(): Intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // Fixed to Japanese regardless of device locale.
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ja-JP")
            putExtra(RecognizerIntent.EXTRA_PROMPT, "日記の内容を話してください")
        }

        /**
         * Only microphone, permission and network failures get specific wording. Any other code is
         * shown by number.
         */
        private fun errorMessage(code: Int): String = when (code) {
            SpeechRecognizer.ERROR_AUDIO ->
                "マイクを使用できませんでした"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS ->
                "マイクの使用が許可されていません"
            SpeechRecognizer.ERROR_NETWORK,
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT ->
                "音声認識：通信エラーです（オフライン音声データの導入で改善する場合があります）"
            else -> "音声認識を停止しました（エラー $code）"
        }

        /** 日本語の簡易コマンド：発話全体がコマンド語なら記号に置き換える */
        private val WHOLE = mapOf(
            "改行" to "\n", "かいぎょう" to "\n",
            "まる" to "。", "丸" to "。", "句点" to "。", "てん" to "、", "点" to "、", "読点" to "、",
            "びっくり" to "！", "はてな" to "？"
        )
        private val SUFFIX = listOf("改行" to "\n", "句点" to "。", "読点" to "、")

        /**
         * Example: "今日は 晴れ まる" splits into three words and becomes "今日は晴れ。". "散歩した句点" is a single
         * word and becomes "散歩した。". An empty input returns "".
         */
        fun applyCommands(raw: String): String {
            val t = raw.trim()
            // An utterance that is exactly a command word, such as "改行", becomes just its symbol.
            WHOLE[t]?.let { return it }
            // 空白で区切られた複数の語なら、語ごとにコマンドを記号に置き換える
            val parts = t.split(Regex("\\s+"))
            if (parts.size > 1) {
                // Words are rejoined without spaces. Suffix commands are not applied in this
                // multi-word path.
                return parts.joinToString("") { WHOLE[it] ?: it }
            }
            // 末尾のコマンド語（例：「…句点」）を記号に置き換える
            for ((word, sym) in SUFFIX) {
                // The length check means a bare command word is never reduced here; those cases
                // are already handled by WHOLE above.
                if (t.length > word.length && t.endsWith(word)) {
                    return t.dropLast(word.length) + sym
                }
            }
            return t
        }
    }
}
