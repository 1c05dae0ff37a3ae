package de.ralvatro.hermes.shell.shared

import android.content.Context

// The "Android" JavaScript interface of shop pages; the shop's pages call no method of it yet
class WebAppInterface(context: Context)
