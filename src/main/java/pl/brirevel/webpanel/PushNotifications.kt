package pl.brirevel.webpanel

/** Broadcast sent within the app package when the push target changes. */
const val ACTION_PUSH_REGISTRATION_CHANGED = "pl.brirevel.webpanel.PUSH_REGISTRATION_CHANGED"
