/*
 * Four rider roles, each carrying the display title shown for it.
 */
package com.wellanix.app.data

enum class RiderRole(val title: String) {
    LEADER("Líder"),
    SCOUT("Batedor"),
    MEMBER("Piloto"),
    SWEEPER("Fechador"),
}
