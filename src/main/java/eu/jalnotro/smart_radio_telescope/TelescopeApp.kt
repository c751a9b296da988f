package eu.jalnotro.smart_radio_telescope

import android.app.Application

// Application entry point.
class TelescopeApp : Application()
