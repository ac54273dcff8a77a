/*
 * Enumerates thirteen top-level navigation destinations, each paired with a display title; entries
 * and ordinal follow the declaration order below.
 */
package com.seldador.desktop

/** Top-level navigation destinations. */
enum class Screen(val title: String) {
    SCAN("This computer"),
    FULL_SCAN("Scan whole PC"),
    POLICY("Policy"),
    THREATS("Threats"),
    LINK("Check a link"),
    PASSWORDS("Check a password"),
    PHOTOS("File location"),
    SOFTWARE("Installed software"),
    USB("USB & drives"),
    ASSISTANT("Connect an assistant"),
    LIVE("Live protection"),
    SETTINGS("Settings"),
    ABOUT("About"),
}
