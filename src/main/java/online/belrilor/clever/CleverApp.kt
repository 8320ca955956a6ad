package online.belrilor.clever

import android.app.Application

/** Application entry point. */
class CleverApp : Application()
