/*
 * Carries a user-facing message for connection, pairing and server failures.
 */
package com.ralvavia.tsuzuri.sync

class SyncException(message: String) : Exception(message)
