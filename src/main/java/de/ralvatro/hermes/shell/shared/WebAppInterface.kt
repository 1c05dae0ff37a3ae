package de.ralvatro.hermes.shell.shared

import android.content.Context

// The "Android" JavaScript interface of shop pages; MainActivity names none of its methods
class WebAppInterface(context: Context)
