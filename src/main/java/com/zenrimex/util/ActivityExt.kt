package com.zenrimex.util

import android.app.Activity
import android.content.res.Configuration

fun Activity.isPortrait(): Boolean =
    resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
